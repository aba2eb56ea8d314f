package de.dortetia.aftrack.display;
public class ListsTabActivityFragment extends androidx.fragment.app.FragmentActivity {
}
