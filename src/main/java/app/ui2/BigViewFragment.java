package app.ui2;
public class BigViewFragment extends androidx.fragment.app.Fragment {
}
