package de.dortetia.aftrack.display;
public abstract class MapFragmentBase extends androidx.fragment.app.Fragment {
}
