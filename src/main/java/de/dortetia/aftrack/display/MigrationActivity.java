package de.dortetia.aftrack.display;
public class MigrationActivity extends androidx.fragment.app.FragmentActivity {
}
