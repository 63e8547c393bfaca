package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

/**
 * Orders HomeAnnotations by price. Nulls sort first when ascending and last when descending.
 */
public class ValueComparator implements Comparator {
	protected boolean descending;
	
	public ValueComparator(SortField.SortOrder sortOrder) {
		descending = (sortOrder == SortField.SortOrder.DESCENDING);
	}

    @Override
    public int compare(Object object1, Object object2) {
        return compareValues((HomeAnnotation) object1, (HomeAnnotation) object2);
    }
	
	/**
	 * Compare two HomeAnnotations returning a value based on their Price (value)
	 * @param annotation1  The first annotation
	 * @param annotation2  The second annotation
	 * @return int         The comparison result
	 */
	public int compareValues(HomeAnnotation annotation1, HomeAnnotation annotation2) {
	
		int res = 0; // force equal
		if (annotation1 == null) {
			if (annotation2 != null)
				res = descending ? 1 : -1;
		} else if (annotation2 == null) {
			res = descending ? -1 : 1;
		} else {
			int value1 = annotation1.getPrice();
			int value2 = annotation2.getPrice();
			// Explicit comparisons avoid overflow from subtracting prices. For example, 300000
			// against 250000 gives 1 ascending and -1 descending.
			if (value1 < value2) {
				res = descending ? 1 : -1;
			} else if (value1 > value2) {
				res = descending ? -1 : 1;
			}
		}
		
		return res;
	}

}
