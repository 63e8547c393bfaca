/*
 * Login screen for agent accounts, filled in from the "APP_PREFS" preferences. The login button
 * stores the typed credentials in fields and runs LoginTask, which calls AgentSessionManager.login
 * off the main thread and passes any exception to onLoginResult. Success stores or clears the
 * remembered password and finishes with RESULT_OK. ExpiredSubscriptionException codes 0, 1 and 2
 * open the trial start, expired trial or expired subscription screens, and onActivityResult
 * finishes or logs out when the first two return. The destroyed flag keeps a late task result from
 * touching a dead activity, and isAgentRole decides whether the cancel and back actions can leave
 * the app.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;

public class AgentLoginActivity extends BaseActivity {
	
	private static final String TAG = AgentLoginActivity.class.getSimpleName();
	
	/**
	 * Captured on the main thread when the button is clicked, then read by the background login
	 * and by onLoginResult.
	 */
	private String username;
	private String password;
	private ProgressDialog progressDialog;
	private boolean rememberPassword = false;
	/**
	 * Set in onDestroy; LoginTask checks it before delivering the result.
	 */
	private boolean destroyed = false;
	/**
	 * Agent-role users cannot cancel, and back sends them to the home screen.
	 */
	private boolean isAgentRole = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent_login);
		
		ImageView logo = (ImageView) findViewById(R.id.logo);
		if (logo != null) {
			// A value of 0 means no logo is configured, so the layout's own image stays.
			int resource = AppConfig.getInstance().getInt("mraLoginLogo"); 
			if (resource != 0) {
				logo.setImageResource(resource);
			}
		}
		
		SharedPreferences prefs = getSharedPreferences("APP_PREFS", 0);
		
		// The expired trial screen is opened on top at once, while this screen still finishes its
		// setup underneath.
		if (getIntent() != null && getIntent().getBooleanExtra("expiredTrial", false)) {
			Intent intent = new Intent(this, ExpiredTrialActivity.class);
			intent.putExtra("trialEmail", prefs.getString("agentEmail", ""));
			startActivity(intent);
		}
		
		final TextView usernameView = (TextView) findViewById(R.id.username);
		final TextView passwordView = (TextView) findViewById(R.id.password);
		
    	usernameView.setText(prefs.getString("username", ""));
    	
		AppConfig config = AppConfig.getInstance();
		if (config.getBoolean("mraSavePassword")) {
			View view = findViewById(R.id.save_password_layout);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
			// Empty when the user chose not to remember it, because onLoginResult writes "" in
			// that case.
			String password = prefs.getString("savedPassword", "");
			passwordView.setText(password);
			CheckBox checkbox = (CheckBox) findViewById(R.id.save_password_checkbox);
			if (checkbox != null) {
				checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						rememberPassword = isChecked;
					}
				});
				// Checking the box fires the listener, which keeps rememberPassword in step. With
				// no saved password the box stays unchecked, no callback fires and
				// rememberPassword keeps its default of false.
				checkbox.setChecked(!TextUtils.isEmpty(password));
			}
		}
		
		Button loginButton = (Button) findViewById(R.id.btn_login);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// The username is trimmed but the password is not, so spaces in a password are
				// kept.
				username = usernameView.getText().toString().trim();
				password = passwordView.getText().toString();
				
				if (TextUtils.isEmpty(username)) {
					showError("Please enter your username", false);
				} else if (TextUtils.isEmpty(password)) {
					showError("Please enter your password", false);
				} else {
					LoginTask task = new LoginTask();
					task.execute();
				}
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		if (cancelButton != null) {
			// The saved role takes priority when the layout has a cancel button; otherwise, in the
			// else branch, interface version 2 is what marks a non-agent user.
			isAgentRole = "agent".equals(prefs.getString("role", ""));
			cancelButton.setVisibility(isAgentRole ? View.GONE : View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = getIntent();
		            // The launching intent is passed back as the result data.
		            setResult(Activity.RESULT_CANCELED, data);
		            finish();
				}
			});
		} else {
			isAgentRole = AppConfig.getInstance().getInt("mraAppInterfaceVersion") != 2;
		}
		
	}
	
	/**
	 * The exception is returned instead of thrown, so onPostExecute can handle it on the main
	 * thread.
	 */
	class LoginTask extends AsyncTask<String, Long, Exception> {
		 
        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialog.show(AgentLoginActivity.this, "", getString(R.string.authenticating));
        }

		@Override
		protected Exception doInBackground(String... args) {
			Exception error = null;
        	try {
        		AgentSessionManager.getInstance().login(username, password);
        	} catch (IOException | AldeVexException e) {
        		error = e;
        	}
			return error;
		}
         
        @Override
        protected void onPostExecute(Exception error) {
        	// Without this check, a result arriving after onDestroy would dismiss dialogs and
        	// start activities on a destroyed activity.
        	if (!destroyed) {
        		onLoginResult(error);
        	}
        }
    }

    protected void onLoginResult(Exception error) {
    	
    	// The progress dialog is dismissed first on every outcome.
    	dismissAlert();
    	
    	if (error == null) {
    		
    		if (AppConfig.getInstance().getBoolean("mraSavePassword")) {
    			SharedPreferences.Editor editor = getSharedPreferences("APP_PREFS", 0).edit();
    			// An unchecked box stores an empty string, so the next launch shows an empty
    			// password field and an unchecked box.
    			editor.putString("savedPassword", rememberPassword ? password : "");
    			editor.apply();
    		}
    		setResult(Activity.RESULT_OK);
    		finish();
    		
    	} else if (error instanceof ExpiredSubscriptionException) {
			ExpiredSubscriptionException e = (ExpiredSubscriptionException) error;
			// Code 0: trial not started; code 1: trial ended; code 2: subscription expired. Any
			// other code only dismisses the dialog.
			if (e.getErrorCode() == 0) {
				// trial not started yet
				Intent startTrialIntent = new Intent(AgentLoginActivity.this, StartTrialActivity.class);
				startTrialIntent.putExtra("trialEmail", e.getEmailAddress());
				startTrialIntent.putExtra("username", username);
				// Request 7 is handled in onActivityResult: RESULT_OK finishes this screen as a
				// successful login.
				startActivityForResult(startTrialIntent, 7);
			} else if (e.getErrorCode() == 1) {
				// trial ended
				Intent trialExpired = new Intent(AgentLoginActivity.this, ExpiredTrialActivity.class);
				trialExpired.putExtra("trialEmail", e.getEmailAddress());
				startActivityForResult(trialExpired, 6);
			} else if (e.getErrorCode() == 2) {
				// subscription expired
				Intent trialExpired = new Intent(AgentLoginActivity.this, ExpiredSubscriptionActivity.class);
				trialExpired.putExtra("trialEmail", e.getEmailAddress());
				// Not started for a result, so the login screen stays underneath without any
				// follow-up.
				startActivity(trialExpired);
			}
		} else {
    		showError(error.getMessage(), false);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request 6 always logs out, whatever the result. Request 7 counts as a login only with
    	// RESULT_OK. Other codes go to the base class.
    	switch (requestCode) {
    		case 6:
    			// returning from the expired trial screen
    			AgentSessionManager.getInstance().logout();
    			break;
    		case 7:
    			if (resultCode == Activity.RESULT_OK) {
    				// we started the trial, continue logging in
    				setResult(Activity.RESULT_OK);
    		    	finish();
    			} else {
    				// trial was not started, log out
    				AgentSessionManager.getInstance().logout();
    			}
    			break;
    		default:
    			super.onActivityResult(requestCode, resultCode, data);
    			break;
    	}
    }
	
	@Override
    public void dismissAlert() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
    }
	
	@Override
	protected void onDestroy() {
		// Set before the dialog is dismissed, so a task finishing later sees the flag and skips
		// onLoginResult.
		destroyed = true;
		dismissAlert();
		progressDialog = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// For agent users, the home screen is opened with new-task and clear-task flags, so back
		// leaves the app instead of showing a screen behind the login.
		if (isAgentRole) {
			// return to the home screen
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(startMain);
		}
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

}
