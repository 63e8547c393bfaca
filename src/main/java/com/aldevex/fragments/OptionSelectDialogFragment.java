package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dialog that lists the items of an OptionList in sections, as single or multiple choice. An item
 * with a null or empty key acts as a "none" choice that excludes the others. The result goes to
 * the OnSelectListener when Done is pressed.
 */
public class OptionSelectDialogFragment extends BaseDialogFragment {
	public static final String TAG = OptionSelectDialogFragment.class.getSimpleName();
	
	protected View rootView;
	protected ListView listView=null;

	protected OptionList optionList;
	protected List<OptionItem> selectedItems;
	protected boolean multiSelect;
	protected String title2;

	protected SectionListAdapter adapter;
	/**
	 * List position of the "none" item, with header rows counted, or -1 if there is none. Only an
	 * item that comes first in its section counts, and the last such section wins.
	 */
	protected int noneIndex = -1;
	protected OnSelectListener listener;

	/**
	 * enabled items of the initial selection
	 * those that are not rows of the list are sent back along with the checked items
	 */
	protected List<OptionItem> pinnedItems = new ArrayList<>();

	public static interface OnSelectListener {
		public void onOptionsSelected(OptionSelectDialogFragment fragment, List<OptionItem> items);
	}

	public void setTitle3(String title) {
		this.title2 = title;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public void setOptionList(OptionList optionList) {
		this.optionList = optionList;
	}

	public void setSelectedItems(List<OptionItem> selectedItems) {
		this.selectedItems = selectedItems;
	}

	public void setListener(OnSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With alert style set, FragmentUtil.showFragment always shows this as a system dialog,
		// never in a container.
		setAlertStyle(true);
		
		//path to follow if rotating screen
		if (savedInstanceState != null) {
			// Only the list, the mode and the selection survive recreation. The listener must be
			// set again, or Done does nothing.
			optionList = (OptionList) savedInstanceState.getParcelable("option_list");
			multiSelect = savedInstanceState.getBoolean("is_multi_select");
			// This is null when the selection was empty, because onSaveInstanceState then skips
			// the key.
			selectedItems = savedInstanceState.getParcelableArrayList("selected_items");
		}
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_option_select, parent, false);

        //reference to the list, applies choice mode and sets click handler
		listView = (ListView) rootView.findViewById(R.id.option_list);

		//something broke... just show empty list
		if (optionList==null) {
			// createAdapter and the click handlers dereference optionList, so it must not stay
			// null.
			optionList = new OptionList();
		}

		// Order matters here. createAdapter sets noneIndex, and applySelection needs both
		// noneIndex and the adapter already attached to the list.
		adapter = createAdapter(optionList);
		listView.setAdapter(adapter);
		
		setupListView(listView, selectedItems);
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable("option_list", optionList);
		savedInstanceState.putBoolean("is_multi_select", multiSelect);
		//set the selection
		if (selectedItems!=null && selectedItems.size()>0) {
			// The key is written only for a non-empty selection, so an empty one restores as null
			// and the "none" item gets checked.
			savedInstanceState.putParcelableArrayList("selected_items", new ArrayList<>(selectedItems));
		}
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
		// Cancel has no listener, so it only dismisses and reports nothing.
		builder.setNegativeButton(R.string.cancel, null);
		
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirm(dialog);
			}
		});
	}

	/**
	 * builds the sectioned adapter and finds the position of the "none" item... override to use a custom adapter
	 * @return
	 */
	protected SectionListAdapter createAdapter(OptionList optionList) {
		// A section named "" gets no header row. Example: group A has 3 items and group B has 2,
		// with B's first key empty. A's header is row 0 and its items are rows 1-3. B's header is
		// row 4, so noneIndex = 4 + 1 = 5.
		SectionListAdapter adapter = new SectionListAdapter(getActivity());
		
		//default... shouldn't happen
		if (optionList==null) {
			// Adds an empty headerless section, so the adapter has no rows.
			adapter.addSection("", new OptionItem[0]);
		}
		
		//have null section if only one section defined
		else {
			//build list of section headers
            Set<String> groups = optionList.getGroupNames();

            //single section
            if (groups==null) {
                OptionItem items[] = optionList.getItemsInGroup(null);
                adapter.addSection("", items);

                //if none: we found index of none... hack to find 0 length key
                if (items.length > 0) {
                    String key = items[0].getKey();
                    if (key == null || key.length() < 1) {
                        noneIndex = 0;
                    }
                }
            }

            //actually use all groups
            else {
                int index = 0;
                for (String g : groups) {
                    OptionItem items[] = optionList.getItemsInGroup(g);
                    adapter.addSection(g, items);

                    //if none: we found index of none (after the header)... hack to find 0 length key
                    if (items.length > 0) {
                        String key = items[0].getKey();
                        if (key == null || key.length() < 1) {
                            noneIndex = index + 1;
                        }
                    }

                    // Each group takes one header row plus its items.
                    index += 1+items.length;
                }
            }
		}
		
		return adapter;
	}

	protected void setupListView(ListView listView, List<OptionItem> selectedItems) {
		//required for accurate performance of ListView
		//must be set to 0 if using a Drawable as background or checkbox that is transparent
		listView.setCacheColorHint(0);
		listView.setItemsCanFocus(false); //needed so items don't "steal" touch events

		// The choice mode follows the fragment's multiSelect flag. Section clearing and "none"
		// expansion follow optionList.isMultiSelect() instead.
		listView.setChoiceMode(multiSelect? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

		// setItemChecked fires no item click, so the "none" and section rules in onItemClicked are
		// not applied to the initial selection.
		applySelection(listView, selectedItems);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(view, position);
			}
		});
	}

	/**
	 * collect the selected items, will be called on confirm
	 * @return array list of selected items or null
	 */
	protected ArrayList<OptionItem> collectSelectedItems() {
		// Returns checked items in list order and stops at a checked "none" item. The pinned items
		// that are not rows of the list are appended. The result is null only when there
		// is no "none" item and nothing was collected; with a "none" item it may be an empty list.
		ArrayList<OptionItem> items = new ArrayList<OptionItem>();
		final int total = listView.getAdapter().getCount();

		//add checked items until a checked "none" item is reached
		for (int i = 0; i < total; ++i) {
			if (i == noneIndex && listView.isItemChecked(i)) {
				//if multi-select... add all items of the "none" item's section
				if (optionList.isMultiSelect()) {
					// This is the row index with headers not counted, the same index onItemClicked
					// passes to getGroupForIndex.
					int section = adapter.getSectionPosition(i);
					String key = optionList.getGroupForIndex(section);
					OptionItem sectItems[] = optionList.getItemsInGroup(key);
					for (OptionItem sectItem : sectItems) {
						//ensure not our "none" item
						String k = sectItem.getKey();
						// Expands "none" to every real item of its section and leaves the "none"
						// item itself out.
						if (!TextUtils.isEmpty(k)) {
							items.add(sectItem);
						}
					}
				}

				//for single select... returning none returns none
				else {
					Object item = listView.getItemAtPosition(i);
					if (item instanceof OptionItem) {
						items.add((OptionItem)item);
					}
				}
				break;
			}

			if (listView.isItemChecked(i)) {
				Object item = listView.getItemAtPosition(i);

				//skip headers
				if (item instanceof OptionItem) {
					items.add((OptionItem) item);
				}
			}
		}

		//add previously enabled/pinned items that are not rows of the list
		for (OptionItem i : pinnedItems) {
			boolean listed = false;
			for (int p = 0; p < total; ++p) {
				Object row = listView.getItemAtPosition(p);
				if (row instanceof OptionItem && i.equals(row)) {
					listed = true;
					break;
				}
			}
			if (!listed) {
				items.add(i);
			}
		}

		//no "none" item and nothing selected: return null
		if (noneIndex<0 && items.isEmpty()) {
			// Null, not an empty list, tells the listener that nothing was chosen.
			return null;
		}
		return items;
	}

	/**
	 * checks the list items matching the given selection, or the "none" item if there is no selection
	 */
	protected void applySelection(ListView view, List<OptionItem> items) {

		//check the items contained in the selection
		if (items!=null && items.size()>0) {
			int total = view.getAdapter().getCount();
			for (int i=0; i<total; ++i) {
				Object item = view.getItemAtPosition(i);

				//skip headers
				if (item instanceof OptionItem) {
					// A row is checked when the selection list contains it. Header rows are
					// strings and are skipped.
					view.setItemChecked(i, items.contains(item));
				}
			}

			//keep enabled items of the selection as pinned items
			for (OptionItem i : items) {
				if (i.isEnabled()) {
					// Pinned items are kept whether or not they appear in the list.
					pinnedItems.add(i);
				}
			}
		}
		
		//no items defined, select the "none" element
		else if (noneIndex>=0) {
			// The "none" item is checked only when there is no initial selection.
			view.setItemChecked(noneIndex, true);
		}
	}

	protected void onItemClicked(View view, int position) {
		if (noneIndex>=0) {
			if (position==noneIndex) {
				// The ListView has already toggled the clicked row, so this keeps "none" checked
				// even if a second click unchecked it. Then every other row is cleared.
				listView.setItemChecked(noneIndex, true);
				int total = listView.getCount();
				for (int i = 0; i < total; ++i) {
					if (i != noneIndex) {
						listView.setItemChecked(i, false);
					}
				}
			}
			else {
				// Any other click unchecks "none".
				listView.setItemChecked(noneIndex, false);
			}
		}

		//clicking item in one section will clear selection in other section (but not n others)
		if (optionList.isMultiSelect()) {
			int section = adapter.getSectionPosition(position);
			String key = optionList.getGroupForIndex(section);
			if (key != null) {
				// idx counts only item rows, so it matches the header-less index getGroupForIndex
				// expects. Rows of other groups are unchecked, the clicked row is kept, and a null
				// group changes nothing.
				int idx = 0;
				int total = listView.getCount();
				for (int i = 0; i < total; ++i) {
					Object item = listView.getItemAtPosition(i);
					if (item instanceof OptionItem) {
						if (i!=position && !key.equals(optionList.getGroupForIndex(idx))) {
							listView.setItemChecked(i, false);
						}
						idx += 1;
					}
				}
			}
		}
	}

	protected void onConfirm(DialogInterface dialog) {
		if (listener!=null) {
			// The result, possibly null, replaces selectedItems, so a later save stores it.
			selectedItems = collectSelectedItems();
			listener.onOptionsSelected(this, selectedItems);
		}
	}

	/**
	 * custom ListAdapter for Options
	 *
	 * supports list items grouped in sections
	 * each section holds its OptionItem data in its own ArrayAdapter
	 * the section headers are held in a separate ArrayAdapter
	 */
	protected static class SectionListAdapter extends BaseAdapter {

		protected Context context;
		/**
		 * Sections keep insertion order, which is the row order. headerAdapter holds one entry per
		 * addSection call, including "", so a section's ordinal indexes its header.
		 */
		protected Map<String, ArrayAdapter<OptionItem>> sections;
		protected ArrayAdapter<String> headerAdapter;

		public SectionListAdapter(Context context) {
			this.context = context;
			this.sections = new LinkedHashMap<String, ArrayAdapter<OptionItem>>();
			headerAdapter = new ArrayAdapter<String>(context, R.layout.list_multi_select_title_item, android.R.id.text1);
		}

		public void addSection(String section, OptionItem items[]) {
			headerAdapter.add(section);
			ArrayAdapter<OptionItem> adapter = new ArrayAdapter<OptionItem>(context, R.layout.list_multi_select_subtitle_item, items);
			sections.put(section, adapter);
		}

		@Override
		public int getCount() {
			// Example: section "" with 3 items plus section "A" with 2 items gives 3 + 1 + 2 = 6
			// rows.
			int total = 0;
			for (String k : sections.keySet()) {
				if (!"".equals(k)) {
					total += 1;
				}
				total += sections.get(k).getCount();
			}
			return total;
		}

		@Override
		public Object getItem(int position) {
			for (String k : sections.keySet()) {
				//don't count objects if we don't return them
				if (!"".equals(k)) {
					//first entry is header
					if (position == 0) {
						return k;
					}
					position -= 1;
				}

				ArrayAdapter<OptionItem> adapter = sections.get(k);
				int adapterCount = adapter.getCount();

				//moving to next section, mind our off by one...
				if (position < adapterCount) {
					return adapter.getItem(position);
				}

				position -= adapterCount;
			}
			// Positions past the last row return null.
			return null;
		}

		/**
		 * position of the item without counting the section headers
		 * @param position
		 * @return
		 */
		public int getSectionPosition(int position) {
			// Example: sections A (3 items) and B (2 items). Row 5, the first item of B, passes
			// two headers, so it returns 3.
			int index = 0;

			for (String k : sections.keySet()) {
				if (!"".equals(k)) {
					position -= 1;
				}

				int ct = sections.get(k).getCount();
				index += ct;

				//we found the group!
				if (position < index) {
					return position;
				}
			}
			return -1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This counts every section, "" included, to match the headerAdapter indices.
			int section = 0;
			for (String k : sections.keySet()) {
				//move to next header
				if (!"".equals(k)) {
					//first entry is header
					if (position == 0) {
						return headerAdapter.getView(section, convertView, parent);
					}
					position -= 1;
				}

				ArrayAdapter<OptionItem> adapter = sections.get(k);
				int adapterCount = adapter.getCount();

				//moving to next section, mind our off by one...
				if (position < adapterCount) {
					OptionItem item = adapter.getItem(position);

					if (convertView==null) {
						// Item rows are inflated and bound here. The per-section ArrayAdapters
						// only hold data.
						convertView = LayoutInflater.from(context).inflate(R.layout.list_multi_select_subtitle_item, parent, false);
					}

					//bind here
					TextView t1 = (TextView)convertView.findViewById(android.R.id.text1);
					TextView t2 = (TextView)convertView.findViewById(android.R.id.text2);
					t1.setText(item.getValue());
					if (!TextUtils.isEmpty(item.getLabel())) {
						t2.setText(item.getLabel());
						t2.setVisibility(View.VISIBLE);
					}
					else {
						// GONE must be set explicitly, because a recycled view may still show an
						// old label.
						t2.setVisibility(View.GONE);
					}

					return convertView;
				}

				position -= adapterCount;
				section += 1;
			}

			//fail silent...
			return null;
		}

        @Override
        public int getViewTypeCount() {
            // Type 0 is headers, and each section gets its own range after it. Two sections with
            // one type each give 3 types. ListView reads this count when the adapter is set, so
            // sections must be added before setAdapter.
            int types = 1;
            for (Adapter a : sections.values()) {
                types += a.getViewTypeCount();
            }
            return types;
        }

        @Override
        public int getItemViewType(int position) {
            int count = 1;
            for (String k : sections.keySet()) {
                //don't count objects if we don't return them
                if (!"".equals(k)) {
                    //first entry is header
                    if (position == 0) {
                        return 0;
                    }
                    position -= 1;
                }

                ArrayAdapter<OptionItem> adapter = sections.get(k);
                int adapterCount = adapter.getCount();

                //moving to next section, mind our off by one...
                if (position < adapterCount) {
                    return count + adapter.getItemViewType(position);
                }

                position -= adapterCount;
                count += adapter.getViewTypeCount();
            }
            // Positions out of range return -1, which isEnabled treats as enabled.
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so they cannot be clicked or checked.
            return getItemViewType(position)!=0;
        }
    }
}
