package de.dortetia.aftrack.display;
public class GoToFragment extends androidx.fragment.app.Fragment {
}
