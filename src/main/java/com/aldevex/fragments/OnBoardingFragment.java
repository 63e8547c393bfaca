/*
 * Runs an onboarding dialogue inside the chat message screen: the message list shows scripted
 * messages while an OnBoardingController drives a chain of actions, and the contact bar and text
 * field are hidden. The fragment keeps the action being evaluated and the one before it, each with
 * a JSON value; onActionReady shifts current into last, and the first global layout after onStart
 * evaluates the current action, replaying a preceding button action first. These pairs, plus any
 * action parked for a permission request, go into saved state as parcelables and JSON text.
 * Messages from the controller are posted with a delay and take the place of the progress
 * placeholder when one is shown.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.R;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatProgressMessage;
import com.aldevex.chat.on_boarding.OnBoardingController;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.on_boarding.tasks.AgentBrandingTask;
import com.aldevex.chat.push.PushManager;
import com.aldevex.chat.tasks.RegisterDeviceTask;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.events.AgentEvent;
import com.aldevex.util.PermissionHelper;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatEditText;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OnBoardingFragment extends ChatMessageFragment implements OnBoardingController.OnBoardingHost
{
	public static final String TAG = OnBoardingFragment.class.getSimpleName();

	/**
	 * Built in createContentView, so it is null until a root view exists; several callbacks check
	 * it before use.
	 */
	OnBoardingController onBoardingHelper;
	/**
	 * Pair handed over by onActionReady before the current one; the layout pass replays lastAction
	 * when it is a button action.
	 */
	OnBoardingAction lastAction;
	OnBoardingAction currentAction;
	JsonElement lastValue;
	JsonElement currentValue;

	/**
	 * Action and value set aside by onActionWithError while permissions are requested, then
	 * evaluated again in onRequestPermissionsResult.
	 */
	OnBoardingAction permissionAction;
	JsonElement permissionValue;

	/**
	 * The action and value keys are written only when non-null, so onCreate can tell absent from
	 * given with containsKey; value must be JSON text because onCreate parses it.
	 */
	public static OnBoardingFragment newInstance(
		ChatConversation chatConversation,
		boolean showRecentContacts,
		OnBoardingAction action,
		String value)
	{
		OnBoardingFragment fragment = new OnBoardingFragment();

		if(null == chatConversation)
		{
			chatConversation = new ChatConversation();
		}

		Bundle args = new Bundle();
		args.putParcelable("conversations", chatConversation);
		args.putBoolean("showRecentContacts", showRecentContacts);

		if(action != null)
		{
			args.putParcelable("nextAction", action);
		}

		if(value != null)
		{
			args.putString("nextValue", value);
		}

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no action passed the flow starts from a new OnBoardingRequest, and with no value
		// from an empty JSON object.
		if(getArguments().containsKey("nextAction"))
		{
			currentAction = getArguments().getParcelable("nextAction");
		}
		else
		{
			currentAction = new OnBoardingRequest();
		}

		if(getArguments().containsKey("nextValue"))
		{
			String json = getArguments().getString("nextValue");
			currentValue = new JsonParser().parse(json);
		}
		else
		{
			currentValue = new com.google.gson.JsonObject();
		}

		// Starts as an empty object rather than null, so onSaveInstanceState can call toString on
		// it before any action has been handed over.
		lastValue = new com.google.gson.JsonObject();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The controller needs the inflated root, so it is built only after the superclass view
		// exists; hiding the text field and contact bar leaves the controller's buttons as the
		// input.
		rootView = super.createContentView(inflater, container, savedInstanceState);

		if(rootView != null)
		{
			onBoardingHelper = new OnBoardingController(
				rootView,
				getActivity(),
				this,
				this);

			View buttonContainer = rootView.findViewById(R.id.chat_button_container);

			if(buttonContainer != null)
			{
				buttonContainer.setVisibility(View.VISIBLE);
			}

			contactBar.setVisibility(View.GONE);
			messageEditText.setVisibility(View.GONE);

			onBoardingHelper.showButtonContainer();
		}

		return rootView;
	}

	/**
	 * Overridden empty, so no pending draft message is added on this screen.
	 */
	@Override
	protected void addPendingDraftMessage()
	{
		// do nothing
	}

	@Override
	public ChatMessageAdapter createMessageAdapter(Context context)
	{
		return new ChatMessageAdapter(
			context,
			conversation,
			true,
			this);
	}

	@Override
	protected LinearLayoutManager createLayoutManager(Context context)
	{
		return new AutoScrollLayoutManager(context, true);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// Each key is read only when present, so values set in onCreate stay when the bundle lacks
		// them; JSON values come back as strings and are parsed again, and the controller restores
		// its own state last.
		if(savedInstanceState != null)
		{
			if(savedInstanceState.containsKey("lastAction"))
			{
				lastAction = savedInstanceState.getParcelable("lastAction");
			}

			if(savedInstanceState.containsKey("currentAction"))
			{
				currentAction = savedInstanceState.getParcelable("currentAction");
			}

			if(savedInstanceState.containsKey("currentValue"))
			{
				String json = savedInstanceState.getString("currentValue");
				currentValue = new JsonParser().parse(json);
			}

			if(savedInstanceState.containsKey("lastValue"))
			{
				String json = savedInstanceState.getString("lastValue");
				lastValue = new JsonParser().parse(json);
			}

			if(savedInstanceState.containsKey("permissionAction"))
			{
				permissionAction = savedInstanceState.getParcelable("permissionAction");
			}

			if(savedInstanceState.containsKey("permissionValue"))
			{
				String json = savedInstanceState.getString("permissionValue");
				permissionValue = new JsonParser().parse(json);
			}

			if(null != onBoardingHelper)
			{
			    onBoardingHelper.restoreState(savedInstanceState);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("actionSheetVisibility", onBoardingHelper.getActionSheetVisibility());

		// clear before persisting
		prepareButtons(currentAction);
		outState.putParcelable("currentAction", currentAction);

		prepareButtons(lastAction);
		outState.putParcelable("lastAction", lastAction);

		// Values are stored as JSON text, the form onViewStateRestored parses back.
		outState.putString("currentValue", currentValue.toString());
		outState.putString("lastValue", lastValue.toString());

		// The permission pair is written only when set, matching the containsKey checks on
		// restore.
		if(permissionAction != null)
		{
			outState.putParcelable("permissionAction", permissionAction);
		}

		if(permissionValue != null)
		{
			outState.putString("permissionValue", permissionValue.toString());
		}

		if(null != onBoardingHelper)
		{
			onBoardingHelper.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// When the layout is complete, evaluate the current action with the current value
		messageList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Evaluation runs only when the action sheet is not already visible, so a sheet
				// that is showing is left as it is. A preceding button action is first passed to
				// onEvaluated with false; a ChatPermissionException from evaluation is reported
				// through onEvaluated with true instead.
				if(onBoardingHelper.getActionSheetVisibility() != View.VISIBLE)
				{
					try
					{
						if(currentAction != null)
						{
							if(lastAction !=null
								&& lastAction.getType() == OnBoardingAction.ActionType.BUTTON)
							{
								onBoardingHelper.onEvaluated(lastAction, lastValue, false);
							}

							currentAction.evaluate(currentValue, onBoardingHelper);
						}
					}
					catch(ChatPermissionException exc)
					{
						onBoardingHelper.onEvaluated(currentAction, currentValue, true);
					}

					scrollToLatest();
				}

				// Removed after the first call, so evaluation happens once per onStart rather than
				// on every layout pass.
				messageList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	/**
	 * Calls clearView on each button of a BUTTON action before it is parcelled; null and other
	 * action types are ignored, and the cast relies on BUTTON actions being OnBoardingButtons.
	 */
	void prepareButtons(OnBoardingAction action)
	{
		if(action != null
			&& action.getType() == OnBoardingAction.ActionType.BUTTON)
		{
			List<ChatButton> buttons = ((OnBoardingButtons)action).getButtons();

			if(buttons != null)
			{
				for(ChatButton button : buttons)
				{
					button.clearView();
				}
			}
		}
	}

	@Override
	protected String getAnalyticsScreenName()
	{
		return "onboarding";
	}

	/* Chat User Interaction **********************************************************************/

	@Override
	public void onUserInput(CharSequence text, boolean clearText)
	{
		// clear the related views
		messageEditText.setText("");

		// add the message to the chat adapter
		ChatMessage message = new ChatMessage(
			chatManager.getCurrentUser(),
			text.toString(),
			"",
			null,
			new Date(),
			null);

		// The text goes to both the conversation model and the adapter right away, with no delay,
		// as a message from the current user.
		conversation.addMessage(message);
		messageAdapter.addMessage(message);

		scrollToLatest();
	}

	@Override
	public void onItemClick(View view, int position) { }

	/* OnBoardingHost *****************************************************************************/

	@Override
	public void addMessage(final ChatMessage message, int timeout)
	{
		// Nothing happens without a view. showProgress runs at once while the message waits for
		// the timeout, so the placeholder is visible during the wait and the message then takes
		// its place through replaceOrAddMessage.
		if(getView() != null)
		{
			messageList.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					replaceOrAddMessage(message);
					conversation.addMessage(message);
				}
			}, timeout);

			showProgress();
		}
	}

	@Override
	public void insertMessage(final ChatMessage message, int timeout)
	{
		// Same delayed posting as addMessage but without showing progress, so it only replaces a
		// placeholder left by another call.
		if(getView() != null)
		{
			messageList.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					replaceOrAddMessage(message);
					conversation.addMessage(message);
				}
			}, timeout);
		}
	}

	@Override
	public void onCredentials(String username, String password)
	{
		// With a session already present the activity closes at once, with OK only if the chat
		// manager has a current user and CANCELED otherwise; conversations are cleared before
		// finishing.
		if(AgentSessionManager.isLoggedIn())
		{
			if(chatManager.isCurrentUserSet())
			{
				getActivity().setResult(Activity.RESULT_OK);
			}
			else
			{
				getActivity().setResult(Activity.RESULT_CANCELED);
			}

			ChatManager.getInstance().clearConversations();
			getActivity().finish();
		}
		else
		{
			// Otherwise a branding task runs with the credentials; its result starts device
			// registration whatever the outcome, hides progress, then either clears conversations
			// and closes with OK or posts a server error message from the onboarding participant
			// with no delay.
			showProgress();

			AgentBrandingTask task = new AgentBrandingTask(
				username,
				password,
				new AgentBrandingTask.ResultListener()
				{
					@Override
					public void onResult(boolean success)
					{
						// register the device
						RegisterDeviceTask.register(new RegisterDeviceTask.RegistrationCallback()
						{
							@Override
							public void onRegistrationResult(RegisterDeviceTask.Result result)
							{
								// ERROR marks the push token as not sent and SUCCESS stores the
								// registration time; other results change nothing.
								switch(result)
								{
									case ERROR:
										PushManager.resetTokenSent();
										break;
									case SUCCESS:
										PushManager.saveRegistrationTime();
										break;
									default:
										break;
								}
							}
						});

						hideProgress();

						// getActivity is checked because the fragment may be detached by the time
						// the task reports back.
						if(success && getActivity() != null)
						{
							ChatManager.getInstance().clearConversations();
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}
						else if(getActivity() != null)
						{
							addMessage(
								new ChatMessage(
									ChatManager.getOnBoardingParticipant(),
									getString(R.string.error_server_code_2),
									UUID.randomUUID().toString()),
								0);
						}
					}
				});
			task.execute();
		}
	}

	@Override
	public void showProgress()
	{
		// One shared ChatProgressMessage instance is the placeholder; the contains check keeps it
		// from being added twice.
		if(!messageAdapter.containsMessage(ChatProgressMessage.getInstance()))
		{
			messageAdapter.addMessage(ChatProgressMessage.getInstance());
		}
	}

	@Override
	public void hideProgress()
	{
		messageAdapter.removeMessage(ChatProgressMessage.getInstance());
	}

	void replaceOrAddMessage(ChatMessage message)
	{
		// When the placeholder is present the new message is put where it was, in one step,
		// instead of appended.
		if(messageAdapter.containsMessage(ChatProgressMessage.getInstance()))
		{
			messageAdapter.replaceMessage(ChatProgressMessage.getInstance(), message);
		}
		else
		{
			messageAdapter.addMessage(message);
		}
	}

	@Override
	public void onActionReady(OnBoardingAction action, JsonElement value)
	{
		// do not assign the same action twice
		if(!action.equals(currentAction))
		{
			// The outgoing pair becomes the last pair, which the next layout pass replays when it
			// is a button action.
			lastAction = currentAction;
			lastValue = currentValue;
			currentAction = action;
			currentValue = value;
		}
	}

	@Override
	public ChatEditText getInputView()
	{
		return messageEditText;
	}

	@Override
	public boolean onBackKeyPressed()
	{
		boolean handled = false;

		if(onBoardingHelper != null)
		{
			// The controller decides from the current action whether back is consumed; the scroll
			// is posted so it runs after any list change the back press caused.
			handled = onBoardingHelper.onBackPressed(currentAction);

			if(getView() != null)
			{
				getView().post(new Runnable()
				{
					@Override
					public void run()
					{
						scrollToLatest();
					}
				});
			}
		}

		return handled;
	}

	@Override
	public void onActionWithError(OnBoardingAction action, JsonElement value, String... permissions)
	{
		// Stored so the permission result callback can evaluate the same action and value again.
		permissionAction = action;
		permissionValue = value;
		PermissionHelper.requestPermissionsWithRationale(
			this,
			getStringOrNull(R.string.permission_on_boarding_contacts),
			0,
			permissions);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The parked action is evaluated whatever grantResults holds.
		if(onBoardingHelper != null)
		{
			onBoardingHelper.evaluateAction(permissionAction, permissionValue);
		}
	}

	@Override
	public boolean isActive()
	{
		// Active means a view exists, the same test addMessage and insertMessage use.
		return getView() != null;
	}

	/**
	 * Only BRANDED events are acted on; every other type is ignored.
	 */
	public void onEvent(AgentEvent event)
	{
		// app has been branded, run any pending action
		if(event.getType() == AgentEvent.Type.BRANDED)
		{
			onBoardingHelper.runPendingAction();
		}
	}
}
