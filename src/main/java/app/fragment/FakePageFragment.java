package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.resources.ViewIds;

/**
 * A page at either end of the endless pager. It shows a snapshot of the real page at the other
 * end (iv_fake_page), which MainActivity takes with ViewCapture.
 */
public class FakePageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(inflater.getContext());
        view.setId(ViewIds.iv_fake_page);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }
}
