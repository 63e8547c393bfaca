/*
 * Extends the map screen so listings from several MLS sources share one map while one MLS at a
 * time counts as current. A single MlsSwitcher holds the current MLS id, and it is created only
 * when the mraMlsSwitchingEnabled config flag is on. Checks such as updateMarker, onResume and
 * onSearchResults treat a null switcher as switching being off. Selecting a marker, an annotation
 * event or a CountEvent can change the current MLS through switchMls, which stores the new id and
 * calls refreshMapState to rebrand the bars, drop the drawn markers and reload the annotation
 * list. Markers outside the current MLS get the alternate background and no price title.
 */
package com.aldevex.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.CountEvent;
import com.aldevex.events.NavBarButtonEvent;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.GroupedAnnotationsFragment;
import com.aldevex.fragments.MlsChangeInfoFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.PropertyListFragment;
import com.aldevex.maps.MapItem;
import com.aldevex.models.MLS;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MlsSwitcher;
import com.aldevex.views.MlsChangedView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class MapMlsSwitchingActivity extends MapActivity {

    /**
     * Read from config in initLayout; when false, mlsManager stays null, and the rest of the class
     * treats that as switching being off.
     */
    protected boolean config_mlsSwitchingEnabled;

    protected boolean config_officeBrandingEnabled;

    /**
     * Shared switcher singleton holding the current MLS id. It is non-null only when switching is
     * enabled, so switchMls and refreshMapState must only be reached in that case.
     */
    protected MlsSwitcher mlsManager;

    /**
     * Last MLS id this screen refreshed for; onResume compares it with the switcher's stored id to
     * catch a switch made while the screen was paused. It starts at 0, so the first resume
     * refreshes unless the stored id is also 0.
     */
    int currentMlsId;

    /**
     * Kept as fields rather than locals because the Picasso failure callback reads them later,
     * when the load ends, to put the text title back.
     */
    CharSequence mlsTitle;
    CharSequence mlsSubtitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        config_mlsSwitchingEnabled = AppConfig.getInstance().getBoolean("mraMlsSwitchingEnabled");
        config_officeBrandingEnabled = AppConfig.getInstance().getBoolean("mraOfficeBrandingEnabled");

        if (config_mlsSwitchingEnabled) {
            mlsManager = MlsSwitcher.getInstance();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the stored id differs, the map is rebuilt with no annotation to scroll to and no
        // inline message.
        if(mlsManager != null && mlsManager.loadCurrentMls() != currentMlsId) {
            currentMlsId = mlsManager.loadCurrentMls();
            refreshMapState(null, false);
        }
    }

    /**
     * Used in three ways: the selection handlers switch MLS when it returns false,
     * getBackgroundColor passes its negation as the other-MLS flag, and getMarkerTitle hides the
     * price when it is false.
     */
    protected boolean updateMarker(HomeAnnotation annotation) {
        if(annotation != null) {
            // True means "belongs to the current MLS". Clusters, and every annotation when
            // switching is off, count as current; null never does.
            if(annotation.isCluster() || mlsManager == null || annotation.getMlsId() == mlsManager.loadCurrentMls()) {
                return true;
            }
        }
        return false;
    }

    protected void setMlsId(int id) {
        // Switches with no annotation for the list to scroll to and no inline message.
        switchMls(id, null, false);
    }

    protected void switchMls(int mlsId, HomeAnnotation annotation, boolean showInlineMessage) {
        // An id of -1 is ignored entirely. A different id, say 7 while 5 is current, is stored in
        // both currentMlsId and the switcher and shows the change notice; passing 5 again skips
        // that and only refreshes the map.
        if(mlsId != -1) {
            if(mlsId != mlsManager.loadCurrentMls()) {
                currentMlsId = mlsId;
                mlsManager.setCurrentMls(mlsId);
                String mlsName = mlsManager.getCurrentMlsName();

                // show message only if MLS Id has changed
                MlsChangedView message = (MlsChangedView) findViewById(R.id.mls_changed_notification);
                // The notice needs both the view in this layout and a non-empty name for the new
                // MLS.
                if(message != null && !TextUtils.isEmpty(mlsManager.getCurrentMlsName())) {
                    message.show(mlsName);
                }
            }

            refreshMapState(annotation, showInlineMessage);
        }
    }

    /**
     * Order matters: branding is applied first, then the drawn markers and the displayed list are
     * cleared so setAnnotationsWithCallback redraws every annotation under the new MLS. The
     * optional callback scrolls the property list once its sort completes.
     */
    private void refreshMapState(final HomeAnnotation annotation, final boolean showInlineMessage) {
        // reset navigation bar
        if(navigationBar != null) {
            navigationBar.applyMls(mlsManager.getCurrentMls());
        }

        // reset the action bar
        final MLS mls = mlsManager.getCurrentMls();
        if(mls != null) {
            updateActionBar(mls);
        }

        openAgentRoster();
        filterAnnotations(this.annotations);

        // if annotation is not null, scroll property list to the
        // correct annotation after updating list
        PropertyListFragment.OnSortListener callback = null;
        if(annotation != null) {
            callback = new PropertyListFragment.OnSortListener() {
                @Override
                public void onComplete() {
                    // The sort completes later, so the fragment may have been detached by then; in
                    // that case the scroll is skipped.
                    if(listFragment.isAdded()) {
                        listFragment.scrollToAnnotation(annotation, false, showInlineMessage);
                    }
                }
            };
        }

        setAnnotationsWithCallback(this.annotations, true, callback);

        if(contactMenuView != null) {
            contactMenuView.loadContactMenu();
        }
    }

    /**
     * The title and subtitle come from the office phone and office city. With a logo URL, the text
     * is cleared at once and the logo loads asynchronously, and a failed load puts back mlsTitle
     * and mlsSubtitle as they stand at that moment. Without an action bar, the branding goes to
     * the navigation bar instead.
     */
    private void updateActionBar(MLS mls) {
        if(mls != null) {
            mlsTitle = mls.getOfficePhone();
            mlsSubtitle = mls.getOfficeCity();

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (!TextUtils.isEmpty(mls.getOfficeLogo())) {
                    Picasso.with(this)
                            .load(mls.getOfficeLogo())
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    BitmapDrawable logo = new BitmapDrawable(getResources(), bitmap);
                                    actionBar.setLogo(logo);
                                }

                                @Override
                                public void onBitmapFailed(Drawable drawable) {
                                    actionBar.setTitle(mlsTitle);
                                    actionBar.setSubtitle(mlsSubtitle);
                                }

                                @Override
                                public void onPrepareLoad(Drawable drawable) {
                                    // do nothing here
                                }
                            });

                    // Runs right after the load is queued, so the title stays blank while the logo
                    // downloads.
                    actionBar.setTitle((CharSequence) null);
                    actionBar.setSubtitle(null);
                }
                else {
                    // Titles of 24 characters or more are wrapped in small markup, so a
                    // 24-character phone string shrinks and a 23-character one does not.
                    if (mlsTitle != null && mlsTitle.length() >= 24) {
                        mlsTitle = Html.fromHtml("<small>" + mlsTitle + "</small>");
                    }

                    actionBar.setTitle(mlsTitle);
                    actionBar.setSubtitle(mlsSubtitle);
                }
            }
            else if (navigationBar != null) {
                navigationBar.applyMls(mls);
            }
        }
    }

    @Override
    public void onEvent(NavBarButtonEvent event) {
        super.onEvent(event);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        // A button with content takes over the subtitle area. Otherwise, including when there is
        // no action bar, the MLS branding is applied again if switching is on.
        if(event.hasContent() && actionBar != null) {
            actionBar.setSubtitle(null);
        }
        else if (mlsManager != null) {
            updateActionBar(mlsManager.getCurrentMls());
        }
    }

    public void onEventMainThread(CountEvent event) {
        // An enabled event opens the MLS change info dialog; a disabled one carries the MLS id to
        // switch to in its count.
        if (event.isEnabled()) {
            MlsChangeInfoFragment dialog = new MlsChangeInfoFragment();
            FragmentUtil.showFragment(getFragmentManager(), dialog, new Pair[0]);
        } else {
            int mlsId = event.getCount();
            setMlsId(mlsId);
        }
    }

    /**
     * Removes every drawn marker and empties the displayed list so the next annotation set is
     * drawn from scratch.
     */
    protected void openAgentRoster() {
        if (mapFragment != null) {
            mapFragment.resetMarkers();
        }

        if (displayedAnnotations != null) {
            displayedAnnotations.clear();
        }
    }

    @Override
    public void onAnnotationSelected(MapItem mapItem) {
        HomeAnnotation annotation = (HomeAnnotation) mapItem.getData();

        // An annotation from another MLS first makes that MLS current and asks the list to show
        // the inline message; then the normal selection runs.
        if(!updateMarker(annotation)) {
            switchMls(annotation.getMlsId(), annotation, true);
        }

        super.onAnnotationSelected(mapItem);
    }

    @Override
    public void onEvent(AnnotationEvent event) {
        // For a selected annotation from another MLS, the switch is followed by refreshing the
        // grouped list, clearing the favorites dialog and dropping the markers. Returning here
        // skips the base handling for that event.
        if (event.getType() == AnnotationEvent.Type.Selected) {
            HomeAnnotation annotation = event.getAnnotation();
            if(!updateMarker(annotation)) {
                switchMls(annotation.getMlsId(), annotation, false);

                GroupedAnnotationsFragment fragment = (GroupedAnnotationsFragment) FragmentUtil.findFragment(getFragmentManager(), GroupedAnnotationsFragment.TAG);
                if (fragment != null) {
                    fragment.refreshAnnotations();
                }

                MyAccountDialogFragment favorites = (MyAccountDialogFragment) FragmentUtil.findFragment(getFragmentManager(), MyAccountDialogFragment.TAG);
                if(favorites != null) {
                    favorites.clearFavorites();
                }

                if(mapFragment != null) {
                    mapFragment.resetMarkers();
                }

                return;
            }
        }

        super.onEvent(event);
    }

    @Override
    protected int getBackgroundColor(HomeAnnotation item) {
        // True is passed for annotations outside the current MLS, which gives them the alternate
        // color.
        return item.getBackgroundColor(!updateMarker(item));
    }

    @Override
    protected String getMarkerTitle(HomeAnnotation item) {
        // Markers outside the current MLS get an empty title instead of a price.
        return updateMarker(item) ? item.getShortPriceText() : "";
    }

    @Override
    public void onSearchResults(FilterCriteria criteria, List<HomeAnnotation> results, int offset) {
        if (mlsManager != null) {
            // The switcher receives each batch of results before the base class processes it.
            mlsManager.updateAnnotations(results);
        }
        super.onSearchResults(criteria, results, offset);
    }
}
