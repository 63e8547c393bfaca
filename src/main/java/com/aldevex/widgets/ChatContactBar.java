/*
 * Recipient bar with a text field for typing a phone number, an add-contact button and a flow of
 * removable contact chips. Typed text is reported to the ContactBarListener as search text. A
 * valid phone number becomes a ChatParticipant on any focus change of the field or on the done
 * action. Each chip carries its ChatParticipant as the view tag; closing a chip removes it and
 * reports the participant's uuid. Read-only mode hides the input, label and add button and locks
 * the chips.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.PhoneUtils;

import java.util.Set;

public class ChatContactBar extends RelativeLayout implements
        BackKeyEditText.BackKeyListener, ContactChip.ChipListener {

    public interface ContactBarListener {
        void onParticipantSelected(ChatParticipant participant);

        void onSearchTextChanged(CharSequence text);

        void onParticipantRemoved(String id);

        void onAddContactClicked();

        void onBackPressed();
    }

    /**
     * Optional. Every callback checks it for null, and without it typed numbers are never
     * submitted.
     */
    ContactBarListener listener;
    BackKeyEditText contactInput;
    TextView disabledText;
    FlowLayout chipContainer;

    public ChatContactBar(Context context) {
        this(context, null);
    }

    public ChatContactBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatContactBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.widget_chat_contact_bar, this);
        ImageView addContact = (ImageView) findViewById(R.id.btn_add_contact);

        if (addContact != null) {
            Drawable drawable = DrawableUtil.getTintedDrawable(getContext(),
                    R.drawable.ic_add_contact,
                    ContextCompat.getColor(getContext(), R.color.primary_color));
            addContact.setImageDrawable(drawable);

            addContact.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddContactClicked();
                    }
                    // The keyboard is hidden and the analytics event logged even when no listener
                    // is set.
                    KeyboardHelper.hideKeyboard(v);
                    HsAnalytics.logEvent("chat", "find contact");
                }
            });
        }


        contactInput = (BackKeyEditText) findViewById(R.id.back_key_edit_text);
        contactInput.setListener(this);
        if (contactInput != null) {
            contactInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs on both gaining and losing focus, so every focus change tries to submit
                    // whatever is in the field.
                    submitInput();
                }
            });

            contactInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            contactInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The soft keyboard's action arrives with a null event, and hardware enter
                    // arrives as a down and an up. Only one submit happens per key press, and the
                    // down is left unhandled.
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        handled = true;
                        submitInput();
                    }

                    return handled;
                }
            });

            contactInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // no-op
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (listener != null) {
                        String text = s.toString();
                        // Only the part after the last comma is reported, trimmed: "Ann, bo" gives
                        // "bo". With no comma, or a comma at the very end as in "Ann,", the whole
                        // text is reported untrimmed.
                        int index = text.lastIndexOf(",") + 1;
                        if (index > 0 && index < text.length()) {
                            text = text.substring(index, text.length()).trim();
                        }

                        listener.onSearchTextChanged(text);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // no-op
                }
            });
        }


        disabledText = (TextView) findViewById(R.id.disabled_contact_text_view);
        chipContainer = (FlowLayout) findViewById(R.id.contact_chip_container);
    }

    public void focusInput() {
        contactInput.requestFocus();
        KeyboardHelper.toggleKeyboard(contactInput);
    }

    public void releaseFocus() {
        // When no view with this id is found, focus stays where it is. Moving focus off the input
        // fires its focus listener and so submitInput.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            view.requestFocus();
        }
    }

    public void enableReadOnly() {
        // update views
        contactInput.setVisibility(View.GONE);
        disabledText.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_add_contact).setVisibility(View.GONE);
        // show chip container if we have contacts
        updateChipVisibility();

        // This runs after the count check and forces the chip container visible, so in read-only
        // mode it shows even with no chips.
        setReadOnlyMode(true);
    }

    public void enableEditing() {
        // update views
        contactInput.setVisibility(View.VISIBLE);
        disabledText.setVisibility(View.GONE);
        findViewById(R.id.btn_add_contact).setVisibility(View.VISIBLE);
        // Here the order is reversed: setReadOnlyMode(false) hides the chips, then
        // updateChipVisibility shows them again if any exist.
        setReadOnlyMode(false);
        updateChipVisibility();
    }

    public boolean submitInput() {
        boolean submitted = false;
        Editable input = contactInput.getText();
        if (input != null) {
            submitted = submitText(input);
        }

        return submitted;
    }

    protected boolean submitText(CharSequence text) {
        boolean submitted = false;
        // Only text accepted as a phone number is submitted, and only when a listener is set.
        // Anything else, names included, returns false and stays in the field.
        if (PhoneUtils.isValidPhoneNumber(text.toString(), true)) {
            if (listener != null) {
                String name = ContactLookup.lookupDisplayName(getContext(), text.toString());
                String normalizedPhone = PhoneUtils.normalizePhoneOrZip(text.toString());
                // The normalized number is passed twice and the remaining fields are left empty.
                // The display name from the contacts lookup is set separately.
                ChatParticipant participant =
                        new ChatParticipant(normalizedPhone, "", "", "", normalizedPhone, "");
                participant.setFullName(name);
                listener.onParticipantSelected(participant);
                submitted = true;
            }
        }

        return submitted;
    }

    public void setContactBarListener(ContactBarListener listener) {
        this.listener = listener;
    }

    public void onParticipantChanged(ChatParticipant oldParticipant, ChatParticipant newParticipant) {
        ChatParticipant placeholder = ChatParticipant.createNewMessagePlaceholder();
        // The outgoing participant becomes an editable chip only when it is non-null, differs from
        // the new one and is not the new-message placeholder. The input is then cleared for the
        // next entry.
        if (oldParticipant != null
                && !oldParticipant.equals(newParticipant)
                && !oldParticipant.equals(placeholder)) {
            addChip(oldParticipant, false);
            contactInput.setText("");
        }
    }

    public void setParticipants(Set<ChatParticipant> participants,
                                ChatParticipant activeParticipant) {
        ChatParticipant placeholder = ChatParticipant.createNewMessagePlaceholder();
        // Rebuilds every chip from scratch as read-only, skipping null entries, the active
        // participant and the placeholder. If none are added, the container's visibility is left
        // as it was.
        chipContainer.removeAllViews();
        contactInput.setText("");

        if (participants != null) {
            for (ChatParticipant participant : participants) {
                if (participant != null && !participant.equals(activeParticipant) && !participant.equals(placeholder)) {
                    addChip(participant, true);
                }
            }
        }
    }

    public void setReadOnlyMode(ChatConversation conversation) {
        // A conversation with an id is shown read-only; one without an id stays editable.
        setReadOnlyMode(conversation.getId() != null);
    }

    public void setReadOnlyMode(boolean readOnly) {
        if (contactInput != null) {
            contactInput.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        }

        if (chipContainer != null) {
            int childCount = chipContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View v = chipContainer.getChildAt(i);
                if (v instanceof ContactChip) {
                    ((ContactChip)v).setIsReadOnly(readOnly);
                }
            }

            // Visibility here follows the mode alone, not the chip count.
            chipContainer.setVisibility(readOnly ? View.VISIBLE : View.GONE);
        }

        View toLabel = findViewById(R.id.to);
        if (toLabel != null) {
            toLabel.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        }

        View addContactBtn = findViewById(R.id.btn_add_contact);
        if (addContactBtn != null) {
            addContactBtn.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        }
    }

    private void addChip(ChatParticipant participant, boolean isReadOnly) {
        ContactChip chip = new ContactChip(getContext());
        chip.setChipListener(this);
        // The tag holds the participant so onChipClose can recover it; chips with no tag are
        // ignored there.
        chip.setTag(participant);
        chip.setIsReadOnly(isReadOnly);

        String name = participant.getFullName();
        if (!TextUtils.isEmpty(name)) {
            chip.setText(name);
        } else {
            chip.setText(participant.getFormattedPhone());
        }
        chipContainer.addView(chip);
        updateChipVisibility();
    }

    private void removeChip(ContactChip chip, ChatParticipant participant) {
        if (chipContainer != null) {
            chipContainer.removeView(chip);
            updateChipVisibility();
        }

        // The listener is told of the removal even when the container is absent.
        if (listener != null) {
            listener.onParticipantRemoved(participant.getUuid());
        }
    }

    private void updateChipVisibility() {
        boolean hasChips = chipContainer.getChildCount() > 0;
        chipContainer.setVisibility(hasChips ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChipClose(ContactChip chip) {
        ChatParticipant participant = (ChatParticipant) chip.getTag();
        if (participant != null) {
            removeChip(chip, participant);
        }
    }

    /**
     * Called by the input's back handler. The listener runs first, then focus leaves the input,
     * which submits any pending text through the focus listener.
     */
    @Override
    public void onBackPressed() {
        if (listener != null) {
            listener.onBackPressed();
        }
        releaseFocus();
    }

}
