/*
 * Shows a dialog for picking either a minimum/maximum range from two spinners or a single bound
 * from one spinner, and reports the choice as a RangeValue to a listener when Done is pressed.
 * Callers supply the option lists and the preselected range through setters before the dialog is
 * shown, and onCreate restores them from saved state. Two-spinner mode is used only when both
 * option lists are set; otherwise the single list present fills the first spinner and the second
 * is removed. Every spinner gets a "no minimum"/"no maximum" entry at position 0, so an option's
 * index is always its spinner position minus one.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.aldevex.R;
import com.aldevex.search.OptionList;
import com.aldevex.search.RangeValue;

public class RangeSelectFragment extends BaseDialogFragment {
    public static final String TAG = RangeSelectFragment.class.getSimpleName();

	public interface RangeSelectListener {
		/**
		 * Called only from onConfirm, and only when a listener has been set.
		 */
		public void onRangeSelected(RangeSelectFragment fragment, RangeValue values);
	}

	protected View rootView;
	protected Spinner firstSpinner;
	protected Spinner secondSpinner;
	protected OptionList minOptions;
	protected OptionList maxOptions;
    private RangeValue selectedRange;
    protected String title3;

	/**
	 * Not part of saved state, so after recreation it stays null until setListener is called
	 * again.
	 */
	private RangeSelectListener listener;

	public void setTitle4(String title) {
		this.title3 = title;
	}

	public void setMinOptions(OptionList options) {
		minOptions = options;
	}

	public void setMaxOptions(OptionList options) {
		maxOptions = options;
	}

    public void setSelectedRange(RangeValue range) {
        selectedRange = range;
    }

	public void setListener(RangeSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the lists and selection under the same keys that onSaveInstanceState writes.
		this.setAlertStyle(true);

		if (savedInstanceState != null) {
			minOptions = savedInstanceState.getParcelable("min_values");
			maxOptions = savedInstanceState.getParcelable("max_values");
            selectedRange = savedInstanceState.getParcelable("selected_items");
        }
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_range_select, container, false);

		firstSpinner = (Spinner)rootView.findViewById(R.id.first_range_value_spinner);
		secondSpinner = (Spinner)rootView.findViewById(R.id.second_range_value_spinner);

		// Both lists are needed for range mode; with only one, that list drives the single
		// spinner.
		if (minOptions != null && maxOptions != null) {
			this.populateRangeSpinners(selectedRange);
        } else {
			this.populateSingleRange(selectedRange);
		}

		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putParcelable("min_values", minOptions);
		savedInstanceState.putParcelable("max_values", maxOptions);
        savedInstanceState.putParcelable("selected_items", selectedRange);
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
	protected void configureDialog(AlertDialog.Builder builder) {
		builder
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RangeSelectFragment.this.onConfirm(dialog);
				}
			});
	}

	protected void populateSingleRange(RangeValue defaultRange) {
		OptionList options;
		Resources resources = getResources();

		String defaultText = resources.getString(R.string.no_minimum);
		int selectedIndex = -1;
		// The maximum list wins when present, and then the spinner shows "no maximum" and
		// preselects the range's max.
		if (maxOptions != null) {
			defaultText = resources.getString(R.string.no_maximum);
			options = maxOptions;
			if (defaultRange != null) {
				selectedIndex = maxOptions.indexOfNumber(defaultRange.getMax());
            }
		} else {
			options = minOptions;
			if (defaultRange != null) {
				selectedIndex = minOptions.indexOfNumber(defaultRange.getMin());
            }
		}

		String[] textOptions = options.getLabels(defaultText);
		setupSpinner(firstSpinner, textOptions, selectedIndex);

		// Hiding and nulling the second spinner makes onConfirm and attachSelectionListeners skip
		// it.
		if (secondSpinner != null) {
			secondSpinner.setVisibility(View.GONE);
			secondSpinner = null;
		}
	}

	protected void populateRangeSpinners(RangeValue defaultRange) {
		Resources resources = getResources();

		int selectedIndex;
		String[] textOptions = minOptions.getLabels(resources.getString(R.string.no_minimum));
		selectedIndex = (defaultRange != null) ? minOptions.indexOfNumber(defaultRange.getMin()) : -1;
		setupSpinner(firstSpinner, textOptions, selectedIndex);

		textOptions = maxOptions.getLabels(resources.getString(R.string.no_maximum));
		selectedIndex = (defaultRange != null) ? maxOptions.indexOfNumber(defaultRange.getMax()) : -1;
		setupSpinner(secondSpinner, textOptions, selectedIndex);

		attachSelectionListeners();
	}

	protected void setupSpinner(Spinner spinner, String[] options, int selection) {
		if (spinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item,
					options);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			// Increase the selected index by 1 to account for default option
			if (selection >= 0) {
            	// Example: option index 2 becomes spinner position 3, while -1 selects the default
            	// entry at position 0.
            	spinner.setSelection(selection+1);
            } else {
				spinner.setSelection(0);
			}
		}
	}

	/*
		Listen for spinner selection changes so we can disallow invalid range combinations.
	 */
	private void attachSelectionListeners() {
		// Listeners are attached only in range mode, where both spinners exist.
		if (firstSpinner != null && secondSpinner != null) {
			firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					RangeSelectFragment.this.onFirstSpinnerSelected(parent, view, position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					RangeSelectFragment.this.onSecondSpinnerSelected(parent, view, position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	protected void onFirstSpinnerSelected(AdapterView<?> parent, View view, int position) {
		int secondSelection = secondSpinner.getSelectedItemPosition();
		// Nothing is adjusted while either spinner is on its default entry.
		if (secondSelection > 0 && position > 0) {
			if (position >= parent.getCount()-1) {
				// If selected last item, then set second spinner to the default option (no max)
				secondSpinner.setSelection(0);
			} else if ( position > secondSelection) {
				// Example: with the second spinner at 2, choosing 4 on the first sets the second
				// to 5.
				secondSpinner.setSelection(position+1);
			}
		}
	}

	protected void onSecondSpinnerSelected(AdapterView<?> parent, View view, int position) {
		int firstSelection = firstSpinner.getSelectedItemPosition();
		if (position > 0 && firstSelection > 0) {
			// Example: with the first spinner at 5, choosing 3 on the second moves the first to 2.
			if (firstSelection > position) {
				firstSpinner.setSelection(position-1);
			}
		}
	}

	public void onConfirm(DialogInterface dialog) {
		if (listener != null) {
			RangeValue values = new RangeValue();

			// In single mode with no minimum list, the first spinner holds maximum options, so its
			// value is stored as the max.
			if (firstSpinner != null) {
				int firstIndex = firstSpinner.getSelectedItemPosition();

				if (firstIndex > 0) {
					// Manually subtract to account for default option
					if (minOptions != null) {
						// Example: spinner position 3 maps to option index 2.
						values.setMin(minOptions.getItem(firstIndex - 1));
					} else {
						values.setMax(maxOptions.getItem(firstIndex - 1));
					}
				}
			}

			if (secondSpinner != null) {
				int secondIndex = secondSpinner.getSelectedItemPosition();
				if (secondIndex > 0) {
                    // Manually subtract to account for default option
					values.setMax(maxOptions.getItem(secondIndex - 1));
				}
			}

            // Stored so saved state reflects the confirmed choice; when no listener is set,
            // nothing is stored.
            this.selectedRange = values;

			listener.onRangeSelected(this, values);
		}
	}
}
