/*
 * Shows a camera view with markers for nearby properties, placed by compass bearing and kept
 * aligned as the device turns. Accelerometer and magnetic samples are low-pass filtered and turned
 * into a remapped rotation matrix. That matrix is averaged over a short history and smoothed into
 * azimuth, pitch and roll in degrees, which a background RenderThread pushes to the overlay.
 * Location events start a property search around the current position; sparse results widen the
 * radius up to 1600 m, and the final results are sorted by distance off the UI thread, capped,
 * turned into bearing markers and merged when their bearings nearly coincide. A status filter
 * dialog edits a copy of the shared FilterCriteria, swaps it in only when allowed, then reruns the
 * search; onResume and onPause pair up the event bus, sensors, search listener and render thread.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.events.ChatStatusEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.homespotter.HomeAnnotationBearing;
import com.aldevex.homespotter.HomeSpotterOverlayView;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.PropertyMapSearch;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.search.SearchListener;
import com.aldevex.util.LocationHelper;
import com.aldevex.util.Logger;
import com.aldevex.util.MlsSwitcher;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.VowFilterUtil;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.NavigationBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment itself listens to its sensors, camera preview, property search and navigation bar;
 * the search listener is attached in registerSensors and detached in unregisterSensors, so search
 * callbacks arrive only between onResume and onPause.
 */
public class HomeSpotterFragment extends BaseDialogFragment
      implements SensorEventListener, HomeSpotterPreview.HomeSpotterPreviewListener, SearchListener, NavigationBar.NavigationBarListener {
  public static final String TAG = HomeSpotterFragment.class.getSimpleName();

  private HomeSpotterPreview preview;
  protected HomeSpotterOverlayView overlayView;
  private TextView filterButton;
  private NavigationMenuView menuView;

  private SensorManager sensorManager;
  /**
   * Set in onAttach only when the host activity implements FragmentListener; every use checks for
   * null because a failed cast leaves it null.
   */
  protected FragmentListener listener;

  /**
   * Next slot to overwrite in rotationHistory; together with the list it forms a ring buffer of at
   * most 40 remapped rotation matrices.
   */
  private int                 rotationIndex;
  private List<float[]>       rotationHistory   = new ArrayList<float[]>();

  /**
   * Same ring-buffer scheme as rotationIndex, holding pitch angles in radians.
   */
  private int                 pitchIndex;
  private List<Float>         pitchHistory      = new ArrayList<Float>();

  /**
   * Recreated on each onResume, because stopRendering discards it and a Thread object can only be
   * started once.
   */
  protected RenderThread      renderThread;
  /**
   * Screen rotation in degrees; onSensorChanged remaps the axes for 90, 180 and 270, and the value
   * is also handed to the overlay on every frame.
   */
  protected int               displayRotation   = 0;

  private float[]             rotationMatrix    = new float[9];
  /**
   * Azimuth, pitch and roll in degrees, updated in place by smoothAngles and read by the render
   * thread.
   */
  protected float[]           smoothedOrientation = new float[3];

  /**
   * gravity and geomagnetic hold the low-pass filter state, so each sample is blended into the
   * previous value instead of replacing it.
   */
  private float[] gravity = new float[3];
  private float[] orientationAngles = new float[3];
  /**
   * Becomes true on the first magnetic sample; no orientation is computed before that.
   */
  private boolean magneticReady;
  private boolean magneticCalibrated;
  private float[] rotationMatrixRaw = new float[9];
  private float[] remappedMatrix = new float[9];
  private float[] geomagnetic = new float[3];

  /**
   * Last accepted device position; refreshSearch and both distance comparators read it, so no
   * search may run before it is set.
   */
  protected Location location;
  /**
   * Radius in meters of the current search, starting at 1200 and widened by onSearchResults up to
   * 1600.
   */
  protected int searchRadius;
  /**
   * minRadius and maxRadius both start at 0, so the first search raises maxRadius to its radius.
   */
  private int minRadius;
  private int maxRadius;
  private PropertyMapSearch searchManager;
  private OptionList statusOptions;
  /**
   * Built lazily by the first refreshSearch call, and afterwards replaced only by
   * applyStatusFilter or setCriteria.
   */
  private FilterCriteria criteria;

  /**
   * Shown while a search is running and hidden again when results arrive.
   */
  private View updatingView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 1200 m is only the starting radius; onSearchResults may widen it.
    searchRadius = 1200;
    searchManager = PropertyMapSearch.create(BaseApplication.getPropertyDatabase());
    searchManager.setClusterMarkers(true);

    sensorManager = (SensorManager) BaseApplication.getService(Context.SENSOR_SERVICE);
    // Kept for the filter dialog and for resolving default status labels and keys.
    statusOptions = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");

    // on tablets, start from the current screen orientation
    if (BaseApplication.isTablet() && getActivity() != null) {
      // Landscape maps to 0 and portrait to 90, matching the cases that onSensorChanged uses to
      // remap the sensor axes.
      switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
          displayRotation = 0;
          break;

        case Configuration.ORIENTATION_PORTRAIT:
          displayRotation = 90;
          break;
      }
    }
  }

  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home_spotter, container, false);
    if (view != null) {
      preview = (HomeSpotterPreview) view.findViewById(R.id.preview_view);
      // The preview reports camera errors, permission denial and viewing angles back through this
      // fragment.
      preview.setHomeSpotterPreviewListener(this);

      overlayView = (HomeSpotterOverlayView) view.findViewById(R.id.overlay_view);

      NavigationBar bar = (NavigationBar) view.findViewById(R.id.homespotter_header);
      if (bar != null) {
        bar.setBackNavigation(getString(R.string.homespotter));
        bar.setNavigationBarListener(this);
      }

      menuView = (NavigationMenuView) view.findViewById(R.id.navigation_menu);
      if (menuView != null) {
        menuView.setSelectedButton(NavigationMenuView.MenuButton.HomeSpotter);
      }

      updatingView = view.findViewById(R.id.updating_view);

      filterButton = (TextView) view.findViewById(R.id.filter_button);
      if (filterButton != null) {
        // Passing null makes updateFilterLabel derive the label from the criteria or from the
        // configured defaults.
        updateFilterLabel(null);
        filterButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showFilterDialog();
          }
        });
      }
    }
    return view;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that doesn't implement the interface is only logged, which leaves listener null.
      listener = (FragmentListener) activity;
    } catch (ClassCastException ex) {
      Logger.reportError(TAG, "HomeSpotterFragmentListener must be implemented by the parent activity", ex);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // start listening for events related to the fragment
    AppEventBus.register(this);
    // Also attaches this fragment as the search listener, so search results are delivered only
    // while the fragment is resumed.
    registerSensors();

    try {
      LocationHelper locationHelper = new LocationHelper(getActivity());
      Location lastLocation = locationHelper.getLastKnownLocation();
      if (lastLocation != null) {
        // Replaying the cached fix starts a search at once; with no cached fix, the first search
        // waits for a LocationEvent from the bus.
        onEvent(new LocationHelper.LocationEvent(lastLocation));
      }
    } catch (PermissionDeniedException ex) {
      // Without location permission no search starts here; the request carries no rationale text
      // and request code 0.
      PermissionHelper.requestPermissionsWithRationale(getActivity(), null, 0, ex.getPermissions());
    }

    // Null on the first resume and after every onPause, since stopRendering clears the field.
    if (renderThread == null) {
      renderThread = new RenderThread();
    }
    renderThread.startRendering();

    // reset the vow restriction if the user is not registered for it
    if (criteria != null &&criteria.isVowRestricted() && !VowFilterUtil.isVowRegistered()) {
      criteria.revertVowRestrictions();
      updateFilterLabel(null);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // onResume always creates and starts a thread, so renderThread is non-null here.
    renderThread.stopRendering();
    unregisterSensors();
    AppEventBus.unregister(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The camera is released only on destroy, not on pause.
    releasePreview();
  }

  @Override
  public int getTitleResId() {
    return R.string.homespotter;
  }

  @Override
  public String getFragmentTag() {
    return TAG;
  }

  // event handlers

  public void onEvent(AnnotationEvent event) {
    // Events that arrive while the fragment is detached are dropped.
    if (getActivity() != null) {
      HomeAnnotation annotation = event.getAnnotation();
      switch (event.getType()) {
        case Selected:
          // With switching enabled, tapping an annotation whose Mls id differs from the current
          // one only switches the current id and refreshes an open grouped list; nothing is
          // opened.
          if (AppConfig.getInstance().getBoolean("mraMlsSwitchingEnabled")) {
            if (!isFromCurrentMls(annotation)) {
              saveMlsId(annotation.getMlsId());
              GroupedAnnotationsFragment fragment = (GroupedAnnotationsFragment) FragmentUtil.findFragment(
                    getFragmentManager(), GroupedAnnotationsFragment.TAG);
              if (fragment != null) {
                fragment.refreshAnnotations();
              }
              break;
            }
          }
          // A cluster of two or more homes goes to a grouped list; a single home opens its
          // details.
          if (annotation.getClusterSize() > 1) {
            GroupedAnnotationsFragment fragment = GroupedAnnotationsFragment.newInstance(annotation);
            FragmentUtil.showFragment(getFragmentManager(), fragment);
          } else {
            openListingDetails(annotation);
          }
          break;
      }
    }
  }

  public void onEvent(AccountEvent event) {
    // Status 0 shows the account choice, and action 1 separately forwards the payload to an open
    // grouped list, so one event can do both.
    if (event.getStatus() == 0) {
      AccountChoiceFragment fragment = AccountChoiceFragment.newInstance(event);
      FragmentUtil.showFragment(getFragmentManager(), fragment);
    }

    switch (event.getAction()) {
      case 1:
        GroupedAnnotationsFragment fragment = (GroupedAnnotationsFragment) FragmentUtil.findFragment(
              getFragmentManager(), GroupedAnnotationsFragment.TAG);
        if (fragment != null) {
          fragment.addAnnotation(event.getPayload());
        }
        break;
    }
  }

  protected void saveMlsId(int mlsId) {
    MlsSwitcher switcher = MlsSwitcher.getInstance();
    // -1 and the id that is already current are ignored, so setCurrentMls runs only for a real
    // change.
    if (mlsId == -1 || mlsId == switcher.loadCurrentMls()) {
      return;
    }

    switcher.setCurrentMls(mlsId);
  }

  protected boolean isFromCurrentMls(HomeAnnotation annotation) {
    // Clusters always count as current, so selecting a cluster never triggers a switch; a null
    // annotation counts as not current.
    return annotation != null && (annotation.isCluster() || annotation.getMlsId() == MlsSwitcher.getInstance().loadCurrentMls());
  }

  private void openListingDetails(HomeAnnotation annotation) {
    if (getActivity() != null) {
      Intent intent = new Intent(getActivity(), ListingDetailsActivity.class);
      // Started through the host activity with request code 7, so the result is delivered to the
      // activity rather than to this fragment.
      intent.putExtra("com.aldevex.ANNOTATION", annotation);
      intent.putExtra("navigationMenuButton", 7);
      getActivity().startActivityForResult(intent, 7);

      // log an event to track the Listing Details user journey
      HsAnalytics.logEvent("ldp", "open ldp", "from homespotter",
            "ViewListingDetails", null, annotation);
    }
  }

  public void onEvent(LocationHelper.LocationEvent locationEvent) {
    // The stored position is replaced only after a move of more than 15 meters, so fixes close to
    // it leave the search center unchanged, yet a search is rerun on every event.
    if (location == null || location.distanceTo(locationEvent.getLocation()) > 15.0F) {
      location = locationEvent.getLocation();
    }
    refreshSearch(searchRadius);
  }

  public boolean isOverlayEmpty() {
    // True when the fragment isn't added, has no overlay view, or the overlay reports itself
    // active.
    return !isAdded() || overlayView == null || overlayView.isActive();
  }

  @Override
  public void onContactClicked() {
  }

  @Override
  public void onSearchClicked() {
  }

  @Override
  public void getInputView() {
    // Reaching this callback is reported to the host in the same way as a preview error.
    if (listener != null) {
      listener.onHomeSpotterError();
    }
  }

  @Override
  public void onTitleChanged(CharSequence formattedTitle, CharSequence unformattedTitle) {
  }

  // sensor management

  private void registerSensors() {
    if (searchManager != null) {
      searchManager.setListener(this);
    }

    if (sensorManager != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // From KitKat the four-argument overload also passes a maximum report latency of 32
        // microseconds; the accelerometer runs at the faster game rate while the magnetic sensor
        // stays at the UI rate.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI, 32);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME, 32);
      } else {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
      }
    }
  }

  private void unregisterSensors() {
    if (searchManager != null) {
      searchManager.setListener(null);
    }

    if (sensorManager != null) {
      // One call removes this listener from both sensors.
      sensorManager.unregisterListener(this);
    }
  }

  private void releasePreview() {
    preview.releaseCamera();
  }

  @Override
  public void onPermissionDenied() {
    // Request code 4 identifies the camera permission request to the host's permission callback.
    PermissionHelper.requestPermissionsWithRationale(getActivity(), getString(R.string.permission_home_spotter_camera),
          4, Manifest.permission.CAMERA);
  }

  public void restartPreview() {
    if (preview != null) {
      // The camera is reopened before its preview restarts; nothing happens before the view has
      // been created.
      preview.openCamera();
      preview.startPreview();
    }
  }

  @Override
  public void onError(String message) {
    // The message is shown as a long toast, then the error is passed on to the host.
    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    if (listener != null) {
      listener.onHomeSpotterError();
    }
  }

  @Override
  public void onViewAnglesReady(float verticalViewingAngle, float horizontalViewingAngle) {
    // The camera's viewing angles are forwarded to the overlay as given.
    overlayView.setVerticalViewingAngle(verticalViewingAngle);
    overlayView.setHorizontalViewingAngle(horizontalViewingAngle);
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
    // Other sensor types return before any matrix work is done.
    switch(sensorEvent.sensor.getType()) {
      case Sensor.TYPE_MAGNETIC_FIELD:
        geomagnetic = lowPassFilter(sensorEvent.values.clone(), geomagnetic);
        magneticReady = true;
        break;
      case Sensor.TYPE_ACCELEROMETER:
        gravity = lowPassFilter(sensorEvent.values.clone(), gravity);
        break;
      default:
        return;
    }

    // Field strength in microtesla; a total between 20 and 70 marks the compass as calibrated.
    if (geomagnetic != null && !magneticCalibrated) {
      double magnitude = Math.sqrt(Math.pow(geomagnetic[0],2) + Math.pow(geomagnetic[1],2) + Math.pow(geomagnetic[2], 2));
      if ((magnitude < 20 || magnitude > 70) && magneticCalibrated) {
        magneticCalibrated = false;
        Toast.makeText(getActivity(), "Compass heading may be inaccurate. Move away from any interference or re-calibrate your phone by waving it in a figure eight.", Toast.LENGTH_LONG).show();
      } else if (magnitude >= 20 && magnitude <= 70) {
        magneticCalibrated = true;
      }
    }

    // Waits for a magnetic reading; gravity holds zeros until the accelerometer reports.
    if (geomagnetic == null || gravity == null || !magneticReady) {
      return;
    }

    // When getRotationMatrix fails, nothing below runs and the smoothed angles keep their last
    // values.
    boolean success = SensorManager.getRotationMatrix(rotationMatrixRaw, rotationMatrix, gravity, geomagnetic);
    int orientationX = SensorManager.AXIS_X;
    int orientationY = SensorManager.AXIS_Y;

    if (success) {
      // 0 keeps the default axes, and any value other than 90, 180 or 270 falls through to them as
      // well.
      if (displayRotation != 0) {
        // handle changed display values on tablets
        switch (displayRotation) {
          case 90:
            orientationX = SensorManager.AXIS_Y;
            orientationY = SensorManager.AXIS_MINUS_X;
            break;
          case 180:
            orientationX = SensorManager.AXIS_MINUS_X;
            orientationY = SensorManager.AXIS_MINUS_Y;
            break;
          case 270:
            orientationX = SensorManager.AXIS_MINUS_Y;
            orientationY = SensorManager.AXIS_X;
            break;
        }
      }
      // remap the matrix for the current display rotation
      SensorManager.remapCoordinateSystem(rotationMatrixRaw, orientationX, orientationY, remappedMatrix);
      orientationAngles = SensorManager.getOrientation(remappedMatrix, orientationAngles);
      // Entry 8 is the cosine of the angle between the device's z axis and world vertical, so acos
      // gives pitch from 0 (flat, face up) to pi (face down), with an upright device near pi/2.
      float pitch = (float) Math.acos(remappedMatrix[8]); // from the rotation matrix

      if (pitch < 0.43633232F || pitch > 2.7052603F) { // outside 25 to 155 degrees
        // Tilted close to flat, the history is cleared and the heading forced to 0, so averaging
        // restarts from fresh samples once the device is raised again.
        clearHistory();
        orientationAngles[0] = 0;
        orientationAngles[1] = pitch;
      } else {
        pushRotationMatrix(remappedMatrix);
        pushPitch(pitch);

        // Otherwise azimuth and pitch come from up to the last 40 samples, which steadies the
        // markers against hand shake.
        orientationAngles[0] = computeAzimuth();
        orientationAngles[1] = getAveragePitch();
      }

      // All three angles are converted to degrees first, because smoothAngles and normalizeAngle
      // work in degrees.
      orientationAngles[0] = (float) Math.toDegrees(orientationAngles[0]);
      orientationAngles[1] = (float) Math.toDegrees(orientationAngles[1]);
      orientationAngles[2] = (float) Math.toDegrees(orientationAngles[2]);

      // smoothAngles updates smoothedOrientation in place, so the render thread sees the new
      // values without a reassignment.
      smoothedOrientation = smoothAngles(orientationAngles, smoothedOrientation);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  /**
   * Each angle moves a quarter of the way toward the new reading along the shorter arc; for
   * example, output 170 and source -170 give a distance of -340, which normalizes to 20 and scales
   * to 5, so the output becomes 175 instead of swinging down through 0.
   */
  private float[] smoothAngles(float[] sourceAngles, float[] outputAngles) {
    // Smoothing factor from 0 to 1. 0 leaves the output unchanged,
    // 1 applies the new angles directly.
    float factor = 0.25F;

    for (int i = 0; i < sourceAngles.length; ++i) {
      float distance = sourceAngles[i] - outputAngles[i];
      distance = normalizeAngle(distance);
      distance *= factor;
      distance = normalizeAngle(distance);
      outputAngles[i] += distance;
    }
    return outputAngles;
  }


  private float normalizeAngle(float radian) {
    // Brings a degree value into [-180, 180); for example, 200 becomes -160 and -340 becomes 20.
    while (radian >= 180) {
      radian -= 360;
    }

    while (radian < -180) {
      radian += 360;
    }

    return radian;
  }

  /**
   * Applies a low-pass filter to samples from the accelerometer or geomagnetic sensor.
   *
   * @param input the new value
   * @param output the cached output value
   * @return the smoothed value
   */
  private float[] lowPassFilter(float[] input, float[] output) {
    // Only the first three components are filtered.
    int n = 3;
    // alpha can take values from 0 to 1. The lower the value, the more
    // responsive it will be to temporary or noisy sensor data, and the faster
    // the rotation angles will converge to the camera rotation angles.
    // However, reducing alpha will amplify some traces of the device's hand
    // jiggle component. So we sort of have a tradeoff here.
    float alpha = 0.25f;

    for (int i = 0; i < n; i++) {
      // The old value is weighted by alpha, so with alpha 0.25 a previous 0 and a new 40 give
      // 0.25*0 + 0.75*40 = 30.
      output[i] = alpha * output[i] + (1 - alpha) * input[i];
    }
    return output;
  }

  private void pushRotationMatrix(float[] rotationMatrix) {
    // keep only the last 40 entries, overwriting the oldest one
    if (rotationHistory.size() == 40) {
      rotationHistory.remove(rotationIndex);
    }

    // Cloned because remappedMatrix is reused for every sample.
    rotationHistory.add(rotationIndex++, rotationMatrix.clone());
    rotationIndex %= 40;
  }

  private void pushPitch(float pitch) {
    // Same overwrite rule as pushRotationMatrix.
    if (pitchHistory.size() == 40) {
      pitchHistory.remove(pitchIndex);
    }

    pitchHistory.add(pitchIndex++, pitch);
    pitchIndex %= 40;
  }

  private void clearHistory() {
    // Called whenever the device leaves the 25 to 155 degree pitch band.
    rotationHistory.clear();
    rotationIndex = 0;
    pitchHistory.clear();
    pitchIndex = 0;
  }

  private float computeAzimuth() {
    float[] avg = averageMatrix(rotationHistory);
    // Averaging the matrix entries rather than the angles keeps headings on either side of plus or
    // minus pi from cancelling out; the azimuth comes from entries 2 and 5 of the averaged matrix.
    return (float) Math.atan2(-avg[2], -avg[5]);
  }

  private float getAveragePitch() {
    // The history always holds at least one entry here, because onSensorChanged pushes before it
    // averages.
    return averageValue(pitchHistory);
  }

  private float[] averageMatrix(List<float[]> rotations) {
    // Element-wise mean of 3x3 matrices; the list must not be empty, because its size is the
    // divisor.
    float[] avg = new float[9];
    int n = rotations.size();

    for (float[] matrix : rotations) {
      for (int j = 0; j < 9; ++j) {
        avg[j] += matrix[j];
      }
    }

    for (int i = 0; i < 9; ++i) {
      avg[i] /= n;
    }

    return avg;
  }

  private float averageValue(List<Float> data) {
    float sum = 0;
    for(float value : data) {
      sum += value;
    }
    return sum / data.size();
  }

  /**
   * Refreshes the property search around the current location using the given radius in meters.
   */

  public void refreshSearch(int radius) {
    // The first call builds the criteria: the configured HomeSpotter category if there is one,
    // otherwise a new FilterCriteria. Status toggles are then cleared, vow restrictions are
    // dropped for unregistered users, and GPS mode is switched on.
    if (criteria == null) {
      String category = AppConfig.getInstance().getString("mraHomeSpotterCategory");
      if (category != null) {
        criteria = SearchCriteriaFactory.forCategory(category);
      }

      if (criteria == null) {
        criteria = FilterCriteria.create();
      }

      // remove the status toggles on initial load
      removeStatusToggles();

      if (!VowFilterUtil.isVowRegistered()) {
        criteria.revertVowRestrictions();
      }

      criteria.setGpsMode(true);
      criteria.setSearchType(HomeOptions.SearchType.GPS);
      updateFilterLabel(null);
    }

    // meters per degree of latitude and longitude at the current latitude
    double mpdLat = 111132.92 - (559.82 * Math.cos(2 * (2 * Math.PI * location.getLatitude()/ 360))) +
          1.175 * Math.cos(4 * (2 * Math.PI * location.getLatitude()/ 360)) +
          -0.0023 * Math.cos(6 * (2 * Math.PI * location.getLatitude()/ 360));

    // At the equator this gives 111412.84 - 93.5 + 0.118 = 111319.46 meters per degree of
    // longitude, shrinking toward 0 near the poles.
    double mpdLong = 111412.84 * Math.cos((2 * Math.PI * location.getLatitude() / 360)) +
          -93.5 * Math.cos(3 * (2 * Math.PI * location.getLatitude() / 360)) +
          0.118 * Math.cos(5 * (2 * Math.PI * location.getLatitude() / 360));

    // The radius in meters becomes spans in degrees; at the equator 1200 m is about 1200 / 110574
    // = 0.0109 degrees of latitude and 1200 / 111319 = 0.0108 degrees of longitude.
    criteria.setRegion(new CoordinateRegionCenterSpan(location.getLatitude(), location.getLongitude(), radius / mpdLat, radius / mpdLong));
    // Stored before searching so that onSearchResults sees the radius this search used.
    searchRadius = radius;

    // track the min and max radius searched so far
    if (radius < minRadius) {
      minRadius = radius;
    } else if (radius > maxRadius) {
      maxRadius = radius;
    }

    // A non-zero return shows the updating view, which onSearchResults hides again.
    if (searchManager.search(criteria) != 0) {
      if (updatingView != null) {
        updatingView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void removeStatusToggles() {
    // don't do anything for an empty filter criteria
    if (criteria == null || criteria.getBooleanKeys().size() == 0) {
      return;
    }

    OptionList allStatuses = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
    // Copied into a set so that setting values inside the loop does not change the collection
    // being iterated.
    Set<String> checked = new HashSet<String>(criteria.getBooleanKeys());

    // do not remove any of the checked items if the status list is empty
    ArrayList<OptionItem> statuses = criteria.getOptionField(PropertyField.PROPERTY_STATUS);
    if (statuses == null || statuses.isEmpty()) {
      return;
    }

    for (String key : checked) {
      // A key is cleared only when it contains PropertyStatusToggle, is currently true, and, with
      // that marker removed, names an item of the configured status list.
      if (key != null && key.contains("PropertyStatusToggle") && criteria.getBooleanValue(key)) {
        OptionItem status = allStatuses.findItemByKey(key.replace("PropertyStatusToggle", ""));
        if (status != null) {
          criteria.setBooleanValue(key, false);
        }
      }
    }
  }

  protected void showFilterDialog() {
    // Opens nothing when the configuration has no status field.
    Bundle propertyStatus = findStatusFieldBundle();
    showStatusFilterDialog(propertyStatus);
  }

  protected void showStatusFilterDialog(Bundle field) {
    if (field != null) {
      // The field's configured name serves both as the dialog subtitle and as the key for the
      // current values in the criteria.
      String propertyStatus = field.getString("fieldName");
      OptionSelectDialogFragment chooser = new OptionSelectDialogFragment();
      chooser.setTitle2(getStringOrNull(R.string.status_filter_title));
      chooser.setTitle3(propertyStatus);
      chooser.setMultiSelect(field.getBoolean("multipleSelections"));
      chooser.setOptionList(statusOptions);

      List<OptionItem> options = null;
      if (criteria != null) {
        options = criteria.getOptionValues(propertyStatus);
      }

      // Without a current selection in the criteria, every visible status is preselected.
      if (options == null) {
        options = statusOptions.getVisibleItems();
      }

      if (options != null && !options.isEmpty()) {
        chooser.setSelectedItems(options);
      }

      chooser.setListener(new OptionSelectDialogFragment.OnSelectListener() {
        @Override
        public void onOptionsSelected(OptionSelectDialogFragment dialogFragment, List<OptionItem> selectedOptions) {
          // The result goes through applyStatusFilter, so the vow check runs before anything
          // changes.
          applyStatusFilter(selectedOptions);
        }
      });

      FragmentUtil.showFragment(getFragmentManager(), chooser);
    }
  }

  protected void applyStatusFilter(List<OptionItem> options) {
    if (criteria == null) {
      return;
    }

    // do not allow blank selections of the status option
    if (options == null || options.size() == 0) {
      // An empty choice falls back to the configured default statuses.
      options = defaultStatusOptions(null);
    }

    // copy the criteria and only update the status field
    FilterCriteria updated = FilterCriteria.copyOf(criteria);
    updated.setOptionField(PropertyField.PROPERTY_STATUS, new ArrayList<OptionItem>(options));

    // A rejected copy is discarded, leaving the criteria and the label as they were.
    if (shouldApplyCriteria(updated)) {
      criteria = updated;

      updateFilterLabel(options);
      refreshSearch(searchRadius);
      // Clears the markers so none from the old filter stay while the new search runs.
      overlayView.setCoordinates(null);
    }
  }

  public void setCriteria(FilterCriteria criteria) {
    // Needs a non-null argument and a created overlay view, since both are used at once.
    this.criteria = criteria;
    updateFilterLabel(this.criteria.getOptionField(PropertyField.PROPERTY_STATUS));
    refreshSearch(searchRadius);
    overlayView.setCoordinates(null);
  }

  protected boolean shouldApplyCriteria(FilterCriteria updated) {
    boolean apply = true;
    // Shows the vow account dialog with the pending criteria and returns false, so callers keep
    // the old criteria.
    if (updated.isVowRestricted() && !VowFilterUtil.isVowRegistered()) {
      apply = false;
      VowFilterUtil.showVowAccountDialog(getFragmentManager(), updated); // show the vow account dialog
    }
    return apply;
  }

  private void updateFilterLabel(List<OptionItem> statuses) {
    if (filterButton != null) {
      // With null, the label comes from the criteria's values for the status field, then from the
      // defaults; nothing changes when the status field isn't configured.
      if (statuses == null) {
        Bundle propertyStatus = findStatusFieldBundle();
        if (propertyStatus == null) {
          return;
        }

        String fieldName = propertyStatus.getString("fieldName");
        if (criteria != null) {
          statuses = criteria.getOptionValues(fieldName);
        }
        if (statuses == null || statuses.size() == 0) {
          statuses = defaultStatusOptions(propertyStatus);
        }
      }

      String filterText;
      // One status shows its value; any other count, including 0, shows the count through the
      // selected string.
      if (statuses.size() == 1) {
        filterText = String.format(getString(R.string.status_filter_label), statuses.get(0).getValue());
      } else {
        filterText = String.format(getString(R.string.status_filter_label), getString(R.string.selected, statuses.size()));
      }
      filterButton.setText(filterText);
    }
  }

  private Bundle findStatusFieldBundle() {
    // Returns the first configured search field whose fieldName equals the status field name, or
    // null if there is none.
    ArrayList<Bundle> fields = AppConfig.getInstance().getBundleList("mraSearchFieldList");
    if (fields != null) {
      for (Bundle field : fields) {
        String fieldName = field.getString("fieldName");
        if (PropertyField.PROPERTY_STATUS.getName().equals(fieldName)) {
          return field;
        }
      }
    }
    return null;
  }

  private List<OptionItem> defaultStatusOptions(Bundle field) {
    if (field == null) {
      // Looks the field up when the caller has none.
      field = findStatusFieldBundle();
    }

    List<OptionItem> defaults = new ArrayList<OptionItem>();
    // Precedence: without a field, only the ACTIVE status; with defaultValueList, each listed
    // label; otherwise defaultValue; otherwise an empty list.
    if (field == null) {
      defaults.add(statusOptions.findItemByKey(HomeOptions.PropertyStatus.ACTIVE.getName()));
    } else {
      if (field.containsKey("defaultValueList")) {
        for (String label : field.getStringArrayList("defaultValueList")) {
          defaults.add(statusOptions.findItemByLabel(label));
        }
      } else if (field.containsKey("defaultValue")) {
        String label = field.getString("defaultValue");
        defaults.add(statusOptions.findItemByLabel(label));
      }
    }
    return defaults;
  }

  @Override
  public List<HomeAnnotation> processAnnotations(FilterCriteria filterCriteria, List<HomeAnnotation> annotations, int resultCount) {
    // Results pass through unchanged.
    return annotations;
  }

  @Override
  public void onSearchResults(FilterCriteria filterCriteria, List<HomeAnnotation> annotations, int resultCount) {
    if (updatingView != null) {
      // Hides the indicator that refreshSearch showed.
      updatingView.setVisibility(View.GONE);
    }

    Logger.debug(TAG, annotations.size() + " results were found from the search query");

    // rerun the search with a larger radius if fewer than 25 results were found at the max search radius so far,
    // but the radius can still be expanded
    if (annotations.size() < 25
          && searchRadius >= maxRadius
          && searchRadius < 1600) {
      int newRadius = (int) (searchRadius * 1.5);
      refreshSearch((newRadius > 1600 ? 1600 : newRadius));

    } else {
      // Sorting by distance runs off the UI thread, and markers are built in onPostExecute.
      SortAnnotationsTask task = new SortAnnotationsTask(annotations);
      task.execute();
    }
  }

  @Override
  public void onSearchStarted(FilterCriteria filterCriteria) {
  }

  @Override
  public void onSearchFinished(FilterCriteria filterCriteria) {
  }

  @Override
  public void onSearchError(FilterCriteria filterCriteria, Exception ex) {
    // Try Again repeats the search at the same radius; Close passes the error to the host.
    if (getActivity() != null) {
      AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.error)
            .setMessage("There was a problem locating any homes in the area. Would you like to try searching the area again?")
            .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                refreshSearch(searchRadius);
              }
            })
            .setNeutralButton("Close", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                  listener.onHomeSpotterError();
                }
              }
            }).create();
      dialog.show();
    }
  }

  protected List<HomeAnnotationBearing> buildMarkers(List<HomeAnnotation> annotations) {
    // build new markers based on the annotations
    List<HomeAnnotationBearing> markers = new ArrayList<HomeAnnotationBearing>();
    // The input arrives sorted nearest first, so only the 25 nearest homes are kept; subList is a
    // view, so the sort below reorders those 25 inside the caller's list.
    if (annotations.size() > 25) {
      annotations = annotations.subList(0, 25);
    }

    // sort annotations cheapest to most expensive
    Collections.sort(annotations, new Comparator() {
      @Override
      public int compare(Object object1, Object object2) {
        return comparePrice((HomeAnnotation) object1, (HomeAnnotation) object2);
      }

      public int comparePrice(HomeAnnotation ret1, HomeAnnotation ret2) {
        return ret1.getPrice() - ret2.getPrice();
      }
    });

    // create the marker objects and sort them by distance, farthest first
    for (HomeAnnotation annotation : annotations) {
      // Each marker wraps a copy, so clustering in mergeNearbyMarkers leaves the search results
      // unchanged.
      markers.add(new HomeAnnotationBearing(new HomeAnnotation(annotation), location));
    }

    // With the farthest first, the farther marker of a close pair becomes the cluster master in
    // mergeNearbyMarkers.
    Collections.sort(markers, new MarkerDistanceComparator());

    // merge nearby markers into a marker group
    mergeNearbyMarkers(markers);
    return markers;
  }

  protected void setMarkers(List<HomeAnnotationBearing> markers) {
    if (overlayView != null) {
      overlayView.setCoordinates(markers);
    }
  }

  private void mergeNearbyMarkers(List<HomeAnnotationBearing> markers) {
    List<HomeAnnotationBearing> remove = new ArrayList<HomeAnnotationBearing>();

    String title = HomeOptions.PropertyType.GENERIC_CLUSTER.getName();
    OptionItem cluster = new OptionItem(title, title);

    // Flagged markers are skipped both as masters and as candidates, and removal waits until the
    // loops end so indices stay valid. For bearings 10.0, 10.1 and 10.35 in that order, the first
    // absorbs the second (difference 0.1) and the third stays apart (0.35 from the first), leaving
    // two markers.
    for (int i = 0; i < markers.size(); i++) {
      HomeAnnotationBearing m1 = markers.get(i);
      if (remove.contains(m1)) {
        continue;
      }

      for (int j = 0; j < markers.size(); j++) {
        if (i == j) {
          continue;
        }

        HomeAnnotationBearing m2 = markers.get(j);
        if (remove.contains(m2)) {
          continue;
        }

        double angleDiff = Math.abs(m1.getBearing() - m2.getBearing());
        if (angleDiff < 0.2) {
          // check the cluster size of m1, add the first item to the cluster list if it is equal to 0
          HomeAnnotation master = m1.getAnnotation();
          // The first merge turns the master into a cluster: a copy of itself becomes its first
          // member and its type becomes the generic cluster.
          if (m1.getAnnotation().getClusterSize() == 0) {
            master.addClusterMember(new HomeAnnotation(master)); // copy the original master into the cluster
            master.setPropertyType(cluster);
          }

          // check the cluster size of the slave cluster size, add it if it is equal to 0
          if (m2.getAnnotation().getClusterSize() == 0) {
            master.addClusterMember(new HomeAnnotation(m2.getAnnotation()));
          } else {
            // copy their annotations into the master
            for (HomeAnnotation slave : m2.getAnnotation().getClusterMembers()) {
              master.addClusterMember(new HomeAnnotation(slave));
            }
          }

          // flag the slave marker for removal
          remove.add(m2);
        }
      }
    }

    for (HomeAnnotationBearing m : remove) {
      markers.remove(m);
    }
  }

  // message event handling

  public void onEventMainThread(ChatListEvent event) {
    // ConversationSelected shares the conversation; ListLoaded passes the cached flag to
    // onChatToggled.
    switch (event.getType()) {
      case ConversationSelected:
        shareConversation(event.getConversation());
        break;
      case ListLoaded:
        onChatToggled(event.getCached());
        break;
    }
  }

  public void onEvent(ChatStatusEvent event) {
    // Opens the conversation only when the event carries one.
    if (event.getConversation() != null) {
      ChatMessageFragment fragment = ChatMessageFragment.newInstance(event.getConversation(), false);
      FragmentUtil.showFragment(getFragmentManager(), fragment);
    }
  }

  /**
   * Does nothing here; subclasses may override it.
   */
  public void onChatToggled(final boolean enabled) {
  }

  public void shareConversation(ChatConversation conversation) {
    shareConversation(conversation, false);
  }

  /**
   * Shows the chat message dialog for sharing the given conversation.
   *
   * @param conversation the conversation to share
   * @param fromMainActivity not used
   */
  public void shareConversation(ChatConversation conversation, boolean fromMainActivity) {
    // Shown directly as a dialog with the share description visible, not through FragmentUtil.
    ChatMessageFragment fragment = ChatMessageFragment.newInstance(conversation, false);
    fragment.setShareDescriptionVisible(true);
    fragment.setTitle2("Share Property...");
    fragment.show(getFragmentManager(), ChatMessageFragment.LOG_TAG);
  }

  /**
   * Host activities implement this to learn that the screen can't go on after a camera, preview or
   * search error.
   */
  public interface FragmentListener {
    public void onHomeSpotterError();
  }

  /**
   * onSensorChanged handles 0, 90, 180 and 270 and reads the new value on its next sample.
   */
  public void setDisplayRotation(int rotation) {
    this.displayRotation = rotation;
  }

  public void refreshMenu() {
    if (menuView != null) {
      menuView.resetMaxHeight();
    }
  }

  /**
   * Pushes the latest smoothed angles and display rotation to the overlay, sleeping 16 ms between
   * frames (roughly 60 a second), until stopRendering.
   */
  class RenderThread extends Thread {
    private boolean running = false;

    public RenderThread() {
      super();
    }

    public void startRendering() {
      running = true;
      super.start();
    }

    public void stopRendering() {
      running = false;
      // interrupt wakes the thread from its sleep so the loop sees running as false at once.
      interrupt();
      // Clears the fragment's reference so that onResume creates a fresh thread.
      renderThread = null;
    }

    @Override
    public void run() {
      while(running) {
        // An interrupt from stopRendering lands in the catch, after which the loop checks running
        // again.
        try {
          overlayView.updateOrientation(smoothedOrientation, displayRotation);
          sleep(16);
        } catch (InterruptedException ex) {

        }
      }
    }
  }

  class MarkerDistanceComparator implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
      return compareDistance((HomeAnnotationBearing) object1, (HomeAnnotationBearing) object2);
    }

    public int compareDistance(HomeAnnotationBearing ret1, HomeAnnotationBearing ret2) {
      double dist1 = ret1.getCoordinate().distanceFromLocation(location);
      double dist2 = ret2.getCoordinate().distanceFromLocation(location);
      // Reversed order: the farther marker returns -1 and sorts first.
      return dist1 == dist2 ? 0 : dist1 > dist2 ? -1 : 1;
    }

    @Override
    public boolean equals(final Object object1) {
      return false;
    }
  }

  class AnnotationDistanceComparator implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
      return compareDistance((HomeAnnotation) object1, (HomeAnnotation) object2);
    }

    public int compareDistance(HomeAnnotation ret1, HomeAnnotation ret2) {
      double dist1 = ret1.getCoordinate().distanceFromLocation(location);
      double dist2 = ret2.getCoordinate().distanceFromLocation(location);
      // Returns -1 when the first annotation is nearer.
      return dist1 == dist2 ? 0 : dist1 > dist2 ? 1 : -1;
    }

    @Override
    public boolean equals(final Object object1) {
      return false;
    }
  }

  /**
   * Sorts the search results by distance in the background, then builds and sets the markers on
   * the UI thread.
   */
  class SortAnnotationsTask extends AsyncTask<Void, Void, Void> {
    private List<HomeAnnotation> annotations;

    public SortAnnotationsTask(List<HomeAnnotation> annotations) {
      this.annotations = annotations;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // sort by distance, nearest first
      Collections.sort(annotations, new AnnotationDistanceComparator());
      return null;
    }

    @Override
    protected void onPostExecute(Void feed) {
      // With no results, the previous markers stay on the overlay and a toast reports none within
      // 1600 m, about one mile.
      if (annotations.isEmpty()) {
        if (getActivity() != null) {
          Toast.makeText(getActivity(), "No properties within 1 mile", Toast.LENGTH_LONG).show();
        }
        return;
      }

      // build new markers based on the annotations/bearings returned
      List<HomeAnnotationBearing> markers = buildMarkers(annotations);
      setMarkers(markers);
    }
  }
}
