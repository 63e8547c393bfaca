package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;

import java.util.Comparator;
import java.util.List;

/**
 * Implements a comparator for HomeAnnotations for the purpose of sorting by an
 * explicit ordering of property statuses
 */
public class NameListComparator implements Comparator {
    /**
     * May be null, and then only alphabetical order applies.
     */
    List<String> orderList;

    public NameListComparator(List<String> orderList) {
        this.orderList = orderList;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return compareNames((HomeAnnotation) object1, (HomeAnnotation) object2);
    }

	/**
	 * Compare two HomeAnnotations returning a value based on their status
	 * @param annotation1  The first annotation
	 * @param annotation2  The second annotation
     * @return -1 if annotation1 is first in the list, 1 if it is second, or 0 if they are equal
	 */
	public int compareNames(HomeAnnotation annotation1, HomeAnnotation annotation2) {
        int res = 0; // force equal
        // check for null annotations first
        if (annotation1 != null || annotation2 != null) {
            if (annotation1 == null) {
                res = 1;
            } else if (annotation2 == null) {
                res = -1;
            } else {
                String status1 = annotation1.getPropertyStatus();
                String status2 = annotation2.getPropertyStatus();
                // use the list order when both statuses are in it
                if (orderList != null) {
                    int i1 = orderList.indexOf(status1);
                    int i2 = orderList.indexOf(status2);
                    // List order applies only when both statuses are in the list; a list of
                    // Active, Pending puts Active first. A listed status comes before an unlisted
                    // one, and two unlisted statuses are compared case-insensitively by name.
                    // That comparison can return any negative or positive value,
                    // not just -1 or 1.
                    if (i1 >= 0 && i2 >= 0) {
                        if (i1 > i2) {
                            res = 1;
                        } else if (i1 < i2) {
                            res = -1;
                        }
                        return res;
                    } else if (i1 >= 0) {
                        return -1;
                    } else if (i2 >= 0) {
                        return 1;
                    }
                }
                // otherwise fall back to alphabetical order
                res = status1.compareToIgnoreCase(status2);
            }
        }
        return res;
    }

}
