package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;
import java.util.Date;

/**
 * Implements a comparator for HomeAnnotations for the purpose of sorting by Date
 */
public class DateComparator implements Comparator {
	protected boolean descending;
	
	public DateComparator(SortField.SortOrder sortOrder) {
		descending = (sortOrder == SortField.SortOrder.DESCENDING);
	}

    @Override
    public int compare(Object object1, Object object2) {
        return compareDates((HomeAnnotation) object1, (HomeAnnotation) object2);
    }
	
	/**
	 * Compare two HomeAnnotations returning a value based on their ListingDate
	 * @param annotation1  The first annotation
	 * @param annotation2  The second annotation
	 * @return int         The comparison result
	 */
	public int compareDates(HomeAnnotation annotation1, HomeAnnotation annotation2) {
	
		// Null annotations, then null dates, sort first in ascending order and last in descending
		// order. Equal dates, or two nulls, compare as 0.
		int res = 0; // force equal
		if (annotation1 == null) {
			if (annotation2 != null)
				res = descending ? 1 : -1;
		} else if (annotation2 == null) {
			res = descending ? -1 : 1;
		} else {
			Date date1 = annotation1.getListingDate();
			Date date2 = annotation2.getListingDate();
			if (date1 == null) {
				if (date2 != null)
					res = descending ? 1 : -1;
			} else if (date2 == null) {
				res = descending ? -1 : 1;
			} else {
				if (date1.before(date2)) {
					res = descending ? 1 : -1;
				} else if (date1.after(date2)) {
					res = descending ? -1 : 1;
				}
			}
		}
		
		return res;
	}

}
