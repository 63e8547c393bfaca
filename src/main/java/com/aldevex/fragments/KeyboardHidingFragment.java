/*
 * Builds an MlsSelectFragment that stores the showSearch flag under the "showTitle" argument, and
 * lets callers hide the soft keyboard for its searchView immediately.
 */
package com.aldevex.fragments;

import android.os.Bundle;

import com.aldevex.util.ViewUtils;

public class KeyboardHidingFragment extends MlsSelectFragment {
    public static KeyboardHidingFragment newInstance(boolean showSearch) {
        Bundle args = new Bundle();
        args.putBoolean("showTitle", showSearch);
        KeyboardHidingFragment fragment = new KeyboardHidingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void hideKeyboard() {
        ViewUtils.toggleSoftInputDelayed(getActivity(), searchView, false, 0L);
    }
}
