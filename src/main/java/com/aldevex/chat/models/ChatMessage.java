/*
 * Models one chat message: its sender, trimmed text, ids, sent and received times, an optional
 * attached property and a delivery status with display text. The constructors all lead into the
 * seven-argument one, which fills a missing sent time with the current time. Equality and hash
 * come from the message id, or from sender uuid plus text when the id is empty. Ordering puts
 * property drafts last and otherwise sorts by sent time; header messages are dated in year 1 so
 * they sort first. Messages are written to and read from a Parcel field by field in one fixed
 * order.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.models.BaseModel;
import com.aldevex.search.HomeAnnotation;

import java.util.Calendar;
import java.util.Date;

public class ChatMessage extends BaseModel implements Parcelable, Comparable<ChatMessage> {
	private static final String TAG = ChatMessage.class.getSimpleName();

	/**
	 * Fixed ids given to every header and every property draft message, so any two headers, or any
	 * two drafts, are equal under equals and share a hash code.
	 */
	private static final String MESSAGE_HEADER_ID = "MESSAGE_HEADER_ID";
	private static final String MESSAGE_PROPERTY_ID = "MESSAGE_PROPERTY_ID";
	/**
	 * Compared against the sender's identifier in isSystemMessage.
	 */
	private static final String HOMESPOTTER_PROFILE_ID = "p:homespotter";

	// message statuses
	public static final int SENDING = 0;
	public static final int DELIVERED = 1;
	public static final int READ = 2;
	/**
	 * SERVER_ERROR and SEND_ERROR are the two states hasError counts as errors.
	 */
	public static final int SERVER_ERROR = 3;
	public static final int SEND_ERROR = 4;
	public static final int NONE = 5;

	private ChatParticipant mSender;
	private String mText;
	private String mMessageId;
	private String mConversationId;
	private Date mSentTime;
	private Date mReceivedTime;
	private ChatProperty mChatProperty;
	private boolean mHasBeenRead;
	private boolean mIsShareAppMessage;
	private boolean mShowStatusMessage;
	/**
	 * Display text for the status; setInternalStatusState overwrites it only for SENDING and
	 * SEND_ERROR, and other states keep the previous text.
	 */
	private String statusMessage;
	private int statusState;
	private boolean mIsHeader;

	public ChatMessage(ChatParticipant sender, String text, String messageId) {
		this(sender, text, messageId, null, null, null);
	}

	public ChatMessage(ChatParticipant sender, String text, String messageId, Date sentTime) {
		this(sender, text, messageId, null, sentTime, null);
	}

	public ChatMessage(ChatParticipant sender, String text, String messageId, Date sentTime, Date receivedTime) {
		this(sender, text, messageId, null, sentTime, receivedTime);
	}

	public ChatMessage(ChatParticipant sender, String messageId, ChatProperty chatProperty) {
		this(sender, "", messageId, chatProperty, null, null);
	}

	public ChatMessage(ChatParticipant sender, String messageId, ChatProperty chatProperty, Date sentTime) {
		this(sender, "", messageId, chatProperty, sentTime, null);
	}

	public ChatMessage(ChatParticipant sender, String messageId, ChatProperty chatProperty, Date sentTime, Date receivedTime) {
		this(sender, "", messageId, chatProperty, sentTime, receivedTime);
	}

	/**
	 * Leaves the conversation id as the empty string rather than null.
	 */
	public ChatMessage(ChatParticipant sender, String text, String messageId, ChatProperty chatProperty, Date sentTime,
					   Date receivedTime) {
		this(sender, text, messageId, "", chatProperty, sentTime, receivedTime);
	}

	public ChatMessage(ChatParticipant sender, String text, String messageId, String conversationId, ChatProperty chatProperty,
					   Date sentTime, Date receivedTime) {
		mSender = sender;
		// Trimming happens only here; setText stores text as given. A null text becomes "", so
		// equals can call methods on it when the message id is empty.
		mText = text != null ? text.trim() : "";
		mMessageId = messageId;
		mConversationId = conversationId;
		mChatProperty = chatProperty;
		// A null sent time becomes the current time, so messages built without one still have a
		// time to order by in compareTo.
		mSentTime = sentTime == null ? Calendar.getInstance().getTime() : sentTime;
		mReceivedTime = receivedTime;
	}

	/**
	 * Copies each value from message into this one through the setters. Sender and property are
	 * shared references, not copies. A null argument leaves this message untouched.
	 */
	public void clone(ChatMessage message) {
		if (message != null) {
			setSender(message.getSender());
			setProperty(message.getProperty());
			setText(message.getText());
			setMessageId(message.getMessageId());
			setConversationId(message.getConversationId());
			setSentTime(message.getSentTime());
			setReceivedTime(message.getReceivedTime());
			setHasBeenRead(message.hasBeenRead());
			setIsShareAppMessage(message.isShareAppMessage());
			// The state is set before the text because setStatusState can replace the text;
			// setting the text afterwards keeps the source's own text.
			setStatusState(message.getStatusState());
			setStatusMessage(message.getStatusMessage());
		}
	}

	/**
	 * Sets the state directly rather than through setInternalStatusState, so the status text keeps
	 * whatever it held before, for example "Not Delivered".
	 */
	public void resendMessage() {
		statusState = ChatMessage.SENDING;
	}

	/**
	 * The sender accessors below tolerate a null sender: getters fall back to null, "" or 0, and
	 * setters do nothing.
	 */
	public String getSenderUuid() {
		return mSender != null ? mSender.getUuid() : null;
	}

	public void setSenderId(String senderId) {
		if (mSender != null) {
			mSender.setUuid(senderId);
		}
	}

	public String getSenderName() {
		return mSender != null ? mSender.getFullName() : null;
	}

	public void setSenderName(String name) {
		if (mSender != null) {
			mSender.setFullName(name);
		}
	}

	public String getAvatarUrl() {
		return mSender != null ? mSender.getAvatarUrl() : "";
	}

	/**
	 * Returns false, not true, when there is no sender.
	 */
	public boolean hasNoAvatarResource() {
		return mSender != null && mSender.getAvatarResource() == 0;
	}

	public void setAvatarUrl(String avatarUrl) {
		if (mSender != null) {
			mSender.setAvatarUrl(avatarUrl);
		}
	}

	public int getAvatarResource() {
		return mSender != null ? mSender.getAvatarResource() : 0;
	}

	public void setAvatarResource(int avatarResource) {
		if (mSender != null) {
			mSender.setAvatarResource(avatarResource);
		}
	}

	public ChatParticipant getSender() {
		return mSender;
	}

	public void setSender(ChatParticipant sender) {
		mSender = sender;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public Date getSentTime() {
		return mSentTime;
	}

	public void setSentTime(Date sentTime) {
		mSentTime = sentTime;
	}

	public Date getReceivedTime() {
		return mReceivedTime;
	}

	public void setReceivedTime(Date receivedTime) {
		mReceivedTime = receivedTime;
	}

	public void setHasBeenRead(boolean hasBeenRead) {
		mHasBeenRead = hasBeenRead;
	}

	public boolean hasBeenRead() {
		return mHasBeenRead;
	}

	public boolean hasProperty() {
		return mChatProperty != null;
	}

	/**
	 * A draft is a property with its draft flag set, as getPropertyDraftMessage sets up.
	 */
	public boolean hasPropertyDraft() {
		return mChatProperty != null && mChatProperty.isDraft();
	}

	public ChatProperty getProperty() {
		return mChatProperty;
	}

	public void setProperty(ChatProperty chatProperty) {
		mChatProperty = chatProperty;
	}

	/**
	 * Returns the later of sent and received time, or whichever one is set when the other is null.
	 * Example: sent 10:00 and received 10:05 gives 10:05; sent 10:05 with no received time gives
	 * 10:05. Equal times return the received time.
	 */
	public Date getLastActionTime() {
		if (mReceivedTime == null) {
			return mSentTime;
		}
		return mSentTime == null ? mReceivedTime : (mSentTime.after(mReceivedTime) ? mSentTime : mReceivedTime);
	}

	public void setConversationId(String conversationId) {
		mConversationId = conversationId;
	}

	public String getConversationId() {
		return mConversationId;
	}

	public void setMessageId(String messageId) {
		mMessageId = messageId;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public void setIsHeader(boolean isHeader) {
		mIsHeader = isHeader;
	}

	public boolean isHeader() {
		return mIsHeader;
	}

	public void setIsShareAppMessage(boolean isShareAppMessage) {
		mIsShareAppMessage = isShareAppMessage;
	}

	public boolean isShareAppMessage() {
		return mIsShareAppMessage;
	}

	public void setShowStatusMessage(boolean showStatusMessage) {
		mShowStatusMessage = showStatusMessage;
	}

	/**
	 * An error state shows the status text even when the flag is off.
	 */
	public boolean showStatusMessage() {
		return mShowStatusMessage || hasError();
	}

	// an external version of setting a status state
	public void setStatusState(int status) {
		setInternalStatusState(status);
	}

	// an internal version of setting a status state
	void setInternalStatusState(int status) {
		// Only SENDING and SEND_ERROR come with built-in text. DELIVERED, READ, SERVER_ERROR, NONE
		// and any other value keep the current status text.
		statusState = status;
		switch (status) {
			case ChatMessage.SENDING:
				setStatusMessage("Sending");
				break;
			case ChatMessage.SEND_ERROR:
				setStatusMessage("Not Delivered");
				break;
			default:
				break;
		}
	}

	public int getStatusState() {
		return statusState;
	}

	public boolean hasError() {
		return statusState == SEND_ERROR || statusState == SERVER_ERROR;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public int getStatusMessageTextColor() {
		// if error show as red, otherwise gray
		return hasError() ? 0xFFE24A4A : 0xFFAAAAAA;
	}

	/**
	 * Wraps a HomeAnnotation in a property flagged as a draft. It then puts that property in a
	 * message with empty text, the fixed draft id and the current time, already marked read.
	 * Because compareTo ranks drafts highest, this message lands after every ordinary message in
	 * an ascending sort.
	 */
	public static ChatMessage getPropertyDraftMessage(ChatParticipant sender, HomeAnnotation homeAnnotation) {
		ChatProperty property = new ChatProperty(homeAnnotation);
		property.setDraft(true);
		// property draft is held in a message with a message id
		ChatMessage propertyDraftMessage =
				new ChatMessage(sender, MESSAGE_PROPERTY_ID, property, Calendar.getInstance().getTime());
		propertyDraftMessage.setHasBeenRead(true);
		return propertyDraftMessage;
	}

	public static ChatMessage getHeaderMessage(String text) {
		Calendar calendar = Calendar.getInstance();
		// Setting the year to 1 keeps the current month, day and time but dates the header before
		// any real message, so compareTo sorts it first. The header has no sender.
		calendar.set(Calendar.YEAR, 1);
		ChatMessage header = new ChatMessage(null, text, MESSAGE_HEADER_ID, calendar.getTime());
		header.setIsHeader(true);
		return header;
	}

	@Override
	public boolean equals(Object object) {
		boolean wasEqual = false;
		if (object != null && object instanceof ChatMessage) {
			// With an empty message id and a known sender, identity is sender uuid plus text: two
			// id-less "hi" messages from the same uuid are equal. Otherwise only the message ids
			// are compared.
			if (TextUtils.isEmpty(mMessageId) && mSender != null) {
				ChatMessage message = (ChatMessage) object;
				wasEqual = mSender.getUuid().equals(message.getSenderUuid()) && mText.equals(message.getText());
			} else {
				wasEqual = mMessageId.equals(((ChatMessage) object).getMessageId());
			}
		}
		return wasEqual;
	}

	@Override
	public int hashCode() {
		// Follows the same branches as equals so equal messages hash alike: text hash plus uuid
		// hash when the id is empty and the sender is set, otherwise the id's hash.
		if (TextUtils.isEmpty(mMessageId) && mSender != null) {
			return mText.hashCode() + mSender.getUuid().hashCode();
		}
		return mMessageId.hashCode();
	}

	@Override
	public int compareTo(ChatMessage message) {
		int result = 0;
		// A property draft ranks above any non-draft, so ascending sorts put drafts last; two
		// drafts compare as 0. Two non-drafts compare by sent time, and equal times give 0.
		// Example: a message sent at 9:00 compared with one sent at 9:30 returns -1.
		if (!hasPropertyDraft() || !message.hasPropertyDraft()) {
			if (hasPropertyDraft()) {
				result = 1;
			} else if (message.hasPropertyDraft()) {
				result = -1;
			} else {
				Date dateA = getSentTime();
				Date dateB = message.getSentTime();
				if (dateA.after(dateB)) {
					result = 1;
				} else if (dateA.before(dateB)) {
					result = -1;
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "[" + getText() + "] with id [" + getMessageId() + "] from [" + getSender() + "]";
	}

	public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
		public ChatMessage createFromParcel(Parcel in) {
			return parseParcel(in);
		}

		public ChatMessage[] newArray(int size) {
			return newMessageArray(size);
		}

		public ChatMessage parseParcel(Parcel parcel) {
			ChatMessage message = null;
			ChatParticipant sender = parcel.readParcelable(ChatParticipant.class.getClassLoader());
			String text = parcel.readString();
			String messageId = parcel.readString();
			String conversationId = parcel.readString();
			long sentTimeLong = parcel.readLong();
			// Any negative value, including the -1 written for null, comes back as null. The
			// constructor then replaces a null sent time with the current time.
			Date sentTime = sentTimeLong >= 0 ? new Date(sentTimeLong) : null;
			long receivedTimeLong = parcel.readLong();
			Date receivedTime = receivedTimeLong >= 0 ? new Date(receivedTimeLong) : null;
			ChatProperty property = parcel.readParcelable(ChatProperty.class.getClassLoader());
			boolean hasBeenRead = (parcel.readByte() == 1);
			boolean isShareAppMessage = (parcel.readByte() == 1);
			boolean showStatusMessage = (parcel.readByte() == 1);
			int statusState = parcel.readInt();
			String statusMessage = parcel.readString();
			// The read order must match writeToParcel exactly: sender, three strings, two times,
			// property, three flag bytes, status int, status text.
			message = new ChatMessage(sender, text, messageId, conversationId, property, sentTime, receivedTime);
			message.setHasBeenRead(hasBeenRead);
			message.setIsShareAppMessage(isShareAppMessage);
			message.setShowStatusMessage(showStatusMessage);
			// The parceled status text is applied after the state, because setInternalStatusState
			// replaces the text for SENDING and SEND_ERROR.
			message.setInternalStatusState(statusState);
			message.setStatusMessage(statusMessage);
			return message;
		}

		public ChatMessage[] newMessageArray(int size) {
			return new ChatMessage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mSender, 0);
		dest.writeString(mText);
		dest.writeString(mMessageId);
		dest.writeString(mConversationId);
		// Null times are written as -1 so the reader can tell them apart from real times.
		dest.writeLong(mSentTime != null ? mSentTime.getTime() : -1);
		dest.writeLong(mReceivedTime != null ? mReceivedTime.getTime() : -1);
		dest.writeParcelable(mChatProperty, flags);
		dest.writeByte((byte) (mHasBeenRead ? 1 : 0));
		dest.writeByte((byte) (mIsShareAppMessage ? 1 : 0));
		dest.writeByte((byte) (mShowStatusMessage ? 1 : 0));
		dest.writeInt(statusState);
		dest.writeString(statusMessage);
	}

	/**
	 * A message counts as a system message only when the sender's identifier equals the fixed
	 * profile id. That identifier is the normalized phone, else the email, else the uuid.
	 */
	public boolean isSystemMessage() {
		return mSender != null &&  HOMESPOTTER_PROFILE_ID.equals(mSender.getIdentifier());
	}
}
