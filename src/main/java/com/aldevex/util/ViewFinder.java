package com.aldevex.util;

import android.util.SparseArray;
import android.view.View;

/**
 * Utility class to simplify findViewById calls and to cache the result for future calls.
 * Works best when attached to convertView (views in list) or other views that are reused.
 * May yield false results for views that are confused with other views with the same id during a page redraw.
 */
public class ViewFinder {
	/**
	 * Gets the view and attaches it to the parent as tag if not cached as tag.
	 * @param parent - View to use with findViewById
	 * @param id - View id
	 * @return the found view, or null if there is none
	 */
	public static <T extends View> T findView( View parent, int id) {
		// The parent's tag is taken over as the cache, and a tag of another type set elsewhere
		// fails the cast here.
		SparseArray<View> views = (SparseArray<View>) parent.getTag();
		if (views == null) { 
			views = new SparseArray<View>();
			parent.setTag( views );
		}
		T v = (T) views.get( id ); // try to retrieve cached view
		// A failed lookup stores null, so it is retried on the next call rather than cached.
		if (v == null) { // check if view object is found after lookup
			v = (T) parent.findViewById(id);
			views.put( id, v );
		}
		
		return v;
	}
}
