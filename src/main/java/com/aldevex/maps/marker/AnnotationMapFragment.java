/*
 * Wraps a MapView in a fragment and keeps the app's annotations, markers and polygons on it.
 * onCreate builds the view and asks for the map; once onMapReady stores it, getPolygonDrawColor
 * sets up UI settings, listeners and the info window. On the first layout after that, it enables
 * polygon search and, when mapListener is set, calls onFragmentReady. addMarkerView and addMarker
 * record each marker's icon variants, annotation, favorite flag and size in maps keyed by marker
 * id, and selectMarker and updateMarkerIcon later swap icons from those maps. Camera moves and
 * marker, info-window and map clicks are passed on to the base class notifiers or mapListener.
 */
package com.aldevex.maps.marker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.aldevex.R;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.MapItem;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.MarketRegion;
import com.aldevex.util.Logger;
import com.aldevex.util.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the map, its markers and polygons, and per-marker state in maps keyed by the string
 * marker.getId() returns.
 */
public class AnnotationMapFragment extends MraMapFragment implements
com.google.android.gms.maps.GoogleMap.OnCameraChangeListener, com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener, com.google.android.gms.maps.GoogleMap.OnMapClickListener, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	@SuppressWarnings("unused")
	private static final String TAG6 = AnnotationMapFragment.class
			.getSimpleName();
	/**
	 * Null until onMapReady runs; most methods return early or do nothing while it is null.
	 */
	com.google.android.gms.maps.GoogleMap map;
	/**
	 * Polygons drawn by drawPolygon and removed together by clearPolygonOverlays, kept apart from
	 * the tagged groups in regionPolygons.
	 */
	private ArrayList<Polygon> polygons;
	/**
	 * Annotation per marker id, written by rememberMarker; addMarker and createAnnotationView cast
	 * its values to HomeAnnotation.
	 */
	private HashMap<String, Object> annotations;
	/**
	 * Polygons drawn by drawPolygonGroup, keyed by the caller's tag so a group can be replaced or
	 * removed as a unit.
	 */
	private HashMap<String, List<Polygon>> regionPolygons;
	/**
	 * Favorite state per marker id; selectMarker treats a missing entry as not favorite.
	 */
	private HashMap<String, Boolean> favoriteFlags;

	/**
	 * When a marker id has an entry here, updateMarkerIcon looks up String.valueOf of the mapped
	 * integer in the icon maps instead of the id.
	 */
	private HashMap<String, Integer> markerAliases;
	/**
	 * rememberMarker fills icons and favoriteIcons; addMarkerView fills selectedIcons or
	 * selectedFavoriteIcons, and only when a drawable was given.
	 */
	private HashMap<String, BitmapDescriptor> icons;
	private HashMap<String, BitmapDescriptor> selectedIcons;
	private HashMap<String, BitmapDescriptor> favoriteIcons;
	private HashMap<String, BitmapDescriptor> selectedFavoriteIcons;
	/**
	 * Intrinsic drawable size per marker id, recorded only when a drawable was given;
	 * getBalloonBounds returns an empty Rect for markers without an entry.
	 */
	private HashMap<String, MarkerSize> markerSizes;

	MapView mapView;
	UiSettings uiSettings;
	/**
	 * Markers added by this fragment and not yet removed, in insertion order; lookups by
	 * annotation scan it linearly.
	 */
	private ArrayList<Marker> markers;
	/**
	 * Marker that currently shows a selected icon variant; selectMarker resets its icon before
	 * selecting another.
	 */
	Marker selectedMarker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every collection is created here, before the map can arrive, so later map callbacks find
		// them ready.
		markers = new ArrayList<Marker>();
		polygons = new ArrayList<Polygon>();
		regionPolygons = new HashMap<String, List<Polygon>>();
		annotations = new HashMap<String, Object>();
		favoriteFlags = new HashMap<String, Boolean>();
		markerAliases = new HashMap<String, Integer>();
		icons = new HashMap<String, BitmapDescriptor>();
		selectedIcons = new HashMap<String, BitmapDescriptor>();
		favoriteIcons = new HashMap<String, BitmapDescriptor>();
		selectedFavoriteIcons = new HashMap<String, BitmapDescriptor>();
		markerSizes = new HashMap<String, MarkerSize>();

		MapsInitializer.initialize(getActivity());

		mapView = new MapView(getActivity());
		// MapView needs the host's lifecycle forwarded to it, starting with onCreate; the
		// overrides below forward the rest.
		mapView.onCreate(savedInstanceState);
		// The map arrives later through onMapReady, and until then map stays null.
		mapView.getMapAsync(this);
	}

	@Override
	protected View createOverlayView() {
		// The same MapView instance is returned on each call; onDestroyView detaches it from its
		// parent so it can be added to a new one.
		return mapView;
	}

	/**
	 * A marker matches when its stored annotation equalsWith(..., true) the given one or one of
	 * the given annotation's cluster members. The first match in markers order wins. A
	 * non-HomeAnnotation argument, null, or no match gives null.
	 */
	@Override
	public MapItem createAnnotationView(Object annotation) {
		if (annotation == null || !(annotation instanceof HomeAnnotation)) {
			return null;
		}
		HomeAnnotation homeAnnotation = (HomeAnnotation) annotation;
		for (Marker marker : markers) {
			Object current = annotations.get(marker.getId());
			if (current != null) {
				HomeAnnotation currAnnotation = (HomeAnnotation) current;
				if (homeAnnotation.equalsWith(currAnnotation, true)) {
					return new AnnotationMarker(homeAnnotation, marker);
				} else {
					List<HomeAnnotation> children = homeAnnotation.getClusterMembers();
					for (HomeAnnotation child : children) {
						if (child.equalsWith(currAnnotation, true)) {
							return new AnnotationMarker(homeAnnotation, marker);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Anything but an AnnotationMarker, null included, goes to selectMarker(null), which restores
	 * the current marker's unselected icon.
	 */
	@Override
	public void setSelectedAnnotation(MapItem annotation) {
		if (annotation != null && annotation instanceof AnnotationMarker) {
			selectMarker(((AnnotationMarker) annotation).getMarker());
		} else {
			selectMarker((Marker) null);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Repeats map setup, which does nothing while map is null; repeating it also installs the
		// info window adapter once getActivity() is non-null.
		getPolygonDrawColor();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each call registers the listeners again and adds another one-shot layout listener, so
		// onFragmentReady can fire again after a resume.
		mapView.onResume();

		getPolygonDrawColor();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detaches the reused MapView so that a later createOverlayView can add it to a new
		// container; a view may have only one parent.
		if (mapView != null) {
			ViewParent parent = mapView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(mapView);
			}
		}
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
		// Setup runs here as well, because onActivityCreated or onResume may have run earlier and
		// found map null.
		this.map = map;
		getPolygonDrawColor();
	}

	/**
	 * Does nothing while map is null. Otherwise it hides zoom controls and compass, installs the
	 * info window adapter when an activity is attached, and registers this fragment for four map
	 * events. It also adds a layout listener that runs once.
	 */
	private void getPolygonDrawColor() {
		if (map != null) {
			uiSettings = map.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
			uiSettings.setCompassEnabled(false);

			if (this.getActivity() != null) {
				map.setInfoWindowAdapter(new AnnotationInfoWindowAdapter(this.getActivity()));
			}
			// Each cast picks the listener interface for its setter; this class implements all
			// four.
			map.setOnMapClickListener((com.google.android.gms.maps.GoogleMap.OnMapClickListener) this);
			map.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) this);
			map.setOnInfoWindowClickListener((com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener) this);
			map.setOnCameraChangeListener((com.google.android.gms.maps.GoogleMap.OnCameraChangeListener) this);

			ViewTreeObserver vto = mapView.getViewTreeObserver();
			// Adding a listener to an observer that is no longer alive throws, so in that case no
			// ready notification is sent.
			if (vto != null && vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// The observer is fetched again, since the one captured when the listener
						// was added may no longer be alive.
						ViewTreeObserver vto = mapView.getViewTreeObserver();
						if(vto != null) {
							vto.removeGlobalOnLayoutListener(this);
						}
						// Set only after a layout pass of the map view, so polygon search starts
						// once the view has been laid out.
						polygonSearchEnabled = true;

						if (mapListener != null) {
							mapListener.onFragmentReady(AnnotationMapFragment.this);
						}
					}
				});
			}
		}
	}

	/**
	 * A BitmapDrawable's own bitmap is returned as is, so selected and favorite have no effect and
	 * both variants look the same. Any other drawable gets a state (the platform's selected
	 * attribute, the app's favorite attribute, both, or none). It is then drawn into a new
	 * ARGB_8888 bitmap at its intrinsic size, and createBitmap throws unless that size is
	 * positive.
	 */
	protected static Bitmap drawableToBitmap(Drawable drawable,
			boolean selected, boolean favorite) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			if (selected && favorite) {
				drawable.setState(new int[] {
						android.R.attr.state_selected,
						R.attr.state_favorite });
			} else if (selected) {
				drawable.setState(new int[] { android.R.attr.state_selected });
			} else if (favorite) {
				drawable.setState(new int[] { R.attr.state_favorite });
			} else {
				// The empty state clears whatever state an earlier call left on the same drawable.
				drawable.setState(new int[] {});
			}

			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * Builds an unselected and a selected icon from the drawable, or uses the default marker for
	 * both when drawable is null. Size and selected icon are stored only when a drawable was given
	 * and a marker came back.
	 */
	@Override
	protected void addMarkerView(double latitude, double longitude,
			Object annotation, Drawable drawable, boolean favorite) {
		if (map == null) {
			return;
		}

		BitmapDescriptor icon;
		BitmapDescriptor iconSelected = null;
		if (drawable != null) {
			icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(drawableToBitmap(drawable, false, favorite));
			iconSelected = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(drawableToBitmap(drawable, true, favorite));
		} else {
			iconSelected = icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker();
		}
		Marker marker = addMarker(latitude, longitude, annotation, icon, favorite);
		if (marker != null && drawable != null) {
			markerSizes.put(marker.getId(), new MarkerSize(drawable
					.getIntrinsicWidth(), drawable.getIntrinsicHeight()));

			if (favorite) {
				selectedFavoriteIcons.put(marker.getId(), iconSelected);
			} else {
				selectedIcons.put(marker.getId(), iconSelected);
			}
		}
	}

	/**
	 * A marker whose stored annotation equals the given one is reused: its stored icon, annotation
	 * and flag are overwritten, but its position and on-map icon stay. Otherwise a new marker is
	 * added only when map, annotation and icon are all non-null, and null is returned when it is
	 * not.
	 */
	protected Marker addMarker(double latitude, double longitude,
			Object annotation, BitmapDescriptor markerIcon, boolean favorite) {
		Marker marker = null;
		if (markers != null && !markers.isEmpty()) {
			for (Marker mapMarker : markers) {
				// The stored annotation is cast and equals is called on it, so each marker in
				// markers needs a non-null HomeAnnotation in annotations.
				if (((HomeAnnotation) annotations.get(mapMarker.getId()))
						.equals(annotation)) {
					rememberMarker(mapMarker, annotation, markerIcon, favorite);
					return mapMarker;
				}
			}
		}

		// add to map only if not already there/marker not found
		if (map != null && annotation != null && markerIcon != null) {
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(latitude, longitude));
			options.icon(markerIcon);

			marker = map.addMarker(options);

			if (marker != null) {
				markers.add(marker);

				rememberMarker(marker, annotation, markerIcon, favorite);
			}
		}

		return marker;
	}
	
	/**
	 * For a favorite, the plain icon also becomes its favorite icon; a non-favorite call leaves
	 * any earlier favoriteIcons entry in place.
	 */
	private void rememberMarker(Marker marker, Object annotation, BitmapDescriptor markerIcon, boolean favorite) {
		icons.put(marker.getId(), markerIcon);
		annotations.put(marker.getId(), annotation);
		favoriteFlags.put(marker.getId(), favorite);
		if (favorite) {
			favoriteIcons.put(marker.getId(), markerIcon);
		}
	}

	@Override
	public void refreshMap() {
	}

	/**
	 * Pixel width and height of the drawable a marker icon was built from, read by
	 * getBalloonBounds.
	 */
	private static class MarkerSize {
		int width;
		int height;

		public MarkerSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * The outer ring comes from iterating the region, and every pocket region becomes a hole with
	 * no containment check. The polygon is added and tracked only when map exists.
	 */
	@Override
	public void drawPolygon(CoordinateRegionPolygon polygonRegion,
			float lineWidth, int strokeColor, int fillColor) {
		PolygonOptions options = new PolygonOptions();
		for (Coordinate c : polygonRegion) {
			options.add(new LatLng(c.getLatitude(), c.getLongitude()));
		}

		// handle any pocket regions if any
		if (polygonRegion.hasPocketRegions()) {
			List<List<Coordinate>> pocketRegions = polygonRegion
					.getAllPocketRegions();
			for (List<Coordinate> pocketRegion : pocketRegions) {
				List<LatLng> latlongList = new ArrayList<LatLng>();

				for (Coordinate coor : pocketRegion) {
					latlongList.add(new LatLng(coor.getLatitude(), coor
							.getLongitude()));
				}
				options.addHole(latlongList);
			}
		}

		options.strokeColor(strokeColor);
		options.fillColor(fillColor);
		options.strokeWidth(lineWidth);
		if (map != null) {
			Polygon polygon = map.addPolygon(options);
			polygons.add(polygon);
		}
	}

	/**
	 * Replaces any group already drawn under tag, then draws one polygon per region. A pocket
	 * becomes a hole only if all its non-null points pass region.containsPoint; a pocket with one
	 * corner outside the outline is dropped, so that area stays filled. The list is stored under
	 * tag even when map is null, and it is then empty.
	 */
	@Override
	public void drawPolygonGroup(List<CoordinateRegionPolygon> polygonRegions,
			float lineWidth, int strokeColor, int fillColor, String tag) {

		// remove polygons previously drawn for this tag
		if (regionPolygons.get(tag) != null) {
			removePolygonGroup(tag);
		}

		List<Polygon> retList = new ArrayList<Polygon>();
		for (CoordinateRegionPolygon region : polygonRegions) {
			PolygonOptions options = new PolygonOptions();
			options.strokeColor(strokeColor);
			options.fillColor(fillColor);
			options.strokeWidth(lineWidth);
			for (Coordinate coor : region.getPoints()) {
				options.add(new LatLng(coor.getLatitude(), coor.getLongitude()));
			}

			for (int i = 0; i < region.getAllPocketRegions().size(); i++) {
				List<Coordinate> coorList = region.getPocketRegion(i);

				List<LatLng> latlngList = toLatLngs(coorList);

				// only add pocket regions lying fully inside the polygon
				boolean containsAll = true;
				for (LatLng p : latlngList) {
					if (!region.containsPoint(p.latitude, p.longitude)) {
						containsAll = false;
						break;
					}
				}

				if (containsAll) {
					options.addHole(latlngList);
				}
			}
			if (map != null) {
				Polygon polygon = map.addPolygon(options);
				retList.add(polygon);
			}
		}

		regionPolygons.put(tag, retList);
	}

	/**
	 * Null coordinates are skipped, so the result can be shorter than the input.
	 */
	protected List<LatLng> toLatLngs(List<Coordinate> pocketCoords) {
		List<LatLng> latlngList = new ArrayList<LatLng>();
		for (int i = 0; i < pocketCoords.size(); i++) {
			Coordinate coord = pocketCoords.get(i);
			if (coord != null) {
				latlngList.add(new LatLng(coord.getLatitude(), coord
						.getLongitude()));
			}
		}
		return latlngList;
	}

	/**
	 * Removes every marker from the map and empties the marker list and the icon, annotation and
	 * alias maps. favoriteFlags, markerSizes and selectedMarker are left as they are.
	 */
	@Override
	public void clearMarkerViews() {
		for (Marker mapMarker : markers) {
			mapMarker.remove();
		}
		markers.clear();
		icons.clear();
		favoriteIcons.clear();
		selectedIcons.clear();
		selectedFavoriteIcons.clear();
		annotations.clear();
		markerAliases.clear();
	}

	/**
	 * Removes from the map, and from markers, each marker whose stored annotation is contained in
	 * listings, along with its entries in several id maps; nothing is added. The iterator's remove
	 * keeps the loop valid while the list shrinks.
	 */
	@Override
	public void addAnnotationMarkers(List<HomeAnnotation> listings) {
		for (Iterator<Marker> i = markers.iterator(); i.hasNext();) {
			Marker mapMarker = i.next();
			String id = mapMarker.getId();
			if (listings.contains((HomeAnnotation)annotations.get(id))) {
				icons.remove(id);
				selectedIcons.remove(id);
				annotations.remove(id);
				favoriteFlags.remove(id);
				markerSizes.remove(id);
				mapMarker.remove();
				i.remove();
			}
		}
	}

	@Override
	public void clearPolygonOverlays() {
		for (Polygon polygon : polygons) {
			polygon.remove();
		}
		polygons.clear();
	}

	/**
	 * Removes every tagged group from the map and starts a new empty map; untagged polygons in
	 * polygons stay.
	 */
	@Override
	protected void updatePolygonOverlays() {
		Iterator<List<Polygon>> it = regionPolygons.values().iterator();
		while (it.hasNext()) {
			List<Polygon> polygonList = it.next();
			for (Polygon polygon : polygonList) {
				polygon.remove();
			}
		}

		regionPolygons = new HashMap<String, List<Polygon>>();
	}

	/**
	 * Unknown ids are ignored.
	 */
	@Override
	public void removePolygonGroup(String groupId) {
		List<Polygon> polygonRegions = regionPolygons.get(groupId);
		if (polygonRegions != null) {
			for (Polygon polygon : polygonRegions) {
				polygon.remove();
			}
			regionPolygons.remove(groupId);
		}
	}

	/**
	 * Counts markers whose position lies in getVisibleRegion; when that region is null (no map or
	 * zero span), the count is 0.
	 */
	@Override
	public int getVisibleMarkerCount() {
		int numVisiblePoints = 0;
		MarketRegion region = this.getVisibleRegion();

		for (Marker marker : markers) {
			if (marker != null) {
				LatLng point = marker.getPosition();
				if (point != null && region != null && region.containsPoint(point.latitude, point.longitude)) {
					numVisiblePoints++;
				}
			}
		}

		return numVisiblePoints;
	}

	/**
	 * Returns null without a map, or when the visible bounds have zero height or width; otherwise
	 * it returns the box from the southwest to the northeast corner.
	 */
	@Override
	public MarketRegion getVisibleRegion() {
		CoordinateRegionMinMax region = null;

		if (map != null) {
			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

			// abs keeps the span positive even when the bounds cross the antimeridian and the
			// northeast longitude is smaller.
			double diffLat = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
			double diffLong = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);

			if (diffLat > 0 && diffLong > 0) {
				region = new CoordinateRegionMinMax(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
			}
		}

		return region;
	}

	/**
	 * A zero span on either axis only recentres and keeps the zoom. Otherwise the bounds run from
	 * the centre minus half of each span to the centre plus half: centre (10, 20) with spans 2 and
	 * 4 gives (9, 18) to (11, 22).
	 */
	@Override
	protected void animateRegion(double latitude, double longitude,
			double spanLat, double spanLong, boolean animate) {

		if (mapView != null && map != null) {
			com.google.android.gms.maps.CameraUpdate defaultRegion = null;


			if (spanLat == 0 || spanLong == 0) {
				defaultRegion = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
			} else {
				double dLat = spanLat / 2;
				double dLon = spanLong / 2;
				LatLng latLngTop = new LatLng(latitude + dLat,
						longitude + dLon);
				LatLng latLngBot = new LatLng(latitude - dLat, longitude - dLon);

				LatLngBounds bounds = new LatLngBounds(latLngBot, latLngTop);

				int width = mapView.getWidth();
				int height = mapView.getHeight();
				// An unmeasured MapView reports 0, and newLatLngBounds without an explicit size
				// fails before layout, so a size is taken from the parent or else the display.
				if (width <= 0 || height <= 0) {
					ViewGroup parent = (ViewGroup) getView().getParent();
					if (parent != null) {
						width = parent.getWidth();
						height = parent.getHeight();
					}
					if (width == 0 || height == 0) {
						DisplayMetrics dm = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay()
								.getMetrics(dm);
						width = dm.widthPixels;
						height = dm.heightPixels;
					}

					int padding = computePadding(width, height);
					defaultRegion = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
				} else {
					int padding = computePadding(width, height);
					defaultRegion = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, padding);
				}
			}
			if (defaultRegion != null) {
				if (animate) {
					// Animates over 1350 ms with no completion callback.
					map.animateCamera(defaultRegion, 1350, null);
				} else {
					map.moveCamera(defaultRegion);
				}
			}
		}
	}

	/**
	 * Ten percent of the shorter side, truncated: 1080 by 1920 gives 108 pixels.
	 */
	private int computePadding(int width, int height) {
		double padFactor = .10;
		return (int) (Math.min(width, height) * padFactor);
	}

	/**
	 * Offsets are screen pixels, handed to scrollBy unchanged.
	 */
	@Override
	public void scrollTo(int offsetX, int offsetY, boolean animate) {
		if (map != null) {
			com.google.android.gms.maps.CameraUpdate offset = com.google.android.gms.maps.CameraUpdateFactory.scrollBy(offsetX,
					offsetY);
			if (animate) {
				map.animateCamera(offset);
			} else {
				map.moveCamera(offset);
			}
		}
	}

	/**
	 * Enables the my-location layer only when both location permissions pass; on denial, the error
	 * is logged and the layer stays as it was. The my-location button is hidden in both cases.
	 */
	@Override
	public void setLocationTracking(boolean track) {
		if (map != null) {
			try {
				PermissionHelper.checkPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
				map.setMyLocationEnabled(track);
			} catch (PermissionDeniedException e) {
				Logger.reportError(TAG, "Unable to set MyLocationEnabled: ", e);
			}
			uiSettings.setMyLocationButtonEnabled(false);
		}
	}

	@Override
	protected void onSatelliteChanged(boolean satellite) {
		if (map != null) {
			// hybrid map type when satellite, otherwise normal
			map.setMapType(satellite ? 4 : 1);
		}
	}

	/**
	 * Only toggles the zoom controls, and does nothing until map setup has stored uiSettings.
	 */
	@Override
	public void setCommuteTimeEnabled(boolean isChecked) {
		if (uiSettings != null) {
			uiSettings.setZoomControlsEnabled(isChecked);
		}
	}

	/**
	 * Clicks on markers without a stored annotation are not forwarded.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		if (marker != null && mapListener != null) {
			Object annotation = annotations.get(marker.getId());
			if (annotation != null) {
				AnnotationMarker am = new AnnotationMarker(annotation, marker);
				mapListener.onBalloonClicked(am);
			}
		}
	}

	/**
	 * Inflates one layout on first use and returns that same View as the whole window for every
	 * marker; the marker argument is not read.
	 */
	public class AnnotationInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {

		private View infoWindowView;
		private Context context = null;

		public AnnotationInfoWindowAdapter(Context context) {
			this.context = context;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			if (infoWindowView == null) {
				infoWindowView = LayoutInflater.from(context).inflate(
						R.layout.gmaps_v2_info_window, null);
			}
			return infoWindowView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}

	/**
	 * Listeners are told first, then icons are swapped and the window opened; returning true stops
	 * the map's default handling, which would also move the camera.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		Object annotation = annotations.get(marker.getId());
		notifyAnnotationSelected(new AnnotationMarker(annotation, marker));
		
		selectMarker(marker);
		marker.showInfoWindow();
		
		return true;
	}

	
	/**
	 * map is set here, since this listener is registered only after onMapReady stored it.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (mapListener != null) {
			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
			notifyMapMoved(new CoordinateRegionMinMax(
					bounds.southwest.latitude, bounds.southwest.longitude,
					bounds.northeast.latitude, bounds.northeast.longitude),
					cameraPosition.zoom);
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		notifyLocationSelected(point.latitude, point.longitude);
	}
	
	/**
	 * Reselecting the same marker resets and then reapplies its selected icon. With null, the
	 * previous marker gets its unselected icon, but selectedMarker keeps pointing at it.
	 */
	protected void selectMarker(Marker marker) {

		// reset icon if necessary
		if (selectedMarker != null) {
			Boolean isFavorite = favoriteFlags.get(selectedMarker.getId());
			updateMarkerIcon(selectedMarker, false, (isFavorite != null && isFavorite) ? true : false);
		}

		// set icon for selected marker
		if (marker != null) {
			Boolean isFavorite = favoriteFlags.get(marker.getId());
			updateMarkerIcon(marker, true, (isFavorite != null && isFavorite) ? true : false);
			selectedMarker = marker;
		}
	}

	/**
	 * Picks one of four icon maps by the two flags. When that map has no entry, such as the
	 * selected variant of a marker added without a drawable, the icon is left unchanged.
	 */
	protected void updateMarkerIcon(Marker marker, boolean isSelected, boolean isFavorite) {
		if (marker != null) {
			String key = marker.getId();
			if (markerAliases.containsKey(key)) {
				key = String.valueOf(markerAliases.get(key));
			}
			if (key != null) {
				BitmapDescriptor markerIcon = null;
				if (isSelected && isFavorite) {
					markerIcon = selectedFavoriteIcons.get(key);
				} else if (isSelected) {
					markerIcon = selectedIcons.get(key);
				} else if (isFavorite) {
					markerIcon = favoriteIcons.get(key);
				} else {
					markerIcon = icons.get(key);
				}

				if (markerIcon != null) {
					marker.setIcon(markerIcon);
				}
			}
		}
	}
	
	/**
	 * Screen rectangle of the marker icon, centred horizontally on the marker's point with its
	 * bottom at that point. At (200, 500), a 41 by 60 icon gives left 180, right 221, top 440 and
	 * bottom 500 before the tilt shift. Without a recorded size, an empty Rect is returned.
	 */
	@Override
	protected Rect getBalloonBounds(MapItem item) {
		Rect rect = new Rect();
		if (item instanceof AnnotationMarker) {
			Marker marker = ((AnnotationMarker)item).getMarker();
			MarkerSize size = markerSizes.get(marker.getId());
			if (size != null) {
				Point markerPointOrig = map.getProjection().toScreenLocation(marker.getPosition());
				rect.left = markerPointOrig.x - size.width / 2;
				rect.right = markerPointOrig.x + (size.width + 1) / 2;
				rect.top = markerPointOrig.y - size.height;
				rect.bottom = markerPointOrig.y;
				CameraPosition cameraPosition = map.getCameraPosition();
				// shift the top edge to account for the camera tilt
				double pCurrCenter = mapView.getHeight() / 2;
				// Scales by how far the point lies from mid-height and by the sine of
				// cameraPosition.tilt in degrees. Height 1000, y 250 and 30 give -0.5 times 0.7 times
				// 0.5, or -0.175, which lowers the top by 17.5% of the rect height.
				double angleFactor = ((double)markerPointOrig.y - pCurrCenter) / pCurrCenter * 0.7 * Math.sin(Math.toRadians((double)cameraPosition.tilt));
				// rect.height() is read before top changes, and the compound assignment truncates
				// the double result back to int.
				rect.top -= angleFactor * rect.height();
			}
		}
		return rect;
	}
	
	/**
	 * Returns null without a map; otherwise it converts the screen pixel to a coordinate.
	 */
	@Override
	protected Coordinate toCoordinate(Point xy) {
		Coordinate coord = null;
		if (map != null) {
			LatLng ll = map.getProjection().fromScreenLocation(xy);
			coord = new Coordinate(ll.latitude, ll.longitude);
		}
		return coord;
	}
	
	@Override
	protected View getMapView() {
		return mapView;
	}
}
