/*
 * Hosts the augmented-reality fragment, which is created only when HomeSpotterPreview reports a
 * back camera, and routes configuration changes, bus events and permission results to it. On a
 * fresh start the fragment is added under android.R.id.content with its TAG; after recreation it
 * is looked up by that tag. When there is no camera, arFragment stays null and onStart shows an
 * error alert. Bus events arrive only between onResume and onPause. Navigation requests leave
 * through setResult with a "navigationMenuButton" extra, either from a menu button event or
 * forwarded from a child activity, so the caller can switch screens.
 */
package com.aldevex.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.view.View;

import com.aldevex.R;
import com.aldevex.FilterCriteria;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.HomeSpotterFragment;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.util.LocationHelper;
import com.aldevex.views.NavigationMenuView;

/**
 * Activity hosting the HomeSpotter (augmented reality) feature. The real work of this activity
 * is done in HomeSpotterFragment.
 */
public class HomeSpotterActivity extends BaseActivity implements HomeSpotterFragment.FragmentListener {

    private HomeSpotterFragment arFragment;
    /**
     * Set once in onCreate; onStart reads it to decide whether to show the camera error.
     */
    private boolean cameraAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraAvailable = HomeSpotterPreview.hasBackCamera();

        if (cameraAvailable) {
            // A null bundle means a fresh start. Otherwise the FragmentManager has already
            // restored the fragment, and adding it again would create a second copy.
            if (savedInstanceState == null) {
                arFragment = new HomeSpotterFragment();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .add(android.R.id.content, arFragment, HomeSpotterFragment.TAG)
                        .commit();
            } else {
                arFragment = (HomeSpotterFragment)FragmentUtil.findFragment(getFragmentManager(), HomeSpotterFragment.TAG);
            }

            HsAnalytics.sendScreenView("augmented reality");
        }

        // Pad the navigation menu by the status bar height once, when the window insets arrive
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final View content = findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // The top system window inset is the status bar height on these versions.
                    int statusBarHeight = insets.getSystemWindowInsetTop();
                    NavigationMenuView navMenu = (NavigationMenuView) findViewById(R.id.navigation_menu);
                    if (navMenu != null) {
                        navMenu.padAgentContainer(statusBarHeight);
                    }
                    // Removing the listener after its first call makes the padding apply only
                    // once, so later inset dispatches do not pad the menu again.
                    ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);
                    // Insets are returned unconsumed so child views still receive them.
                    return insets;
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // -1 marks an orientation other than portrait or landscape and leaves the fragment
        // untouched; portrait maps to 90 degrees and landscape to 0.
        int rotation = -1;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                rotation = 90;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                rotation = 0;
                break;
        }

        if (rotation >= 0) {
            if (arFragment != null) {
                arFragment.refreshMenu();
                arFragment.setDisplayRotation(rotation);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so the alert is shown again each time
        // the activity becomes visible without a camera.
        if (!cameraAvailable) {
            String message = "We were unable to detect a rear-facing camera on your device. " +
                    "Unfortunately, the " + getString(R.string.homespotter) + " feature requires a rear-facing camera.";
            showAlert("Camera Error", message, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so the onEvent handlers never run while the activity is
        // in the background.
        AppEventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventBus.unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only when the fragment reports an empty overlay; otherwise the
        // press is swallowed here.
        if (arFragment.isOverlayEmpty()) {
            super.onBackPressed();
        }
    }

    public void onEvent(VowAccountEvent event) {
        FilterCriteria criteria = event.getFilterCriteria();

        // Mode 0 applies new filter criteria when present, mode 1 shows the cancelled-agreement
        // alert, and any other mode is ignored.
        switch (event.getMode()) {
            case 0:
                if (criteria != null) {
                    if (arFragment != null) {
                        arFragment.setCriteria(criteria);
                    }
                }
                break;

            case 1:
                showAlert(getString(R.string.vow_agreement_cancelled_title),
                        getString(R.string.vow_agreement_cancelled_message),
                        false);
                break;
        }
    }

    @Override
    public void onHomeSpotterError() {
        finish();
    }
    
    public void onEvent(MenuButtonEvent e) {
        NavigationMenuView.MenuButton button = e.getButton();
        
        // Tapping the HomeSpotter button does nothing because this screen is already shown; any
        // other button is handed back to the caller, which then closes this activity.
        if (button != NavigationMenuView.MenuButton.HomeSpotter) {
            Intent intent = new Intent();
            intent.putExtra("navigationMenuButton", e.getButton());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 7 returns a menu button from a child activity, which is passed up
                // unchanged so the navigation reaches the activity that started this one.
                case 7:
                    if (data != null) {
                        NavigationMenuView.MenuButton agentBarButton =
                                (NavigationMenuView.MenuButton)data.getSerializableExtra("navigationMenuButton");
                        if (agentBarButton != null) {
                            Intent intent = new Intent();
                            intent.putExtra("navigationMenuButton", agentBarButton);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The first granted entry decides the outcome: it handles the request code and returns,
        // and later entries are not examined. Only when nothing is granted, including an empty
        // array from an interrupted request, does control reach the code below.
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 0:
                        // Location granted: pass the last known location to the fragment
                        try {
                            if (arFragment != null) {
                                // getLastKnownLocation can still throw PermissionDeniedException,
                                // which the catch below absorbs.
                                LocationHelper helper = new LocationHelper(this);
                                Location location = helper.getLastKnownLocation();
                                if (location != null) {
                                    arFragment.onEvent(new LocationHelper.LocationEvent(location));
                                }
                            }
                        } catch (PermissionDeniedException e) {
                            // the location stays unavailable
                        }
                        break;

                    case 4:
                        // Restart the camera preview
                        if (arFragment != null) {
                            arFragment.restartPreview();
                        }
                        break;
                }
                return;
            }
        }

        // Location permission was not granted
        if (requestCode == 0) {
            finish();
        }
    }
}
