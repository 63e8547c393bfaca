/*
 * A plain-fragment counterpart to BaseDialogFragment. It uses FragmentUtil in the same way to
 * choose between phone and tablet values, adds a back-key opt-in that defaults to false, and
 * clears the platform's child fragment manager by reflection each time it detaches.
 */
package com.aldevex.fragments;

import android.app.Fragment;

import com.aldevex.util.Logger;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {
    private static final String LOG_TAG = BaseFragment.class.getSimpleName();

    public int resolveStyle() {
        return FragmentUtil.isPhone() ? getPrimaryStyle() : getFallbackStyle();
    }

    public int getPrimaryStyle() {
        return FragmentUtil.PHONE_CONTAINER_ID;
    }
    public int getFallbackStyle() {
        return FragmentUtil.TABLET_CONTAINER_ID;
    }

    /**
     * A boolean indicating whether the fragment handles back key events
     */
    public boolean handlesBackKey() {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The field is looked up again on every detach instead of being cached. Either failure
            // is only logged, so the detach still completes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            Logger.reportError(LOG_TAG, "No field named \"mChildFragmentManager\" found", e);
        } catch (IllegalAccessException e) {
            Logger.reportError(LOG_TAG, "IllegalAccess while trying to detach fragment", e);
        }
    }
}
