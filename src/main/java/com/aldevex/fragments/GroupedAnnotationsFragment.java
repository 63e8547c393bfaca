/*
 * A dialog listing the cluster members of one HomeAnnotation. newInstance stores the annotation in
 * the arguments. createContentView builds a PropertyRecyclerAdapter filled by loadAnnotations from
 * those arguments, and onStart sizes the dialog window. refreshAnnotations rereads the arguments
 * and addAnnotation appends one item. Both rely on the adapter, which createContentView sets only
 * when the layout inflated and an activity is attached.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.adapters.WrapLinearLayoutManager;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class GroupedAnnotationsFragment extends BaseDialogFragment {
    public static final String TAG = GroupedAnnotationsFragment.class.getSimpleName();

    private PropertyRecyclerAdapter adapter;

    @Override
    public boolean isCancelableOnOutside() {
        // In FragmentUtil's container path, false selects a plain add with no back-stack entry
        // instead of a replace.
        return false;
    }

    static public GroupedAnnotationsFragment newInstance(HomeAnnotation annotation) {
        GroupedAnnotationsFragment fragment = new GroupedAnnotationsFragment();
        // A freshly constructed fragment has no arguments yet, so a new Bundle is normally created
        // here.
        Bundle args = fragment.getArguments();

        //setup arguments if we need to
        if (args==null) {
            args = new Bundle();
        }
        //add annotation to arguments
        args.putParcelable("annotation", annotation);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grouped_annotations, parent, false);

        if (view !=null && getActivity()!=null) {
            adapter = new PropertyRecyclerAdapter(getActivity(), false, true);
            adapter.setAnnotations(loadAnnotations());

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.grouped_recycler_view);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
        }

        return view;
    }

    /**
     * called when dialog is displayed... go ahead and force fill up most of window
     */
    @Override
    public void onStart() {
        super.onStart();

        if(getDialog() != null && getDialog().getWindow() != null) {
            // On a phone 1080 px wide, the width is 1080 × 0.925 = 999 px. On a tablet at density
            // 2.0, it is 324 × 2 = 648 px. The height always wraps the content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * .925);
            float scale = getResources().getDisplayMetrics().density;
            int dpWidth  = (int) (324 * scale); // scale to pixels
            int dialogWidth = BaseApplication.isTablet() ? dpWidth : width;

            getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.grouped_annotation_list_title;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public void refreshAnnotations() {
        // Replaces the adapter's data with a fresh read of the argument annotation's cluster
        // members.
        adapter.setAnnotations(loadAnnotations());
    }

    public void addAnnotation(HomeAnnotation annotation) {
        // Appends to the adapter only; the stored argument annotation is not changed, so a later
        // refreshAnnotations drops this item.
        adapter.addItem(annotation);
    }

    private List<HomeAnnotation> loadAnnotations() {
        List<HomeAnnotation> annotations = new ArrayList<>();
        if (getArguments() != null) {
            final HomeAnnotation parent = getArguments().getParcelable("annotation");
            if (parent !=null) {
                // The members are copied into a new list. The list is empty when there are no
                // arguments or no annotation.
                annotations.addAll(parent.getClusterMembers());
            }
        }
        return annotations;
    }

}
