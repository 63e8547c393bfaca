/*
 * Builds list rows for a list of SearchCriteria, choosing a layout from each criterion's row type
 * and filling it with the criterion's key, value, enabled flag or slider options. Slider rows map
 * the seek bar's range onto the criterion's options array and update a value label while the user
 * drags. They report the final position to the change listener only when the drag ends. Each
 * getView call inflates a new row, because convertView is never reused. A null list is shown as an
 * empty list.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.models.SearchCriteria;

import java.util.List;

public class SearchCriteriaAdapter extends BaseAdapter {

    /**
     * Interface used to communicate that the search criteria value has changed,
     * i.e. a slider value has changed.
     */
    public interface OnCriteriaChangeListener {

        /**
         * Called when a piece of criteria has changed.
         *
         * @param criteria The search criteria that has changed.
         * @param progress The new progress of the slider.
         */
        void onCriteriaChanged(SearchCriteria criteria, int progress);
    }

    /**
     * May be null; getCount then reports 0, so no rows are requested.
     */
    private List<SearchCriteria> criteria;
    private LayoutInflater inflater;
    private OnCriteriaChangeListener listener;

    public SearchCriteriaAdapter(Context context, List<SearchCriteria> criteria, OnCriteriaChangeListener listener) {
        this.criteria = criteria;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return criteria != null ? criteria.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return criteria.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the position rather than the criterion.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        // Declared final so the slider listeners below can capture it.
        final SearchCriteria criterium = criteria.get(position);
        switch (criterium.getRowType()) {
            case AutofillTextRow:
                v = inflater.inflate(R.layout.searchcriteria_autofilltextrow, parent, false);
                AutoCompleteTextView textView = (AutoCompleteTextView) v.findViewById(R.id.search_criteria_autofill_text);
                // The key is shown as a hint, so it disappears once the user types.
                textView.setHint(criterium.getKey());
                break;
            case CheckedRow:
                v = inflater.inflate(R.layout.searchcriteria_checkedrow, parent, false);
                CheckedTextView ct = (CheckedTextView) v.findViewById(R.id.search_criteria_checked_text);
                ct.setText(criterium.getKey());
                // The check mark always starts with the unchecked drawable; the criterion's state
                // is not read for this row type.
                ct.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                break;
            case DateRow:
            // Date, multi-select and spinner rows share one layout that shows the key and the
            // current value text.
            case MultiSelectRow:
            case SpinnerRow:
                v = inflater.inflate(R.layout.searchcriteria_defaultrow, parent, false);
                ((TextView) v.findViewById(R.id.search_criteria_default_text)).setText(criterium.getKey());
                ((TextView) v.findViewById(R.id.search_criteria_selected_option_text)).setText(criterium.getValue());
                break;
            case ToggleRow:
                v = inflater.inflate(R.layout.searchcriteria_togglerow, parent, false);
                ((TextView) v.findViewById(R.id.search_criteria_toggle_text)).setText(criterium.getKey());
                ((SwitchCompat) v.findViewById(R.id.search_criteria_toggle_button)).setChecked(criterium.isEnabled());
                break;
            case SliderRow:
                v = inflater.inflate(R.layout.searchcriteria_sliderrow, parent, false);
                ((TextView) v.findViewById(R.id.search_criteria_slider_text)).setText(criterium.getKey());
                final SeekBar seekBar = (SeekBar) v.findViewById(R.id.search_criteria_slider);
                // Applied before the options check, so a row without options still gets the index,
                // measured against the seek bar's default max.
                seekBar.setProgress(criterium.getIndex());
                final String[] options = criterium.getOptions();
                if (options != null) {
                    // Max is the last option index, so each progress step selects one option;
                    // three options give a range of 0 to 2. Progress is applied again because the
                    // earlier call was clamped to the old max.
                    seekBar.setMax(options.length - 1);
                    seekBar.setProgress(criterium.getIndex());
                    ((TextView) v.findViewById(R.id.search_criteria_slider_value_text)).setText(options[criterium.getIndex()]);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags update the label. The label is found through the
                            // seek bar's parent, so it is the label in this bar's own row.
                            if (fromUser) {
                                View pv = ((ViewGroup) seekBar.getParent()).findViewById(R.id.search_criteria_slider_value_text);
                                if (pv != null) {
                                    ((TextView) pv).setText(options[progress]);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Nothing to do...
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Reporting on release rather than on every progress change sends one
                            // update per drag, carrying the final option index.
                            if (listener != null) {
                                listener.onCriteriaChanged(criterium, seekBar.getProgress());
                            }
                        }
                    });

                    // Tell the parent not to intercept touch events.  We dont want the parent
                    // scrolling when the user is dragging the slider.
                    seekBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // On press the parent is asked not to intercept, so a drag
                                    // that starts on the bar stays with the bar; release hands
                                    // touch handling back to the parent.
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                            // The event is forwarded by hand and true is returned, so the bar
                            // still moves while this listener consumes the whole gesture.
                            v.onTouchEvent(event);
                            return true;
                        }
                    });
                }
                break;
            default:
                // Any other row type falls back to the default layout showing only the key; the
                // value text keeps whatever the layout defines.
                v = inflater.inflate(R.layout.searchcriteria_defaultrow, parent, false);
                ((TextView) v.findViewById(R.id.search_criteria_default_text)).setText(criterium.getKey());
                break;
        }

        return v;
    }
}
