package com.aldevex.util;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;
import com.aldevex.util.sort.DateComparator;
import com.aldevex.util.sort.NameListComparator;
import com.aldevex.util.sort.NumberComparator;
import com.aldevex.util.sort.StatusComparator;
import com.aldevex.util.sort.ValueComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts result lists by a SortField, using the comparators of util.sort: price, square footage,
 * listing date, MLS (the current MLS first) or property status (in the order of the configured
 * status filter list).
 */
public class AnnotationSorter {

    private static AnnotationSorter instance;

    public static synchronized AnnotationSorter getInstance() {
        if (instance == null) {
            instance = new AnnotationSorter();
        }
        return instance;
    }

    /**
     * Returns a sorted copy of the list; the given list is left as it is. A null list gives null,
     * and a field no comparator handles gives the copy in its original order.
     */
    public List<HomeAnnotation> sort(List<HomeAnnotation> annotations, SortField sortField) {
        if (annotations == null) {
            return null;
        }
        List<HomeAnnotation> sorted = new ArrayList<HomeAnnotation>(annotations);
        Comparator comparator = sortField != null ? createComparator(sortField) : null;
        if (comparator != null) {
            Collections.sort(sorted, comparator);
        }
        return sorted;
    }

    protected Comparator createComparator(SortField sortField) {
        String name = sortField.name;
        if (PropertyField.PRICE.getName().equalsIgnoreCase(name)) {
            return new ValueComparator(sortField.order);
        } else if (PropertyField.SQR_FOOTAGE.getName().equalsIgnoreCase(name)) {
            return new NumberComparator(sortField.order);
        } else if (PropertyField.LISTING_DATE.getName().equalsIgnoreCase(name)) {
            return new DateComparator(sortField.order);
        } else if (PropertyField.MLS_ID.getName().equalsIgnoreCase(name)) {
            return new StatusComparator(sortField.order);
        } else if (PropertyField.PROPERTY_STATUS.getName().equalsIgnoreCase(name)) {
            List<String> order = null;
            OptionList statuses = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
            if (statuses != null) {
                order = new ArrayList<String>();
                for (OptionItem item : statuses.getItemsInGroup(null)) {
                    order.add(item.getKey());
                }
            }
            return new NameListComparator(order);
        }
        return null;
    }
}
