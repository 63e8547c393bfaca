package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;
import com.aldevex.util.MlsSwitcher;

import java.util.Comparator;

/**
 * Implements a comparator for HomeAnnotations for the purpose of sorting by Status
 */
public class StatusComparator implements Comparator {
	protected boolean descending;
	protected int emptyValue;
	
	public StatusComparator(SortField.SortOrder sortOrder) {
		descending = (sortOrder == SortField.SortOrder.DESCENDING);
		// emptyValue is read from the current MLS once, when the comparator is built.
		emptyValue = MlsSwitcher.getInstance().loadCurrentMls();
	}

    @Override
    public int compare(Object object1, Object object2) {
        return compareStatus((HomeAnnotation) object1, (HomeAnnotation) object2);
    }
	
	/**
	 * Compare two HomeAnnotations returning a value based on their Status
	 * @param annotation1  The first annotation
	 * @param annotation2  The second annotation
	 * @return int         The comparison result
	 */
	public int compareStatus(HomeAnnotation annotation1, HomeAnnotation annotation2) {
	    int res = 0;
	    // Null annotations follow the sort order: first when ascending, last when descending.
	    if ( annotation1 == null ) {
	        if ( annotation2 != null )
	            res = descending ? 1 : -1;
	    } else if ( annotation2 == null ) {
            res = descending ? -1 : 1;
	    } else {
	        int status1 = annotation1.getMlsId();
	        int status2 = annotation2.getMlsId();
	        // Only emptyValue is ranked, and it sorts ahead of every other id whatever the sort
	        // order. Any two other ids compare equal.
	        if ( status1 == emptyValue && status2 == emptyValue ) {
	            res = 0;
	        } else if ( status1 == emptyValue ) {
	            res = -1;
	        } else if ( status2 == emptyValue ) {
	            res = 1;
	        }
	    }
	    return res;
	}

}
