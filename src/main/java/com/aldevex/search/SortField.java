/*
 * Pairs a field name with a sort direction. DEFAULT_PRICE_SORT sorts on the "Price" field name in
 * descending order.
 */
package com.aldevex.search;

public class SortField {
    public static final SortField DEFAULT_PRICE_SORT
            = new SortField(PropertyField.PRICE.getName(), SortField.SortOrder.DESCENDING);

    public enum SortOrder {
        ASCENDING, DESCENDING
    }

    public String name;
    public SortOrder order;

    public SortField(String name, SortOrder order) {
        this.name = name;
        this.order = order;
    }

    public SortField(OptionItem option) {
        // The option's key supplies the name. Its extra value must be exactly "ASCENDING" or
        // "DESCENDING", because Enum.valueOf is case-sensitive and throws IllegalArgumentException
        // for anything else.
        this(option.getKey(), SortOrder.valueOf(option.getExtraValue()));
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other != null) {
            if (other == this) {
                result = true;
            } else if (other.getClass() == getClass()) {
                SortField sf = (SortField) other;
                result = name.equals(sf.name) && order == sf.order;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return (name != null ? name.hashCode() : 0) * 31 + (order != null ? order.hashCode() : 0);
    }

    @Override
    public String toString() {
        // For example, DEFAULT_PRICE_SORT prints as "Descending Price".
        return ((order == SortOrder.ASCENDING) ? "Ascending " : "Descending ") + name;
    }
}
