/*
 * Message compose bar made of an ActionEditText, a send button and a toggle icon, reporting to a
 * ChatEditTextListener. The keyboard's send action and the send button both go through
 * onSendRequested, which passes the current text to onUserInput with sendRequested true. The
 * toggle flips an action mode that recolors the send button and swaps the icon. In action mode an
 * empty message may still be sent, and leaving action mode by the toggle calls onAttachClicked.
 * hideToggle, setHint, setText and setActionMode assume their views exist in the inflated layout.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;

public class ChatEditText extends LinearLayout {

    public interface ChatEditTextListener {
        void onUserInput(CharSequence text, boolean sendRequested);

        void onAttachClicked();
    }

    ChatEditTextListener listener;
    ActionEditText editText;
    String validation;
    /**
     * Mirrors the toggle state and changes only through setActionMode.
     */
    boolean actionMode;

    public ChatEditText(Context context) {
        super(context);
        init(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CharSequence getMessage() {
        CharSequence text = null;
        if (editText != null) {
            // Returns the field's live Editable rather than a snapshot, or null when the field is
            // missing from the layout.
            text = editText.getText();
        }

        return text;
    }

    public void hideToggle() {
        View toggle = findViewById(R.id.toggle_property);
        toggle.setVisibility(View.GONE);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void applyKeyboardType(OnBoardingUserInput.KeyboardType keyboardType, boolean needsVerification) {
        // needsVerification masks the typed text for NAME, NUMBER and STANDARD; EMAIL and PHONE
        // ignore it. NAME also capitalizes each word.
        switch (keyboardType) {
            case EMAIL:
                editText.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case NAME:
                if (needsVerification) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                            InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }
                break;
            case NUMBER:
                if (needsVerification) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                break;
            case PHONE:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case STANDARD:
                if (needsVerification) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;
        }
    }

    public boolean isValid() {
        return true;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public void setActionMode(boolean actionMode) {
        TextView sendButton = (TextView) findViewById(R.id.send_button);
        ImageView toggle = (ImageView) findViewById(R.id.toggle_property);
        // store for later
        this.actionMode = actionMode;

        if (actionMode) {
            sendButton.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
            Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.icv_chat_listing_remove);
            // Below Lollipop the remove icon is tinted with the primary color through a color
            // filter. On later versions it is used as loaded.
            if (drawable != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary_color), PorterDuff.Mode.SRC_IN);
            }
            toggle.setImageDrawable(drawable);
        } else {
            sendButton.setTextColor(ContextCompat.getColor(getContext(), R.color.chat_send_button_text));
            toggle.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.icv_chat_listing_add));
        }
    }

    private void init(Context context) {
        inflate(context, R.layout.widget_chat_edit_text, this);

        editText = (ActionEditText) findViewById(R.id.action_edit_text);
        if (editText != null) {
            // ActionEditText keeps the enter-action flag cleared, so this send action shows on the
            // keyboard even if the field is multi-line.
            editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // A null event comes from the soft keyboard's send key. For hardware enter
                    // only the release sends, so one press sends once.
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        handled = true;
                        onSendRequested(v);
                    }

                    return handled;
                }
            });
        }

        View sendButton = findViewById(R.id.send_button);
        if (sendButton != null) {
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads from the edit text rather than the clicked view, since the button
                    // carries no message text of its own.
                    onSendRequested(editText);
                }
            });
        }

        View toggleButton = findViewById(R.id.toggle_property);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check uses the mode before flipping: a click while in action mode
                    // reports attach and then turns action mode off.
                    if (actionMode && listener != null) {
                        listener.onAttachClicked();
                    }
                    setActionMode(!actionMode);
                }
            });
        }
    }

    void onSendRequested(TextView textView) {
        if (textView != null) {
            CharSequence text = textView.getText();
            // Empty text is dropped unless action mode is on: tapping send on an empty field calls
            // the listener only in action mode. The text is not cleared here.
            if ((!TextUtils.isEmpty(text) || actionMode) && listener != null) {
                listener.onUserInput(text, true);
            }
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Forwards to the inner field, so the listener sees the text field's focus rather than
        // this container's. Calls made while editText is still null are dropped.
        if (editText != null) {
            editText.setOnFocusChangeListener(l);
        }
    }

    public void setChatEditTextListener(ChatEditTextListener listener) {
        this.listener = listener;
    }

}
