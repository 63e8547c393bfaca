/*
 * Shows the content behind a listing-details widget action, either full screen or, on tablets for
 * some widget types, in a dialog-sized window. onCreate reads the "widgetAction" parcelable and
 * chooses the theme before super.onCreate. It then restores the content fragment saved by
 * onSaveInstanceState or builds a new one from the action. createFragment launches
 * EditListingPhotosActivity for action type 2, shows a PDF viewer for type 4 and a web page for
 * type 3. When there is no action, it shows the mortgage calculator or commute time fragment for
 * those widget types. Back presses, menu inflation and menu items go to the content fragment
 * first.
 */
package com.aldevex.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.PdfViewerFragment;
import com.aldevex.fragments.WebPageFragment;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;

public class ListingDetailsActionActivity extends BaseActivity implements WebPageFragment.PageLoadListener {

    Toolbar toolbar;
    BaseDialogFragment contentFragment;
    String webIntegrationSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        WidgetActionEvent actionEvent = intent.getParcelableExtra("widgetAction");

        // For certain types of content, present a dialog (on a tablet) instead of a full-screen activity.
        boolean showAsDialog = shouldShowAsDialog(actionEvent, intent.getBooleanExtra("useDialogTheme", false));
        // setTheme must run before super.onCreate to take effect; the dialog case keeps the theme
        // already set for the activity.
        if (!showAsDialog) {
            setTheme(R.style.Theme_Base_ListingDetails_Action);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_details_action);

        if (showAsDialog) {
            // Size the dialog to be (at most) 85% of the screen width
            int maxDialogWidth = getResources().getDimensionPixelSize(R.dimen.details_action_window_width);
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            // Width is the smaller of the dimension and 85% of the display. For example, a 1600px
            // display with a 1200px dimension gives min(1200, 1360) = 1200, and a 1200px display
            // gives min(1200, 1020) = 1020.
            int dialogWidth = Math.min(maxDialogWidth, (int)(displayWidth * 0.85));

            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Math.max keeps an existing positive width if it is larger; MATCH_PARENT (-1) and
            // WRAP_CONTENT (-2) are always replaced by dialogWidth.
            params.width = Math.max(params.width, dialogWidth);

            getWindow().setAttributes(params);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Passes the window's current status bar colour to BaseActivity's tintStatusBar.
                tintStatusBar(getWindow().getStatusBarColor());
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // The saved title is restored here because createFragment, which sets titles, is skipped
        // when a fragment is restored.
        if (savedInstanceState != null) {
            String title = savedInstanceState.getString("title");
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }

            contentFragment = restoreFragment(savedInstanceState);
        }

        // Only a newly created fragment is added; a restored one is already attached by the
        // FragmentManager, and adding it again would add a second copy.
        boolean createFragment = false;

        if (contentFragment == null) {
            contentFragment = createFragment(actionEvent);
            createFragment = true;
        }

        if (contentFragment != null) {
            // A non-zero custom style is a menu resource id, inflated in onCreateOptionsMenu.
            if (contentFragment.getCustomStyle() != 0) {
                // Rebuild the options menu with the fragment's menu
                invalidateOptionsMenu();
            }

            if (createFragment) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, contentFragment, contentFragment.getFragmentTag())
                        .commit();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so a recreated screen keeps the title, including one resolved later by the web
        // page.
        outState.putString("title", (String)getTitle());

        if (contentFragment != null) {
            // Stores a reference that restoreFragment reads back under the same "fragment" key.
            getFragmentManager().putFragment(outState, "fragment", contentFragment);
        }
    }

    private BaseDialogFragment restoreFragment(Bundle savedInstanceState) {
        BaseDialogFragment fragment = (BaseDialogFragment)getFragmentManager().getFragment(savedInstanceState, "fragment");

        // The page listener is not saved with the fragment, so it is reattached after recreation;
        // without it, onTitleResolved would stop receiving titles.
        if (fragment instanceof WebPageFragment) {
            ((WebPageFragment) fragment).setPageListener(this);
        }

        return fragment;
    }

    private boolean shouldShowAsDialog(WidgetActionEvent actionEvent, boolean useDialogTheme) {
        boolean showDialog = false;

        // Phones are always full screen; on tablets the intent's dialog flag or the mortgage and
        // commute widget types choose the dialog.
        if (BaseApplication.isTablet()) {
            if (useDialogTheme || actionEvent.getType() == WidgetType.MortgageCalc || actionEvent.getType() == WidgetType.CommuteTime) {
                showDialog = true;
            }
        }

        return showDialog;
    }

    private BaseDialogFragment createFragment(WidgetActionEvent actionEvent) {
        BaseDialogFragment result = null;
        Action action = actionEvent.getAction();

        if (action != null) {
            // Type 2 leaves result null and finishes, so onCreate adds no fragment for it.
            if (action.getType() == 2) {
                Intent intent = new Intent(this, EditListingPhotosActivity.class);
                Bundle extras = new Bundle();

                // Remove the photoupload:// portion, only keep the rest
                extras.putString("editPhotoUrlConstant", action.getUrl().replace("photoupload://", ""));
                intent.putExtras(extras);
                startActivity(intent);

                finish();
            } else if (action.getType() == 4) {
                // The PDF and web page fragments load the event's URL, not the action's.
                result = PdfViewerFragment.newInstance(actionEvent.getUrl(), action.getTitle(), actionEvent.getAnnotation());
                setTitle(action.getTitle());
            } else if (action.getType() == 3) {
                WebPageFragment fragment = WebPageFragment.newInstanceWithAuth(actionEvent.getUrl(), action.isProtected());
                result = fragment;
                fragment.setUserAgent(action.getUserAgent());

                String title = action.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    setTitle(title);
                } else {
                    setTitle(R.string.web_page);
                }

                fragment.setPageListener(this);

                webIntegrationSource = action.getTitle();
                // A title that is itself an http or https URL is logged as "Other" instead of the
                // URL.
                if (webIntegrationSource != null && webIntegrationSource.matches("http://.*|https://.*")) {
                    webIntegrationSource = "Other";
                }
            }
        } else {
            // Other widget types without an action leave result null, so no fragment is added.
            switch (actionEvent.getType()) {
                case MortgageCalc:
                    result = MortgageCalculatorFragment.newInstance(actionEvent.getAnnotation(), true);
                    setTitle(result.getTitleResId());
                    break;

                case CommuteTime:
                    result = CommuteTimeFragment.create(true, new CommuteTimeFragment.Callback() {
                        @Override
                        public void onSelected(BaseDialogFragment fragment) {
                            // Selecting an entry closes the screen through the normal back path,
                            // which first lets the fragment handle it.
                            onBackPressed();
                        }
                    });
                    setTitle(result.getTitleResId());
                    break;
            }
        }

        return result;
    }

    @Override
    public void onTitleResolved(String title, String url) {
        setTitle(title);

        // Track integration usage
        if (webIntegrationSource != null) {
            // Logs only for web page actions, the only case that sets webIntegrationSource.
            HsAnalytics.logEvent("web integration", webIntegrationSource, url);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it handled back itself; otherwise the activity closes.
        if (contentFragment == null || !contentFragment.onBackKeyPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (contentFragment != null && contentFragment.getCustomStyle() != 0) {
            getMenuInflater().inflate(contentFragment.getCustomStyle(), menu);
        }
        // Returning true shows the menu even when no fragment menu was inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Pressing the Up arrow takes us all the way out, whereas the back button should perform
                // the normal internal behavior first (or stop when there isn't any, of course).
                finish();
                break;

            default:
                // Items the fragment does not handle return false, so the framework continues its
                // default handling.
                if (contentFragment == null || !contentFragment.handleMenuItem(item)) {
                    result = false;
                }
                break;
        }
        return result;
    }
}
