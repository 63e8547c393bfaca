/*
 * Shows a dialog with a web page of basic information and, above it, a colour legend built from
 * the configured property theme list. createContentView resolves the page URL, builds one legend
 * row per distinct background colour, and then loads the page with headers from the config.
 * createLegendItem and createContentView share addedThemeIds and density. Themes that share a
 * colour are merged into one row, found again by its view tag. The legend container is hidden when
 * the caller asks for it or when no theme list is configured.
 */
package com.aldevex.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.http.HttpUtils;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.ProxySettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class MapLegendFragment extends BaseDialogFragment {
    public static final String TAG = MapLegendFragment.class.getSimpleName();

    /**
     * Background colours that already have a legend row; each row's TextView is tagged with the
     * same Integer. The list is recreated on every createContentView so a rebuilt view starts
     * empty.
     */
    private ArrayList<Integer> addedThemeIds;

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return R.string.more_info;
    }

    @Override
    public int getFallbackStyle() {
        return -9999;
    }

    /**
     * The hideLegend flag is only read in createContentView, where it hides the marker container;
     * legend rows are still built and added while it is hidden.
     */
    public static MapLegendFragment newInstance(boolean hideLegend) {
        MapLegendFragment f = new MapLegendFragment();

        Bundle args = new Bundle();
        args.putBoolean("hideLegend", hideLegend);
        f.setArguments(args);

        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup containerView, Bundle savedState) {
        View rootView = inflater.inflate(R.layout.fragment_map_legend, containerView, false);

        // Starts with no colours recorded, so the first theme of each colour creates a new row
        // instead of merging into a row from an earlier view.
        addedThemeIds = new ArrayList<Integer>();

        if(rootView!=null) {
            ProxySettings.applyProxySettings(getActivity(), rootView.findViewById(R.id.marker_container));

            WebView webView = (WebView)rootView.findViewById(R.id.web_view);

            final ViewGroup markerContainer = (ViewGroup)rootView.findViewById(R.id.marker_container);
            if(getArguments().getBoolean("hideLegend", false)) {
                markerContainer.setVisibility(View.GONE);
            }
            // Must be set before the legend loop, because createLegendItem reads density for the
            // drawable padding; with density 2.0 the margins are 8 px and the drawable padding 16
            // px.
            density = getResources().getDisplayMetrics().density;
            final int padding = (int) (4 * density);

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(padding, padding, padding, padding);

            // Generate list of themes to add to marker container
            AppConfig config = AppConfig.getInstance();
            String url = resolveUrl(config.getString("mraBasicInfoUrl"));
            ThemeList list = config.getThemeList("mraPropertyThemeList");

            if (list != null) {
                Map<String, ThemeItem> themes = list.getThemes();
                // Each returned row is added to the container before the next entry is processed,
                // which lets a later theme with the same colour find it with findViewWithTag under
                // rootView; a null return means the label was merged into an existing row.
                for (Map.Entry<String, ThemeItem> ti : themes.entrySet()) {
                    // The entry keyed "Default" is skipped in any letter case, so it never gets a
                    // legend row.
                    if (!"Default".equalsIgnoreCase(ti.getKey())) {
                        TextView textView = createLegendItem(rootView, ti.getValue());
                        if (textView != null) {
                            markerContainer.addView(textView, params);
                        }
                    }
                }

                // The version parameter is added only when a theme list exists, and after
                // resolveUrl, so the headers at the end are requested for this final URL.
                url += "&version=2";

            } else {
                markerContainer.setVisibility(View.GONE);
            }

            // When the layout has a progress view, it is shown as each page starts and set
            // INVISIBLE (keeping its space) when the page finishes; without it, no WebViewClient
            // is set here.
            final View progressDialog = rootView.findViewById(R.id.progress_dialog);
            if(progressDialog!=null) {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        progressDialog.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        progressDialog.setVisibility(View.INVISIBLE);
                    }
                });
            }

            webView.loadUrl(url, config.getHeaders(url));
        }

        return rootView;
    }

    /**
     * When base URL replacement is on and the URL is for a trusted server, builds a new URL from
     * the configured base's protocol, host and port plus the source's path and query. Otherwise
     * the input comes back unchanged.
     */
    String resolveUrl(String url){
        try {
            //Trusted server urls may have to take the configured base url
            if (BaseApplication.shouldReplaceBaseUrl() && HttpUtils.isTrustedServer(url)) {
                URL source = new URL(url);
                URL base = new URL(BaseApplication.getBaseMraUrl());

                //Copy Base URL into the new one
                URL target = new URL(base.getProtocol(), base.getHost(), base.getPort(), source.getFile());
                url = target.toString();
            }
        }catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

        return url;
    }


    /**
     * Screen density, set in createContentView and used by createLegendItem to scale the drawable
     * padding.
     */
    private float density;

    /**
     * Returns a new row for the first theme of a colour, with a marker drawable in that colour and
     * the app font. For a repeat colour it appends the label to the existing row and returns null.
     * For example, "Active" and then "Pending", both red, give one row reading "Active, Pending".
     * A null item also returns null.
     */
    private TextView createLegendItem(View rootView, ThemeItem item){
        if(item!=null) {
            final int bgColor = item.getBackgroundColor();
            if(!addedThemeIds.contains(bgColor)){
                Resources resources = getResources();
                TextView textView = new TextView(getActivity());
                textView.setTag(bgColor);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setText(item.getLabel());
                textView.setTextColor(resources.getColor(R.color.default_text_color));
                textView.setCompoundDrawables(MapMarkerUtil.createMarkerDrawable(resources, bgColor, false), null, null, null);
                textView.setCompoundDrawablePadding((int) (8 * density));

                CalligraphyUtils.applyFontToTextView(getActivity(), textView, CalligraphyConfig.get(), null);

                addedThemeIds.add(bgColor);

                return textView;
            } else {
                // The lookup relies on the first row for this colour already being attached under
                // rootView; the Integer tag matches by equals.
                TextView textView = (TextView)rootView.findViewWithTag(bgColor);
                textView.setText(textView.getText()+", "+item.getLabel());
            }
        }

        return null;
    }
}
