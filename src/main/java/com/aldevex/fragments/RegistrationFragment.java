/*
 * Builds a registration form at runtime from the configured field list, checks what the user
 * typed, and sends it to the registration URL on a background task. Each field's layout is kept in
 * fieldLayouts under its urlParameter. Validation, saving state and submission all look fields up
 * through that map. formData carries typed text across recreation. registrationData holds the
 * checked values between submitRegistration and the terms dialog's acceptance. When the server
 * accepts the request, credentials are written to the APP_PREFS shared preferences and a finished
 * dialog may be shown. The result then goes either to the callback or to an event on AppEventBus.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.http.StatusService;
import com.aldevex.models.ResponseStatus;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.VowFilterUtil;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for the handling the display of a form for collecting user
 * information from a new user that wants to register for a user account. This
 * fragment is generated dynamically based on the configuration of the
 * application.
 *
 */
public class RegistrationFragment extends BaseDialogFragment {
	public static final String TAG = RegistrationFragment.class.getSimpleName();

	/**
	 * Maps server parameters to their corresponding form field objects
	 */
	protected HashMap<String, TextInputLayout> fieldLayouts;

	/** Maps the server parameter to the corresponding user input value */
	protected HashMap<String, String> formData = new HashMap<String, String>();

	/** Configuration object */
	protected AppConfig config;

	/** Task responsible for the registration process */
	protected RegistrationTask registrationTask;

	/** Data that will be sent to the server for registration */
	protected HashMap<String, String> registrationData;

	/**
	 * Reference to the view that is used to display the registration form
	 */
	protected View rootView;

	/**
	 * When set, finishRegistration reports through this instead of posting an event, and
	 * submitRegistration may log the "vow registration" analytics label.
	 */
	protected VowFilterUtil.BooleanCallback callback;

	/**
	 * Stays null if the layout has no btn_register view, so every use of it is null-checked.
	 */
	protected ProgressButton submitButton;

	public RegistrationFragment() {
		// Created in the constructor, so onSaveInstanceState can iterate it even if no view was
		// ever built.
		fieldLayouts = new HashMap<String, TextInputLayout>();
	}

	/**
	 * @return a new {@link RegistrationFragment} object
	 */
	public static RegistrationFragment newInstance() {
		// Without a callback the fragment is not retained, and the result is posted on
		// AppEventBus.
		return newInstanceWithCallback(null);
	}

	public static RegistrationFragment newInstanceWithCallback(VowFilterUtil.BooleanCallback cb) {
		RegistrationFragment f = new RegistrationFragment();

		Bundle args = new Bundle();
		// The argument bundle is left empty, because all form setup comes from AppConfig.
		f.setArguments(args);

		// if used as a dialog, the fragment must survive on rotation for the
		// callback
		if (cb != null) {
			f.setCallback(cb);
			f.setRetainInstance(true);
			f.setAdjustForSoftInput(true);
		}

		return f;
	}

	@Override
	public int getFallbackStyle() {
		return R.id.user_account_fragment_container;
	}

	@Override
	public int getTitleResId() {
		return R.string.register;
	}

	@Override
	public String onHomeSpotterError() {
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// createContentView and collectFormData read the config, so they rely on onCreate having
		// run first.
		config = AppConfig.getInstance();
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = rootView = inflater.inflate(R.layout.fragment_register, container, false);

		if (view != null) {
			if (savedInstanceState != null) {
				// formData is restored before addRegistrationFields runs, so the rebuilt fields
				// can be filled from it.
				formData = (HashMap<String, String>) savedInstanceState.getSerializable("formData");
			}

			// hide the view header if we're in alert style
			if (isAlertStyle()) {
				View header = view.findViewById(R.id.view_header);
				if (header != null) {
					header.setVisibility(View.GONE);
				}
			}

			// add the fields to the layout along with any data that was
			// previously entered
			ArrayList<Bundle> fields = config.getBundleList("mraUserRegistrationFieldList");
			// With no configured field list the form is shown without input fields.
			if (fields != null) {
				addRegistrationFields(fields, view);
			}

			// add listener to the button to begin the registration process
			submitButton = (ProgressButton) view.findViewById(R.id.btn_register);
			if (submitButton != null) {
				submitButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View button) {
						submitRegistration();
					}
				});
			}
		}

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hands any pending registration task to TaskUtils.cancelTask whenever the fragment stops,
		// so leaving the screen ends the request started from it.
		TaskUtils.cancelTask(registrationTask, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		// update formData
		for (Entry<String, TextInputLayout> entry : fieldLayouts.entrySet()) {
			TextInputLayout layout = entry.getValue();
			if (layout != null && layout.getEditText() != null) {
				// Untrimmed text is saved under each field's urlParameter, the same key
				// addRegistrationFields uses to refill the field.
				formData.put(entry.getKey(), layout.getEditText().getText().toString());
			}
		}

		outBundle.putSerializable("formData", formData);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// hide the keyboard if visible
		KeyboardHelper.hideKeyboard(rootView);
	}

	public void setCallback(VowFilterUtil.BooleanCallback callback) {
		this.callback = callback;
	}

	/**
	 * Adds all of the fields required for the registration process to the
	 * dialog layout
	 *
	 * @param fields The list of fields that should be added to the dialog layout
	 */
	protected void addRegistrationFields(ArrayList<Bundle> fields, View view) {
		// get the layout that's used to hold the fields
		ViewGroup registerFieldLayout = (ViewGroup) view.findViewById(R.id.registration_fields);

		// iterate through each of the fields and add it to the layout
		for (int i = 0; i < fields.size(); i++) {
			// The loop index also drives the view id, so a skipped bundle still uses up a number.
			// For example, if the second bundle has no urlParameter, the third still gets id 3.
			Bundle fieldData = fields.get(i);

			// the url parameter is required
			String urlParameter = fieldData.getString("urlParameter");
			if (urlParameter != null) {
				// Ids start at 1, and the layout is marked save-enabled so its state can be
				// restored by id.
				TextInputLayout fieldLayout = createFieldLayout(i + 1, fieldData.getString("displayName"));
				registerFieldLayout.addView(fieldLayout);

				// update the field data
				EditText field = fieldLayout.getEditText();
				// This returns rather than continues: no later fields are added, and this field is
				// never put into fieldLayouts.
				if (field == null) return;

				// using onSaveInstanceState, we want to make sure that if user
				// navigates away, any inputted data is stored
				if (formData.containsKey(urlParameter)) {
					// Saved text is applied before the input type is changed.
					field.setText(formData.get(urlParameter));
				}

				// update the input type of the field
				String inputType = fieldData.getString("inputType");
				String autocorrect = fieldData.getString("autoCorrectType");
				String cap = fieldData.getString("capType");

				// New flags are combined with the input type the inflated layout already has, not
				// set in place of it.
				field.setInputType(applyInputFlags(field.getInputType(), inputType, autocorrect, cap));

				// the ime type controls what the next button on the keyboard
				// will be
				String type = fieldData.getString("returnKeyType");
				if (type != null) {
					field.setImeOptions(applyImeOptions(field.getImeOptions(), type));
				}

				// If two bundles share a urlParameter, only the later layout stays in the map,
				// though both remain on screen.
				fieldLayouts.put(urlParameter, fieldLayout);
			}
		}
	}

	protected TextInputLayout createFieldLayout(int index, String displayName) {
		// The layout is inflated with no parent so the caller can add it to the fields container
		// itself.
		TextInputLayout fieldLayout = (TextInputLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.view_text_input_layout, null, false);
		fieldLayout.setHint(displayName);
		fieldLayout.setId(index);
		fieldLayout.setSaveEnabled(true);
		return fieldLayout;
	}

	/**
	 * Returns the given flags with class, variation and text flags ORed in or cleared. An unknown
	 * inputType adds nothing, and an unknown autocorrect or capitalisation value leaves those
	 * flags alone. Example: "email", null, "words" gives class text with the email variation,
	 * auto-correct cleared and CAP_WORDS set.
	 */
	protected int applyInputFlags(int flags, String inputType, String autoCorrect, String autoCapitalize) {
		if (inputType == null || inputType.equalsIgnoreCase("default")) {
			flags |= InputType.TYPE_CLASS_TEXT;
		} else if (inputType.equalsIgnoreCase("email")) {
			flags |= InputType.TYPE_CLASS_TEXT;
			flags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		} else if (inputType.equalsIgnoreCase("number")) {
			flags |= InputType.TYPE_CLASS_NUMBER;
		} else if (inputType.equalsIgnoreCase("name")) {
			flags |= InputType.TYPE_CLASS_TEXT;
			flags |= InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
		} else if (inputType.equalsIgnoreCase("password")) {
			flags |= InputType.TYPE_CLASS_TEXT;
			flags |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		} else if (inputType.equalsIgnoreCase("phone")) {
			flags |= InputType.TYPE_CLASS_PHONE;
		}

		if (autoCorrect == null || autoCorrect.equalsIgnoreCase("no")) {
			flags &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		} else if (autoCorrect.equalsIgnoreCase("yes")) {
			flags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		}

		if (autoCapitalize == null || autoCapitalize.equalsIgnoreCase("none")) {
			// A null or "none" value clears all three capitalisation flags. Only "words" and
			// "sentences" can set one.
			flags &= ~InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			flags &= ~InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			flags &= ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		} else if (autoCapitalize.equalsIgnoreCase("words")) {
			flags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		} else if (autoCapitalize.equalsIgnoreCase("sentences")) {
			flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}

		return flags;
	}

	/**
	 * returnKey must not be null; addRegistrationFields checks this. An unmatched value returns
	 * the options unchanged, and a match ORs its IME action onto the existing options.
	 */
	protected int applyImeOptions(int options, String returnKey) {
		if (returnKey.equalsIgnoreCase("next")) {
			options |= EditorInfo.IME_ACTION_NEXT;
		} else if (returnKey.equalsIgnoreCase("done")) {
			options |= EditorInfo.IME_ACTION_DONE;
		} else if (returnKey.equalsIgnoreCase("search")) {
			options |= EditorInfo.IME_ACTION_SEARCH;
		} else if (returnKey.equalsIgnoreCase("send")) {
			options |= EditorInfo.IME_ACTION_SEND;
		}

		return options;
	}

	/**
	 * Submits the registration for the user if the form is filled in correctly.
	 */
	protected void submitRegistration() {
		// dismiss the keyboard if it is visible
		KeyboardHelper.hideKeyboard(rootView);

		// validate the fields and gather the results into a map that will be
		// sent to the server
		registrationData = collectFormData();

		// A null result means a field error or an alert is already showing, so nothing is sent or
		// logged.
		if (registrationData != null) {
			// if required, display the terms first
			if (config.getBoolean("mraRequireTermsOnRegistration")) {
				// With terms required, the task is not started here; showTermsDialog starts it
				// once the user accepts.
				showTermsDialog();
			} else {
				startRegistrationTask(registrationData);
			}

			// only log the event if the registration data is correct
			String label = null;
			// The VOW label needs both a callback and a non-empty terms URL. Anything else is
			// logged as "register".
			if (callback != null && !TextUtils.isEmpty(config.getString("mraVowTermsUrl"))) {
				label = "vow registration";
			} else {
				label = "register";
			}
			HsAnalytics.logEvent("account", label);
		}
	}

	/**
	 * Validates the form fields and gathers all of the data that should be sent
	 * to the server.
	 *
	 * @return a {@link HashMap} with values gathered from the form, otherwise
	 * {@code null} if there is an issue with one or more values.
	 */
	private HashMap<String, String> collectFormData() {
		String password = null, password_repeat = null;
		boolean hasPhone = false;

		SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

		HashMap<String, String> data = new HashMap<String, String>();
		// These fixed parameters are in every request. agent_id starts as an empty string and is
		// replaced later only if a stored id exists.
		data.put("app", "android");
		data.put("market", String.valueOf(config.getNumber("mraMarketNumber")));
		data.put("agent_id", prefs.getString("agentId", ""));

		ArrayList<Bundle> fields = config.getBundleList("mraUserRegistrationFieldList");
		// Walks the configured list rather than fieldLayouts, so fields are checked in configured
		// order. Entries that never got a layout are skipped.
		for (Bundle fieldData : fields) {
			// retrieve the url parameter of the field
			String parameter = fieldData.getString("urlParameter");

			// retrieve the field object
			TextInputLayout layout = fieldLayouts.get(parameter);

			// if the field couldn't be found or there's no input field, skip
			// it
			if (layout == null || layout.getEditText() == null) {
				continue;
			}

			// retrieve the text and do basic validation
			EditText field = layout.getEditText();
			// Values are trimmed here, unlike the text kept in formData, so spaces alone count as
			// empty.
			String value = field.getText().toString().trim();

			// The first invalid field stops collection and takes focus. Later fields are not
			// checked, so only one field shows an error per attempt.
			if (!validateField(fieldData, layout, value)) {
				field.requestFocus();
				return null;
			}

			// ensure matching passwords
			if (parameter != null) {
				// The password names match in any case, but the phone suffix test is
				// case-sensitive. A non-empty "home_phone" or "mobile_phone" counts; an empty one
				// does not.
				if (parameter.equalsIgnoreCase("password")) {
					password = value;
				} else if (parameter.equalsIgnoreCase("password_repeat")) {
					password_repeat = value;
				} else if (parameter.endsWith("phone") && value.length() > 0) {
					hasPhone = true;
				}

				// the password_repeat field is only used for client-side
				// validation and isn't sent to the server
				if (!parameter.equalsIgnoreCase("password_repeat")) {
					// A field whose urlParameter is null is checked but never sent.
					data.put(parameter, value);
				}
			}
		}

		// The match is only checked when a password field exists. If there is no password_repeat
		// field, password_repeat stays null and the mismatch alert is shown.
		if (password != null && !password.equals(password_repeat)) {
			// ensure that both passwords match
			showAlert(R.string.warning, R.string.passwords_do_not_match);
			return null;
		} else if (config.getBoolean("mraRequireRegistrationPhone") && !hasPhone) {
			// ensure that a phone number has been entered
			showAlert(R.string.warning, R.string.missing_phone);
			return null;
		}

		String agentId = prefs.getString("agentId", null);
		// An empty stored id keeps the "" default from the start of the method.
		if (!TextUtils.isEmpty(agentId)) {
			data.put("agent_id", agentId);
		}

		return data;
	}

	protected boolean validateField(Bundle fieldData, TextInputLayout layout, String value) {
		String error = null;
		String displayName = fieldData.getString("displayName");
		String validationRoutine = fieldData.getString("validationRoutine");

		boolean validated = true;
		// Empty values skip the format checks, so an optional field may be left blank. Only
		// minValueLength can reject an empty value.
		if (value.length() > 0 && validationRoutine != null) {
			if ("email".equalsIgnoreCase(validationRoutine)) {
				validated = EmailValidator.isValid(value);
				error = validated ? null : getStringOrNull(R.string.invalid_email_address);
			} else if ("password".equalsIgnoreCase(validationRoutine)) {
				validated = isValidPassword(value);
				error = validated ? null : getStringOrNull(R.string.invalid_password);
			} else if ("phone".equalsIgnoreCase(validationRoutine)) {
				validated = PhoneUtils.isValidPhoneNumber(value, false) || matchesEmailField(value);
				error = validated ? null : getStringOrNull(R.string.invalid_phone);
			} else if ("zipcode".equalsIgnoreCase(validationRoutine)) {
				validated = isValidZipCode(value);
				error = validated ? null : getStringOrNull(R.string.invalid_zip_code);
			}
		}

		// getInt gives 0 when the key is absent, which means there is no minimum length.
		int minValue = fieldData.getInt("minValueLength");
		if (validated && minValue > 0) {
			// the minimum value constraint has been set so we want to make
			// sure that the field has a value with sufficient length.
			validated = value.length() >= minValue;
			// The message is the missing-field text followed by the display name, for example the
			// message plus " Email".
			error = validated ? null : getStringOrNull(R.string.missing_register_field) + " " + displayName;
		}

		if (!validated) {
			// A failing field always has a message here, because each failing branch sets one.
			layout.setError(error);
		} else {
			layout.setErrorEnabled(false);
		}

		return validated;
	}

	/**
	 * Checks the phone value against the value of the email field
	 */
	private boolean matchesEmailField(String phone) {
		// The lookup tries email_address first and then email_address_1. If neither exists, the
		// phone value fails this check.
		TextInputLayout layout = fieldLayouts.get("email_address");
		if (layout == null) {
			layout = fieldLayouts.get("email_address_1");
		}

		return layout != null && layout.getEditText() != null &&
				PhoneUtils.isTestAccount(phone, layout.getEditText().getText().toString());
	}

	protected boolean isValidPassword(String password) {
		// matches() needs the whole string to be 6 to 25 ASCII letters or digits. "abc123" passes,
		// while "abc12!" and any 26-character value fail.
		Pattern pattern = Pattern.compile("[a-zA-Z0-9]{6,25}");
		Matcher m = pattern.matcher(password);

		return m.matches();
	}

	protected boolean isValidZipCode(String zipCode) {
		// Exactly five digits are needed: "12345" passes, "1234" and "12345-6789" fail.
		Pattern pattern = Pattern.compile("[0-9]{5}");
		Matcher m = pattern.matcher(zipCode);

		return m.matches();
	}

	/**
	 * Executes the registration task that communicates with the server.
	 *
	 * @param data {@link Map} with values that will be sent to the server. This
	 * should be the output from {@link #collectFormData()}.
	 */
	protected void startRegistrationTask(Map<String, String> data) {
		// Each submit makes a new task and replaces the field, so onStop cancels only the most
		// recent one.
		registrationTask = new RegistrationTask(data);
		registrationTask.execute();
	}

	/**
	 * Updates stored information with information that will be used for
	 * authentication the next time the user launches the app.
	 *
	 * @param data The data that was submitted to the server
	 */
	protected void saveCredentials(Map<String, String> data, boolean skipAutoLogin) {
		// stores the user information for future validation
		SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		// Runs from the task's doInBackground, so these writes happen off the main thread. They go
		// through getActivity(), so the fragment must still be attached.
		SharedPreferences.Editor prefEditor = prefs.edit();

		// grab the email used to login
		String email = data.get("email_address");
		if (email == null) {
			// The same email key order as matchesEmailField is used here.
			email = data.get("email_address_1");
		}

		if (email != null) {
			prefEditor.putString("email", email);
		}

		String username = data.get("username");
		if (username != null) {
			prefEditor.putString("username", username);
		} else if (email != null) {
			// With no username field, the email is stored as the username.
			prefEditor.putString("username", email);
		}

		// the password is only stored when the user is logged in automatically
		String password = data.get("password");
		if (password != null && !skipAutoLogin) {
			prefEditor.putString("password", password);
		}

		// store the fullname of the user. First check if the fullname field was
		// submitted, otherwise look for the combination of first and last name
		String fullname = data.get("fullname");
		if (fullname == null) {
			String firstName = data.get("first_name");
			String lastName = data.get("last_name");

			// Both halves are needed. If first_name is present but last_name is missing, the pair
			// is replaced by fname and name. If either of those is missing too, no name parts are
			// stored.
			if (firstName == null || lastName == null) {
				firstName = data.get("fname");
				lastName = data.get("name");
			}

			if (firstName != null && lastName != null) {
				prefEditor.putString("firstName", firstName);
				prefEditor.putString("lastName", lastName);
				fullname = firstName + " " + lastName;
			}
		}

		if (fullname != null) {
			prefEditor.putString("fullName", fullname);
		}

		// we want to override the agent id if it is set
		String agentId = data.get("agentId");
		// agentId is the value doInBackground copied from the server response. When that is null,
		// the stored id is kept.
		if (agentId != null) {
			prefEditor.putString("agentId", agentId);

			try {
				AgentBranding.fetchAgent(agentId, false);
			} catch (IOException | AldeVexException e) {
				// A failed agent fetch is only logged and does not stop the credentials from being
				// saved.
				e.printStackTrace();
			}
		}

		// the user is only logged in when auto login isn't skipped
		prefEditor.putBoolean("loggedIn", !skipAutoLogin);

		// apply() commits the edits to memory at once and writes them to disk in the background.
		prefEditor.apply();
	}

	/**
	 * Displays an {@link AlertDialog} to the user after the account has been
	 * created.
	 *
	 * @param dialogMessage The message that should be displayed to the user in the dialog.
	 */
	protected void showRegistrationFinishedDialog(String dialogMessage, final boolean skipAutoLogin) {
		// The dialog is skipped only when the server sent no message and the config does not ask
		// for the finished alert.
		if (TextUtils.isEmpty(dialogMessage) && !config.getBoolean("mraShowRegistrationFinishedAlert")) {
			// if there is no dialog to show, finish!
			finishRegistration(!skipAutoLogin);
			return;
		}

		String titleMessage;
		if (!TextUtils.isEmpty(dialogMessage)) {
			// A server message is shown under the activation title.
			titleMessage = getStringOrNull(R.string.activate_account_title);
		} else {
			titleMessage = getStringOrNull(R.string.account_created_title);
			// Otherwise the configured VOW instruction text is shown under the account-created
			// title. If it is empty, the default activation title and message are used.
			dialogMessage = AppConfig.getInstance().getString("mraVowInstructionText");

			if (TextUtils.isEmpty(dialogMessage)) {
				titleMessage = getStringOrNull(R.string.activate_account_title);
				dialogMessage = getStringOrNull(R.string.activate_account_message);
			}
		}

		// build the dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		// The dialog cannot be cancelled, so its button is the only way to reach
		// finishRegistration.
		alert.setTitle(titleMessage).setMessage(dialogMessage).setCancelable(false)
				.setNeutralButton(getStringOrNull(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// finish the registration
						finishRegistration(!skipAutoLogin);
					}
				});

		alert.show();
	}

	protected void finishRegistration(boolean hasLoggedIn) {
		if (callback != null) {
			// The callback gets the terms-required config flag, not hasLoggedIn.
			callback.onResult(config.getBoolean("mraRequireTermsOnRegistration"));
		} else {
			AppEventBus.postEvent(new UserAccountEvent(UserAccountEvent.UserAccountAction.REGISTER,
					UserAccountEvent.UserAccountResult.SUCCESSFUL, hasLoggedIn));
		}

		// Only the alert-style presentation is closed here. Otherwise the fragment stays in place
		// and the event is left for others to act on.
		if (isAlertStyle()) {
			dismissOrPop();
		}
	}

	/**
	 * Displays the VOW terms dialog that has to be accepted in order to
	 * complete the registration process.
	 */
	protected void showTermsDialog() {
		VowTermsFragment fragment = VowTermsFragment.newInstance(new VowTermsFragment.TermsListener() {

			@Override
			public void onAccepted() {
				// we can assume that the user has accepted the terms and
				// start the registration process!
				registrationData.put("termsofuse", "1");
				// Adds the terms flag to the map kept by submitRegistration and sends it.
				// Declining or cancelling leaves that map unsent.
				startRegistrationTask(registrationData);
			}

			@Override
			public void onDeclined() {
			}

			@Override
			public void onCancelled() {
			}
		});
		FragmentUtil.showFragment(getFragmentManager(), fragment, new Pair[0]);
	}

	/**
	 * A background thread that communicates with the server to make a request
	 * to register a user account.
	 */
	public class RegistrationTask extends AsyncTask<Void, Void, String> {
		/** The variables that will be sent to the server for registration. */
		private Map<String, String> data;

		/** An optional message that will be informing the user about next steps. */
		private String dialogMessage = null;

		/** Indicates if we want to manually log in the user */
		private boolean skipAutoLogin = false;

		/**
		 * Creates a new {@link RegistrationTask}.
		 *
		 * @param data The values that should be sent to the registration url.
		 */
		public RegistrationTask(Map<String, String> data) {
			// The map is held by reference, so the agentId put in doInBackground also lands in the
			// fragment's registrationData.
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			if (submitButton != null) {
				// Runs on the main thread before doInBackground, so the button shows loading for
				// the whole request.
				submitButton.updateLoading(true, "Submitting registration...");
			}
		}

		@Override
		protected String doInBackground(Void... voids) {
			String errorMessage = null;
			String registrationUrl = config.getString("mraUserRegistrationUrl");

			StatusService statusService = new StatusService();
			try {
				// send off the request for registration
				ResponseStatus responseStatus = statusService.fetchStatus(registrationUrl, data);

				if (responseStatus != null) {
					// The status must be exactly "success"; any other value, or null, is handled
					// as an error.
					if (responseStatus.getStatus() != null && responseStatus.getStatus().equals("success")) {
						dialogMessage = responseStatus.getDialogMessage();
						skipAutoLogin = responseStatus.shouldSkipAutoLogin();

						// update the agent id based on the response from the server
						data.put("agentId", responseStatus.getAgentId());

						// store information from server that can be used for login
						saveCredentials(data, skipAutoLogin || config.getBoolean("mraRequireManualLogin"));
					} else {
						// The server's error text is used when present, otherwise a generic
						// message.
						errorMessage = responseStatus.getError() != null ? responseStatus.getError() :
								getStringOrNull(R.string.an_error_has_occurred);
					}
				}
			} catch (IOException e) {
				// Network failures get their own message, apart from the generic error.
				errorMessage = getStringOrNull(R.string.network_problem);
				e.printStackTrace();
			} catch (AldeVexException e) {
				errorMessage = getStringOrNull(R.string.an_error_has_occurred);
				e.printStackTrace();
			}

			// A null return means the request succeeded; any string is the message shown to the
			// user.
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, which is why the result handling can touch views and show
			// dialogs.
			onRegistrationResult(result);
		}

		/**
		 * Invoked when the registration processes completes
		 *
		 * @param error {@code null} if there is no issue, otherwise an
		 * {@link String} message is contained.
		 */
		protected void onRegistrationResult(String error) {
			if (submitButton != null) {
				// Loading is turned off before either outcome, so the button works again after an
				// error.
				submitButton.setIsLoading(false);
			}

			if (error == null) {
				showRegistrationFinishedDialog(dialogMessage, skipAutoLogin);
			} else {
				// The error is shown and the form keeps its values, so the user can fix them and
				// submit again.
				showErrorMessage(error, false);
			}
		}
	}
}
