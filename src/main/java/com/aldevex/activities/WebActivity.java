/*
 * Shows one web page inside a WebView. The page address comes from the launch intent's
 * "com.aldevex.URL" extra, and it is loaded with extra request headers from AppConfig. If no
 * network is available, an error dialog is shown instead, and that dialog closes the screen.
 * PageViewClient catches links with the launch, geo and tel schemes and passes them to other
 * activities or to PhoneUtils. ChromeClient drives the progress bar and turns JavaScript alerts
 * into native dialogs. For a listing-edit address whose stored login has expired, nothing loads
 * until a SessionListener callback calls loadUrl. Back presses step back through the WebView
 * history before leaving the activity.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.auth.SessionListener;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.config.AppConfig;
import com.aldevex.helpers.NetworkHelper;
import com.aldevex.util.Logger;
import com.aldevex.util.PhoneUtils;

public class WebActivity extends BaseActivity implements SessionListener {
	protected static final String TAG = WebActivity.class.getSimpleName();
	/**
	 * Set once in onCreate from the address. It chooses the toolbar title, decides whether the
	 * login check runs before loading, and decides whether each loadUrl call logs an analytics
	 * event.
	 */
	boolean editListing;
	WebView webView;
	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web);

		// getStatusBarColor exists only from API 21, so older devices skip tintStatusBar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			tintStatusBar(getWindow().getStatusBarColor());
		}
		
		Bundle extras = getIntent().getExtras();
		// The address may be null. The checks below guard against null, but loadUrl passes the
		// value on unchanged.
		String url = extras.getString("com.aldevex.URL");
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PageViewClient());
		webView.setWebChromeClient(new ChromeClient());
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		
		// enable zoom for realist pages
		if (url != null && url.contains("realist")) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);    	
		}

		// This is a substring match, so the path counts wherever it appears in the address, query
		// string included.
		editListing = ( url != null && url.contains("mls-update/edit") );

		// find the Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			String title;
			if (editListing) {
				title = getString(R.string.edit_listing_title);
			} else {
				title = getString(R.string.web_page);
			}
			setTitle(title);
		}
		
		// When editing and CredentialStore reports expiry for the argument 4L, the page is not
		// loaded here. This activity is handed to promptForLogin as the listener, and
		// onSessionExpired later reloads the extra.
		if (editListing && CredentialStore.isLoginExpired(4L)) {
			promptForLogin(this);
		} else {
			loadUrl(url);
		}		
	}

	
    @Override
    protected void onPause() {
    	super.onPause();
    	
		if(webView != null){
			// Halts any load still in progress while the screen is not in the foreground.
			webView.stopLoading();
		}    	
    }
	    	    	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed here only when the WebView has history and the current address contains
	    // neither of two host markers. For those hosts, the key goes to the superclass without
	    // calling goBack here.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null)) {
	    	
	    	if(webView.canGoBack()){	    		
	    		String url = webView.getUrl();
	    		
	    		if(url != null && (url.contains("showings.com") || url.contains("transactiondesk"))){
	    			Logger.debug(TAG, "Ignoring back button special handling for showings.com URL");
	    		}
	    		else{
		        	webView.goBack();
		            return true;	    			
	    		} 	
	    		
	    	}
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}     	

    
	/**
	 * Any error ends the screen, because the dialog's only button calls finish.
	 */
	private void showError(String error){
		dismissAlert();

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.error));
    	builder.setMessage(error);
    	builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    	 public void onClick(DialogInterface dialog, int id) {
    	           finish();
    	      }
    	 });
		
		// Showing a dialog for a window that is already being torn down throws BadTokenException.
		// The exception is swallowed, so the message is simply dropped.
		if(!isFinishing()){
			try{
				builder.show();
			}
			catch(WindowManager.BadTokenException e){
				// the window may already be gone
			}
		}
	}
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The guard avoids calling finish a second time while the activity is already
                // finishing.
                if(!isFinishing()){
               	 	finish();    				
                }
                return true;
        }
        return true;
    }        

    
    @Override
    public void onBackPressed(){
    	// Walks back through the WebView history first, without the host exceptions that onKeyDown
    	// applies. Only when there is no history does the activity close.
    	if(webView != null && webView.canGoBack()){
    		webView.goBack();
    	}
    	else{
    		super.onBackPressed();
    	}
    }
    
    
    @Override
    public void onSessionExpired() {
    	// Reloads the address the activity was started with, not the WebView's current one, so any
    	// navigation inside the page is lost.
    	String url = getIntent().getExtras().getString("com.aldevex.URL");
    	loadUrl(url);
    }


	@Override
	public void getInputView() {
    	promptForLogin(this);
	}


	@Override
	public void onLoggedOut() {
    	finish();
	}
	
    private void loadUrl(String url) {
		// The edit-listing analytics event below is logged even when there is no network and only
		// the error dialog appears.
		if (NetworkHelper.isNetworkAvailable(this)) {
			// The second argument of WebView.loadUrl is the map of extra HTTP request headers, so
			// the headers from getUrlHeaders are sent with the request.
			webView.loadUrl(url, AppConfig.getInstance().getUrlHeaders(url));
		} else {
			showError(getString(R.string.network_problem));
		}

		if (editListing) {
			logEditListingEvent();
		}
    }

	private void logEditListingEvent() {
		// MLS Integration
		// Edit Listing From LDP
		HsAnalytics.logEvent("mls integration", "edit listing", "from ldp");
	}
	

    /* ---------------------------- INNER CLASSES ---------------------------- */


    public class PageViewClient extends WebViewClient {
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		// The page's own title replaces the toolbar title unless isLoadableTitle rejects it.
    		if (isLoadableTitle(view.getTitle())) {
    			setTitle(view.getTitle());
    		}
    	}
    	
    	/**
    	 * String.matches needs the whole title to match, hence the leading and trailing ".*". Null
    	 * titles, "about:blank" and any title containing either of the two domain patterns keep
    	 * the current title.
    	 */
    	private boolean isLoadableTitle(String title) {
    		// skip blank titles and titles of our own domains
    		return (title != null && 
    				!title.equals("about:blank") &&
    				!title.matches("(.*\\.mobilerealtyapps\\.com.*)|(.*\\.homespotter\\.com.*)"));
    	}
    	
    	// handles the custom schemes used by the loaded pages
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		
    		// Handle phone and other custom intent links
    		int colonIndex = url.indexOf(":");
    		// The scheme is the text before the first colon, so "tel:123" gives "tel".
    		String protocol = url.substring(0, colonIndex);
    		
    		// This one exact address is never loaded; it only produces a toast.
    		if(url.equals("http://www.bookashowing.com/?sua=Y")){
    			
    			Toast.makeText(WebActivity.this, "The main BAS site is currently unavailable", Toast.LENGTH_SHORT).show();
    			
    			return true;
    		}
    		else if(protocol.equals("launch")){

    			// Strips the "launch:" prefix and reads a second scheme from what remains. For
    			// example, "launch:https:…" leaves the text starting at "https" and opens it in
    			// another app with ACTION_VIEW.
    			url = url.substring(colonIndex + 1);
    			colonIndex = url.indexOf(":");
    			// A remainder with no colon gets an empty scheme, so it is consumed without
    			// opening anything.
    			protocol = colonIndex >= 0 ? url.substring(0, colonIndex) : "";
    			
    			// only http(s) targets are opened; the link is consumed either way
    			if(protocol.equals("http") || protocol.equals("https")){
        	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	    	startActivity(intent);
    			}
    			return true;
    			
    		}
    		else if(protocol.equals("geo")){
            	// The whole geo address goes to ACTION_VIEW, and the WebView never loads it.
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	startActivity(intent);
            	return true;
    		}
    		else if(protocol.equals("tel")){
    			
    			// Call the phone
    			
    			url = url.substring(colonIndex + 1);
    			
    			// Passes the text after "tel:" unchanged, so "tel:123" becomes "123".
    			PhoneUtils.callPhone(WebActivity.this, url);
		    	
		    	return true;
    		}
    		else{
    			
    			// Not a mapped protocol. Let the WebView load it
    			return false;
    		}
    	}
    }	
    
    
    public class ChromeClient extends WebChromeClient {
    	@Override
    	public void onProgressChanged(WebView view, int progress) {
    		// The bar is visible only strictly between 0 and 100. It stays hidden before a load
    		// starts and once the load completes.
    		progressBar.setVisibility(progress > 0 && progress < 100 ? View.VISIBLE : View.INVISIBLE);

    		progressBar.setProgress(progress);
    	}

    	@Override
    	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    		// Returning true means the WebView waits on the JsResult. The OK button calls confirm
    		// and a cancel calls cancel, and either one lets the page's script continue.
    		AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
    		builder.setMessage(message);
    		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				result.confirm();
    			}
    		});
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				result.cancel();
    			}
    		});
    		builder.show();
    		return true;
    	}
    }    
}
