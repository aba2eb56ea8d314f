package de.dortetia.aftrack.display;
public class SettingsTabActivity extends androidx.fragment.app.FragmentActivity {
}
