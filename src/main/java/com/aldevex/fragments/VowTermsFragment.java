/*
 * Shows the vow terms of use in a WebView with accept and decline buttons and reports the user's
 * choice through TermsListener. newInstance attaches the listener directly instead of through the
 * arguments and retains the instance, so the listener field survives recreation. Accept and
 * decline call the listener and then dismiss; cancelling the dialog reports onCancelled. A footer
 * shows a contact number taken from preferences or configuration.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.util.MlsSwitcher;

import java.util.Locale;

public class VowTermsFragment extends BaseDialogFragment {

	public static final String TAG = VowTermsFragment.class.getSimpleName();
	
	/**
	 * Shows the bar only while progress is strictly between 0 and 100: at 45 it is visible, while
	 * at 0 or 100 it becomes INVISIBLE, which keeps its space in the layout.
	 */
	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress > 0 && newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
				
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	protected TermsListener listener;

    /**
     * The Bundle stays empty; the listener is held only in a field, so it is kept by retaining the
     * instance rather than by the saved arguments.
     */
    public static VowTermsFragment newInstance(TermsListener listener) {
    	VowTermsFragment fragment = new VowTermsFragment();
    	
    	final Bundle args = new Bundle();

        fragment.setArguments(args);
        fragment.setListener(listener);
        fragment.setRetainInstance(true);

        return fragment;
    }
    
    @Override
    public int getFallbackStyle() {
    	return -9999;
    }
    
    @Override
    public int getPrimaryStyle() {
    	return -9999;
    }
    
    @Override
    public int getTitleResId() {
        return R.string.vow_agreement_title;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    	super.onCancel(dialog);
    	
    	// With no listener set, cancelling only dismisses and the caller is not told.
    	if (listener != null) {
    		listener.onCancelled();
    	}
    }
    
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        
        rootView = inflater.inflate(R.layout.fragment_vow_terms_of_use, container, false);
        
        if (rootView != null) { 	
        	progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        	WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        	
        	// load website
        	webView.setWebViewClient(new WebViewClient());
        	// Progress callbacks use progressBar, which is assigned above before any page starts
        	// loading.
        	webView.setWebChromeClient(new ProgressChromeClient());
        	
        	String url = AppConfig.getInstance().getString("mraVowTermsUrl");
        	// If no mraVowTermsUrl is configured, nothing is loaded and the web view stays blank.
        	if (url != null) {
        		webView.loadUrl(url);
        	}
        	
	        // accept terms button
	        View btnAccept = (View) rootView.findViewById(R.id.btn_accept);
	        if (btnAccept != null) {
		        btnAccept.setOnClickListener(new View.OnClickListener() {
			        	 @Override
			             public void onClick(View v) {
			                 // With no listener set, the button does nothing and the dialog stays
			                 // open; the same holds for decline.
			                 if (listener != null) {
			                	 listener.onAccepted();
			                	 dismissOrPop();
			                 }
			             }
			        });
		        }
	        
	        // decline terms button
	        View btnDecline = (View) rootView.findViewById(R.id.btn_decline);
	
	        if (btnDecline != null) {
	        	 btnDecline.setOnClickListener(new View.OnClickListener() {
		        	 @Override
		             public void onClick(View v) {
		                 if (listener != null) {
		                	 listener.onDeclined();
		                	 dismissOrPop();
		                 }
		             }
		        });
	        }
	
	        // set telephone
	        TextView questionsText = (TextView) rootView.findViewById(R.id.questions_call_text);
	        if (questionsText != null) {
	        	AppConfig config = AppConfig.getInstance();
				String agencyNumber = config.getString("AgencyPhoneNumber");

				// get agent number, or fall back to the office or agency number
				SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
				// The agentPhoneNumber preference comes first; when it is absent, the number comes
				// from MlsSwitcher's getCurrentMlsDetail if mraOfficeBrandingEnabled is set, and
				// otherwise from AgencyPhoneNumber.
				String phoneNumber = prefs.getString("agentPhoneNumber", null);
				if (phoneNumber == null) {
	                // check for mls agent number
	                if (config.getBoolean("mraOfficeBrandingEnabled")) {
	                    phoneNumber = MlsSwitcher.getInstance().getCurrentMlsDetail();
	                } else {
	                    phoneNumber = agencyNumber;
	                }
				}

                // questions_call_number is used as a format pattern and filled with the chosen
                // number under the default locale.
                questionsText.setText(String.format(Locale.getDefault(), getResources()
                        .getString(R.string.questions_call_number), phoneNumber));
	        }

        }
        return rootView;
    }

    
    @Override
    public String onHomeSpotterError() {
    	return TAG;
    }
    
    public void setListener(TermsListener listener) {
    	this.listener = listener;    	
    }
    
    protected ProgressBar progressBar;
    protected View rootView;

    
    public interface TermsListener {
    	void onAccepted();
    	void onDeclined();
        void onCancelled();
    }
}
