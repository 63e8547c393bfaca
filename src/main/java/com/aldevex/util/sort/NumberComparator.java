package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

/**
 * Implements a comparator for HomeAnnotations for the purpose of sorting by SqrFootage
 */
public class NumberComparator implements Comparator {
	protected boolean descending;
	
	public NumberComparator(SortField.SortOrder sortOrder) {
		descending = (sortOrder == SortField.SortOrder.DESCENDING);
	}
	
    @Override
    public int compare(Object object1, Object object2) {
        return compareNumbers((HomeAnnotation) object1, (HomeAnnotation) object2);
    }
    
	/**
	 * Compare two HomeAnnotations returning a value based on their SqrFootage
	 * @param annotation1  The first annotation
	 * @param annotation2  The second annotation
	 * @return int         The comparison result
	 */
	public int compareNumbers(HomeAnnotation annotation1, HomeAnnotation annotation2) {
		int res = 0; // force equal
		// Null annotations sort first when ascending and last when descending. For example, 1200
		// against 1500 square feet gives -1 ascending.
		if (annotation1 == null) {
			if (annotation2 != null)
				res = descending ? 1 : -1;
		} else if (annotation2 == null) {
			res = descending ? -1 : 1;
		} else {
			// Any exception while reading square footage makes the pair equal instead of aborting
			// the sort.
			try {
				int int1 = annotation1.getSqrFootage();
				int int2 = annotation2.getSqrFootage();
				if (int1 < int2) {
					res = descending ? 1 : -1;
				} else if (int1 > int2) {
					res = descending ? -1 : 1;
				}
			} catch (Exception e) {
				// treat as equal
				res = 0;
			}
		}
		
		return res;
	}

}
