/*
 * Shows a fixed info layout whose close button removes this fragment by its tag when it is shown
 * as a dialog, or pops the back stack when it is embedded in a screen.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;

public class MlsChangeInfoFragment extends BaseDialogFragment {

    public static final String TAG = MlsChangeInfoFragment.class.getSimpleName();

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mls_change_info, container, false);
        if (view != null) {
            View btn = view.findViewById(R.id.btn_close);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getShowsDialog()) {
                            // Finds this fragment only if it was added under TAG, the same value
                            // getFragmentTag returns.
                            FragmentUtil.removeFragmentByTag(getFragmentManager(), MlsChangeInfoFragment.TAG);
                        } else {
                            FragmentUtil.popBackStack(getFragmentManager());
                        }
                    }
                });
            }
        }
        return view;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return R.string.mls_change_info_dialog_title;
    }


    @Override
    public int getFallbackStyle() {
        return -9999;
    }
}
