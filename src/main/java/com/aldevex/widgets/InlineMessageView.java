/*
 * Shows a small chat composer that stays hidden until a conversation is found, then sends the
 * typed text into it. When the "mraEnableChat" feature is on, fetchRecipient starts a background
 * lookup that builds a URL from two agent ids and a configured short code and reads
 * "chat_recipient_id" from the JSON reply. Back on the UI thread, setConversationId makes the view
 * visible if that id maps to a conversation. A tap on send locks the controls, builds a
 * ChatMessage with an optional annotation property and runs SendMessageTask. The onMessageSent
 * callback then either switches to the sent state or restores the controls, and logs an analytics
 * event when tracking info is set.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.tasks.SendMessageTask;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SendMessageTask reports through onMessageSent, and ActionEditText reports a keyboard back press
 * through onBackPressed.
 */
public class InlineMessageView extends LinearLayout implements SendMessageTask.MessageSendCallback, ActionEditText.ImeBackListener {

    /**
     * onRecipientFound goes to the listener passed to fetchRecipient, while onMessageSent goes to
     * the one from setStatusListener and is only ever called with true.
     */
    public interface StatusListener {

        void onRecipientFound(boolean recipientExists);

        void onMessageSent(boolean success);

    }

    /**
     * This is the raw id from the last setConversationId call; sendMessage resolves it again
     * through ChatManager.conversationFromUrl at send time.
     */
    private String conversationId;
    private ProgressTextView sendButton;
    private ActionEditText messageInput;
    private HomeAnnotation homeAnnotation;
    StatusListener statusListener;

    /**
     * Both task fields are kept so onDetachedFromWindow can hand them to TaskUtils.cancelTask;
     * either may still be null if that task never started.
     */
    private SendMessageTask sendTask;
    private RecipientLookupTask recipientTask;

    /**
     * An event is logged after each send result only when category and action are non-empty; the
     * label is passed as is.
     */
    private String trackingCategory;
    private String trackingAction;
    private String trackingLabel;

	public InlineMessageView(Context context) {
        this(context, null);
    }

    public InlineMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InlineMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflates the layout into this view and throws IllegalStateException unless both the send
     * button and the input exist.
     */
    void initViews(Context context) {
        inflate(context, R.layout.view_inline_message, this);
        sendButton = (ProgressTextView) findViewById(R.id.btn_send_message);
        messageInput = (ActionEditText) findViewById(R.id.message_input);

        if (sendButton == null || messageInput == null) {
            throw new IllegalStateException("InlineMessageView must include both a send button with an id of 'btn_send_message', a message input view with an id of 'message_input' and an optional success message view with an id of 'success_message'");
        }
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                beginSend();
            }
        });

        messageInput.setImeListener(this);

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is visible only while the input holds at least one character.
                sendButton.setVisibility(s != null && s.length() > 0 ? VISIBLE : GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The view starts hidden, and only setConversationId makes it visible.
        setVisibility(GONE);
    }

    /**
     * Locking the button and the input before the task starts keeps a second tap from starting
     * another send; onSendFailure undoes these three steps.
     */
    void beginSend() {
        sendButton.updateLoadingState(true, "Sending");
        sendButton.setClickable(false);
        messageInput.setEnabled(false);
        sendMessage();
    }

    void sendMessage() {
        ChatConversation conversation = ChatManager.conversationFromUrl(conversationId);
        ChatMessage message = new ChatMessage(ChatManager.getInstance().getCurrentUser(), messageInput.getText().toString(), "");
        if (homeAnnotation != null) {
            // The home annotation is attached as a message property only when one was set.
            message.setProperty(new ChatProperty(homeAnnotation));
        }
        sendTask = new SendMessageTask(conversation, this);
        sendTask.execute(message);
    }

    void onSendSuccess() {
        // Clearing the text makes the watcher hide the send button; setSentState then also hides
        // the input and shows the success view if the layout has one.
        messageInput.setText("");
        setSentState(true);

        if (statusListener != null) {
            statusListener.onMessageSent(true);
        }
    }

    /**
     * Restores the button and the input so the user can retry; the exception itself is not shown,
     * only a fixed toast.
     */
    void onSendFailure(Exception e) {
        sendButton.setIsLoading(false);
        sendButton.setClickable(true);
        messageInput.setEnabled(true);
        Toast.makeText(getContext(), "There was a problem sending the message. Please try again.", Toast.LENGTH_LONG).show();
    }

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        TaskUtils.cancelTask(recipientTask, true);
        TaskUtils.cancelTask(sendTask, true);
	}

    @Override
    public void onMessageSent(boolean success, ChatMessage message, ChatConversation conversation) {
        if (success) {
            onSendSuccess();

        } else {
            onSendFailure(new Exception("Unknown error while sending message"));
        }

        // The event is logged after failures as well as successes.
        if (!TextUtils.isEmpty(trackingCategory) && !TextUtils.isEmpty(trackingAction)) {
            HsAnalytics.logEvent(trackingCategory, trackingAction, trackingLabel);
        }
    }

    @Override
    public void onBackPressed(View view) {
        // A back press from the keyboard moves focus from the input to this layout.
        requestFocus();
    }

    /**
     * With the feature off nothing runs, so the listener is never called and the view stays
     * hidden.
     */
    public void fetchRecipient(String hsAgentId, String mlsAgentId, StatusListener listener) {
        if (AppConfig.getInstance().isFeatureEnabled("mraEnableChat")) {
            recipientTask = new RecipientLookupTask(listener);
            recipientTask.execute(hsAgentId, mlsAgentId);
        }
    }

    /**
     * Stores the id even when no conversation matches and returns whether one did. The view is
     * made visible on a match but never hidden here.
     */
    public boolean setConversationId(String id) {
        conversationId = id;
        ChatConversation conversation = ChatManager.conversationFromUrl(id);
        boolean recipientExists = conversation != null && !TextUtils.isEmpty(id);
        if (recipientExists) {
            this.setVisibility(VISIBLE);
        }
        return recipientExists;
    }

    public void setHomeAnnotationToAttach(HomeAnnotation homeAnnotation) {
        this.homeAnnotation = homeAnnotation;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * sent true hides the input and the send button and shows success_message; false does the
     * reverse. A layout without success_message is allowed.
     */
    public void setSentState(boolean sent) {
        View successMessage = findViewById(R.id.success_message);
        if (successMessage != null) {
            successMessage.setVisibility(sent ? VISIBLE : GONE);
        }
        messageInput.setVisibility(sent ? GONE : VISIBLE);
        sendButton.setVisibility(sent ? GONE : VISIBLE);
    }

    /**
     * Set the hint that will be shown in the text field.
     * @param hint The new hint to be displayed to the user
     */
    public void setHint(String hint) {
        messageInput.setHint(hint);
    }

    /**
     * Set the analytics event that is logged after a send attempt.
     * @param category the category for the event
     * @param action the action for the event
     * @param label the label for the event
     */
    public void setTrackingInfo(String category, String action, String label) {
        trackingCategory = category;
        trackingAction = action;
        trackingLabel = label;
    }


    /**
     * Set the hint to "Send *name* a text message..."
     * @param displayText The name of the recipient shown in the hint
     */
    public void setSendToHint(String displayText) {
        // For example, a displayText of "the agent" gives the hint "Send the agent a text
        // message...".
        String hintText = "Send %s a text message...";
        messageInput.setHint(String.format(Locale.getDefault(), hintText, displayText));
    }

	/**
	 * resolveRecipientId runs on a worker thread in doInBackground; onPostExecute runs on the UI
	 * thread, which is why onRecipientResolved may touch views.
	 */
	private class RecipientLookupTask extends AsyncTask<String, Void, String> {
        StatusListener listener;

        public RecipientLookupTask(StatusListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            return resolveRecipientId(params);
        }

        @Override
        protected void onPostExecute(String id) {
            onRecipientResolved(id);
        }

		protected String resolveRecipientId(String... params) {
            String recipientId = null;
			try {
                // Expects two params in the order fetchRecipient passes them: hsAgentId, then
                // mlsAgentId.
                String hsAgentId = params[0];
                String mlsAgentId = params[1];
				String shortCode = AppConfig.getInstance().getString("mraCustomerShortCode");
				if (!TextUtils.isEmpty(hsAgentId) || !TextUtils.isEmpty(mlsAgentId) && !TextUtils.isEmpty(shortCode)) {
                    // With short code "XY" and ids "12" and "34", this gives base +
                    // "/agent/chat_recipient_id/XY?hs_agent_id=12&mls_agent_id=34".
                    String urlString = BaseApplication.getBaseMraUrl() + "/agent/chat_recipient_id/" + shortCode;
                    urlString += "?hs_agent_id=" + hsAgentId;
                    urlString += "&mls_agent_id=" + mlsAgentId;
					BaseHttpService service = BaseHttpService.createForm();
                    InputStream stream = service.fetchStream(urlString);
                    recipientId = parseRecipientId(stream);
				}
			} catch (AldeVexException | JSONException | IOException e) {
				e.printStackTrace();
			}
            return recipientId;
		}

        /**
         * A null stream gives null. Otherwise the whole stream is read as one JSON object, and a
         * missing "chat_recipient_id" key also yields null through the optString fallback.
         */
        String parseRecipientId(InputStream stream) throws JSONException {
            String recipientId = null;
            if (stream != null) {
                String json = HttpUtils.readStream(stream);
                JSONObject obj = new JSONObject(json);
                recipientId = obj.optString("chat_recipient_id", null);
            }
            return recipientId;
        }

        /**
         * The listener learns whether the resolved id matched a conversation.
         */
        protected void onRecipientResolved(String id) {
            boolean recipientExists = setConversationId(id);
            if (listener != null) {
                listener.onRecipientFound(recipientExists);
            }
        }
    }


}
