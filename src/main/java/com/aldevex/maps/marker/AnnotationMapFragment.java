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
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.f;
import com.google.android.gms.maps.k;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.a_2;
import com.google.android.gms.maps.model.c;
import com.google.android.gms.maps.model.d;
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
 * marker.b() returns.
 */
public class AnnotationMapFragment extends MraMapFragment implements
com.google.android.gms.maps.c.c_2, com.google.android.gms.maps.c.d, com.google.android.gms.maps.c.e, com.google.android.gms.maps.c.g, f {

	@SuppressWarnings("unused")
	private static final String TAG6 = AnnotationMapFragment.class
			.getSimpleName();
	com.google.android.gms.maps.c map;
	private ArrayList<d> polygons;
	private HashMap<String, Object> annotations;
	private HashMap<String, List<d>> regionPolygons;
	private HashMap<String, Boolean> favoriteFlags;

	private HashMap<String, Integer> markerAliases;
	private HashMap<String, a_2> icons;
	private HashMap<String, a_2> selectedIcons;
	private HashMap<String, a_2> favoriteIcons;
	private HashMap<String, a_2> selectedFavoriteIcons;
	private HashMap<String, MarkerSize> markerSizes;

	MapView mapView;
	k uiSettings;
	private ArrayList<c> markers;
	c selectedMarker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		markers = new ArrayList<c>();
		polygons = new ArrayList<d>();
		regionPolygons = new HashMap<String, List<d>>();
		annotations = new HashMap<String, Object>();
		favoriteFlags = new HashMap<String, Boolean>();
		markerAliases = new HashMap<String, Integer>();
		icons = new HashMap<String, a_2>();
		selectedIcons = new HashMap<String, a_2>();
		favoriteIcons = new HashMap<String, a_2>();
		selectedFavoriteIcons = new HashMap<String, a_2>();
		markerSizes = new HashMap<String, MarkerSize>();

		// Runs before the MapView is constructed.
		e.a(getActivity());

		mapView = new MapView(getActivity());
		mapView.a(savedInstanceState);
		mapView.a(this);
	}

	@Override
	protected View createOverlayView() {
		return mapView;
	}

	@Override
	public MapItem createAnnotationView(Object annotation) {
		if (annotation == null || !(annotation instanceof HomeAnnotation)) {
			return null;
		}
		HomeAnnotation homeAnnotation = (HomeAnnotation) annotation;
		for (c marker : markers) {
			Object current = annotations.get(marker.b());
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

	@Override
	public void setSelectedAnnotation(MapItem annotation) {
		if (annotation != null && annotation instanceof AnnotationMarker) {
			selectMarker(((AnnotationMarker) annotation).getMarker());
		} else {
			selectMarker((c) null);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getPolygonDrawColor();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.a();

		getPolygonDrawColor();
	}

	@Override
	public void onPause() {
		mapView.b();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mapView != null) {
			ViewParent parent = mapView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(mapView);
			}
		}
	}

	@Override
	public void onDestroy() {
		mapView.c();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.d();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.b(outState);
	}

	@Override
	public void a(com.google.android.gms.maps.c map) {
		this.map = map;
		getPolygonDrawColor();
	}

	/**
	 * Does nothing until the map is set; it is called from onActivityCreated, onResume and the map
	 * callback. Each call re-registers the listeners and adds another layout listener.
	 */
	private void getPolygonDrawColor() {
		if (map != null) {
			uiSettings = map.c();
			uiSettings.a(false);
			uiSettings.c(false);

			if (this.getActivity() != null) {
				map.a(new AnnotationInfoWindowAdapter(this.getActivity()));
			}
			map.a((com.google.android.gms.maps.c.e) this);
			map.a((com.google.android.gms.maps.c.g) this);
			map.a((com.google.android.gms.maps.c.d) this);
			map.a((com.google.android.gms.maps.c.c_2) this);

			ViewTreeObserver vto = mapView.getViewTreeObserver();
			if (vto != null && vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver vto = mapView.getViewTreeObserver();
						if(vto != null) {
							vto.removeGlobalOnLayoutListener(this);
						}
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
	 * A BitmapDrawable returns its own bitmap, so its selected and favorite flags have no effect.
	 * Other drawables are drawn at their intrinsic size, which must be positive for createBitmap.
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

	@Override
	protected void addMarkerView(double latitude, double longitude,
			Object annotation, Drawable drawable, boolean favorite) {
		if (map == null) {
			return;
		}

		a_2 icon;
		a_2 iconSelected = null;
		if (drawable != null) {
			icon = com.google.android.gms.maps.model.b.a(drawableToBitmap(drawable, false, favorite));
			iconSelected = com.google.android.gms.maps.model.b.a(drawableToBitmap(drawable, true, favorite));
		} else {
			iconSelected = icon = com.google.android.gms.maps.model.b.a();
		}
		c marker = addMarker(latitude, longitude, annotation, icon, favorite);
		if (marker != null && drawable != null) {
			markerSizes.put(marker.b(), new MarkerSize(drawable
					.getIntrinsicWidth(), drawable.getIntrinsicHeight()));

			// Which map gets the selected icon depends on favorite, matching the lookup in
			// updateMarkerIcon.
			if (favorite) {
				selectedFavoriteIcons.put(marker.b(), iconSelected);
			} else {
				selectedIcons.put(marker.b(), iconSelected);
			}
		}
	}

	protected c addMarker(double latitude, double longitude,
			Object annotation, a_2 markerIcon, boolean favorite) {
		c marker = null;
		if (markers != null && !markers.isEmpty()) {
			for (c mapMarker : markers) {
				if (((HomeAnnotation) annotations.get(mapMarker.b()))
						.equals(annotation)) {
					rememberMarker(mapMarker, annotation, markerIcon, favorite);
					return mapMarker;
				}
			}
		}

		// add to map only if not already there/marker not found
		if (map != null && annotation != null && markerIcon != null) {
			MarkerOptions options = new MarkerOptions();
			options.a(new LatLng(latitude, longitude));
			options.a(markerIcon);

			marker = map.a(options);

			if (marker != null) {
				markers.add(marker);

				rememberMarker(marker, annotation, markerIcon, favorite);
			}
		}

		return marker;
	}
	
	/**
	 * A favorite's base icon goes into both icons and favoriteIcons.
	 */
	private void rememberMarker(c marker, Object annotation, a_2 markerIcon, boolean favorite) {
		icons.put(marker.b(), markerIcon);
		annotations.put(marker.b(), annotation);
		favoriteFlags.put(marker.b(), favorite);
		if (favorite) {
			favoriteIcons.put(marker.b(), markerIcon);
		}
	}

	@Override
	public void refreshMap() {
	}

	private static class MarkerSize {
		int width;
		int height;

		public MarkerSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	@Override
	public void drawPolygon(CoordinateRegionPolygon polygonRegion,
			float lineWidth, int strokeColor, int fillColor) {
		PolygonOptions options = new PolygonOptions();
		// Pocket regions are added without checking that they lie inside the outline, unlike
		// drawPolygonGroup.
		for (Coordinate c : polygonRegion) {
			options.a(new LatLng(c.getLatitude(), c.getLongitude()));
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
				options.a(latlongList);
			}
		}

		options.a(strokeColor);
		options.b(fillColor);
		options.a(lineWidth);
		d polygon = map.a(options);
		polygons.add(polygon);
	}

	@Override
	public void drawPolygonGroup(List<CoordinateRegionPolygon> polygonRegions,
			float lineWidth, int strokeColor, int fillColor, String tag) {

		// remove polygons previously drawn for this tag
		if (regionPolygons.get(tag) != null) {
			// Drawing a tag again replaces its earlier polygons instead of stacking them.
			setCountText(tag);
		}

		List<d> retList = new ArrayList<d>();
		for (CoordinateRegionPolygon region : polygonRegions) {
			PolygonOptions options = new PolygonOptions();
			options.a(strokeColor);
			options.b(fillColor);
			options.a(lineWidth);
			for (Coordinate coor : region.getPoints()) {
				options.a(new LatLng(coor.getLatitude(), coor.getLongitude()));
			}

			for (int i = 0; i < region.getAllPocketRegions().size(); i++) {
				List<Coordinate> coorList = region.getPocketRegion(i);

				List<LatLng> latlngList = toLatLngs(coorList);

				// only add pocket regions lying fully inside the polygon
				boolean containsAll = true;
				for (LatLng p : latlngList) {
					if (!region.containsPoint(p.a, p.b)) {
						containsAll = false;
						break;
					}
				}

				if (containsAll) {
					options.a(latlngList);
				}
			}
			// With no map the tag is still stored, with an empty list.
			if (map != null) {
				d polygon = map.a(options);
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

	@Override
	public void clearMarkerViews() {
		for (c mapMarker : markers) {
			mapMarker.a();
		}
		markers.clear();
		icons.clear();
		favoriteIcons.clear();
		selectedIcons.clear();
		selectedFavoriteIcons.clear();
		annotations.clear();
		markerAliases.clear();
	}

	@Override
	public void addAnnotationMarkers(List<HomeAnnotation> listings) {
		for (Iterator<c> i = markers.iterator(); i.hasNext();) {
			c mapMarker = i.next();
			String id = mapMarker.b();
			if (listings.contains((HomeAnnotation)annotations.get(id))) {
				icons.remove(id);
				selectedIcons.remove(id);
				annotations.remove(id);
				favoriteFlags.remove(id);
				markerSizes.remove(id);
				mapMarker.a();
				i.remove();
			}
		}
	}

	@Override
	public void clearPolygonOverlays() {
		for (d polygon : polygons) {
			polygon.a();
		}
		polygons.clear();
	}

	@Override
	protected void updatePolygonOverlays() {
		Iterator<List<d>> it = regionPolygons.values().iterator();
		while (it.hasNext()) {
			List<d> polygonList = it.next();
			for (d polygon : polygonList) {
				polygon.a();
			}
		}

		// Replaces the map instead of clearing it, after removing every polygon it held.
		regionPolygons = new HashMap<String, List<d>>();
	}

	@Override
	public void setCountText(String key) {
		List<d> polygonRegions = regionPolygons.get(key);
		if (polygonRegions != null) {
			for (d polygon : polygonRegions) {
				polygon.a();
			}
			regionPolygons.remove(key);
		}
	}

	@Override
	public int getZoomLevel2() {
		int numVisiblePoints = 0;
		MarketRegion region = this.getVisibleRegion();

		for (c marker : markers) {
			if (marker != null) {
				LatLng point = marker.c();
				if (point != null && region.containsPoint(point.a, point.b)) {
					numVisiblePoints++;
				}
			}
		}

		return numVisiblePoints;
	}

	@Override
	public MarketRegion getVisibleRegion() {
		CoordinateRegionMinMax region = null;

		if (map != null) {
			LatLngBounds bounds = map.d().a().e;

			double diffLat = Math.abs(bounds.b.a - bounds.a.a);
			double diffLong = Math.abs(bounds.b.b - bounds.a.b);

			// Returns null when there is no map or either span is zero.
			if (diffLat > 0 && diffLong > 0) {
				region = new CoordinateRegionMinMax(bounds.a.a, bounds.a.b, bounds.b.a, bounds.b.b);
			}
		}

		return region;
	}

	@Override
	protected void animateRegion(double latitude, double longitude,
			double spanLat, double spanLong, boolean animate) {

		if (mapView != null && map != null) {
			com.google.android.gms.maps.a_2 defaultRegion = null;


			// A zero span only moves the center; there are no bounds to fit.
			if (spanLat == 0 || spanLong == 0) {
				defaultRegion = com.google.android.gms.maps.b.a(new LatLng(latitude, longitude));
			} else {
				// Center 40.0 with spanLat 0.2 gives bounds from 39.9 to 40.1.
				double dLat = spanLat / 2;
				double dLon = spanLong / 2;
				LatLng latLngTop = new LatLng(latitude + dLat,
						longitude + dLon);
				LatLng latLngBot = new LatLng(latitude - dLat, longitude - dLon);

				LatLngBounds bounds = new LatLngBounds(latLngBot, latLngTop);

				int width = mapView.getWidth();
				int height = mapView.getHeight();
				// Before layout the view has no size, so the explicit-size form is used, with the
				// parent size or else the display size.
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
					defaultRegion = com.google.android.gms.maps.b.a(bounds, width, height, padding);
				} else {
					int padding = computePadding(width, height);
					defaultRegion = com.google.android.gms.maps.b.a(bounds, padding);
				}
			}
			if (defaultRegion != null) {
				if (animate) {
					map.a(defaultRegion, 1350, null);
				} else {
					map.a(defaultRegion);
				}
			}
		}
	}

	private int computePadding(int width, int height) {
		double padFactor = .10;
		// 10% of the shorter side: 1080 by 1920 gives 108.
		int padding = (int) (Math.min(width, height) * padFactor);
		return padding;
	}

	@Override
	public void scrollTo(int offsetX, int offsetY, boolean animate) {
		if (map != null) {
			com.google.android.gms.maps.a_2 offset = com.google.android.gms.maps.b.a(offsetX,
					offsetY);
			if (animate) {
				map.b(offset);
			} else {
				map.a(offset);
			}
		}
	}

	@Override
	public void setLocationTracking(boolean track) {
		if (map != null) {
			try {
				// On denial it logs and leaves tracking as it was; the next uiSettings call still
				// runs, since uiSettings was set along with map.
				PermissionHelper.checkPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
				map.a(track);
			} catch (PermissionDeniedException e) {
				Logger.reportError(TAG, "Unable to set MyLocationEnabled: ", e);
			}
			uiSettings.b(false);
		}
	}

	@Override
	protected void onSatelliteChanged(boolean satellite) {
		if (map != null) {
			// hybrid map type when satellite, otherwise normal
			map.a(satellite ? 4 : 1);
		}
	}

	@Override
	public void setCommuteTimeEnabled(boolean isChecked) {
		// uiSettings stays null until a map has been received.
		if (uiSettings != null) {
			uiSettings.a(isChecked);
		}
	}

	@Override
	public void a(c marker) {
		if (marker != null && mapListener != null) {
			Object annotation = annotations.get(marker.b());
			if (annotation != null) {
				AnnotationMarker am = new AnnotationMarker(annotation, marker);
				mapListener.onBalloonClicked(am);
			}
		}
	}

	public class AnnotationInfoWindowAdapter implements com.google.android.gms.maps.c.b {

		private View infoWindowView;
		private Context context = null;

		public AnnotationInfoWindowAdapter(Context context) {
			this.context = context;
		}

		@Override
		public View a(c marker) {
			if (infoWindowView == null) {
				infoWindowView = LayoutInflater.from(context).inflate(
						R.layout.gmaps_v2_info_window, null);
			}
			return infoWindowView;
		}

		@Override
		public View b(c marker) {
			return null;
		}
	}

	@Override
	public boolean b(c marker) {
		Object annotation = annotations.get(marker.b());
		notifyAnnotationSelected(new AnnotationMarker(annotation, marker));
		
		selectMarker(marker);
		marker.d();
		
		return true;
	}

	
	@Override
	public void a(CameraPosition cameraPosition) {
		if (mapListener != null) {
			// Bounds are read again here and not taken from cameraPosition.
			LatLngBounds bounds = map.d().a().e;
			notifyMapMoved(new CoordinateRegionMinMax(
					bounds.a.a, bounds.a.b,
					bounds.b.a, bounds.b.b),
					cameraPosition.b);
		}
	}

	@Override
	public void a(LatLng point) {
		notifyLocationSelected(point.a, point.b);
	}
	
	/**
	 * Null only restores the previous marker's unselected icon; a missing favorite flag counts as
	 * false.
	 */
	protected void selectMarker(c marker) {

		// reset icon if necessary
		if (selectedMarker != null) {
			Boolean isFavorite = favoriteFlags.get(selectedMarker.b());
			updateMarkerIcon(selectedMarker, false, (isFavorite != null && isFavorite) ? true : false);
		}

		// set icon for selected marker
		if (marker != null) {
			Boolean isFavorite = favoriteFlags.get(marker.b());
			updateMarkerIcon(marker, true, (isFavorite != null && isFavorite) ? true : false);
			selectedMarker = marker;
		}
	}

	protected void updateMarkerIcon(c marker, boolean isSelected, boolean isFavorite) {
		if (marker != null) {
			String key = marker.b();
			// An alias redirects the icon lookup to the key its integer gives. If no icon is
			// found, the marker keeps its current one.
			if (markerAliases.containsKey(key)) {
				key = String.valueOf(markerAliases.get(key));
			}
			if (key != null) {
				a_2 markerIcon = null;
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
					marker.a(markerIcon);
				}
			}
		}
	}
	
	@Override
	protected Rect getBalloonBounds(MapItem item) {
		Rect rect = new Rect();
		if (item instanceof AnnotationMarker) {
			c marker = ((AnnotationMarker)item).getMarker();
			MarkerSize size = markerSizes.get(marker.b());
			if (size != null) {
				Point markerPointOrig = map.d().a(marker.c());
				// The marker point is the bottom center: a width of 31 gives x-15 to x+16, and the
				// rect extends height pixels upward.
				rect.left = markerPointOrig.x - size.width / 2;
				rect.right = markerPointOrig.x + (size.width + 1) / 2;
				rect.top = markerPointOrig.y - size.height;
				rect.bottom = markerPointOrig.y;
				CameraPosition cameraPosition = map.a();
				// shift the top edge to account for the camera tilt
				double pCurrCenter = mapView.getHeight() / 2;
				// Scales by how far the point lies from mid-height and by the sine of
				// cameraPosition.c in degrees. Height 1000, y 250 and 30 give -0.5 times 0.7 times
				// 0.5, or -0.175, which lowers the top by 17.5% of the rect height.
				double angleFactor = ((double)markerPointOrig.y - pCurrCenter) / pCurrCenter * 0.7 * Math.sin(Math.toRadians((double)cameraPosition.c));
				rect.top -= angleFactor * rect.height();
			}
		}
		return rect;
	}
	
	@Override
	protected Coordinate toCoordinate(Point xy) {
		Coordinate coord = null;
		if (map != null) {
			LatLng ll = map.d().a(xy);
			coord = new Coordinate(ll.a, ll.b);
		}
		return coord;
	}
	
	@Override
	protected View getMapView() {
		return mapView;
	}
}
