package de.dortetia.aftrack.display;
public class MapsForgeActivity extends androidx.fragment.app.FragmentActivity {
}
