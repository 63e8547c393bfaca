/*
 * Shows a web page in a WebView inside the data/dialog fragment base, with optional gating on
 * login. The factories put URL, layout id and an auth flag into the arguments and set the title
 * fields directly. createContentView reads those arguments, inflates the layout, configures the
 * WebView and starts the load. From then on the chrome client shows progress, reports a resolved
 * title and shows JavaScript alerts. The view client sends special links to other apps, swaps
 * failed pages for a blank one and answers HTTP auth challenges; SessionListener callbacks reload,
 * prompt again or close the activity.
 */
package com.aldevex.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.util.ConnectivityUtil;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.Logger;
import com.aldevex.util.PhoneUtils;

/**
 * Fragment that displays a web page in a WebView.
 * Reports resolved page titles to a PageLoadListener and prompts the user to log in
 * again when authentication is required.
 */
public class WebPageFragment extends BaseDataFragment<Parcelable>{
    public static final String LOG_TAG3 = WebPageFragment.class.getSimpleName() ;

    /**
     * Inflated in createContentView; bindViews looks up its children.
     */
    View rootView ;

    // web view and progress bar componenets
    WebView webView ;
    ProgressBar progressBar ;

    // Global app configuration
    AppConfig featureFlags ;
    SharedPreferences preferences;

    // Layout and URL information
    String url ;
    String userAgent ;
    /**
     * Copied from the arguments in createContentView; when true, loadUrl checks login expiry
     * before loading.
     */
    boolean authenticationRequired;
    /**
     * Stays 0 until the arguments are read; every factory stores a real layout id, which the
     * inflate call needs.
     */
    int layoutId = 0 ;

    // Title management
    String title4;
    /**
     * Set directly by the factories, outside the arguments Bundle; getTitleResId and getTitleText
     * return these fields.
     */
    int titleResId = 0 ;

    /**
     * When true, the chrome client clears history once a load reaches 100 and then sets this back
     * to false.
     */
    boolean clearHistoryOnLoad = false ;

    /**
     * Optional; while it is null no title is reported.
     */
    PageLoadListener pageListener ;

    /**
     * Return new instance of the WebPageFragment with just the URL being provided, the rest are resolved based
     * on the fragment and app defaults.
     *
     * @param url to be loaded in the web page
     * @return New WebPageFragment initialized with these values
     */
    public static WebPageFragment newInstance (String url){
        return newInstanceWithTitleAuth(url, R.string.web_page, LOG_TAG3, false) ;
    }

    public static WebPageFragment newInstanceWithAuth (String url, boolean withAuth){
        return newInstanceWithTitleAuth(url, R.string.web_page, LOG_TAG3, withAuth);
    }

    public static WebPageFragment newInstanceWithTitle (String url, int titleId, String title){
        return newInstanceFull(url, R.layout.fragment_web_base, titleId, title, false) ;
    }

    public static WebPageFragment newInstanceWithTitleAuth (String url, int titleId, String title, boolean withAuth){
        return newInstanceFull (url, R.layout.fragment_web_base, titleId, title,withAuth) ;
    }

    /**
     * Every shorter factory ends here. title is what getTitleText returns, and through
     * BaseDialogFragment's name chain also getFragmentTag; for example, newInstance passes
     * LOG_TAG3, so those instances are tagged with the class's simple name.
     */
    public static WebPageFragment newInstanceFull (String url, int layoutId, int titleId, String title,boolean withAuth){
        WebPageFragment fragment = new WebPageFragment() ;

        Bundle args = new Bundle();
        args.putString("webUrl", url);
        args.putInt("layoutId", layoutId) ;
        args.putBoolean("authenticationRequired", withAuth);
        fragment.setArguments(args);
        fragment.title4 = title ;
        fragment.titleResId = titleId ;

        return fragment ;
    }


    /**********************************************************************************************
     *
     **********************************************************************************************/
    @Override
    public int getFallbackStyle() {
        // Replaces the base tablet value, so resolveDialogStyle returns -9999 on devices that are
        // not phones.
        return -9999 ;
    }

    @Override
    public String getTitleText() {
        return title4;
    }

    @Override
    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are fetched in onCreate, which runs before createContentView, so bindViews and
        // loadUrl can use featureFlags.
        featureFlags = AppConfig.getInstance() ;
        preferences = BaseApplication.getAppPreferences();
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Load params
        Bundle args = getArguments() ;
        // Arguments are read each time content is built. Without them url stays null and nothing
        // loads.
        if(args != null)
        {
            url = args.getString("webUrl");
            layoutId = args.getInt("layoutId") ;
            authenticationRequired = args.getBoolean("authenticationRequired", false);
        }

        // Inflate the layout for this fragment and bind views
        rootView = inflater.inflate(layoutId, container, false);

        // bindViews throws if the layout has no web_view or no progress_bar.
        if(rootView != null) {
            bindViews() ;
        }

        if(url != null) {
            // Loading starts as soon as the content exists; if authentication is required and the
            // login has expired, the retry prompt opens instead.
            this.loadUrl(url);
        }

        return rootView ;
    }

    private void bindViews()
    {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        webView = (WebView) rootView.findViewById(R.id.web_view);

        if(webView == null || progressBar == null) {
            throw new IllegalStateException("The layout must contain a WebView with android:id=web_view and a ProgressBar with an android:id=progress_bar.");
        }

        // Third-party cookies are accepted only when the chat flag is on and the device runs
        // Lollipop or later, where this per-WebView setting exists.
        if(featureFlags.isEnabled("mraEnableChat") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(progressBar != null && webView != null) {

            // Clients that handle special link schemes, page progress and JS alerts
            webView.setWebViewClient(new PageWebViewClient());
            webView.setWebChromeClient(new PageChromeClient());

            // Zoom web view text and add zoom controls
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            // A wide viewport together with overview mode lays the page out at its declared width
            // and zooms out to fit the screen.
            webView.getSettings().setUseWideViewPort(true);

            // Support custom user agents
            if(!TextUtils.isEmpty(userAgent)) {
                // The agent is applied only here, so setUserAgent has to be called before the
                // content view is built.
                webView.getSettings().setUserAgentString(userAgent);
            }
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent ;
    }

    public void setPageListener(PageLoadListener pageListener)
    {
        this.pageListener = pageListener ;
    }

    /**
     * webView must already be bound by createContentView. The login check runs only when
     * authenticationRequired is set, and a passing load sends the extra request headers that
     * AppConfig gives for this URL.
     */
    public void loadUrl (String url){
        Logger.debug(LOG_TAG3, "Loading: " + url);

        if (authenticationRequired && CredentialStore.isLoginExpired(168L)){
            showRetryDialog(this) ;
        }else {
            webView.loadUrl(url, featureFlags.getRequestHeaders(url));
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        // Determine if the user should go back in the WebView history or exit the dialog
        boolean backProcessed = false ;

        if(webView != null)
        {
            if(webView.canGoBack())
            {
                final WebBackForwardList backForwardList = webView.copyBackForwardList();
                // Index 0 is the oldest entry in the copied history list.
                final String startUrl = backForwardList.getItemAtIndex(0).getUrl();

                if(!TextUtils.isEmpty(startUrl))
                {
                    // Go back in the WebView navigation stack and clear from
                    // the page navigation foward and back
                    webView.goBack();
                    webView.clearHistory();
                    backProcessed = true ;
                }
            }
        }

        return backProcessed ;
    }


    // ----------------------------------------------------------------------------------------------
    // WebChromeClient: progress, page titles and JavaScript alerts
    // ----------------------------------------------------------------------------------------------
    class PageChromeClient extends WebChromeClient
    {

        @Override
        public void onProgressChanged(WebView view, int newProgress){
            // 0 to 99 means still loading; 100 or any value outside that range hides the bar and
            // reports the title. Example: 40 shows the bar; 100 hides it and reports the page
            // title, or "Web Page" when the title is null, about:blank or matches either excluded
            // host pattern.
            if (newProgress >= 0 && newProgress <100) {
                progressBar.setVisibility(View.VISIBLE);
            }else {
                progressBar.setVisibility(View.INVISIBLE);
                if (pageListener != null){
                    String url = view.getUrl() ;
                    String pageTitle = view.getTitle();

                    String title = isValidTitle(pageTitle) ? chooseTitle(url, pageTitle) : "Web Page" ;
                    pageListener.onTitleResolved(title, url);
                }
            }

            // The bar still receives the value while it is hidden.
            progressBar.setProgress(newProgress);

            if (newProgress == 100 && clearHistoryOnLoad) {
                webView.clearHistory();
                clearHistoryOnLoad = false;
            }
        }

        /**
         * Rejects null, about:blank and any title matching either of the two host patterns.
         */
        private boolean isValidTitle (String title){
            return title != null &&
                    !title.equals("about:blank") &&
                    (! title.matches("(.*\\.vendor-one\\.example.*)|(.*\\.vendor-two\\.example.*)"));
        }

        /**
         * A URL matching the pattern gets a fixed title; any other URL keeps the page title.
         */
        private String chooseTitle (String url, String title){
            if (url != null && url.matches("(.*matrix\\..*\\.com.*)")){
                return "Matrix" ;
            }else {
                return title ;
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true means this client owns the JsResult, so every path confirms or
            // cancels it: with no activity it is cancelled at once, otherwise OK confirms and
            // cancelling the dialog cancels it.
            if(getActivity() != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        result.cancel();
                    }
                });
                builder.show();
            }
            else
            {
                result.cancel();
            }
            return true ;
        }
    }


    // ----------------------------------------------------------------------------------------------
    // WebViewClient control class
    // ----------------------------------------------------------------------------------------------
    class PageWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap icon)
        {
        }

        @Override
        public void onPageFinished(WebView webView, String url)
        {
        }

        /**
         * Both overloads go through handleUrl; a true result stops the WebView from loading the
         * URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            return handleUrl(webView, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrl(webView, request.getUrl());
        }

        /**
         * Checks run in order and the first match wins; a false result lets the WebView load the
         * URL. Example: "launch:tel:123?smsAvailable=true" has scheme "launch" and scheme-specific
         * part "tel:123?smsAvailable=true", so the number becomes "tel:123" with the SMS option
         * turned on.
         */
        boolean handleUrl(WebView view, Uri uri) {
            boolean handled = false ;

            if(uri != null) {
                Logger.debug(LOG_TAG3, "Loading: " + uri.toString());

                String scheme = uri.getScheme();
                String schemeSpecificPart = uri.getEncodedSchemeSpecificPart();

                // Open YouTube links outside the web view
                if (schemeSpecificPart != null && schemeSpecificPart.contains("youtube.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    handled = true ;
                }
                else if(schemeSpecificPart != null && schemeSpecificPart.equals("http://www.bookashowing.com/?sua=Y")) {
                    // This exact URL is blocked with an error alert whose OK dismisses or pops
                    // this fragment.
                    showErrorMessage("The main BAS site is currently unavailable", true) ;
                    handled = true ;
                }
                // "launch" scheme for tel/telprompt links; an optional query may carry smsAvailable=true
                else if(schemeSpecificPart != null && scheme.equals("launch")) {
                    // The protocol is the text before the first colon; launch links with any other
                    // protocol leave handled false.
                    String protocol = schemeSpecificPart.split(":")[0];
                    boolean isPhoneProtocol = protocol.equals("tel") || protocol.equals("telprompt");
                    boolean isSms = false;
                    if (isPhoneProtocol) {
                        String phoneNumber;
                        int queryIndex = schemeSpecificPart.indexOf('?');
                        if (queryIndex > -1) {
                            // The query starts at the '?' itself, and only whether it contains
                            // smsAvailable=true matters.
                            String queryParams = schemeSpecificPart.substring(schemeSpecificPart.indexOf('?'));
                            isSms = !TextUtils.isEmpty(queryParams) && queryParams.contains("smsAvailable=true");
                            phoneNumber = schemeSpecificPart.substring(0, queryIndex);
                        } else {
                            phoneNumber = schemeSpecificPart;
                        }
                        dialPhone(phoneNumber, isSms);
                        handled = true;
                    }
                }
                // Handle SMS Links
                else if(scheme.equals("sms")) {
                    // The whole scheme-specific part, including any query, is handed to
                    // PhoneUtils.
                    sendSms(schemeSpecificPart) ;
                    handled = true ;
                }
                // Handle Mailto Links
                else if(scheme.equals("mailto")) {
                    composeEmail(schemeSpecificPart) ;
                    handled = true ;
                }
                else if(scheme.equals("tel")) {
                    dialPhone(schemeSpecificPart, false) ;
                    handled = true ;
                }
                // Open http/https links in browser apps when configured to
                else if(scheme.startsWith("http") && featureFlags.isEnabled("mraOpenAgentSiteInBrowser")) {
                    // Only when the flag is on; otherwise http and https links load inside the
                    // WebView.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    handled = true ;
                }
            }

            return handled ;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
            // The failed page is replaced with a blank one and a connection error is shown. The
            // platform calls this older form only for main-page failures.
            webView.loadUrl("about:blank");
            ConnectivityUtil.showConnectionError(getContext());
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
        {
            // Failures of subresources are ignored, so a single broken asset does not blank the
            // whole page.
            if (!request.isForMainFrame()) {
                return;
            }
            webView.loadUrl("about:blank");
            ConnectivityUtil.showConnectionError(getContext());
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
            // Prompt for login again when the stored credentials are missing or expired. They are
            // sent only to the host of the page this screen was opened with.
            String userName = CredentialStore.getUsername() ;
            String password = CredentialStore.getInstance().getPassword() ;

            // The host is compared without regard to case against the URL this screen was opened
            // with, not against the current page; a mismatch cancels the challenge.
            if(!host.equalsIgnoreCase(Uri.parse(url).getHost())) {
                handler.cancel();
            } else if(shouldSkipAuth(userName, password)) {
                // The challenge is not answered on this path; if login succeeds, onSessionExpired
                // reloads url, which can bring a fresh challenge.
                showRetryDialog(WebPageFragment.this);
            } else {
                handler.proceed(userName, password);
            }
        }

        private boolean shouldSkipAuth(String userName, String password) {
            // Passes 4 to isLoginExpired, a different argument from the 168 used in loadUrl.
            return CredentialStore.isLoginExpired(4L) || userName == null || password == null;
        }

        private void composeEmail (String toUrl){
            if(getActivity() != null) {
                EmailValidator.sendEmail(getActivity(), toUrl) ;
            }
        }

        private void dialPhone(String theGoodUrl, boolean isSms){
            // A detached fragment or an empty number is ignored; isSms picks the call-or-text
            // chooser over a direct call.
            if(getActivity() != null && !TextUtils.isEmpty(theGoodUrl)) {
                if (isSms) {
                    PhoneUtils.showCallOrText(getActivity(), theGoodUrl, null);
                } else {
                    PhoneUtils.callPhone(getActivity(), theGoodUrl);
                }
            }
        }

        private void sendSms(String theGoodUrl){
            if(getActivity() != null && !TextUtils.isEmpty(theGoodUrl))
            {
                PhoneUtils.sendSms(getActivity(), theGoodUrl);
            }
        }
    }

    @Override
    public void onSessionExpired() {
        // Reached through the retry prompt, which was given this fragment as listener; reloading
        // goes back through loadUrl, which checks expiry again.
        this.loadUrl(url) ;
    }

    @Override
    public void getInputView() {
        // This SessionListener callback opens the login prompt again.
        showRetryDialog(this) ;
    }

    @Override
    public void onLoggedOut() {
        // Logging out closes the whole hosting activity, not just this fragment.
        if (getActivity() != null){
            getActivity().finish();
        }
    }

    public interface PageLoadListener
    {
        /**
         * title is never null: either the chosen page title or "Web Page"; url is whatever the
         * WebView reports and may be null.
         */
        void onTitleResolved(String title, String url);
    }
}
