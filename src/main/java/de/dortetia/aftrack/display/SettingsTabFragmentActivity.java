package de.dortetia.aftrack.display;
public class SettingsTabFragmentActivity extends androidx.fragment.app.FragmentActivity {
}
