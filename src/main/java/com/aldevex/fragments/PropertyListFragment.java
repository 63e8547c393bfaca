/*
 * Shows HomeAnnotation items in a RecyclerView grid whose column count the user can switch, and
 * sorts them on a background task. MAX_COLUMN_COUNT is reset from the orientation whenever the
 * view is created: 4 in landscape, 3 otherwise. applyColumnCount clamps to it, resizes the
 * adapter's rows and keeps the selection in view. startSort cancels any running SortTask, stores
 * the sort field in SortUtil and passes the sorted list to setAnnotations if the fragment is still
 * attached. The instance is retained across configuration changes, while the view, layout manager
 * and adapter are rebuilt in onCreateView.
 */
package com.aldevex.fragments;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.adapters.HsGridLayoutManager;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.adapters.animators.PropertyItemAnimator;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.AnnotationSorter;
import com.aldevex.util.MlsSwitcher;
import com.aldevex.util.SortUtil;

import java.util.List;

public class PropertyListFragment extends BaseFragment
{
    public static final String TAG = PropertyListFragment.class.getSimpleName();
    
    /**
     * Both counts are static and shared by every instance; MAX_COLUMN_COUNT is overwritten by
     * defaultColumnCount in each onCreateView.
     */
    protected static int MIN_COLUMN_COUNT = 2;
    protected static int MAX_COLUMN_COUNT = 4;
    
    protected PropertyRecyclerAdapter adapter;
    
    protected HsGridLayoutManager layoutManager;
    protected AnnotationSorter sorter;
    protected SortTask sortTask;
    
    private RecyclerView recyclerView;

    private ImageView gridSizeButton;

    private Button sortButton;
    
    public static PropertyListFragment newInstance(boolean maximizeColumnCount)
    {
        PropertyListFragment fragment = new PropertyListFragment();

        Bundle args = new Bundle();
        // Passing false pins the list to one column; passing true leaves the argument out, so
        // onCreateView falls back to MAX_COLUMN_COUNT.
        if (!maximizeColumnCount)
        {
            args.putInt("columnCount", 1);
        }
        fragment.setArguments(args);

        return (fragment);
    }
    
    @Override 
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sorter = AnnotationSorter.getInstance();

        // Retaining the instance keeps fields such as sorter and sortTask across rotation;
        // onCreateView still rebuilds the adapter and layout manager.
        setRetainInstance(true);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Needs the view to have been created, since layoutManager is set only in onCreateView.
        // The max flag is saved separately so a restore can use the new orientation's maximum.
        outState.putInt("columnCount", layoutManager.getSpanCount());
        outState.putBoolean("isUsingMaximumColumnCount", MAX_COLUMN_COUNT == layoutManager.getSpanCount());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_mra_list, container, false);
        if (view != null)
        {
            MAX_COLUMN_COUNT = defaultColumnCount();
            int columnCount = MAX_COLUMN_COUNT;
            if (getArguments() != null)
            {
                columnCount = getArguments().getInt("columnCount", MAX_COLUMN_COUNT);
            }

            layoutManager = new HsGridLayoutManager(getActivity(), columnCount);
            adapter = new PropertyRecyclerAdapter(getActivity());
            adapter.setHasStableIds(true);
            // Small rows are requested for any grid of more than one column.
            adapter.setSmallRows(columnCount > 1);
            
            recyclerView = (RecyclerView) view.findViewById(R.id.property_recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new PropertyItemAnimator());
            
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            // Add animations are switched off from the start; change animations are toggled later
            // by applyColumnCount.
            if (animator instanceof PropertyItemAnimator)
            {
                ((PropertyItemAnimator) animator).setAddAnimationsEnabled(false);
            }

            gridSizeButton = (ImageView) view.findViewById(R.id.btn_grid_size);
            if (gridSizeButton != null)
            {
                gridSizeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The button toggles between MIN and MAX: in portrait, 3 columns go to 2,
                        // while 2 columns, or a single column, go to 3.
                        boolean isMaxColumnCount = layoutManager.getSpanCount() == MAX_COLUMN_COUNT;
                        applyColumnCount(isMaxColumnCount ? MIN_COLUMN_COUNT : MAX_COLUMN_COUNT);
                    }
                });
            }

            sortButton = (Button) view.findViewById(R.id.btn_property_sort);
            if (sortButton != null)
            {
                sortButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (getActivity() != null)
                        {
                            SortUtil.showSortPicker(getActivity(), view);
                        }
                    }
                });
            }

            if (savedInstanceState != null)
            {
                // Phones always restore to one column. Tablets restore the saved count, or the
                // current MAX when the grid was at its maximum, so 3 columns in portrait become 4
                // after rotating to landscape.
                int restoredColumnCount = 1;
                if (BaseApplication.isTablet())
                {
                    restoredColumnCount = savedInstanceState.getInt("columnCount");
                    boolean isUsingMaxColumnCount = savedInstanceState.getBoolean("isUsingMaximumColumnCount");
                    if (isUsingMaxColumnCount)
                    {
                        restoredColumnCount = MAX_COLUMN_COUNT;
                    }
                }
                
                applyColumnCount(restoredColumnCount);
                // The grid button is hidden only for the single-column list.
                setGridButtonVisible(restoredColumnCount != 1);
            }
            
            ViewGroup sortPicker = (ViewGroup) view.findViewById(R.id.property_list_sort_header);
            if (sortPicker != null)
            {
                LayoutTransition layoutTransition = sortPicker.getLayoutTransition();
                // Shortens the disappearing-change animation of the sort header to 50 ms.
                layoutTransition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 50L);
            }

            View infoButton = view.findViewById(R.id.btn_info);
            if (infoButton != null)
            {
                // A long press posts the Info MapEvent with the extra true flag; a plain click
                // posts it without the flag and logs the legend analytics event.
                infoButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        AppEventBus.postEvent(new MraMapFragment.MapEvent(view, MraMapFragment.EventType.Info, true));

                        return true;
                    }
                });

                infoButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AppEventBus.postEvent(new MraMapFragment.MapEvent(view, MraMapFragment.EventType.Info));

                        HsAnalytics.logEvent("list", "open map legend");
                    }
                });
            }
        }

        return view;
    }
    
    @Override
    public int getPrimaryStyle()
    {
        return R.id.map_fragment_container;
    }

    @Override
    public int getFallbackStyle()
    {
        return R.id.property_list_fragment_container;
    }

    /*
     * public methods
     */
    public void setMaxColumnsEnabled(boolean isEnabled)
    {
        // Enabled means the current MAX_COLUMN_COUNT; disabled means one column.
        setColumnCount(isEnabled ? MAX_COLUMN_COUNT : 1);
    }

    public void setColumnCount(int columnCount)
    {
        // A count equal to the current span does nothing; otherwise scrolling is stopped before
        // the span changes.
        if (columnCount != layoutManager.getSpanCount())
        {
            if (recyclerView != null)
            {
                recyclerView.stopScroll();
            }

            setGridButtonVisible(columnCount > 1);

            applyColumnCount(columnCount);
        }
    }

    public void setAnnotations(List<HomeAnnotation> annotations, boolean keepSelection)
    {
        if (adapter != null && layoutManager != null)
        {
            // The first visible position is captured before the data changes, and it is restored
            // only when keepSelection is true.
            final int index = layoutManager.findFirstVisibleItemPosition();
            // A null list clears the adapter instead of being passed on.
            if (annotations == null)
            {
                adapter.clearAnnotations();
            }
            else
            {
                adapter.setAnnotations(annotations);
            }
            
            if (keepSelection)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    public void refresh()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isPositionSelected(int position)
    {
        return adapter != null && adapter.isSelected(position);
    }

    public void clearSelection()
    {
        if (adapter != null)
        {
            adapter.setSelectedPosition(-1);
        }
    }
    
    public void scrollToAnnotation(HomeAnnotation annotation, boolean smoothScroll, boolean select)
    {
        int position = adapter.getPositionOf(annotation);
        // Stops on -1, meaning not found, and on a position past the current item count.
        if (position == -1 || position >= adapter.getItemCount())
        {
            return;
        }
        
        if (smoothScroll)
        {
            recyclerView.smoothScrollToPosition(position);
        }
        else
        {
            recyclerView.scrollToPosition(position);
        }

        if (select && adapter != null)
        {
            adapter.setSelectedPosition(position);
        }
    }
    
    public void sortAnnotations(SortField sortField)
    {
        // When mraMlsSwitchingEnabled is set in AppConfig, the adapter's source annotations are
        // merged by MlsSwitcher before sorting; otherwise the currently shown list is re-sorted.
        // Neither path keeps the scroll position or calls back.
        List<HomeAnnotation> annotations = AppConfig.getInstance().getBoolean("mraMlsSwitchingEnabled") ? MlsSwitcher.getInstance().mergeAnnotations(adapter.getSourceAnnotations()) : adapter.getAnnotations();
        sortAnnotationsBy(annotations, sortField, false, null);
    }
    
    public void sortAnnotations(List<HomeAnnotation> annotations, boolean keepSelection, OnSortListener callback)
    {
        // Uses the sort field last stored in SortUtil.
        startSort(annotations, SortUtil.getSortField(), keepSelection, callback);
    }
    
    public void sortAnnotationsBy(List<HomeAnnotation> annotations, SortField sortField, boolean keepSelection, OnSortListener callback)
    {
        startSort(annotations, sortField, keepSelection, callback);
    }

    public void removeAnnotation(HomeAnnotation annotation)
    {
        adapter.removeAnnotation(annotation);
    }
    
    /*
     * protected methods
     */
    protected void setGridButtonVisible(boolean isVisible)
    {
        if (gridSizeButton != null)
        {
            gridSizeButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    protected void updateGridButtonIcon(int columnCount)
    {
        if (gridSizeButton != null)
        {
            // Counts at or below MIN_COLUMN_COUNT get btn_grid_9; wider grids get btn_grid_4.
            if (columnCount <= MIN_COLUMN_COUNT)
            {
                gridSizeButton.setImageResource(R.drawable.btn_grid_9);
            }
            else
            {
                gridSizeButton.setImageResource(R.drawable.btn_grid_4);
            }
        }
    }

    protected void setItemAnimationEnabled(boolean isEnabled)
    {
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Only change animations are toggled; the add-animation setting from onCreateView is left
        // as it is.
        if (animator != null && animator instanceof PropertyItemAnimator)
        {
            ((PropertyItemAnimator) animator).setChangeAnimationsEnabled(isEnabled);
        }
    }

    protected int defaultColumnCount()
    {
        // Landscape gives 4 columns; any other orientation gives 3.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;
    }

    protected void applyColumnCount(int columnCount)
    {
        // Clamping matters after rotation: a saved count of 4 restored in portrait, where MAX is
        // 3, becomes 3.
        if (columnCount > MAX_COLUMN_COUNT)
        {
            columnCount = MAX_COLUMN_COUNT;
        }

        // Change animations are enabled for 2 columns and for MAX; other counts, such as 1, keep
        // the previous setting.
        if (columnCount == 2 || columnCount == MAX_COLUMN_COUNT)
        {
            setItemAnimationEnabled(true);
        }

        layoutManager.setSpanCount(columnCount);

        // The adapter gets both the new count and MAX to size its rows, and a full rebind follows
        // because every row's size may change.
        adapter.updateRowSize(columnCount, MAX_COLUMN_COUNT);
        adapter.notifyDataSetChanged();

        updateGridButtonIcon(columnCount);

        /*
         * scroll to the selected annotation after a short delay
         */
        final HomeAnnotation annotation = adapter.getSelectedAnnotation();
        // The 250 ms delay lets the relayout with the new span run before the scroll to the
        // selection; nothing is scheduled when no annotation is selected.
        if (annotation != null)
        {
            recyclerView.postDelayed(new Runnable()
            {
                public void run()
                {
                    scrollToAnnotation(annotation, true, false);
                }
            }, 250L);
        }
    }

    protected void updateSortLabel(SortField sortField)
    {
        // Without a sort button, the label is refreshed through the adapter's header instead.
        if (sortButton != null)
        {
            String sortLabel = SortUtil.getSortLabel(getActivity(), sortField, true);
            sortButton.setText(sortLabel);            
        }
        else
        {
            adapter.refreshHeader();
        }
    }

    protected void startSort(List<HomeAnnotation> annotations, SortField sortField, boolean keepSelection, OnSortListener callback)
    {
        // A null sort field leaves both the list and the stored field unchanged.
        if (sortField != null)
        {
            // A cancelled sort never reaches onPostExecute, so only the newest sort updates the
            // adapter.
            TaskUtils.cancelTask(sortTask, true);

            sortTask = new SortTask(annotations, keepSelection, callback);
            sortTask.execute(sortField);

            // The field is stored at once, before the sort finishes; deliverResult reads it back
            // to label the button.
            SortUtil.setSortField(sortField);
        }
    }
    
    /*
     * task helpers
     */
    public interface OnSortListener
    {
        /**
         * Called on the main thread after the sorted annotations have been set.
         */
        void onComplete();
    }
    
    /**
     * Sorts the list captured at construction with the shared AnnotationSorter off the main
     * thread, then hands the result to setAnnotations.
     */
    class SortTask extends AsyncTask<SortField, Void, List<HomeAnnotation>>
    {
        private List<HomeAnnotation> annotations;
        private boolean keepSelection;
        private OnSortListener callback;

        @Override
        protected List<HomeAnnotation> doInBackground(SortField... sortFields)
        {
            return sortInBackground(sortFields);
        }

        @Override
        protected void onPostExecute(List<HomeAnnotation> annotations)
        {
            deliverResult(annotations);
        }

        public SortTask(List<HomeAnnotation> annotations, boolean keepSelection, OnSortListener callback)
        {
            this.annotations = annotations;
            this.keepSelection = keepSelection;
            this.callback = callback;
        }

        protected List<HomeAnnotation> sortInBackground(SortField... sortField)
        {
            // Only the first sort field is used.
            return sorter.sort(annotations, sortField[0]);
        }

        protected void deliverResult(List<HomeAnnotation> annotations)
        {
            // Results that arrive after the fragment has been detached are dropped, and the
            // callback is not called in that case.
            if (getActivity() != null && isAdded())
            {
                setAnnotations(annotations, keepSelection);
                updateSortLabel(SortUtil.getSortField());

                if (callback != null)
                {
                    callback.onComplete();                    
                }
            }
        }        
    }
}
