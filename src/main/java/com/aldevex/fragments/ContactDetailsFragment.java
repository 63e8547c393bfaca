/*
 * Shows one contact's details: name, phone buttons, an email button, an edit button, and lists of
 * cart, saved-search and auto-email buttons. On first creation the contact comes from the
 * arguments. After recreation it comes from the base class's retrieved data object, and it is also
 * written to the state bundle. createContentView inflates the layout and calls bindContact, which
 * fills every section. Tapping a list button starts a CartContactsTask that loads property ids in
 * the background; on success, showSearchResults posts a search for them. The latest task is held
 * in cartTask so that onStop can cancel it.
 */
package com.aldevex.fragments;

import android.content.ActivityNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.NavBarButtonEvent;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.Logger;
import com.aldevex.util.PhoneUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsFragment extends BaseDataFragment<IMraContact>
{
	public static final String TAG = ContactDetailsFragment.class.getSimpleName();
	
	/**
	 * Contact being shown. It is set in onCreate, and the cart task reads it when it builds the
	 * search title and hands it to the gateway.
	 */
	protected IMraContact contact;
	/**
	 * Latest cart load. Each tap on a list button replaces it, so onStop only ever reaches the
	 * most recent one.
	 */
	protected CartContactsTask cartTask;
	/**
	 * Null until createContentView runs, so bindContact and the section-visibility setters check
	 * it before looking up views.
	 */
	private View rootView;
	
	/**
	 * Both values travel in the arguments bundle under "is_read_only" and "contact", so they
	 * survive fragment recreation; isReadOnly and isDismissable read the flag back from there.
	 */
	public static ContactDetailsFragment newInstance(IMraContact contact, boolean readOnly)
	{
		ContactDetailsFragment fragment = new ContactDetailsFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_read_only",readOnly);
		args.putParcelable("contact", contact);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// After recreation the contact is replaced only when the retrieved data object is
		// non-null; otherwise the first-creation branch reads it from the arguments and registers
		// it as the retrieved object.
		if (savedInstanceState != null)
		{
			IMraContact retrievedContact = getRetrievedDataObject();
			if (retrievedContact != null) {
				this.contact = retrievedContact;
			}
		}
		else if (getArguments() != null)
		{
			this.contact = getArguments().getParcelable("contact");
			this.setRetrievedDataObject(this.contact);
		}
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_contact_details,container,false);
		// Binding happens here because the views must exist first; with no contact the layout
		// stays as inflated.
		if(contact != null) bindContact(contact);
		return rootView;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onStop()
	{
		super.onStop();
		// Hands the latest cart task to TaskUtils.cancelTask with true when the fragment stops;
		// cartTask is still null if no list button was tapped.
		TaskUtils.cancelTask(cartTask, true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the current contact under the same "contact" key the arguments use.
		outState.putParcelable("contact",this.contact);
	}

	/** {@inheritDoc} */
	@Override
	public int getFallbackStyle() {
		return R.id.user_account_fragment_container;
	}

	@Override
	public int getTitleResId() {
		return R.string.contact;
	}
	
	@Override
	public String onHomeSpotterError() {
		return TAG;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isDismissable() {
		// The edit button is offered only when the fragment is not read-only and the gateway
		// reports MRA or Matrix enabled; missing arguments count as not dismissable.
		Bundle args = getArguments();
		return args != null && !args.getBoolean("is_read_only", false)
		&& MraApiGateway.getInstance().isMraOrMatrixEnabled();
	}
	
	/** True when the fragment was created read-only: phone and email buttons stay hidden. */
	public boolean isReadOnly() {
		Bundle args = getArguments();
		return args != null && args.getBoolean("is_read_only", false);
	}
	
	@SuppressWarnings("deprecation")
	private void bindContact(final IMraContact contact)
	{
		// The nav bar event is posted before the rootView check, so the display name is sent even
		// when no view has been inflated yet.
		AppEventBus.postEvent(new NavBarButtonEvent(contact.getDisplayName(), true));
		
		if(rootView == null) return; //never initialized
		
		// name
		TextView contactTitle = (TextView)rootView.findViewById(R.id.contacts_details_title);
		if( contactTitle != null )
		{
			contactTitle.setText(contact.getDisplayName());
		}
		
		// mobile
		String mobile = contact.getCellPhone();
		// bindPhone shows or hides one button, but hasNumber applies the same validity test
		// separately. That way the "no contact information" label reflects real numbers even in
		// read-only mode, where the buttons stay hidden.
		bindPhone( R.id.button_mobile_phone, "Mobile #", mobile , isReadOnly());
		boolean hasNumber = PhoneUtils.isValidPhoneNumber( mobile , true );

		// office
		String office = contact.getOfficePhone();
		bindPhone( R.id.button_office_phone, "Work #", office , isReadOnly());
		hasNumber |= PhoneUtils.isValidPhoneNumber( office , true );
		
		// primary
		String primary = contact.getPrimaryPhone();
		bindPhone( R.id.button_primary_phone, "Home #", primary , isReadOnly());
		hasNumber |= PhoneUtils.isValidPhoneNumber( primary , true );
		
		// email
		String emailAddress = contact.getEmailAddress();
		TextView btn_send_email = (TextView)rootView.findViewById(R.id.button_contact_send_email);
		// The email button is configured only when an address exists; with an empty address it
		// keeps its layout state.
		if( btn_send_email != null  && ! TextUtils.isEmpty(emailAddress))
		{
			btn_send_email.setVisibility(isReadOnly() ? View.GONE : View.VISIBLE);
			btn_send_email.setText("Email " + emailAddress );
			
			btn_send_email.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// A missing mail app surfaces as ActivityNotFoundException and is reported
						// through showErrorMessage instead of crashing the click.
						EmailValidator.sendEmail(getActivity(), emailAddress);
					} catch (ActivityNotFoundException e) {
						showErrorMessage(getString(R.string.error_sending_email), false);
					}
				}
			});
		}
		
		// Example: no email but a valid office number gives hasNumber true, so the label is
		// hidden; with neither, the label keeps its layout visibility.
		if( ! TextUtils.isEmpty(emailAddress) | hasNumber)
		{
			// email or one or more phone numbers exist for the contact
			View noContactLabel = rootView.findViewById(R.id.no_contact_information);
			if( noContactLabel != null ) noContactLabel.setVisibility(View.GONE);
		}
		
		View editButton = rootView.findViewById(R.id.btn_edit_contact);
		if(editButton != null && isDismissable()) {
			editButton.setVisibility(View.VISIBLE);
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContactEditFragment fragment = ContactEditFragment.newInstance(contact);
                    // Opens the edit screen, passing an empty Pair array.
                    FragmentUtil.showFragment(getFragmentManager(), fragment,new Pair[0]);
				}
			});
		}
		
		// Carts
		boolean hasCarts = bindCarts(contact.getCarts(), R.id.dynamic_carts_container);
		View noCartView = rootView.findViewById(R.id.no_cart_available);
		if(noCartView != null) noCartView.setVisibility(hasCarts ? View.GONE : View.VISIBLE);
		
		// Saved searches and auto emails reuse bindCarts because getObjects returns MraCartInfo
		// lists too; when a gateway flag is off the whole section is hidden instead.
		if (MraApiGateway.getInstance().isMatrixSavedSearchEnabled()) {
			// Binds the saved searches
			boolean hasSavedSearches = bindCarts(contact.getObjects(IMraContact.Type.SavedSearches), R.id.dynamic_saved_searches_container);
			View noSavedSearches = rootView.findViewById(R.id.no_saved_searches_available);
			if (noSavedSearches != null)
				noSavedSearches.setVisibility(hasSavedSearches ? View.GONE : View.VISIBLE);
		} else {
			// Hide the saved searches sections
			setSavedSearchesVisible(false);
		}
		if (MraApiGateway.getInstance().isMatrixFavoriteEnabled()) {
			// Binds the auto emails
			boolean hasAutoEmails = bindCarts(contact.getObjects(IMraContact.Type.AutoEmails), R.id.dynamic_auto_emails_container);
			View noAutoEmails = rootView.findViewById(R.id.no_auto_emails_available);
			if (noAutoEmails != null)
				noAutoEmails.setVisibility(hasAutoEmails ? View.GONE : View.VISIBLE);
		} else {
			// Hide the auto emails sections
			setAutoEmailsVisible(false);
		}
	}
	
	/**
	 * Removes old buttons first so rebinding, as onSessionExpired does, does not duplicate them.
	 * It returns true whenever the list is non-empty and the container exists, even if every
	 * createCartButton call returns null; the container is made visible only once a button is
	 * added.
	 */
	private boolean bindCarts(final List<MraCartInfo> carts, int containerResId) {
		boolean hasCart = false;
		ViewGroup container = (ViewGroup)rootView.findViewById(containerResId);
		if (container != null) container.removeAllViews();
		if( carts != null && carts.size() > 0 && container != null )
		{
			for(int i = 0; i < carts.size(); i++)
			{
				View cartButton = createCartButton(carts.get(i), container);
				if(cartButton != null)
				{
					container.addView(cartButton);
					container.setVisibility(View.VISIBLE);
				}
			}
			hasCart = true;
		}
		
		return hasCart;
	}
	
	private View createCartButton(final MraCartInfo cart, ViewGroup root) {
		TextView cartButton = null;
		if (root != null && cart != null) {
			cartButton = (TextView)View.inflate(root.getContext(), R.layout.view_cart_button, null);
			// Example: value "Favorites" with count 3 reads "Favorites (3)"; a count of 0 or less
			// shows the value alone.
			int size = cart.getCount();
			cartButton.setText(cart.getValue() + (size > 0 ? " ("+size+")" : ""));
			cartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap creates a fresh task because an AsyncTask instance can execute only
					// once; overwriting cartTask means only this newest load is cancelled in
					// onStop.
					cartTask = new CartContactsTask(cart);
					cartTask.execute(cart);
					HsAnalytics.logEvent("mls integration", "view contact cart", "from mls menu");
				}
			});
		}
		return cartButton;
	}
	
	/**
	 * Shows the phone button with the given number, or hides it.
	 * @param btn_id the button's view id
	 * @param label the label shown before the number
	 * @param phone the phone number
	 * @param is_read_only whether the button is hidden regardless of the number
	 * @return true if no_number
	 */
	private boolean bindPhone( int btn_id, final String label, final String phone , boolean is_read_only )
	{
		// Returns true when the button ends up hidden or the view is missing, and false only when
		// a valid number was shown.
		TextView btn_phone = (TextView)rootView.findViewById(btn_id);
		boolean no_number = true;
		if( btn_phone != null )
		{
			if( PhoneUtils.isValidPhoneNumber( phone , true ) && ! is_read_only)
			{
				btn_phone.setText(label + " " + PhoneUtils.formatPhoneNumber(phone));
				
				btn_phone.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(getActivity() !=null)
						{
							// The raw number captured at bind time is formatted again on each tap;
							// the tap does nothing once getActivity returns null.
							PhoneUtils.showCallOrText(getActivity(), PhoneUtils.formatPhoneNumber(phone),null);
						}
					}
				});
				btn_phone.setVisibility(View.VISIBLE);
				no_number = false;
			}
			else
			{
				btn_phone.setVisibility(View.GONE);
			}
		}
		return no_number;
	}
	
	/**
	 * Sets the saved searches section's visibility
	 * Shows or hides all saved searches related controls: label, no results label and
	 * dynamic container
	 * @param visible whether the section is shown
	 */
	protected void setSavedSearchesVisible(boolean visible) {
		// Does nothing before the layout is inflated, since rootView is still null then.
		if (rootView != null) {
			View label = rootView.findViewById(R.id.saved_searches_section_header);
			if(label != null) label.setVisibility(visible ? View.VISIBLE : View.GONE);
			View noSearches = rootView.findViewById(R.id.no_saved_searches_available);
			if (noSearches != null)
				noSearches.setVisibility(visible ? View.VISIBLE : View.GONE);
			View container = rootView.findViewById(R.id.dynamic_saved_searches_container);
			if (container != null)
				container.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Sets the auto emails section's visibility
	 * Shows or hides all auto emails related controls: label, no results label and
	 * dynamic container
	 * @param visible whether the section is shown
	 */
	protected void setAutoEmailsVisible(boolean visible) {
		if (rootView != null) {
			View label = rootView.findViewById(R.id.auto_emails_section_header);
			if(label != null) label.setVisibility(visible ? View.VISIBLE : View.GONE);
			View noAutoEmails = rootView.findViewById(R.id.no_auto_emails_available);
			if (noAutoEmails != null)
				noAutoEmails.setVisibility(visible ? View.VISIBLE : View.GONE);
			View container = rootView.findViewById(R.id.dynamic_auto_emails_container);
			if (container != null)
				container.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * display error message that there are no properties that match.
	 */
	protected void showNoPropertiesMessage()
	{
		if(getActivity() != null)
		{
			Toast.makeText(getActivity(), getString(R.string.no_properties_match), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * posts a search for the given properties of the cart.
	 * @param properties - the list of property ids
	 */
	protected void showSearchResults(List<String> properties, MraCartInfo cart)
	{
		// Called from the cart task with a non-null list; an empty list shows a toast instead of
		// posting a search.
		if(properties.size() > 0)
		{
			Logger.debug(TAG, "Loaded "+properties.size()+ " properties");
			String cartName = cart.getValue();
			// Example: first name "Ann" and cart "Favorites" give the title "Ann's Favorites";
			// without a first name the cart name is used alone.
			if(!TextUtils.isEmpty(contact.getFirstName())) {
				cartName = String.format("%s's %s", contact.getFirstName(), cartName);
			}
			FilterCriteria filter;
			// Saved-search and auto-email entries use the saved-search criteria, and every other
			// cart type uses the my-cart criteria.
			if (cart.getType() == MraCartInfo.CartType.SavedSearch || cart.getType() == MraCartInfo.CartType.AutoEmail) {
				filter = SearchCriteriaFactory.forSavedSearch(cartName, properties);
			} else {
				filter = SearchCriteriaFactory.forMyCart(cartName, properties);
			}
			MraApiGateway.getInstance().setContact(contact);
			AppEventBus.postEvent(new AnnotationEvent(filter));
		}
		else
		{
			showNoPropertiesMessage();
		}
	}
	
	/**
	 * This task loads the property ids of a cart on a background thread
	 */
	class CartContactsTask extends AsyncTask<MraCartInfo, Void, Exception>
	{
		/**
		 * Property ids returned by getCartItems. It starts empty and is replaced only when the
		 * load succeeds.
		 */
		private List<String> contacts = new ArrayList<String>();
		/**
		 * Kept for the search title and type after the load, which itself reads only carts[0].
		 */
		private MraCartInfo cart;
		
		public CartContactsTask(final MraCartInfo cart)
		{
			this.cart = cart;
		}
		
		@Override
		protected Exception doInBackground(MraCartInfo... carts)
		{
			// Runs on a background thread; any exception is returned rather than thrown so
			// onPostExecute can report it on the main thread.
			return loadContacts(carts);
		}
		
		@Override
		protected void onPostExecute(Exception error)
		{
			handleResult(error);
		}
		
		protected Exception loadContacts(MraCartInfo... carts)
		{
			Exception error = null;
			try
			{
				contacts = MraApiGateway.getInstance().getCartItems(carts[0]);
			} catch(Exception e) {
				error = e;
			}
			return error;
		}
		
		public void handleResult(Exception e)
		{
			// handleException gets the error or null, and the search is posted only after a
			// successful load; either way, the contact is re-registered and the exception recorded
			// with the base class.
			handleException(e);
			
			if(e == null && contacts != null) showSearchResults(contacts,cart);
			
			setRetrievedDataObject(contact);
			setException(e);
		}
	}
	
	/**
	 * With no contact nothing is rebound; bindContact itself still returns early if the view was
	 * never inflated.
	 */
	@Override
	public void onSessionExpired() {
		// Rebinds the contact into the existing view, which rebuilds the list buttons.
		if (contact != null) bindContact(contact);
	}
	
	@Override
	public void getInputView() {
		// Offers a retry through the base class's dialog, passing this fragment as its target.
		showRetryDialog(this);
	}
	
	@Override
	public void onLoggedOut() {
		AppEventBus.postEvent(ContactMenuOption.SELECT_DEFAULT);
	}
}
