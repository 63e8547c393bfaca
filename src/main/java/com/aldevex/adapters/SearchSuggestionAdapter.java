/*
 * Backs a search suggestion list made of three parts: rows of items, a separate current item that
 * is kept out of the rows, and a history of up to five previous search items. The history is
 * stored as JSON in shared preferences. It is read into memory at construction, and
 * savePreviousItem moves or inserts an entry at the front and then rewrites the whole list.
 * loadDefaultSuggestions replaces the rows with a current-location entry followed by the stored
 * history, read fresh from preferences.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.search.HomeOptions;
import com.aldevex.util.Logger;
import com.aldevex.util.ViewFinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SearchSuggestionAdapter extends BaseAdapter {

    protected static final String LOG_TAG = SearchSuggestionAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    /**
     * addSuggestion keeps selected items out of this list, while addSuggestions removes only the
     * first selected one.
     */
    private ArrayList<MraSearchItem> items;
    /**
     * Most recent entry first; savePreviousItem caps it at five.
     */
    private LinkedList<MraSearchItem> previousItems;
    private int iconPadding;
    private SharedPreferences prefs;
    private MraSearchItem currentItem;

    public SearchSuggestionAdapter(Context context) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.previousItems = new LinkedList<>();
        this.iconPadding = context.getResources().getDimensionPixelSize(R.dimen.list_icon_padding);
        this.prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

        // Grab the previous search items and store them.
        String json = prefs.getString("previousSearchItems", "");
        // A missing or empty key leaves the history empty, and a null parse result is treated the
        // same way.
        if (!TextUtils.isEmpty(json)) {
            List<MraSearchItem> previous = MraSearchItem.fromJson(json);
            if (previous != null) {
                for (MraSearchItem item : previous) {
                    previousItems.add(item);
                }
            }
        }
    }

    public void addSuggestion(MraSearchItem item) {
        // A selected item replaces the current item instead of becoming a row. No notify happens
        // here, so callers adding one item at a time must call notifyDataSetChanged themselves, as
        // loadDefaultSuggestions does.
        if (item.isSelected()) {
            currentItem = item;
        } else {
            items.add(item);
        }
    }

    public void addSuggestions(List<MraSearchItem> items) {
        // Runs first so the selected item is removed from the caller's list before the copy; the
        // list passed in is modified and must support removal.
        extractCurrentItem(items);
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setSuggestions(List<MraSearchItem> items) {
        // Clears only the rows; the current item is reset by extractCurrentItem inside
        // addSuggestions.
        this.items.clear();
        addSuggestions(items);
    }

    public void clearSuggestions() {
        items.clear();
        currentItem = null;
        notifyDataSetChanged();
    }

    public MraSearchItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Takes the first selected item as current and removes it from the list; with none selected,
     * current becomes null. For example, [a, b(selected), c] leaves [a, c] with b as current.
     */
    private void extractCurrentItem(List<MraSearchItem> items) {
        Iterator<MraSearchItem> it = items.iterator();
        while (it.hasNext()) {
            MraSearchItem item = it.next();
            if (item.isSelected()) {
                currentItem = item;
                it.remove();
                return;
            }
        }
        currentItem = null;
    }

    public void loadDefaultSuggestions() {
        clearSuggestions();

        // Add current location.
        MraSearchItem item = new MraSearchItem(HomeOptions.SearchItem.CURRENT_LOCATION);
        item.setText(HomeOptions.SearchItem.CURRENT_LOCATION.getFullName());
        // Added first so it heads the rows, ahead of the history entries.
        addSuggestion(item);

        // Grab the previous search items and add them.
        String json = prefs.getString("previousSearchItems", "");
        if (!TextUtils.isEmpty(json)) {
            List<MraSearchItem> items = MraSearchItem.fromJson(json);
            if (items != null) {
                for (MraSearchItem previous : items) {
                    // Null entries and entries with empty text are skipped.
                    if (previous != null && !TextUtils.isEmpty(previous.getText())) {
                        previous.setStripBold(true);
                        addSuggestion(previous);
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    public void addPreviousItem(MraSearchItem item) {
        savePreviousItem(item, false);
    }

    public void savePreviousItem(MraSearchItem item, boolean saveOnly) {
        if (!saveOnly) {
            boolean exists = false;
            for (MraSearchItem prev : previousItems) {
                // On a match, the stored entry rather than the new item moves to the front.
                // Breaking right after the remove stops the loop before the iterator can throw a
                // concurrent modification error.
                if (item.isSameAs(prev)) {
                    previousItems.remove(prev);
                    previousItems.add(0, prev);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // only store up to 5 previous items
                if (previousItems.size() >= 5) {
                    Logger.debug(LOG_TAG, "Previous item too large; removing last item");
                    previousItems.removeLast();
                }
                // Stored unselected so that, when the history is reloaded, it becomes a row and
                // not the current item.
                item.setSelected(false);
                previousItems.add(0, item);
                Logger.debug(LOG_TAG, "Previous item size: " + previousItems.size());
            }
        }
        // Also runs when saveOnly is true, in which case it only rewrites the current in-memory
        // history.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("previousSearchItems", MraSearchItem.toJson(previousItems));
        editor.apply();
    }

    public void clearPreviousItems() {
        previousItems.clear();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("previousSearchItems");
        editor.apply();

        // apply updates the in-memory preferences at once, so the reload below finds no history
        // and shows only the current-location entry.
        notifyDataSetChanged();

        // reload suggestions
        loadDefaultSuggestions();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row view is reused, and a new one is inflated only when none is passed in.
        if (view == null) {
            view = inflater.inflate(R.layout.list_suggestion_row, viewGroup, false);
        }

        MraSearchItem item = items.get(position);
        TextView tv = (TextView) ViewFinder.findView(view, android.R.id.text1);
        if (tv != null && item != null) {
            // The icon goes on the left; the zeros clear any drawables on the other sides.
            tv.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
            tv.setCompoundDrawablePadding(iconPadding);
            tv.setText(item.getText());
        }

        return view;
    }
}
