/*
 * Walks the user through a queue of chat participants one at a time, asking for each one's full
 * name, then reports the result to the target fragment. Participants move from pending to verified
 * through markVerified, either automatically in advance or when the user submits or skips. In
 * phone mode anyone who already has a name passes automatically. In server mode names are matched
 * against the server's ContactVerification list, and only OK entries pass. Each submit or skip
 * fades and slides the dialog, and the animation's end calls advance for the next person.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.widgets.ProgressButton;

import java.util.ArrayList;
import java.util.List;

public class ContactVerificationFragment extends BaseDialogFragment {
	public static final String TAG = ContactVerificationFragment.class.getSimpleName();

	/**
	 * Queue of participants still to check; the one asked about is always pending.get(0).
	 */
	List<ChatParticipant> pending;
	/**
	 * Participants passed automatically or by submit or skip, in that order; handed to the
	 * listener once pending is empty.
	 */
	List<ChatParticipant> verified;
	/**
	 * Server results matched by full name. Only the second newInstance stores them, so the list is
	 * null in phone mode, where checkNameVerification never runs.
	 */
	List<ContactVerification> verifications;
    ContactVerificationListener listener;

	View rootView;

	boolean serverCheck;
	/**
	 * Reflects only the last button tapped, and is reported as confirmContact together with
	 * serverCheck.
	 */
	boolean skipped;
	/**
	 * True while the dismiss animation runs; the skip button ignores taps in that window.
	 */
	boolean animating;

	/**
	 * Phone mode: no server verifications are stored, and the participants are copied into a new
	 * ArrayList for the bundle.
	 */
	public static <F extends Fragment & ContactVerificationListener> ContactVerificationFragment newInstance (
		List<ChatParticipant> participants, F target) {
		ContactVerificationFragment fragment = new ContactVerificationFragment();

		Bundle arguments = new Bundle();
		arguments.putParcelableArrayList("participants", new ArrayList<>(participants));
		arguments.putBoolean("serverCheck", false);
		fragment.setArguments(arguments);
		fragment.setTargetFragment(target, 0);

		return fragment;
	}

	public static <F extends Fragment & ContactVerificationListener> ContactVerificationFragment newInstance (
		List<ChatParticipant> participants, List<ContactVerification> verifications, F target) {
		ContactVerificationFragment fragment = new ContactVerificationFragment();

		Bundle arguments = new Bundle();
		arguments.putBoolean("serverCheck", true);
		arguments.putParcelableArrayList("participants", new ArrayList<>(participants));
		arguments.putParcelableArrayList("contactVerfication", new ArrayList<>(verifications));
		fragment.setArguments(arguments);
		fragment.setTargetFragment(target, 0);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();

        // The generic bound on newInstance ensures the target implements the listener; with no
        // target the listener is null and advance skips the report.
        listener = (ContactVerificationListener) getTargetFragment();

        serverCheck = arguments.getBoolean("serverCheck");

		// The list from the arguments is mutated in place by markVerified.
		pending = arguments.getParcelableArrayList("participants");
		verifications = arguments.getParcelableArrayList("contactVerfication");
		verified = new ArrayList<>();
		// Back presses and outside taps cannot close the dialog, so it only advances through the
		// two buttons.
		setCancelable(false);
	}

	@Override protected View createContentView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_contact_verification, container, false);
		if (rootView != null) {
			final EditText nameField = (EditText) rootView.findViewById(R.id.contact_full_name);
			final ProgressButton button = (ProgressButton) rootView.findViewById(R.id.btn_submit);
			// Stays disabled until the name watcher accepts the text.
			button.setEnabled(false);
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick (View view) {
					// The head participant takes the typed name and is marked primary; the field
					// is cleared and the next participant is shown when the animation ends.
					if (pending.size() > 0) {
						skipped = false;

						String fullName = nameField.getEditableText().toString();
						ChatParticipant participant = pending.get(0);

						participant.setFullName(fullName);
						participant.setPrimary(true);
						markVerified(participant);
					}

					nameField.setText("");
					dismissWithAnimation();
				}
			});

			Button skipButton = (Button) rootView.findViewById(R.id.btn_skip);
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick (View v) {
					// Ignoring taps mid-animation keeps one skip from passing over two
					// participants.
					if (animating) {
						return;
					}
                    if (pending.size() > 0) {
                        skipped = true;
                        ChatParticipant participant = pending.get(0);
                        // Skipped participants keep their name but become non-primary;
                        // checkNameVerification only consults the server list for non-primary
                        // participants.
                        participant.setPrimary(false);
                        markVerified(participant);
                    }

					nameField.setText("");
					dismissWithAnimation();
				}
			});

			nameField.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged (CharSequence s, int start, int count, int after) {
				}

				@Override public void onTextChanged (CharSequence s, int start, int before, int count) {
					String fullName = s.toString().trim();
					// Example: "Jo Li" has length 5 and a space, so it enables submit; "Jo" or
					// "Jonathan" does not.
					button.setEnabled(fullName.length() >= 4 && fullName.contains(" "));
				}

				@Override public void afterTextChanged (Editable s) {
				}
			});

			TextView rationale = (TextView) rootView.findViewById(R.id.rationale);

			if (AgentBranding.isAgentRole()) {
				rationale.setText(R.string.contact_verification_rationale_agent);
			} else {
				rationale.setText(R.string.contact_verification_rationale_idx);
			}

			// The first advance runs here, so participants that pass automatically are skipped
			// before the dialog shows; if none remain, the listener is told at once.
			advance();
		}

		return rootView;
	}

	@Override public int getPrimaryStyle () {
		return -9999;
	}

	@Override public int getFallbackStyle () {
		return -9999;
	}

	@Override public String onHomeSpotterError () {
		return TAG;
	}

	@Override public int getTitleResId () {
		return 0;
	}

	void markVerified (ChatParticipant participant) {
		// Keeps each participant in exactly one of the two lists.
		pending.remove(participant);
		verified.add(participant);
	}

	/**
	 * Returns false once every participant is verified and the listener has been told, and true
	 * while someone still needs an answer.
	 */
	boolean advance () {
		boolean shouldContinue = true;
		ContactVerification.VerificationStatus verificationStatus = ContactVerification.VerificationStatus.OK;

		// Move on past participants that need no verification
		while (pending.size() > 0 && verificationStatus == ContactVerification.VerificationStatus.OK) {
			// Each OK check moves the head into verified, so the loop stops at the first
			// participant needing input. Example: in phone mode with pending [named, unnamed], the
			// first passes as OK and the second returns REJECT and is asked about.
			if (!serverCheck) {
				// Phone Number check
				verificationStatus = checkPhoneVerification(pending.get(0));
			} else {
				// Server real name check
				verificationStatus = checkNameVerification(pending.get(0));
			}
		}

		if (pending.size() == 0) {
			// Report back to the listener. Name / pairing verification is done

			if (listener != null) {
				// Dismiss keyboard
				KeyboardHelper.hideKeyboard(rootView);

				// Show loading spinner on the submit button
				ProgressButton button = (ProgressButton) rootView.findViewById(R.id.btn_submit);
				button.setIsLoading(true);
				button.setText(getStringOrNull(R.string.submitting));

				// confirmContact is true in server mode or when the last tap was skip.
				listener.onVerificationComplete(verified, serverCheck || skipped);
			}
			shouldContinue = false;
		} else {

			// Ask about the next participant
			ChatParticipant participant = pending.get(0);

			TextView phoneView = (TextView) rootView.findViewById(R.id.phone_number);
			phoneView.setText(String.format("%s?", participant.getFormattedPhone()));

			EditText nameField = (EditText) rootView.findViewById(R.id.contact_full_name);

			// Auto populate names that need to be verified
			if (verificationStatus == ContactVerification.VerificationStatus.VERIFY) {
				nameField.setText(participant.getFullName());
			} else {
				nameField.setText("");
			}

			TextView question = (TextView) rootView.findViewById(R.id.contact_verification_question);

			if (serverCheck) {
				if (verificationStatus == ContactVerification.VerificationStatus.VERIFY) {
					question.setText(R.string.actual_first_and_last_name);
				} else {
					question.setText(R.string.whats_the_full_name);
				}
			} else {
				question.setText(R.string.whos_number);
			}
		}

		return shouldContinue;
	}

	ContactVerification.VerificationStatus checkPhoneVerification (ChatParticipant participant) {
		ContactVerification.VerificationStatus verificationStatus;
		// A participant with a name passes in phone mode; one without is asked whose number it is.
		if (participant.hasName()) {
			markVerified(participant);
			verificationStatus = ContactVerification.VerificationStatus.OK;
		} else {
			verificationStatus = ContactVerification.VerificationStatus.REJECT;
		}

		return verificationStatus;
	}

	ContactVerification.VerificationStatus checkNameVerification (ChatParticipant participant) {
		String fullName = participant.getFullName();

		ContactVerification.VerificationStatus verificationStatus = null;
		// Primary participants skip the lookup and count as OK, as does a name with no server
		// entry.
		if (!participant.isPrimary()) {
			// Look up the server's verification for this name
			for (ContactVerification verification : verifications) {
				// Exact, case-sensitive match; the first matching entry wins.
				if (fullName.equals(verification.getFullName())) {
					verificationStatus = verification.getStatus();
					break;
				}
			}
		}
		if (null == verificationStatus) {
			// No verification found for the name. Treat it as verified
			verificationStatus = ContactVerification.VerificationStatus.OK;
		}

		if (verificationStatus == ContactVerification.VerificationStatus.OK) {
			markVerified(participant);
		}

		return verificationStatus;
	}

	void dismissWithAnimation () {
		if (getDialog() != null && getDialog().getWindow() != null) {
			final View decorView = getDialog().getWindow().getDecorView();

			final AnimatorSet animatorSet = new AnimatorSet();
			// A 100 ms fade-out, then a 100 ms slide back from the window's width, run one after
			// the other on the decor view.
			ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(decorView, "alpha", 1f, 0f).setDuration(100);

			alphaAnimator.addListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart (Animator animation) {
				}

				@Override public void onAnimationEnd (Animator animation) {
					// Reset alpha for next contact
					decorView.setAlpha(1f);

					// Advance to next verification. If all verified - cancel animation
					if (!advance()) {
						animatorSet.cancel();
					} else {
						animating = false;
					}
				}

				@Override public void onAnimationCancel (Animator animation) {
				}

				@Override public void onAnimationRepeat (Animator animation) {
				}
			});

			ObjectAnimator transformAnimator = ObjectAnimator.ofFloat(decorView, "translationX", decorView.getWidth(), 0f)
				.setDuration(100);

			animatorSet.playSequentially(alphaAnimator, transformAnimator);
			animating = true;
			animatorSet.start();
		}
	}

	public interface ContactVerificationListener {
		/**
		 * confirmContact carries serverCheck or skipped from advance.
		 */
		void onVerificationComplete (List<ChatParticipant> verifiedList, boolean confirmContact);
	}
}
