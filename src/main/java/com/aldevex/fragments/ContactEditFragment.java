/*
 * Lets the user add a contact, edit one, or delete one, and sends the change to the server through
 * MraApiGateway. newInstance packs the contact and an add flag into the arguments, onCreate
 * unpacks them, and createContentView fills the form and wires the save and delete buttons to
 * saveContact. saveContact either validates the trimmed field text, marking or clearing each
 * wrapper's error, and then starts a ContactSaveTask, or asks for confirmation before a delete.
 * The task makes the server call off the main thread, and onSaveComplete then dismisses its
 * progress dialog, navigates, and hands the result to the base class. Only one task is kept in
 * saveTask, and the previous one is cancelled before a new one starts and whenever the fragment
 * stops.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.events.AppEventBus;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.PhoneUtils;
import com.aldevex.views.ContactMenuOption;

/**
 * Fragment for adding and editing contacts.
 */
public class ContactEditFragment extends BaseDataFragment<IMraContact>
{
	public static final String TAG = ContactEditFragment.class.getSimpleName();
	/**
	 * The contact passed to newInstance; null, or a contact without an id, means a new contact is
	 * being added.
	 */
	protected IMraContact contact;
	/**
	 * True when adding rather than editing, read from the arguments; it picks the title, keeps the
	 * delete button hidden, and selects the create or edit call in ContactSaveTask.
	 */
	protected boolean addContact;
	private View rootView;
	/**
	 * Current background save or delete, or null before the first one; cancelled before it is
	 * replaced and in onStop.
	 */
	protected ContactSaveTask saveTask;

	public static ContactEditFragment newInstance(IMraContact contact)
	{
		final ContactEditFragment fragment = new ContactEditFragment();
		final Bundle args = new Bundle();

		args.putParcelable("com.aldevex.CONTACT", contact);
		// A contact with no id has never been saved on the server, so it counts as an add; for
		// example, newInstance(null) gives the add title and an empty form.
		args.putBoolean("add_contact", contact == null || TextUtils.isEmpty(contact.getId()));

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			contact = getArguments().getParcelable("com.aldevex.CONTACT");
			addContact = getArguments().getBoolean("add_contact");
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_edit_contact, container, false);

		// Captured once and reused by both click listeners; an empty string stands for a contact
		// without an id.
		final String contactId = contact != null ? contact.getId() : "";

		// Fields are prefilled only when editing; when adding, a contact passed in does not fill
		// the form.
		if (contact != null && !addContact)
		{
			setFieldText(R.id.first_name_field, contact.getFirstName());
			setFieldText(R.id.last_name_field, contact.getLastName());
			setFieldText(R.id.email_field, contact.getEmailAddress());
			setFieldText(R.id.phone_home_field, contact.getPrimaryPhone());
			setFieldText(R.id.phone_work_field, contact.getOfficePhone());
			setFieldText(R.id.phone_cell_field, contact.getCellPhone());
		}

		final TextView title = (TextView)rootView.findViewById(R.id.edit_contact_title);

		if (title != null)
		{
			title.setText(getTitleResId());
		}

		final View saveButton = rootView.findViewById(R.id.btn_save_contact);

		if (saveButton != null)
		{
			saveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveContact(contactId, false);
				}
			});
		}

		// Delete is offered only for an existing contact, and only while the gateway reports
		// offline mode; otherwise the button keeps its layout visibility.
		if (!addContact && MraApiGateway.getInstance().isOfflineMode())
		{
			final View deleteButton = rootView.findViewById(R.id.btn_delete_contact);

			if (deleteButton != null)
			{
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						saveContact(contactId, true);
					}
				});
			}
		}

		return rootView;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Cancelling here keeps a running save from driving dialogs and navigation after the
		// fragment has stopped.
		TaskUtils.cancelTask(saveTask, true);

		KeyboardHelper.hideKeyboard(rootView);
	}

	@Override
	public String onHomeSpotterError()
	{
		return TAG;
	}

	@Override
	public int getTitleResId()
	{
		if (getArguments() != null)
		{
			// Re-reads the flag from the arguments and stores it, so the title follows the
			// arguments even if the field has not been set from them yet.
			addContact = getArguments().getBoolean("add_contact");
		}

		return addContact ? R.string.contact_add_agent : R.string.contact_edit_agent;
	}

	@Override
	public int getFallbackStyle()
	{
		return R.id.user_account_fragment_container;
	}

	/**
	 * Does nothing when the id is not in the inflated layout.
	 */
	private void setFieldText(int id, String s)
	{
		final TextView field = (TextView)rootView.findViewById(id);

		if (field != null)
		{
			field.setText(s);
		}
	}

	/**
	 * Called by both buttons and by the session-expired retry; deleteContact selects the
	 * confirm-then-delete path, and otherwise the form is validated and saved.
	 */
	protected void saveContact(final String contactId, boolean deleteContact)
	{
		// get field values then validate them
		String firstName = getFieldText(R.id.first_name_field);
		String lastName = getFieldText(R.id.last_name_field);
		String email = getFieldText(R.id.email_field);
		String homePhone = getFieldText(R.id.phone_home_field);
		String workPhone = getFieldText(R.id.phone_work_field);
		String cellPhone = getFieldText(R.id.phone_cell_field);

		KeyboardHelper.hideKeyboard(rootView);

		// Cancels any save still running, so this fragment never has two requests in flight at
		// once.
		TaskUtils.cancelTask(saveTask, true);

		if (deleteContact)
		{
			AlertDialog.Builder confirmDelete = new AlertDialog.Builder(getActivity());

			confirmDelete.setTitle("Delete Contact?");
			// The names come from the current field text, not the stored contact, so unsaved edits
			// appear in the message.
			confirmDelete.setMessage("Are you sure you want to delete " + firstName + " " + lastName +
									 " from your contacts list? This action cannot be undone.");

			confirmDelete.setPositiveButton("Confirm", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The delete task gets no parameters; doInBackground reads the field strings
					// only when not deleting.
					saveTask = new ContactSaveTask(contactId, true);
					saveTask.execute();
					HsAnalytics.logEvent("mls integration", "delete contact");
				}
			});
			confirmDelete.setNegativeButton("Cancel", null);
			confirmDelete.show();
		}
		else
		{
			boolean isAnyFieldInvalid = false;
			// Starts true and turns false as soon as a phone field fails; from then on each later
			// phone is required, so one failure forces the following fields to hold a valid
			// number.
			boolean isAtLeastOnePhoneFilled = true;

			// validate first name
			if (!isFilled(firstName))
			{
				isAnyFieldInvalid = true;
				setFieldError(R.id.first_name_wrapper, "First name is required");
			}
			else
			{
				clearFieldError(R.id.first_name_wrapper);
			}

			// validate last name
			if (!isFilled(lastName))
			{
				isAnyFieldInvalid = true;
				setFieldError(R.id.last_name_wrapper, "Last name is required");
			}
			else
			{
				clearFieldError(R.id.last_name_wrapper);
			}

			// validate email
			if (!isValidEmail(email))
			{
				isAnyFieldInvalid = true;
				setFieldError(R.id.email_wrapper, "Email address isn't valid");
			}
			else
			{
				clearFieldError(R.id.email_wrapper);
			}

			// validate Home phone
			if (!isValidPhone(homePhone, MraApiGateway.getInstance().isMatrixContactsEnabled()))
			{
				// Home phone is required only when isMatrixContactsEnabled() returns true;
				// otherwise it may be blank but must be valid if given. For example, with that
				// setting on and all three phones blank, home fails, which makes work and then
				// cell required, so all three show an error and the at-least-one message appears.
				isAnyFieldInvalid = true;
				isAtLeastOnePhoneFilled = false;
				setFieldError(R.id.phone_home_wrapper, "Phone number isn't valid");
			}
			else
			{
				clearFieldError(R.id.phone_home_wrapper);
			}

			// validate work phone
			if (!isValidPhone(workPhone, !isAtLeastOnePhoneFilled))
			{
				// Work phone becomes required only after home failed; with a valid home phone, or
				// an allowed blank one, it stays optional.
				isAnyFieldInvalid = true;
				isAtLeastOnePhoneFilled = false;
				setFieldError(R.id.phone_work_wrapper, "Phone number isn't valid");
			}
			else
			{
				clearFieldError(R.id.phone_work_wrapper);
			}

			// validate mobile phone
			if (!isValidPhone(cellPhone, !isAtLeastOnePhoneFilled))
			{
				isAnyFieldInvalid = true;
				isAtLeastOnePhoneFilled = false;
				setFieldError(R.id.phone_cell_wrapper, "Phone number isn't valid");
			}
			else
			{
				clearFieldError(R.id.phone_cell_wrapper);
			}
			// The message appears whenever any phone check failed, so it also shows when a number
			// was entered but malformed.
			if (!isAtLeastOnePhoneFilled)
			{
				showErrorMessage("At least one phone number is required to add a new contact.", false);
			}

			// Every field is checked before this point, so all errors show at once. The parameters
			// must stay in this order because doInBackground reads them by index 0 to 5.
			if (!isAnyFieldInvalid)
			{
				saveTask = new ContactSaveTask(contactId, false);
				saveTask.execute(firstName, lastName, email, homePhone, workPhone, cellPhone);
			}
		}
	}

	private void setFieldError(int wrapperId, String error)
	{
		final TextInputLayout field = (TextInputLayout)rootView.findViewById(wrapperId);

		if (field != null)
		{
			// A null error turns the error display off as well as clearing its text, which is how
			// clearFieldError works.
			field.setErrorEnabled(error != null);
			field.setError(error);
		}
	}

	private void clearFieldError(int wrapperId)
	{
		setFieldError(wrapperId, null);
	}

	private boolean isFilled(String s)
	{
		return !TextUtils.isEmpty(s);
	}

	private boolean isValidEmail(String email)
	{
		// Email is required when isAlwaysAvailable() returns true; otherwise a blank one is
		// accepted and only non-blank text is checked.
		boolean isValid = true;

		if (MraApiGateway.getInstance().isAlwaysAvailable()) // email address is required
		{
			isValid = EmailValidator.isValid(email);
		}
		else if (!TextUtils.isEmpty(email)) // email address is optional, but must be valid if given
		{
			isValid = EmailValidator.isValid(email);
		}

		return isValid;
	}

	private boolean isValidPhone(String phone, boolean mustBePresent)
	{
		// A blank number passes unless mustBePresent is true; a non-blank number goes through the
		// same check either way.
		boolean isValid = true;

		if (mustBePresent)
		{
			isValid = PhoneUtils.isValidPhoneNumber(phone, true);
		}
		else if (!TextUtils.isEmpty(phone))
		{
			isValid = PhoneUtils.isValidPhoneNumber(phone, true);
		}

		return isValid;
	}

	private String getFieldText(int field)
	{
		// A missing view or null text gives an empty string, so callers never get null. The text
		// is trimmed, so a field holding only spaces counts as blank.
		String text = "";
		final TextView textview = (TextView)rootView.findViewById(field);

		if (textview != null && textview.getText() != null)
		{
			text = textview.getText().toString().trim();
		}

		return text;
	}

	@Override
	public void onSessionExpired()
	{
		// Retries a save, never a delete, with the stored contact's id, or null when there is
		// none; the form text is read again at that point.
		String contactId = contact != null ? contact.getId() : null;
		saveContact(contactId, false);
	}

	@Override
	public void getInputView()
	{
		showRetryDialog(this);
	}

	@Override
	public void onLoggedOut()
	{
		AppEventBus.postEvent(ContactMenuOption.SELECT_DEFAULT);
	}

	/**
	 * Runs one create, edit or delete on a background thread and returns any exception as its
	 * result, so failures are handled on the main thread in onSaveComplete.
	 */
	class ContactSaveTask extends AsyncTask<String, Void, Exception>
	{
		private String contactId;
		private boolean isDeleting = false;
		/**
		 * Result of the create or edit call. It shadows the fragment's contact, stays null after a
		 * delete or a failure, and is what onSaveComplete shows and passes on.
		 */
		private IMraContact contact;
		private ProgressDialog progressDialog;

		public ContactSaveTask(String id, boolean isDeleting)
		{
			contactId = id;
			this.isDeleting = isDeleting;
		}

		@Override
		protected void onPreExecute()
		{
			Activity activity = ContactEditFragment.this.getActivity();

			// No progress dialog is shown while the fragment is detached, so the later dismiss
			// calls check for null.
			if (activity != null)
			{
				String message = getStringOrNull(isDeleting ? R.string.deleting_contact : R.string.saving_contact);
				progressDialog = ProgressDialog.show(ContactEditFragment.this.getActivity(), "", message);
			}
		}

		@Override
		protected Exception doInBackground(String... params)
		{
			try
			{
				MraApiGateway gateway = MraApiGateway.getInstance();

				if (isDeleting)
				{
					gateway.deleteContact(contactId);
				}
				else
				{
					final String firstName = params[0];
					final String lastName = params[1];
					final String email = params[2];
					// Only the phone numbers are reformatted before sending; names and email go as
					// getFieldText trimmed them.
					final String phoneHome = PhoneUtils.formatPhoneNumber(params[3]);
					final String phoneWork = PhoneUtils.formatPhoneNumber(params[4]);
					final String cellPhone = PhoneUtils.formatPhoneNumber(params[5]);

					// do the add operation
					if (addContact)
					{
						// addContact is read from the fragment when the task runs, not when it was
						// built. Both branches call createContact, and the edit call passes the
						// contact id as the first argument.
						contact = gateway.createContact(firstName, lastName, email, phoneHome, phoneWork, cellPhone);
						HsAnalytics.logEvent("mls integration", "add contact");
					}
					else // editing contact
					{
						contact = gateway.createContact(contactId, firstName, lastName, email, phoneHome, phoneWork,
						                                cellPhone
						);
						HsAnalytics.logEvent("mls integration", "edit contact");
					}
				}

				return null;
			}
			catch (Exception ex)
			{
				// Any exception, including runtime ones, comes back as the result instead of
				// propagating.
				return ex;
			}
		}

		@Override
		protected void onPostExecute(Exception ex)
		{
			onSaveComplete(ex);
		}

		@Override
		protected void onCancelled(Exception ex)
		{
			// A cancelled task skips onSaveComplete, so only the dialog is dismissed and there is
			// no error display or navigation.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		/**
		 * After saving is complete, close the progress dialog and update the UI.
		 *
		 * @param ex if not null, an error occurred, and an error message should be presented
		 */
		protected void onSaveComplete(Exception ex)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}

			// handleException also gets null on success; the navigation below runs only when ex is
			// null.
			handleException(ex);

			if (ex == null) // no error
			{
				final FragmentManager fragMan = getFragmentManager();

				// if adding contact, close this fragment
				if (addContact)
				{
					// An add closes this fragment and an edit pops back to the details fragment; a
					// delete navigates nowhere here.
					dismissOrPop();
				}
				else if (!isDeleting) // if editing contact, pop back to ContactDetailsFragment
				{
					FragmentUtil.popToFragment(fragMan, ContactDetailsFragment.TAG);
				}

				// get ContactsFragment, if in back stack, and add the contact to it
				final ContactsFragment contactFragment = (ContactsFragment)FragmentUtil.findFragment(fragMan,
						                                                                            ContactsFragment.TAG
				);

				if (contactFragment != null && !isDeleting)
				{
					// The contact list, if it is in the back stack, receives the saved contact;
					// after a delete it is left unchanged.
					contactFragment.addContact(contact);
				}

				// show ContactDetailsFragment
				if (!isDeleting)
				{
					// After a successful add or edit, a new details fragment is shown for the
					// contact the server returned.
					FragmentUtil.showFragment(fragMan, ContactDetailsFragment.newInstance(contact, false), new Pair[0]);
				}
			}

			// Runs on success and failure alike, so the base class receives the error or null, and
			// the returned contact or null.
			setException(ex);
			setRetrievedDataObject(contact);
		}
	}
}
