package app.fragment;

import androidx.fragment.app.Fragment;

/**
 * An empty placeholder page, shown where no content applies.
 */
public class DummyFragment extends Fragment {
    public static final String TAG = DummyFragment.class.getName();
}
