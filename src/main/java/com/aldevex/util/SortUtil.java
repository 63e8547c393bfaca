/*
 * Maps sort choices between picker positions, SortField values and display labels, and shows those
 * choices as a popup menu or a dialog. Every lookup first asks AppConfig for the
 * "mraSortOptionList" option list and uses its items when present; otherwise it falls back to
 * string-array resources indexed by ListSortType ordinals. A choice made in either picker reaches
 * onSortSelected as a position and is posted on AppEventBus as a SortSelectedEvent. The current
 * sort lives in one static field shared by the whole process, which callers set and read
 * themselves.
 */
package com.aldevex.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;

public class SortUtil {

    /**
     * Declaration order matters: ordinals index the property_sort_list_items and
     * property_sort_labels arrays and the fallback picker positions, so reordering or inserting a
     * constant shifts which label and SortField each position gets.
     */
    public enum ListSortType {
        PRICE_DESCEND,
        PRICE_ASCEND,
        SQRFEET_DESCEND,
        SQRFEET_ASCEND,
        LISTING_DATE_DESCEND,
        STATUS,
        MLS_ID,
    }

    /**
     * Carries the chosen SortField and the label text shown in the picker to event-bus
     * subscribers.
     */
    public static class SortSelectedEvent {
        private SortField sortField;

        private String label;

        public SortSelectedEvent(SortField field, String label) {
            this.sortField = field;
            this.label = label;
        }

        public SortField getSortField() {
            return this.sortField;
        }
    }

    /**
     * Starts as DEFAULT_PRICE_SORT; onSortSelected does not write it, so it changes only through
     * setSortField.
     */
    private static SortField sortField;

    static {
        sortField = SortField.DEFAULT_PRICE_SORT;
    }

    public static void setSortField(SortField sortField) {
        SortUtil.sortField = sortField;
    }

    public static SortField getSortField() {
        return sortField;
    }

    /**
     * Shows a popup menu anchored to the given view; without an anchor view shows the sort dialog.
     *
     * @param anchorView view to anchor the popup menu to, may be null
     */
    public static void showSortPicker(final Context context, View anchorView) {
        if (anchorView != null) {
            showPopupMenu(context, anchorView);
        }
        else {
            showSortDialog(context);
        }
    }

    /**
     * Returns the configured label whose item builds a SortField equal to sortField, or, without
     * the config list, the resource label at the matching ListSortType ordinal; "" when nothing
     * matches. With sortArrow, config labels are cut at the first comma and given an arrow, while
     * the fallback switches to the property_sort_labels array.
     */
    public static String getSortLabel(Context context, SortField sortField, boolean sortArrow) {
        ListSortType listSortType = null;
        OptionList sortOptionList = AppConfig.getInstance().getOptionList("mraSortOptionList");

        if (sortOptionList != null) {
            // Only items in the null group are searched here, whereas getSortFields and
            // getSortLabels walk every position.
            for (OptionItem sortItem : sortOptionList.getItemsInGroup(null)) {
                if (sortItem != null && sortField.equals(new SortField(sortItem))) {
                    return sortArrow ? formatSortLabel(sortItem.getValue(), sortField) : sortItem.getValue();
                }
            }
        }
        else {
            // Only price, square footage and descending listing date are mapped back; status, MLS
            // id and ascending listing date fall through to "". Example: price ascending gives
            // PRICE_ASCEND, ordinal 1, so the second array entry is returned.
            if (PropertyField.PRICE.getName().equals(sortField.name)) {
                listSortType = sortField.order == SortField.SortOrder.ASCENDING ? ListSortType.PRICE_ASCEND : ListSortType.PRICE_DESCEND;
            }
            else if (PropertyField.SQR_FOOTAGE.getName().equals(sortField.name)) {
                listSortType = sortField.order == SortField.SortOrder.ASCENDING ? ListSortType.SQRFEET_ASCEND : ListSortType.SQRFEET_DESCEND;
            }
            else if (PropertyField.LISTING_DATE.getName().equals(sortField.name) && sortField.order == SortField.SortOrder.DESCENDING) {
                listSortType = ListSortType.LISTING_DATE_DESCEND;
            }

            if (listSortType != null && context != null) {
                String[] sortItems = context.getResources().getStringArray(sortArrow ? R.array.property_sort_labels : R.array.property_sort_list_items);

                // Guards against a resource array shorter than the enum.
                if (listSortType.ordinal() < sortItems.length) {
                    return sortItems[listSortType.ordinal()];
                }
            }
        }
        return ("");
    }

    /**
     * Returns one SortField per picker position in the same order as getSortLabels, so index i of
     * both arrays describes the same choice. Slots stay null where a config item is null or, in
     * the fallback, where the string array has more entries than ListSortType has constants, e.g.
     * an eighth entry gets no field.
     */
    public static SortField[] getSortFields(Resources res) {
        SortField[] sortFields = null;
        OptionList sortOptionList = AppConfig.getInstance().getOptionList("mraSortOptionList");

        if (sortOptionList != null) {
            sortFields = new SortField[sortOptionList.size()];

            for (int i = 0; i < sortOptionList.size(); i++) {
                OptionItem sortItem = sortOptionList.getItem(i);
                SortField sortField = sortItem != null ? new SortField(sortItem) : null;

                if (sortField != null) {
                    sortFields[i] = sortField;
                }
            }
        }
        else {
            String[] sortTexts = res.getStringArray(R.array.property_sort_list_items);
            SortField sortField = null;
            ListSortType[] mraSortTypes = SortUtil.ListSortType.values();

            sortFields = new SortField[sortTexts.length];
            for (int i = 0; i < sortTexts.length; i++) {
                sortField = null;
                // Mirrors the switch in onSortSelected; both must list the same fields and orders,
                // or the field reported for a position would differ from the one posted when it is
                // picked.
                if (i >= 0 && i < mraSortTypes.length) {
                    switch (mraSortTypes[i]) {
                        case PRICE_DESCEND:
                            sortField = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.DESCENDING);
                            break;
                        case PRICE_ASCEND:
                            sortField = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.ASCENDING);
                            break;
                        case SQRFEET_DESCEND:
                            sortField = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.DESCENDING);
                            break;
                        case SQRFEET_ASCEND:
                            sortField = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.ASCENDING);
                            break;
                        case LISTING_DATE_DESCEND:
                            sortField = new SortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
                            break;
                        case STATUS:
                            sortField = new SortField(PropertyField.PROPERTY_STATUS.getName(), SortField.SortOrder.ASCENDING);
                            break;
                        case MLS_ID:
                            sortField = new SortField(PropertyField.MLS_ID.getName(), SortField.SortOrder.DESCENDING);
                            break;
                    }
                }

                if (sortField != null) {
                    sortFields[i] = sortField;
                }
            }
        }
        return sortFields;
    }

    /**
     * Menu item ids are the positions 0 to n-1, which is the index onSortSelected expects.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void showPopupMenu(final Context context, View anchorView) {
        final String[] sortTexts = getSortLabels(anchorView.getResources());

        final PopupMenu popupMenu = new PopupMenu(context, anchorView);
        Menu menu = popupMenu.getMenu();
        menu.clear();
        for (int i = 0; i < sortTexts.length; i++) {
            menu.add(Menu.FIRST, i, Menu.FIRST, sortTexts[i]);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The sort is delivered only through the posted event; returning false leaves the
                // click unconsumed after the dismiss.
                SortUtil.onSortSelected(item.getItemId(), item.getTitle().toString());
                popupMenu.dismiss();
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Does nothing for a null context. The row index from the adapter equals the sortTexts index,
     * so it is passed straight to onSortSelected with that row's text.
     */
    private static void showSortDialog(Context context) {
        if (context != null) {
            Resources res = context.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.FragmentDialog_Alert));
            builder.setTitle(context.getString(R.string.property_sort_dialog_title));

            final String[] sortTexts = getSortLabels(res);
            ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(context, R.layout.list_generic_item, sortTexts);
            builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SortUtil.onSortSelected(which, sortTexts[which]);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Labels in picker order: config item values by position, or the property_sort_list_items
     * array. A null config item leaves a null entry.
     */
    public static String[] getSortLabels(Resources res) {
        String[] sortTexts = null;
        OptionList sortOptionList = AppConfig.getInstance().getOptionList("mraSortOptionList");

        if (sortOptionList != null) {
            sortTexts = new String[sortOptionList.size()];

            for (int i = 0; i < sortOptionList.size(); i++) {
                OptionItem sortItem = sortOptionList.getItem(i);

                if (sortItem != null) {
                    sortTexts[i] = sortItem.getValue();
                }
            }
        }
        else {
            sortTexts = res.getStringArray(R.array.property_sort_list_items);
        }
        return sortTexts;
    }

    /**
     * Rebuilds the SortField for a picker position the same way getSortFields does and posts it
     * with the picker text; a fallback index outside the enum or a null config item posts nothing.
     */
    static void onSortSelected(int index, String originalText) {
        SortField sortField = null;
        OptionList sortOptionList = AppConfig.getInstance().getOptionList("mraSortOptionList");

        if (sortOptionList != null) {
            OptionItem sortItem = sortOptionList.getItem(index);
            sortField = sortItem != null ? new SortField(sortItem) : null;
        }
        else {
            ListSortType[] mraSortTypes = SortUtil.ListSortType.values();
            if (index >= 0 && index < mraSortTypes.length) {
                switch (mraSortTypes[index]) {
                    case PRICE_DESCEND:
                        sortField = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    case PRICE_ASCEND:
                        sortField = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.ASCENDING);
                        break;
                    case SQRFEET_DESCEND:
                        sortField = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    case SQRFEET_ASCEND:
                        sortField = new SortField(PropertyField.SQR_FOOTAGE.getName(), SortField.SortOrder.ASCENDING);
                        break;
                    case LISTING_DATE_DESCEND:
                        sortField = new SortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
                        break;
                    case STATUS:
                        sortField = new SortField(PropertyField.PROPERTY_STATUS.getName(), SortField.SortOrder.ASCENDING);
                        break;
                    case MLS_ID:
                        sortField = new SortField(PropertyField.MLS_ID.getName(), SortField.SortOrder.DESCENDING);
                        break;
                }
            }
        }

        // Without this check a position that maps to no field would send an event carrying a null
        // SortField.
        if (sortField != null) {
            AppEventBus.postEvent(new SortSelectedEvent(sortField, originalText));
        }
    }

    /**
     * Keeps the text before the first comma and appends an up arrow for ascending order or a down
     * arrow otherwise; e.g. "Price, High to Low" with descending order becomes "Price ↓". Labels
     * without a comma, or a null sortField, come back unchanged; a null label gives "".
     */
    private static String formatSortLabel(String label, SortField sortField) {
        if (label == null) {
            return ("");
        }
        else if (label.contains(",") && sortField != null) {
            return (String.format("%s %s",
                                            label.substring(0, label.indexOf(",")),
                                            sortField.order == SortField.SortOrder.ASCENDING ? "\u2191" : "\u2193"));
        }
        return (label);
    }
}
