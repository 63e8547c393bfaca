/*
 * Runs property map searches against either a local database task or a web service task, and keeps
 * the last results and criteria so that an unchanged search can be answered without a new query.
 * search() compares the new criteria with lastCriteria and rewrites status toggles into property
 * status options. It then does one of three things: re-emits the cached annotations (filtered by
 * polygon when needed), starts a local task, or starts a web task. Both task paths wrap the
 * caller's SearchListener. The wrapper clusters results when that is enabled, stores them through
 * setAnnotations under the instance lock, clears pendingCriteria and then forwards the results.
 * Only the latest task is held in task.
 */
package com.aldevex.search;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.util.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyMapSearch {
	private static final String TAG = PropertyMapSearch.class.getSimpleName();
	/**
	 * These are the default web page offsets. The static initializer replaces each one only when
	 * the configured value is positive, so a zero or negative setting keeps 150 or 500.
	 */
	private static int maxPlaces = 150;
	private static int maxFavoritePlaces = 500;

	protected SearchListener listener;
	protected PropertyDatabase context;
	protected AsyncTask task;
	/**
	 * The whole list is replaced by setAnnotations and emptied by search() when the criteria
	 * change. A web search with a limit uses it as the base that new results are appended to.
	 */
	protected volatile List<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>();
	/**
	 * Holds a copy of the final criteria from the previous search() call. Its comparison with the
	 * new criteria picks between reuse, a local search and a web search.
	 */
	protected FilterCriteria lastCriteria = null;
	/**
	 * Holds the criteria of the task in flight and is cleared when that task delivers results.
	 * searchWeb compares against it to avoid starting a duplicate task.
	 */
	protected FilterCriteria pendingCriteria = null;
	protected AppConfig settings = AppConfig.getInstance();
	private boolean clusterMarkers;
	/**
	 * Holds the total passed with cached results. A local search sets it from the task's total,
	 * and a web search sets it from the list size or, under polygons, from cluster sizes.
	 */
	protected int resultCount;

	static {
		AppConfig cfg = AppConfig.getInstance();

		int places = cfg.getInt("mraPropertyMapMaxPlaces");
		if (places > 0) {
			maxPlaces = places;
		}

		int favoritePlaces = cfg.getInt("mraPropertyMapMaxFavoritePlaces");
		if (favoritePlaces > 0) {
			maxFavoritePlaces = favoritePlaces;
		}
	}

	protected PropertyMapSearch(PropertyDatabase context) {
		this.context = context;
		// Read once at construction. setClusterMarkers only affects results processed after it is
		// called.
		this.clusterMarkers = settings.getBoolean("mraEnableMarkerClusters");
	}

	/**
	 * Loads the class "<app package>.search.SearchService" by reflection and calls its
	 * PropertyDatabase constructor, so the app package can supply a subclass. Any failure, such as
	 * a missing class, a missing constructor or a failed cast, falls back to this base class.
	 */
	public static PropertyMapSearch create(PropertyDatabase context) {
		PropertyMapSearch service;

		try {
			Class<?> forName = Class.forName(String.format("%s.search.SearchService",
					AppConfig.getInstance().getAppPackage()));
			Constructor<?> ctor = forName.getConstructor(PropertyDatabase.class);
			service = (PropertyMapSearch) ctor.newInstance(context);
		}
		catch (Exception e) {
			service = new PropertyMapSearch(context);
		}

		return service;
	}

	public static int getMaxPlaces() {
		return maxPlaces;
	}
	
	public static int getMaxFavoritePlaces() {
		return maxFavoritePlaces;
	}

	public void setClusterMarkers(boolean flag) {
		this.clusterMarkers = flag;
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	public boolean isSearching() {
		// Also returns true for a task that is still PENDING. It returns false before any task
		// exists.
		return task != null && AsyncTask.Status.FINISHED != task.getStatus();
	}

	public boolean cancelSearch() {
		boolean result = false;

		if (isSearching()) {
			Logger.debug(TAG, "Cancelling search service");
			// Passing true allows the running worker thread to be interrupted. The return value
			// reports whether the cancel request took effect.
			result = task.cancel(true);
		}

		return result;
	}

	public int search(FilterCriteria criteria) {
		return search(criteria, false);
	}
	
	public int search(FilterCriteria criteria, boolean forceRefresh) {
		// The comparison code selects the path. A value of 0 reuses the cached results, and 2 also
		// drops them. Any other nonzero value queries again and keeps the cached list, which a
		// limited web search can then append to.
		int result = criteria.compareTo(lastCriteria);

		// if nothing is changed and we do not already have the results then we
		// want to perform the search
		if (result == 0 && annotations.size() == 0) {
			// Unchanged criteria with no cached results are promoted to 1, so a query still runs
			// instead of re-emitting an empty list.
			result = 1;
		}

		// clear the annotations if the search criteria have changed
		if (result == 2) {
			synchronized (this) {
				// Locks on the same monitor as setAnnotations, so a task delivering results cannot
				// interleave with the clear.
				annotations.clear();
			}
		}

		if (settings.getBoolean("mraEnableMobileDbBypass")) {
			// Sets the flag on the caller's own criteria object. The flag sends the search down
			// the web path, and searchWeb then sorts by listing date.
			criteria.setBooleanValue("mraEnableZoomLevelEnhancements", true);
		}

		FilterCriteria finalCriteria = applyStatusFilters(criteria);

		// On reuse no task starts. A changed polygon list yields a newly filtered list, but
		// resultCount is passed through as stored. Otherwise, a GPS-mode search that is not for
		// favorites, has no zoom-enhancement flag and has an empty search term goes to the local
		// database. Everything else goes to the web.
		if (result == 0 && !forceRefresh) {

			// Only need to re-filter by polygon.
			if (annotations != null) {
				List<CoordinateRegionPolygon> polygons = finalCriteria.getRegionPolygons();
				if (polygons != null && !polygons.equals(lastCriteria.getRegionPolygons())) {
					List<HomeAnnotation> filtered = filterByPolygons(annotations, polygons);
					if (listener != null) {
						listener.onSearchResults(finalCriteria, filtered, resultCount);
					}
				}
				else if (listener != null) {
					listener.onSearchResults(finalCriteria, annotations, resultCount);
				}
			}
		}
		else if (finalCriteria.isGpsMode() && !finalCriteria.getBooleanField(PropertyField.FAVORITE)
				&& !finalCriteria.getBooleanValue("mraEnableZoomLevelEnhancements")
				&& TextUtils.isEmpty(finalCriteria.getSearchTerm())) {

			// Do a local search
			searchLocal(finalCriteria);
		}
		else {

			// search web service
			searchWeb(finalCriteria);
		}

		// store the last search
		lastCriteria = FilterCriteria.copyOf(finalCriteria);

		// Returns the comparison code, which may have been promoted from 0 to 1, not a result
		// count. lastCriteria is a copy, so later changes to finalCriteria do not affect the next
		// comparison.
		return result;
	}

	protected void searchLocal(FilterCriteria criteria) {
		// A local search always cancels any running task first, unlike searchWeb, which may keep a
		// matching one.
		cancelSearch();

		PropertyDatabaseSearchTask searchTask = PropertyDatabaseSearchTask.create(context);
		task = searchTask;
		searchTask.setListener(new SearchListener() {

			@Override
			public List<HomeAnnotation> processAnnotations(FilterCriteria criteria,
					List<HomeAnnotation> annotations, int totalCount) {
				// Clustering runs before the outer listener's own processing, and the outer
				// listener may return a different list.
				List<HomeAnnotation> processed = clusterIfEnabled(criteria, annotations);

				// notify the listener to process annotations
				if (listener != null) {
					processed = listener.processAnnotations(criteria, processed, totalCount);
				}

				return processed;
			}

			@Override
			public void onSearchResults(FilterCriteria criteria, List<HomeAnnotation> results,
					int totalCount) {
				// Local results replace the cache outright, with no appending, and the count comes
				// straight from the task's total.
				resultCount = totalCount;
				setAnnotations(results, null);
				pendingCriteria = null;

				if (listener != null) {
					listener.onSearchResults(criteria, results, totalCount);
				}
			}

			@Override
			public void onSearchStarted(FilterCriteria criteria) {
				if (listener != null) {
					listener.onSearchStarted(criteria);
				}
			}

			@Override
			public void onSearchFinished(FilterCriteria criteria) {
				if (listener != null) {
					listener.onSearchFinished(criteria);
				}
			}

			@Override
			public void onSearchError(FilterCriteria criteria, Exception error) {
				if (listener != null) {
					listener.onSearchError(criteria, error);
				}
			}
		});

		// keep the criteria around so we don't repeat searches
		pendingCriteria = criteria;

		// pendingCriteria is set before execution so that a searchWeb issued while this task runs
		// can compare against it.
		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, criteria);
	}

	protected void searchWeb(FilterCriteria criteria) {
		if (isSearching()) {
			// already have a search in progress
			if (criteria.compareTo(pendingCriteria) == 0) {
				// The running task already has equal criteria, so it keeps running and this
				// request is dropped. search() still records lastCriteria.
				return;
			}
			else {
				// Different criteria supersede the running task.
				task.cancel(true);
				pendingCriteria = null;
			}
		}

		// set paging offset if necessary
		FilterCriteria originalCriteria = FilterCriteria.copyOf(criteria);
		// Only the copy sent to the task is changed. GPS-mode favorite searches always get
		// maxFavoritePlaces. Otherwise an offset left at 0 becomes maxPlaces, which is 150 by
		// default, and a nonzero offset is kept.
		if (criteria.isGpsMode() && criteria.isFavoriteSearch()) {
			originalCriteria.setPageOffset(maxFavoritePlaces);
		}
		else if (criteria.getPageOffset() == 0) {
			originalCriteria.setPageOffset(maxPlaces);
		}

		// With zoom enhancements, any existing sort is replaced by newest listing date first.
		if (criteria.getBooleanValue("mraEnableZoomLevelEnhancements")) {
			originalCriteria.clearSort();
			originalCriteria.addSort(PropertyField.LISTING_DATE.getName(),
					SortField.SortOrder.DESCENDING);
		}

		// append to the current results when a limit is set
		List<HomeAnnotation> listToAppend = (criteria.getLimit() > 0 ? annotations : null);
		// The list reference is captured now, and the task's results are later prepended with it.
		task = startWebSearch(originalCriteria, listToAppend);
	}

	protected AsyncTask startWebSearch(FilterCriteria criteria,
			final List<HomeAnnotation> existingList) {
		PropertySearchWebService searchTask = new PropertySearchWebService();
		searchTask.setListener(new SearchListener() {

			@Override
			public List<HomeAnnotation> processAnnotations(FilterCriteria criteria,
					List<HomeAnnotation> annotations, int totalCount) {
				List<HomeAnnotation> processed = clusterIfEnabled(criteria, annotations);

				// notify the listener to process annotations
				if (listener != null) {
					processed = listener.processAnnotations(criteria, processed, totalCount);
				}

				return processed;
			}

			@Override
			public void onSearchResults(FilterCriteria criteria, List<HomeAnnotation> results,
					int totalCount) {
				// setAnnotations inserts existingList at the front of results in place, so the
				// polygon filter and the count below cover earlier pages too.
				setAnnotations(results, existingList);

				List<CoordinateRegionPolygon> polygons = criteria.getRegionPolygons();
				if (polygons != null && !polygons.isEmpty()) {
					results = filterByPolygons(results, polygons);

					// Calculate count by cluster size
					resultCount = 0;
					for (HomeAnnotation annotation : results) {
						// A plain annotation with cluster size 0 counts as one. For example, a
						// cluster of 3 plus two singles gives 5.
						resultCount += annotation.getClusterSize() == 0 ? 1 : annotation
								.getClusterSize();
					}
				}
				else {
					// Without polygons each list entry counts once, so a cluster of 3 counts as 1.
					resultCount = results.size();
				}

				pendingCriteria = null;

				if (listener != null) {
					listener.onSearchResults(criteria, results, resultCount);
				}
			}

			@Override
			public void onSearchStarted(FilterCriteria criteria) {
				if (listener != null) {
					listener.onSearchStarted(criteria);
				}
			}

			@Override
			public void onSearchFinished(FilterCriteria criteria) {
				if (listener != null) {
					listener.onSearchFinished(criteria);
				}
			}

			@Override
			public void onSearchError(FilterCriteria criteria, Exception error) {
				if (listener != null) {
					listener.onSearchError(criteria, error);
				}
			}
		});

		// keep the criteria around so we don't repeat searches
		pendingCriteria = criteria;

		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, criteria);

		// Returned so that searchWeb can store it as the tracked task.
		return searchTask;
	}

	/**
	 * Turns each true boolean key containing "PropertyStatusToggle" into option items. The items
	 * are looked up in the configured status list under the key with that text removed, and the
	 * toggle is switched off. For example, a true "SoldPropertyStatusToggle" adds the items for
	 * "Sold". This only happens when the criteria already hold PROPERTY_STATUS items.
	 */
	protected FilterCriteria applyStatusFilters(FilterCriteria input) {
		FilterCriteria finalCriteria = input;

		Set<String> booleansSet = input.getBooleanKeys();
		if (booleansSet.size() > 0) {
			OptionList propertyStatusList = AppConfig.getInstance().getOptionList(
					"mraFilterPropertyStatusList");
			// Iterates a separate copy of the keys, because toggles are switched off on
			// finalCriteria during the loop.
			Set<String> searchBooleanKey = new HashSet<String>(input.getBooleanKeys());

			// A copy is made whenever any boolean key exists, even if nothing ends up changing.
			finalCriteria = FilterCriteria.copyOf(input);
			ArrayList<OptionItem> addList = new ArrayList<OptionItem>();

			List<OptionItem> propertyStatusitems = finalCriteria
					.getOptionField(PropertyField.PROPERTY_STATUS);

			if (propertyStatusitems != null && !propertyStatusitems.isEmpty()) {
				Iterator<String> iterator = searchBooleanKey.iterator();

				while (iterator.hasNext()) {
					String key = iterator.next();

					if (key != null && key.contains("PropertyStatusToggle")
							&& finalCriteria.getBooleanValue(key)) {
						List<OptionItem> statusItems = propertyStatusList.getItemsByKey(key.replace(
								"PropertyStatusToggle", ""));
						if (statusItems != null) {
							addList.addAll(statusItems);
							finalCriteria.setBooleanValue(key, false);
						}
					}
				}

			}
			if (!addList.isEmpty()) {
				// The collected items replace the existing status items rather than extending
				// them. Toggles with no matching items stay on.
				finalCriteria.setOptionField(PropertyField.PROPERTY_STATUS, addList);
			}
		}
		return finalCriteria;
	}

	protected List<HomeAnnotation> clusterIfEnabled(FilterCriteria criteria,
			List<HomeAnnotation> annotations) {
		List<HomeAnnotation> clustered = annotations;
		if (clusterMarkers) {
			clustered = cluster(annotations);
		}

		return clustered;
	}

	/**
	 * With null or empty polygons the same list instance is returned. Otherwise a new list keeps
	 * only the annotations whose coordinate lies in some polygon, and annotations without a
	 * coordinate are dropped.
	 */
	protected List<HomeAnnotation> filterByPolygons(List<HomeAnnotation> annotations,
			List<CoordinateRegionPolygon> polygons) {
		List<HomeAnnotation> filtered = annotations;

		if (polygons != null && !polygons.isEmpty()) {
			filtered = new ArrayList<HomeAnnotation>(annotations.size());
			for (HomeAnnotation annotation : annotations) {
				Coordinate coordinate = annotation.getCoordinate();
				if (coordinate != null
						&& CoordinateRegionPolygon.isLocationInPolygonList(polygons,
								coordinate.getLatitude(), coordinate.getLongitude())) {
					filtered.add(annotation);
				}
			}
		}

		return filtered;
	}

	/**
	 * Synchronized with the clear in search(). results is modified in place by prepending. A null
	 * result leaves an empty list, so the next unchanged search queries again.
	 */
	protected synchronized void setAnnotations(List<HomeAnnotation> results,
			List<HomeAnnotation> annotationsToAdd) {
		if (results != null) {
			if (annotationsToAdd != null && !annotationsToAdd.isEmpty())
				results.addAll(0, annotationsToAdd);

			annotations = results;
		}
		else {
			annotations = new ArrayList<HomeAnnotation>();
		}
	}

	/**
	 * Clusters multiple annotations with identical coordinates into a single annotation
	 */
	public ArrayList<HomeAnnotation> cluster(List<HomeAnnotation> list) {
		final String clusterType = HomeOptions.PropertyType.GENERIC_CLUSTER.getName();
		final OptionItem clusterOptionItem = new OptionItem(clusterType, clusterType);

		// A LinkedHashMap keeps the coordinate keys in order of first appearance, so the output
		// preserves the input order.
		Map<String, HomeAnnotation> clusteredMap = new LinkedHashMap<String, HomeAnnotation>();

		for (HomeAnnotation annotation : list) {
			String coordString = annotation.getCoordinateText();
			HomeAnnotation clusteredAnnotation = clusteredMap.get(coordString);

			// Add first one with this coordinate as a single annotation
			if (clusteredAnnotation == null) {
				clusteredMap.put(coordString, annotation);
				continue;
			}

			// If this coordinate has already been clustered, attach this annotation to the clusters
			// list for this coordinate.
			if (HomeOptions.PropertyType.GENERIC_CLUSTER.equalsOptionItem(clusteredAnnotation
					.getPropertyType())) {
				// This coordinate already holds a cluster, so the annotation is added to both its
				// member list and its annotation list.
				clusteredAnnotation.addClusterMember(annotation);
				clusteredAnnotation.addAnnotation(annotation);
				continue;
			}

			// this coordinate holds a single annotation so far, merge it with the current one
			clusteredAnnotation = clusteredMap.get(coordString);

			// create a new cluster property
			HomeAnnotation cluster = new HomeAnnotation(clusteredAnnotation);
			cluster.setPropertyType(clusterOptionItem); // set the cluster type
			// Removes the first "#" followed by digits. For example, "12 Main St #4" becomes "12
			// Main St ", with the trailing space kept.
			if (clusteredAnnotation.getAddress() != null) {
				// specify a unique address
				cluster.setAddress(clusteredAnnotation.getAddress().replaceFirst("[#][0-9]+", ""));
			}
			// The key's first two comma-separated parts must parse as doubles. Otherwise
			// NumberFormatException propagates out of cluster.
			String[] coords = coordString.split(",");
			double latitude = Double.parseDouble(coords[0]);
			double longitude = Double.parseDouble(coords[1]);
			cluster.setCoordinate(new Coordinate(latitude, longitude)); // set coordinate
			cluster.addClusterMember(clusteredAnnotation); // add the clustered property
			cluster.addClusterMember(annotation); // add the current property
			cluster.addAnnotation(clusteredAnnotation);
			cluster.addAnnotation(annotation);

			// replace existing cluster map entry
			clusteredMap.put(coordString, cluster);
		}

		ArrayList<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>(list.size());

		for (HomeAnnotation annotation : clusteredMap.values()) {

			// a cluster typed annotation that is not a cluster contributes its single member
			if (annotation.getPropertyType() != null
					&& annotation.getPropertyType().equals(clusterOptionItem)
					&& !annotation.isCluster()) {

				// An entry of cluster type whose isCluster() is false is replaced by its sole
				// member when it has exactly one. With zero or several members it is dropped.
				List<HomeAnnotation> clusters = annotation.getClusterMembers();
				if (clusters != null && clusters.size() == 1) {
					annotations.add(clusters.get(0));
				}
			}
			else {

				// add cluster
				annotations.add(annotation);
			}
		}

		return annotations;
	}
}
