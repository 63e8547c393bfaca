/*
 * Single activity that hosts the chat screens as fragments in one container: the conversation
 * list, a message thread, contact search and contact details. ChatState records which screen is in
 * front; it sets the title and the navigation bar's back label, and handleBack moves it back one
 * step each time it pops the fragment back stack. Intent extras choose the first screen (share
 * mode, a direct message, or the list), and while the activity is started, ChatListEvent and
 * ChatContactEvent sent on AppEventBus drive later screen changes. The home annotation held in the
 * ChatManager singleton is saved with the instance state, restored on recreation and cleared in
 * onDestroy.
 */
package com.aldevex.activities;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.View;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushManager;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.ChatContactDetailsFragment;
import com.aldevex.fragments.ChatContactsFragment;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.fragments.ConversationListFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MessageAnyOneFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.TrackingUtil;
import com.aldevex.widgets.NavigationBar;

import java.util.List;

public class ChatContainerActivity extends BaseActivity implements NavigationBar.NavigationBarListener
{
	/**
	 * Label that represents the state of the current chat screen, used for setting the title bar
	 */
	private enum ChatState
	{
		/**
		 * Each constant's title is the text shown as the window title and as the navigation bar's
		 * back label.
		 */
		Contacts("Find Contacts"),
		ContactDetails("Contact"),
		List("Messages"),
		Message("Message");

		final String title;

		ChatState(String title)
		{
			this.title = title;
		}
	}
	
	/**
	 * Create args based on the given conversation.
	 * @param conversation the conversation id that we will attempt to open
	 * @param isPushNotification whether the intent was created from a push notification
	 * @return the arguments bundle
	 */
	public static Bundle createArguments(String conversation, boolean isPushNotification) 
	{
		// The conversation key is left out when the value is null, but the push flag is always
		// stored.
		Bundle arguments = new Bundle();
		if (conversation != null) {
			arguments.putString("selectedConversation", conversation);
		}
		arguments.putBoolean("isPushNotification", isPushNotification);
		
		return arguments;
	}
	
	ChatState state;

	/**
	 * openMessageFragment makes back on the message screen close the activity; shareThisApp makes
	 * list events resume a new conversation and ignore selections; destroyed lets the account
	 * check skip work after onDestroy.
	 */
	boolean openMessageFragment, shareThisApp, contactsPermissionRequested, destroyed;

	NavigationBar navigationBar;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showConversationList(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// finish() only asks for the activity to close, so the rest of onCreate still runs for a
		// logged-out user.
		if (!AgentSessionManager.isLoggedIn())
		{
			finish();
		}

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_chat_container);
		
		// noinspection NewApi
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Passes the current status bar colour, which tintStatusBar darkens to 60 percent.
			tintStatusBar(getWindow().getStatusBarColor());
		}
		
		if (savedInstanceState != null)
		{
			HomeAnnotation annotation = savedInstanceState.getParcelable("sharedProperty");
			
			if (annotation != null)
			{
				ChatManager.getInstance().setHomeAnnotation(annotation);
			}
		}

		navigationBar = (NavigationBar)findViewById(R.id.navigation_bar);

		if (navigationBar != null)
		{
			navigationBar.setNavigationBarListener(this);
		}

		state = ChatState.List;
		updateTitle(state.title);
		
		PushManager.register();
		
		checkPushRegistration();
		TrackingUtil.trackAppState(this, TrackingUtil.AppState.ACTIVITY_START);

		shareThisApp = getIntent().getBooleanExtra("isShareThisApp", false);
		openMessageFragment = getIntent().getBooleanExtra("openMessageFragment", false);
		if (shareThisApp)
		{
			openMessageFragment = true;
			
			// On a recreated activity, resumeConversation looks for an existing message fragment
			// before it opens a new one.
			resumeConversation(savedInstanceState != null);
		}
		else if (openMessageFragment)
		{
			// The fragment manager restores fragments only when there is saved state, so the
			// lookup is skipped for a fresh start.
			ChatMessageFragment existingMessage = savedInstanceState != null ? (ChatMessageFragment)getFragmentManager().findFragmentByTag(ChatMessageFragment.class.getSimpleName()) : null;
			
			if (existingMessage != null)
			{
				existingMessage.createMessageAdapter(this);
				state = ChatState.Message;
				updateTitle(state.title);
			}
			else
			{
				// Sets up a message fragment for the conversation named by the intent's
				// selectedConversation extra.
				openConversationFromIntent(getIntent(), false);
			}
		}
		else if (savedInstanceState == null)
		{
			// When the activity is recreated, the restored fragments stay as they are and no list
			// is added.
			showConversationList(getIntent());
		}

		if (getIntent().getBooleanExtra("isPushNotification", false))
		{
			HsAnalytics.logEvent("chat", "open a chat", "in app push notification");
		}

		if (!contactsPermissionRequested)
		{
			try
			{
				// Set before the check so each instance asks at most once; a new instance starts
				// with the flag false again.
				contactsPermissionRequested = true;
				PermissionHelper.checkPermissions(Manifest.permission.READ_CONTACTS);
			}
			catch (PermissionDeniedException e)
			{
				// The request code 3 used here is the one onRequestPermissionsResult handles by
				// refreshing the conversation list.
				PermissionHelper.requestPermissionsWithRationale(
						this,
						getString(R.string.permission_chat_list_contacts),
						3,
						Manifest.permission.READ_CONTACTS);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registration happens after BaseActivity's onStart, so event handlers run only between
		// onStart and onStop.
		AppEventBus.register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AppEventBus.unregister(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		destroyed = true;
		ChatManager.getInstance().setHomeAnnotation(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{		
		super.onSaveInstanceState(outState);
		outState.putParcelable("sharedProperty", ChatManager.getInstance().getHomeAnnotation());
	}

	private void updateTitle(CharSequence title)
	{
		// The window title takes the value passed in, but the navigation bar's back label always
		// comes from state.title.
		setTitle(title);
		
		if (navigationBar != null)
		{
			navigationBar.setBackNavigation(state.title);
		}
	}

	public void onEventMainThread(ChatListEvent event)
	{
		switch (event.getType())
		{
			case ConversationSelected:

				// While sharing the app, selecting a conversation from the list does nothing.
				if (!shareThisApp)
				{
					openConversation(event.getConversation());
				}
				break;

			case ListLoaded:

				// Passes whether the loaded list came from cache.
				onContactAdded(event.getCached());
				break;
		}
	}

	public void onEventMainThread(ChatContactEvent event)
	{
		switch (event.getType())
		{
			case AddContact:
				
				showContacts(event.getConversation());
				break;
				
			case ContactSelected:
				
				showContactDetails(event.getParticipant(), event.getConversation(), event.getSharedElements());
				break;
				
			case PhoneSelected:
				
				addParticipantToConversation(event.getParticipant(), event.getConversation());
				break;
		}
	}

	public void onContactAdded(boolean refresh)
	{
		// In share mode, each list load calls resumeConversation again; with the conversations
		// loaded this opens a new message screen.
		if (shareThisApp)
		{
			resumeConversation(false);
		}
	}

	public void openConversation(ChatConversation conversation)
	{
		showConversation(conversation, false);
	}

	public void showConversation(ChatConversation conversation, boolean updateTitle)
	{
		state = ChatState.Message;
		updateTitle(state.title);
		
		// The updateTitle argument goes only to the fragment; the activity title is already set
		// from the Message state.
		ChatMessageFragment messageFragment = ChatMessageFragment.newInstance(conversation, true, updateTitle, shareThisApp);
		messageFragment.createMessageAdapter(this);
		
		replaceFragment(messageFragment, null);
		
		// show message anyone only when placeholder messages are new
		if ((conversation == null || conversation.isPlaceholderConversation()) &&
				!FragmentUtil.hasFragment(getFragmentManager(), MessageAnyOneFragment.TAG) &&
				MessageAnyOneFragment.shouldShow())
		{
			MessageAnyOneFragment messageAnyOne = MessageAnyOneFragment.newInstance();
			// The prompt is shown for a new or placeholder conversation, and only if it is not
			// already on screen and MessageAnyOneFragment.shouldShow() allows it.
			FragmentUtil.showFragment(getFragmentManager(), messageAnyOne);
		}
	}

	private void showContacts(ChatConversation conversation)
	{
		state = ChatState.Contacts;
		updateTitle(state.title);

		replaceFragment(ChatContactsFragment.newInstance(conversation), null);
	}

	public void showContactDetails(ChatParticipant participant, ChatConversation conversation, List<Pair<View, String>> sharedElements)
	{
		state = ChatState.ContactDetails;
		updateTitle(state.title);

		ChatContactDetailsFragment contactDetails = ChatContactDetailsFragment.newInstance(participant, conversation);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// The shared elements animate with the inflated bounds transition in both directions,
			// while the rest of the details screen and the list fade.
			Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.bounds_change_transition);
			
			contactDetails.setSharedElementEnterTransition(transition);
			contactDetails.setEnterTransition(new Fade());
			
			contactDetails.setSharedElementReturnTransition(transition);
			
			ConversationListFragment conversationList = (ConversationListFragment)getFragmentManager().findFragmentByTag(ConversationListFragment.class.getSimpleName());
			
			if (conversationList != null)
			{
				conversationList.setExitTransition(new Fade());
			}
		}
		
		replaceFragment(contactDetails, sharedElements);
	}

	public void addParticipantToConversation(ChatParticipant participant, ChatConversation conversation)
	{
		// Pops every back-stack entry down to and including the last one named after
		// ChatMessageFragment, the name that replaceFragment gives it, so the rebuilt message
		// screen replaces the old one and is not stacked on it.
		getFragmentManager().popBackStack(ChatMessageFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

		// With a null conversation only the pop happens.
		if (conversation != null)
		{
			conversation.addParticipant(participant);
			openConversation(conversation);
		}
	}

	private void replaceFragment(Fragment fragment, List<Pair<View, String>> sharedElements)
	{
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		
		// Shared elements are added only on Lollipop and later, and only when the list is
		// non-empty.
		if (sharedElements != null && sharedElements.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			for (Pair<View, String> sharedElement : sharedElements)
			{
				transaction.addSharedElement(sharedElement.first, sharedElement.second);
			}
		}
		
		// The tag and the back-stack name are both the class's simple name; findFragmentByTag and
		// popBackStack in this class rely on that.
		transaction
				.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
				.addToBackStack(fragment.getClass().getSimpleName())
				.commit();
	}

	@Override
	public void onContactClicked()
	{
	}

	@Override
	public void onSearchClicked()
	{
	}
	
	private boolean handleBack()
	{
		boolean handled = false;
		
		// When the activity was opened straight to a message, back on that screen closes it;
		// handled stays false, so onBackPressed also calls super.onBackPressed.
		if (state == ChatState.Message && openMessageFragment)
		{
			if (!this.isFinishing())
				finish();
		}
		else
		{			
			// Each case moves state one step back: Message to List, ContactDetails to Contacts,
			// and Contacts to Message; List is handled here without a back-stack pop.
			switch (state)
			{
				case Message:
					state = ChatState.List;
					
					ConversationListFragment conversationList = (ConversationListFragment)getFragmentManager().findFragmentByTag(ConversationListFragment.class.getSimpleName());
	
					if (conversationList != null)
						conversationList.setRestoring(true);
					
					handled = true;
					
					break;
					
				case ContactDetails:
					state = ChatState.Contacts;
					
					ChatContactsFragment contactsFragment = (ChatContactsFragment)getFragmentManager().findFragmentByTag(ChatContactsFragment.class.getSimpleName());
					
					if (contactsFragment != null)
						contactsFragment.applySearchText();
					
					handled = true;

					break;
					
				case Contacts:
					state = ChatState.Message;
					
					handled = true;

					break;
					
				case List:
					ConversationListFragment conversationsFragment = (ConversationListFragment)getFragmentManager().findFragmentByTag(ConversationListFragment.class.getSimpleName());
	
					// The list fragment may take the back press itself; if it does, true is
					// returned without any pop or title change.
					if (conversationsFragment != null && conversationsFragment.onBackKeyPressed())
						return true;
					
					if (!this.isFinishing())
						finish();
					
					break;
			}
			
			if (handled)
			{
				// The title is updated from the new state before the pop, so it matches the screen
				// being revealed.
				updateTitle(state.title);
				
				// This transaction has only a close transition and no operations; the actual
				// change is the immediate back-stack pop that follows.
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				transaction.commit();	
				
				getFragmentManager().popBackStackImmediate();
			}
		}

		return handled;
	}

	@Override
	public void getInputView()
	{
		// The navigation bar's callback uses the same back handling as the back key, and its
		// result is ignored.
		handleBack();
	}

	@Override
	public void onBackPressed()
	{
		if (!handleBack())
			super.onBackPressed();
	}

	@Override
	public void onTitleChanged(CharSequence title, CharSequence subtitle)
	{
		if (subtitle == null)
		{
			updateTitle(title);
		}
		else
		{
			// Title and subtitle are joined with a space, so "Team" and "3 members" become "Team 3
			// members".
			updateTitle(TextUtils.concat(title, " ", subtitle));
		}

		if (navigationBar != null)
			navigationBar.setTitleAndSubtitle(title, subtitle);
	}
	
	/**
	 * Finishes the activity and applies custom fade transitions for the
	 * chat container activity.
	 */
	@Override
	public void finish()
	{
		super.finish();
		// Called after super.finish() so the fade replaces the default closing animation.
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}
	
	/**
	 * Need to ensure we're registered!
	 */
	private void checkPushRegistration() 
	{
		// if we're not registered, close the chat
		if (!PushManager.isGooglePlayAvailable(this)) {
			finish();
		}
	}
	
	/**
	 * Reattach an existing message fragment if requested. Otherwise loads the ConversationListFragment into position
	 * if the conversations aren't loaded yet, or opens a new conversation.
	 */
	private void resumeConversation(boolean checkExisting) 	
	{
		ChatMessageFragment fragment = null;
		
		if (checkExisting) {
			// Looked up by ChatMessageFragment.LOG_TAG, unlike the class-name tags that
			// replaceFragment sets.
			fragment = (ChatMessageFragment)getFragmentManager().findFragmentByTag(ChatMessageFragment.LOG_TAG);				
		}
		
		if (checkExisting && fragment != null) {
			// A restored message fragment only gets its adapter rebuilt, and no new fragment is
			// added.
			fragment.createMessageAdapter(this);
		}
		else if (!ChatManager.getInstance().isConversationsLoaded())
		{
			showConversationList(getIntent());
		}
		else
		{
			// With conversations loaded, a message screen opens for a null conversation, which
			// showConversation also treats as a case for the message-anyone prompt.
			openConversation(null);
		}
	}
	
	void openConversationFromIntent(Intent intent, boolean secondAttempt)
	{
		// check for selected conversation to open immediately
		String selectedConversation = intent.getStringExtra("selectedConversation");

		if (ChatManager.getInstance().getCurrentUser() != null)
		{
			// Only the first attempt checks the onboarding marker; checkAccountInfo calls back
			// with secondAttempt true, so the check cannot repeat in a loop.
			if (!secondAttempt && selectedConversation != null && selectedConversation.contains("?onboarding-required=1"))
			{
				checkAccountInfo();
			}
			else
			{
				ChatConversation conversation = ChatManager.conversationFromUrl(selectedConversation);
				
				// The title is taken from the conversation only when it resolves to a real
				// conversation that is not a placeholder.
				showConversation(conversation, conversation != null && !conversation.isPlaceholderConversation());
			}
		}
		else
		{
			// showAlert shows nothing until onStart sets started, so when this runs from onCreate
			// the error is posted to run 200 ms later, and pressing OK finishes the activity.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showError(getString(R.string.error_no_current_user), true);
				}
			}, 200);
		}
	}
	
	private void showConversationList(Intent intent) 
	{
		FragmentManager fm = this.getFragmentManager();
		ConversationListFragment existingListFragment = (ConversationListFragment)fm.findFragmentByTag(ConversationListFragment.TAG);
		String selectedConversation = null;
		Bundle extras = intent.getExtras();

		if (extras != null && extras.containsKey("selectedConversation"))
		{
			selectedConversation = extras.getString("selectedConversation"); 
		}

		// With no conversation requested, an existing list is refreshed where it is; otherwise a
		// new list built for that conversation is added.
		if (existingListFragment != null && selectedConversation == null)
		{
			existingListFragment.refresh();
		}
		else
		{
			ConversationListFragment fragment = ConversationListFragment.newInstance(selectedConversation);
			fragment.refresh();
			
			FragmentTransaction transaction = fm.beginTransaction();
			// The list is added, not replaced, and not put on the back stack; any message fragment
			// is removed in the same commit.
			transaction.add(R.id.fragment_container, fragment, ConversationListFragment.TAG);

			ChatMessageFragment messageFragment = (ChatMessageFragment)fm.findFragmentByTag(ChatMessageFragment.LOG_TAG);
			
			if (messageFragment != null)
			{
				transaction.remove(messageFragment);
			}

			transaction.commit();
		}
	}

	private void checkAccountInfo()
	{
		new AsyncTask<Void, Void, OperationResult<Boolean>>()
		{
			ProgressDialog progressDialog;

			@Override
			public OperationResult<Boolean> doInBackground(Void... params)
			{
				return ChatService.create().reauthenticate();
			}

			@Override
			public void onPostExecute(OperationResult<Boolean> result)
			{
				// A result that arrives after onDestroy, or while finishing, is ignored.
				if (destroyed || isFinishing())
				{
					return;
				}
				
				progressDialog.dismiss();

				// Only an authentication error leads to onboarding; success, or any other error,
				// retries opening the conversation with secondAttempt true.
				if (result.hasError() && result.getError() instanceof ChatAuthenticationException)
				{
					ChatAuthenticationException authError = (ChatAuthenticationException) result.getError();
					ChatManager.startOnBoarding(ChatContainerActivity.this, authError, true);
				}
				else
				{
					openConversationFromIntent(getIntent(), true);
				}
			}

			@Override
			public void onPreExecute()
			{
				progressDialog = ProgressDialog.show(ChatContainerActivity.this, "", "Checking account info...");
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 99 cancelled closes the chat; other request codes are ignored.
		if (resultCode == RESULT_CANCELED)
		{
			switch (requestCode)
			{
				case 99:
					finish();
					break;

				default:
					break;
			}
		}
		else if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 99:
					if (openMessageFragment) {
						openConversationFromIntent(getIntent(), false);
					} else {
						// An empty Intent carries no selectedConversation, so an existing list is
						// refreshed rather than replaced.
						showConversationList(new Intent());
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Acts on the first granted result and returns; request code 2 refreshes the contacts
		// screen and 3 refreshes the conversation list, each only if that fragment is present.
		for (int result : grantResults)
		{
			if (result == PackageManager.PERMISSION_GRANTED)
			{
				final FragmentManager fm = getFragmentManager();

				switch (requestCode)
				{
					case 2:
						
						final ChatContactsFragment chatContactsFragment = (ChatContactsFragment)fm.findFragmentByTag(ChatContactsFragment.TAG);
						
						if (chatContactsFragment != null)
							chatContactsFragment.refreshContacts();
						
						return;
						
					case 3:
						
						final ConversationListFragment conversationListFragment = (ConversationListFragment)fm.findFragmentByTag(ConversationListFragment.TAG);
						
						if (conversationListFragment != null)
							conversationListFragment.refresh();
						
						return;

					default:
						break;
				}
			}
		}
	}
}
