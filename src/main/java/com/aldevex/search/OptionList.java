/*
 * Holds an ordered list of OptionItem entries with optional named groups and a multi-select flag,
 * and answers lookups, counts and label arrays over them. Within this class items are only
 * appended, so each group stores item positions recorded at add time, and those positions stay
 * valid. countEnabled, getLabels and getItemsInGroup share one filter: items whose isEnabled()
 * returns false. Because of this, array sizes computed by counting match the loops that later fill
 * those arrays. The whole structure round-trips through a Parcel in a fixed field order.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionList implements Parcelable, Cloneable {
    protected boolean multiSelect;
    protected ArrayList<OptionItem> items;
    /**
     * Created lazily by addItem as a LinkedHashMap, so group names iterate in the order the groups
     * were first used; the field stays null while no item has a group.
     */
    protected Map<String, ArrayList<Integer>> groups = null; // group name -> indexes into items

    public OptionList() {
        this.items = new ArrayList<OptionItem>();
    }

    /**
     * Builds a new list that holds the same OptionItem objects as other. The groups map is new,
     * but its index lists are the same objects other holds, and it is a HashMap, so group
     * iteration order is not carried over.
     */
    public OptionList(OptionList other) {
        this.items = new ArrayList<OptionItem>(other.items);
        if (other.groups != null) {
            this.groups = new HashMap<String, ArrayList<Integer>>(other.groups.size());
            this.groups.putAll(other.groups);
        }

        this.multiSelect = other.multiSelect;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Only the items are copied into the clone; groups stays null and multiSelect stays false.
        OptionList other = new OptionList();
        other.items.addAll(this.items);
        return other;
    }

    public int size() {
        return items.size();
    }

    public int countEnabled() {
        return countItems(null, true);
    }

    /**
     * With group null the scope is every item; otherwise it is the indexes stored for that group,
     * and a missing map or an unknown group yields 0. With enabled true, only items in scope whose
     * isEnabled() returns false are counted; with enabled false, the whole scope is counted.
     */
    public int countItems(String group, boolean enabled) {
        int count = 0;
        if (group == null) {
            if (enabled) {
                for (OptionItem item : items) {
                    if (!item.isEnabled()) {
                        ++count;
                    }
                }
            } else {
                count = items.size();
            }
        } else if (groups != null) {
            ArrayList<Integer> indexes = groups.get(group);
            if (indexes != null) {
                if (enabled) {
                    for (int index : indexes) {
                        if (!items.get(index).isEnabled()) {
                            ++count;
                        }
                    }
                } else {
                    count = indexes.size();
                }
            }
        }

        return count;
    }

    /**
     * Collects the items whose isSelected() is true, in list order, into a new list.
     */
    public ArrayList<OptionItem> getVisibleItems() {
        ArrayList<OptionItem> visibleItems = new ArrayList<OptionItem>();
        for (OptionItem item : items) {
            if (item.isSelected()) {
                visibleItems.add(item);
            }
        }
        return visibleItems;
    }

    /*
     * Sets the selected state of the item at the given position, if any.
     */
    public void setItemEnabled(int position, boolean enable) {
        // getItem returns null for an out-of-range position, so a bad position is ignored rather
        // than throwing.
        OptionItem item = getItem(position);
        if (item != null) {
            item.setSelected(enable);
        }
    }

    public Set<String> getGroupNames() {
        // Returns the live key set, so later changes to groups show through it; returns null while
        // no groups exist.
        return (groups != null) ? groups.keySet() : null;
    }

    /**
     * Returns the first group, in map iteration order, whose indexes contain index; a negative
     * index or an absent groups map gives null.
     */
    public String getGroupForIndex(int index) {
        String group = null;
        if (groups != null && index >= 0) {
            for (String groupName : groups.keySet()) {
                if (groups.get(groupName).contains(index)) {
                    group = groupName;
                    break;
                }
            }
        }
        return group;
    }

    public String[] getLabels(String defaultValue) {
        // Sized with the same filter the loop below uses, so every slot gets filled. For example,
        // with 3 items of which 2 have isEnabled() false and a default of "Any", the result is
        // ["Any", value1, value2].
        String[] labels = new String[countEnabled() + ((defaultValue != null) ? 1 : 0)];
        int index = 0;

        // prepend default item if any
        if (defaultValue != null) {
            labels[index++] = defaultValue;
        }

        // add enabled list items
        for (OptionItem item : items) {
            if (!item.isEnabled()) {
                String value = item.getValue();
                // A null item value is stored as "", so the array holds no null entries.
                labels[index++] = (value != null) ? value : "";
            }
        }

        return labels;
    }

    /**
     * With group null this returns every item whose isEnabled() is false; for a named group it
     * filters that group's items the same way. An unknown group, or no groups at all, gives null
     * rather than an empty array.
     */
    public OptionItem[] getItemsInGroup(String group) {
        OptionItem[] array = null;
        if (group != null) {
            if (groups != null) {
                ArrayList<Integer> indexes = groups.get(group);
                if (indexes != null) {
                    int index = 0;
                    // countItems applies the identical filter to the same indexes, so the array is
                    // filled exactly.
                    array = new OptionItem[countItems(group, true)];
                    for (int ix : indexes) {
                        OptionItem item = items.get(ix);
                        if (!item.isEnabled()) {
                            array[index++] = item;
                        }
                    }
                }
            }
        } else {
            int index = 0;
            array = new OptionItem[countEnabled()];
            for (OptionItem item : items) {
                if (!item.isEnabled()) {
                    array[index++] = item;
                }
            }
        }
        return array;
    }

    public OptionItem getItem(int index) {
        return (index >= 0 && index < items.size()) ? items.get(index) : null;
    }

    /**
     * Matches on getPosition() and skips negative positions, so items added through addItem(key,
     * value), which passes -1, are never found by id.
     */
    public OptionItem findItemById(int id) {
        for (OptionItem item : items) {
            int itemId = item.getPosition();
            if (itemId >= 0 && itemId == id) {
                return item;
            }
        }
        return null;
    }

    /*
     * Finds the OptionItem having the given label, if any.
     */
    public OptionItem findItemByLabel(String label) {
        // "Label" here means the item's getKey(), compared ignoring case; the first match in list
        // order wins.
        if (label != null) {
            for (OptionItem item : items) {
                String itemLabel = item.getKey();
                if (itemLabel != null && itemLabel.equalsIgnoreCase(label)) {
                    return item;
                }
            }
        }
        return null;
    }

    public OptionItem findItemByNumber(double value) {
        for (OptionItem item : items) {
            // As in indexOfNumber, an item with a null or non-numeric key is skipped.
            try {
                // Parsed keys are compared exactly, so a key of "2.50" matches 2.5 and "2" matches
                // 2.0, while a value of NaN never matches anything.
                if (Double.parseDouble(item.getKey()) == value) {
                    return item;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    /*
     * Finds the first OptionItem having the given key, if any.
     */
    public OptionItem findItemByKey(String key) {
        if (key != null) {
            for (OptionItem item : items) {
                // The key compared here is the item's getExtraValue(), ignoring case.
                String itemKey = item.getExtraValue();
                if (itemKey != null && itemKey.equalsIgnoreCase(key)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Works like findItemByKey but returns every match in list order; a null key gives null, and
     * no match gives an empty list.
     */
    public List<OptionItem> getItemsByKey(String key) {
        List<OptionItem> list = null;
        if (key != null) {
            list = new ArrayList<OptionItem>();
            for (OptionItem item : items) {
                String itemKey = item.getExtraValue();
                if (itemKey != null && itemKey.equalsIgnoreCase(key)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /*
     * Finds the OptionItem having the given label, if any, and returns true, otherwise false.
     */
    public boolean containsLabel(String label) {
        if (label != null) {
            for (OptionItem item : items) {
                // Uses the same getKey() comparison as findItemByLabel, so this is true exactly
                // when that method would return a non-null item.
                String itemLabel = item.getKey();
                if (itemLabel != null && itemLabel.equalsIgnoreCase(label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same parsing rule as findItemByNumber but returns the position in items, or -1
     * when no key parses to value.
     */
    public int indexOfNumber(double value) {
        for (int i = 0; i < items.size(); ++i) {
            OptionItem item = items.get(i);
            try {
                if (Double.parseDouble(item.getKey()) == value) {
                    return i;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return -1;
    }

    public void addItem(String key, String value) {
        // Passes position -1, which findItemById never matches.
        addItem(key, value, -1, null, null, null);
    }

    public void addItem(String key, String value, int position) {
        addItem(key, value, position, null, null, null);
    }

    public void addItem(String key, String value, int position, String extraValue) {
        addItem(key, value, position, extraValue, null, null);
    }

    public void addItem(String key, String value, int position,
                        String extraValue, String group, String extraKey) {
        // An item is created only when key or value is non-null; if both are null, nothing is
        // added. The group is not passed to OptionItem and is recorded only in groups.
        if (key != null || value != null) {
            OptionItem item = new OptionItem(key, value, position, extraValue, extraKey);
            addItem(item, group);
        }
    }

    public void addItem(OptionItem item, String group) {
        if (item != null) {
            int index = items.size();
            // Appending at index items.size() makes index the new item's position, which the group
            // then records.
            items.add(index, item);

            if (group != null) {
                if (groups == null) {
                    groups = new LinkedHashMap<String, ArrayList<Integer>>();
                }

                ArrayList<Integer> groupItems = groups.get(group);
                if (groupItems == null) {
                    groupItems = new ArrayList<Integer>();
                    groups.put(group, groupItems);
                }
                // Adding the same item twice under one group records two distinct indexes, because
                // each add appends a new entry.
                groupItems.add(index);
            }
        }
    }

    public void addAll(OptionList other) {
        addAll(other, null);
    }

    /**
     * Membership is tested with items.contains, which relies on OptionItem.equals; matching items
     * are skipped, and the rest are appended by reference under group, or under no group when
     * group is null. Duplicates inside other are added only once, because each check also sees
     * items appended earlier in this loop.
     */
    public void addAll(OptionList other, String group) {
        for (OptionItem item : other.items) {
            if (!items.contains(item)) { // ensure uniqueness
                addItem(item, group);
            }
        }
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiple) {
        this.multiSelect = multiple;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misreads every later field.
     */
    public OptionList(Parcel in) {
        this();

        multiSelect = (in.readInt() != 0) ? true : false;
        // readTypedList fills the empty list that this() created.
        in.readTypedList(items, OptionItem.CREATOR);
        int ngroups = in.readInt();
        // A count of 0 leaves groups null, so an empty but non-null groups map written out comes
        // back as null.
        if (ngroups > 0) {
            groups = new LinkedHashMap<String, ArrayList<Integer>>(ngroups);
            for (int i = 0; i < ngroups; ++i) {
                String gname = in.readString();
                int gsize = in.readInt();
                ArrayList<Integer> indexes = new ArrayList<Integer>(gsize);
                for (int k = 0; k < gsize; ++k) {
                    indexes.add(in.readInt());
                }
                groups.put(gname, indexes);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is: multiSelect as 0 or 1, the item list, the group count, then for each
        // group its name, its index count and its indexes.
        dest.writeInt(multiSelect ? 1 : 0);
        dest.writeTypedList(items);

        if (groups != null) {
            dest.writeInt(groups.size());
            for (String gname : groups.keySet()) {
                dest.writeString(gname);
                ArrayList<Integer> indexes = groups.get(gname);
                dest.writeInt(indexes.size());
                for (int ix : indexes) {
                    dest.writeInt(ix);
                }
            }
        } else {
            // Writing 0 when there are no groups matches the reader, which then leaves groups
            // null.
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<OptionList> CREATOR
            = new Parcelable.Creator<OptionList>() {
        public OptionList createFromParcel(Parcel in) {
            return new OptionList(in);
        }

        public OptionList[] newArray(int size) {
            return new OptionList[size];
        }
    };
}
