/*
 * Drives the vow registration flow inside a retained dialog. createContentView picks the first
 * step: logged-out users get the choice buttons, logged-in but unregistered users trigger
 * LoginCheckTask, and a message shown earlier is restored from the pending fields. Both background
 * tasks read credentials from the APP_PREFS preferences and call LoginService or VowService. They
 * report back on the main thread through showLoading, showErrorMessage, showNextSteps or onResult.
 * onResult either finishes through finishVow, which posts the VowAccountEvent on AppEventBus, or
 * shows the terms dialog and then sends the verification email. preferences is set in onCreate, so
 * neither task can start before onCreate has run.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.FilterCriteria;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.user.SessionManager;
import com.aldevex.http.LoginService;
import com.aldevex.http.VowService;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.VowFilterUtil;
import com.aldevex.widgets.ProgressTextView;

import java.io.IOException;

public class VowLoginFragment extends AccountChoiceFragment{
	protected static final String TAG3 = VowLoginFragment.class.getSimpleName();
	
	protected SharedPreferences preferences;
	protected LoginCheckTask loginTask;
	protected RegistrationEmailTask registrationTask;
    private VowAccountEvent vowAccountEvent;
    /**
     * Together with pendingMessageResId, this remembers the last next-step message so a view
     * rebuilt on the retained instance can show it again; a resource id of 0 means no message has
     * been shown yet.
     */
    private boolean pendingRetry;
    private int pendingMessageResId = 0;

    public static VowLoginFragment newInstance(VowAccountEvent event) {
    	final VowLoginFragment frag = new VowLoginFragment();
    	final Bundle args = new Bundle();
    	args.putParcelable("eventObject", event);
    	frag.setArguments(args);
    	// Retaining the instance keeps the fields, including the pending message state, across
    	// activity recreation.
    	frag.setRetainInstance(true);
    	
    	return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	preferences = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    }
        
    @Override
    protected void getInputView() {  	      
    	// The event may stay null here; finishVow then creates one with null criteria before
    	// posting.
    	if(getArguments() != null)
            vowAccountEvent = (VowAccountEvent) getArguments().getParcelable("eventObject");
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        
        rootView = inflater.inflate(R.layout.dialog_vow_login, container, false);
        
        if (rootView != null) {

            // A non-zero id means showNextSteps already ran for this instance, so the earlier step
            // is replayed instead of starting a new check.
            if(pendingMessageResId != 0) {
                // restore the message shown before the view was recreated
                showNextSteps(pendingRetry, pendingMessageResId);
            } else {
                // When the user is logged in and already registered, neither branch runs and the
                // layout is shown as inflated.
                if (!SessionManager.isLoggedIn()) {
                    bindButtons();
                } else if (!VowFilterUtil.isVowRegistered()) {
                    // check login
                    loginCheck();
                }
            }

            // set up buttons
            View btnResend = (View) rootView.findViewById(R.id.btn_vow_resend_email);
            if (btnResend != null) {
                btnResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resend always passes true, so success shows vow_email_sent_message with
                        // the resend button hidden.
                        sendVerificationEmail(true);
                    }
                });
            }

            View btnOK = (View) rootView.findViewById(R.id.btn_vow_okay);
            if (btnOK != null) {
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissOrPop();
                    }
                });
            }
        }
        
        return rootView;
    }
    
    @Override
    public int getTitleResId() {
        return R.string.vow_login_title;
    }
    
    @Override
    public void onResult(boolean isRequired) {

    	// Registration status comes from VowFilterUtil; when registered, the flow finishes with
    	// mode 0.
    	if (VowFilterUtil.isVowRegistered()) {
    		// done!
    		finishVow(true);

    	} else {
    		AppConfig config = AppConfig.getInstance();
    		
    		// When mraShowRegistrationFinishedAlert is set, the dialog simply closes and no event
    		// is posted on this path.
    		if (!config.getBoolean("mraShowRegistrationFinishedAlert")) {
        		// show registration info, if needed
        		if (config.getBoolean("mraRequireTermsOnRegistration") && !isRequired) {
        			// Terms appear only when mraRequireTermsOnRegistration is set and isRequired
        			// is false; LoginCheckTask always passes false. Accepting sends the email with
        			// the sent message, while declining or cancelling closes this dialog.
        			VowTermsFragment terms = VowTermsFragment.newInstance(new VowTermsFragment.TermsListener() {
        				@Override
        				public void onDeclined() {
        					dismissOrPop();
        				}
        				
						@Override
						public void onCancelled() {
							dismissOrPop();
						}
						
						@Override
						public void onAccepted() {
							sendVerificationEmail(true);
						}
        			});
        			FragmentUtil.showFragment(getFragmentManager(), terms);

        		} else {
        			// they've accepted the terms, or we don't need it
                    showNextStep(true);
        		}
        		
    		} else {
    			dismissOrPop();
    		}
    	}
    	
    }

	@Override
	public void dismissChoice() {
		finishVow(false);
	}

    /**
     * The event from newInstance is reused and its mode is set before posting: 0 after a finished
     * registration, 1 when the choice is dismissed.
     */
    protected void finishVow(boolean result){
        if (vowAccountEvent == null) {
            vowAccountEvent = new VowAccountEvent((FilterCriteria) null);
        }
        vowAccountEvent.setMode(result ? 0 : 1);
        AppEventBus.postEvent(vowAccountEvent);

        dismissOrPop();
    }

    protected void showNextStep(boolean allowRetry) {
        showNextSteps(allowRetry, R.string.vow_next_step_text);
    }

    /**
     * Swaps the register container for the next-steps container and shows resend only when
     * allowRetry is true.
     */
    protected void showNextSteps(boolean allowRetry, int resId) {
        if (rootView != null) {
            View steps = rootView.findViewById(R.id.vow_next_steps_container);
            if (steps != null) {
                steps.setVisibility(View.VISIBLE);
            }

            View register = rootView.findViewById(R.id.vow_login_register_container);
            if (register != null) {
                register.setVisibility(View.GONE);
            }

            View btnResend = (View) rootView.findViewById(R.id.btn_vow_resend_email);
            if (btnResend != null) {
                btnResend.setVisibility(allowRetry ? View.VISIBLE : View.GONE);
            }

            TextView resText = (TextView) rootView.findViewById(R.id.vow_next_step_text);
            if (resText != null) {
                resText.setText(resId);
            }

            // Saved so createContentView can replay this exact message after the view is
            // recreated; nothing is saved if rootView is null.
            pendingMessageResId = resId;
            pendingRetry = allowRetry;
        }
    }

    /**
     * Falls back to the stored username when no email is saved; with neither saved, an empty
     * string is sent.
     */
    protected void sendVerificationEmail(boolean showSent) {
        String email = preferences.getString("email", "");
        if (TextUtils.isEmpty(email)) {
            // try logging in by username
            email = preferences.getString("username", "");
        }
        String password = preferences.getString("password", "");

        registrationTask = new RegistrationEmailTask(showSent);
        registrationTask.execute(email,  password);
    }

    /**
     * Uses the same credential lookup as sendVerificationEmail; the outcome is handled in
     * LoginCheckTask.onPostExecute.
     */
    protected void loginCheck() {
        String email = preferences.getString("email", "");
        if (TextUtils.isEmpty(email)) {
            // try logging in by username
            email = preferences.getString("username", "");
        }
        String password = preferences.getString("password", "");

        loginTask = new LoginCheckTask();
        loginTask.execute(email,  password);
    }

    protected void showLoading(boolean isShown) {
        showLoadingMessage(isShown, R.string.vow_checking_account_status);
    }

    protected void showLoadingMessage(boolean isShown, int resId) {
        // Checks both rootView and an attached activity, since AsyncTask callbacks can arrive
        // after the fragment has been detached.
        if (rootView != null && getActivity() != null) {
            ProgressTextView progress = (ProgressTextView) rootView.findViewById(R.id.vow_request_loading);
            if (progress != null) {
                progress.setVisibility(isShown ? View.VISIBLE : View.GONE);
                progress.setText(getStringOrNull(resId));
            }

            // Both containers are hidden while loading and are not restored when loading ends, so
            // callers follow up with showNextSteps, an error or onResult.
            if (isShown) {
                View steps = rootView.findViewById(R.id.vow_next_steps_container);
                if (steps != null) {
                    steps.setVisibility(View.GONE);
                }

                View register = rootView.findViewById(R.id.vow_login_register_container);
                if (register != null) {
                    register.setVisibility(View.GONE);
                }
            }

        }
    }

	/**
	 * Runs the email request off the main thread; the Boolean result is true only when the
	 * response status contains "success".
	 */
	class RegistrationEmailTask extends AsyncTask<String, Void, Boolean> {

        private boolean showSentMessage;

		public RegistrationEmailTask(boolean showSent){
            this.showSentMessage = showSent;
        }

		@Override
		protected void onPreExecute() {
			showLoadingMessage(true, R.string.vow_sending_email);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return sendEmail(params);
		}

		protected Boolean sendEmail(String... params) {
			String username = params[0];
			String password = params[1];
			VowService service = new VowService();
			ResponseStatus response = new ResponseStatus();
			// Exceptions are printed and swallowed, leaving the default ResponseStatus created
			// above to decide the result.
			try {
				response = service.requestVowAccess(username, password);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (AldeVexException e) {
				e.printStackTrace();
			}
			// A substring match: any status that contains "success" counts, and a null response or
			// null status counts as failure.
			return (response != null && response.getStatus() != null && response.getStatus().contains("success"));
		}

		@Override
		protected void onPostExecute(Boolean successful) {
            // The same progress view was showing the sending text; showLoading(false) hides it.
            showLoading(false);

            if (successful) {
                // show next steps
                if (showSentMessage) {
                    showNextSteps(false, R.string.vow_email_sent_message);
                } else {
                    showNextStep(false);
                }

                // track the event
                HsAnalytics.logEvent("account", "vow registration");

            } else {
                // show error
                showErrorMessage(getStringOrNull(R.string.vow_request_error), true);
            }
		}
	}

    /**
     * Returns a string resource id to show as an error, or 0 when the check passed.
     */
    class LoginCheckTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return checkLogin(params);
        }

        // returns an error message resource, or 0 when there is no error
        protected Integer checkLogin(String... params) {
            String username = params[0];
            String password = params[1];

            try {
                LoginService service = new LoginService();
                Login login = service.login(username, password);
                // A null login result is reported the same way as an IOException.
                if (login == null) {
                    return R.string.network_problem;

                } else if ("error".equals(login.getStatus())) {
                    // handle the error message
                    if(login.getError().contains("account already exists")){
                        // An error that mentions "account already exists" gets the
                        // duplicate-registration message; any other error text gets the generic
                        // check error.
                        return R.string.vow_registration_duplicate;
                    }else
                    return R.string.vow_check_error;

                } else if ("success".equals(login.getStatus())) {
                    // Credentials are saved only on "success"; a status that is neither "error"
                    // nor "success" also reaches return 0, so onPostExecute proceeds with it too.
                    SessionManager.saveCredentials(username, password, login, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return R.string.network_problem;

            } catch (AldeVexException e) {
                e.printStackTrace();
                return R.string.vow_check_error;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            showLoading(false);

            // A non-zero resource id is shown as an error with retry; 0 re-enters onResult, which
            // checks registration again.
            if (result != 0) {
                showErrorMessage(getStringOrNull(result), true);

            } else {
                // logged in, proceed to the vow again
                onResult(false);
            }
        }
    }
}
