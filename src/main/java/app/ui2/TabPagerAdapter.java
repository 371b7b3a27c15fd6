/*
 * Supplies ViewPager pages as fragments built from a list of builders, with only the current
 * fragment resumed. Each fragment is recorded by position through a weak reference, so callers can
 * look fragments up or visit every position without keeping them alive. instantiateItem also
 * records fragments the FragmentManager hands back without calling getItem. setPrimaryItem
 * remembers the fragment most recently shown as the primary page.
 */
package app.ui2;

import android.content.Context;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;

import app.data.Builder;
import app.data.ToggleListener;

import app.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

@Deprecated
public class TabPagerAdapter extends FragmentPagerAdapter {
    public static final String TAG = "f";

    public Context context;
    public ArrayList<Builder<Fragment>> builders;

    /**
     * Weak references leave ownership with the FragmentManager; a lookup yields null once a
     * fragment is collected.
     */
    public HashMap<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
    public Fragment primaryFragment = null;

    public interface FragmentCallback {
        void onFragment(int index, Fragment fragment);
    }

    public TabPagerAdapter(FragmentManager fm, Context context, ArrayList<Builder<Fragment>> builders) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.builders = builders;
    }

    public Fragment getPrimaryFragment() {
        return primaryFragment;
    }

    public Fragment getCachedFragment(int index) {
        WeakReference<Fragment> f = fragmentRefs.get(index);
        return f != null ? f.get() : null;
    }

    /**
     * Positions whose fragment was never recorded or has been collected are passed to the callback
     * as null.
     */
    public void forEachFragment(FragmentCallback callback) {
        if (callback != null) {
            for (int i = 0; i < getCount(); ++i) {
                callback.onFragment(i, getCachedFragment(i));
            }
        }
    }

    @Override
    public int getCount() {
        return builders.size();
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        // Out-of-range positions fall back to the first builder, but the new fragment is still
        // recorded under the requested position.
        int index = position;
        if (index < 0 || index >= builders.size())
            index = 0;
        Fragment fragment = builders.get(index).build();
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Logger.debug(TAG, "instantiateItem:" + position);
        Object object = super.instantiateItem(container, position);
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        // FragmentPagerAdapter reuses a fragment already held by the FragmentManager without
        // calling getItem, so an empty or cleared reference means the fragment was not built here.
        // Such a fragment is recorded. If it is a ToggleListener and its activity is at least
        // resumed, onOff is called on it.
        if ((ref == null || ref.get() == null) && object instanceof Fragment) {
            fragmentRefs.put(position, new WeakReference<>((Fragment)object));
            if (object instanceof ToggleListener) {
                Fragment fragment = (Fragment)object;
                ComponentActivity activity = fragment.getActivity();
                if (activity != null && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    ((ToggleListener)object).onOff();
            }
        }
        return object;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The identity comparison means primaryFragment changes only when a different fragment
        // object becomes primary. Objects that are not fragments leave it unchanged.
        if (getPrimaryFragment() != object && object instanceof Fragment)
            primaryFragment = (Fragment)object;
        super.setPrimaryItem(container, position, object);
    }
}
