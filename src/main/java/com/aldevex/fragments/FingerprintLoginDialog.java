/*
 * A dialog that signs the user in with a fingerprint through FingerprintManager, using a fresh key
 * and cipher each time it starts listening. Listening starts in onResume and is cancelled in
 * onPause through the current CancellationSignal. Every outcome ends in one of three exits that
 * dismiss the dialog: success records the login, calls listener.onSessionExpired and closes after
 * a short delay; fallback clears the stored fingerprint and calls listener.getInputView; user
 * cancel stops the sensor and calls listener.onLoggedOut. Fallback fires with no hardware, on a
 * start error, after too many mismatches, or from the "MLS Login" button.
 */
package com.aldevex.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.auth.SessionListener;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.auth.security.FingerprintAuth;
import com.aldevex.util.Logger;

import javax.crypto.Cipher;

public class FingerprintLoginDialog extends BaseDialogFragment {
    public static final String TAG = FingerprintLoginDialog.class.getSimpleName();

    /**
     * Null when the device has no fingerprint support; both resumeAuthentication and stopListening
     * skip all work in that case.
     */
    FingerprintManager fingerprintManager;
    /**
     * Replaced on every startAuthentication, so stopListening cancels only the most recent
     * request.
     */
    CancellationSignal cancellationSignal;

    TextView statusText;
    ImageView iconView;
    ObjectAnimator pulseAnimator;
    SessionListener listener;

    /**
     * Counts mismatches across resumes, since only shouldRetry changes it and nothing resets it.
     */
    int failedAttempts = 0;

    public static FingerprintLoginDialog newInstance(SessionListener listener) {
        FingerprintLoginDialog dlg = new FingerprintLoginDialog();
        // The listener is held only in a field, not in arguments, so the retained instance keeps
        // it across configuration changes.
        dlg.setRetainInstance(true);
        dlg.setListener(listener);

        return dlg;
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlertStyle(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint_auth, container, false);

        if (view != null) {
            statusText = (TextView)view.findViewById(android.R.id.text1);
            iconView = (ImageView)view.findViewById(android.R.id.icon);

            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                                scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.1f),
                                alpha = PropertyValuesHolder.ofFloat("alpha", 0.7f);

            // Scales the icon up to 1.1 and fades it to 0.7 alpha; REVERSE with INFINITE repeats
            // makes it pulse until end() is called.
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(iconView, scaleX, scaleY, alpha);
            pulseAnimator.setDuration(350);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);

            fingerprintManager = FingerprintAuth.getFingerprintManager(getActivity());

            // Without fingerprint hardware, fall back to the MLS login
            if (fingerprintManager == null) {
                // The dialog dismisses while its view is still being created, and the listener
                // gets the fallback call.
                onAuthFailed();
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume creates a new key, cipher and signal before listening again.
        resumeAuthentication();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or an outside touch is handled the same as the Cancel button.
        onUserCancel();
    }

    @Override
    public int getTitleResId() {
        return R.string.mls_login_title;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    protected void configureDialog(AlertDialog.Builder builder) {
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i) {
                onUserCancel();
            }
        });

        builder.setPositiveButton("MLS Login", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Choosing the password login goes through the same path as a fingerprint
                // fallback.
                onAuthFailed();
            }
        });
    }

    void resumeAuthentication() {
        if (fingerprintManager != null) {
            startAuthentication();
        }
    }

    void stopListening() {
        if (fingerprintManager != null && cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    boolean shouldRetry() {
        // Post-increment compares the old value: counts 0 to 4 allow a retry, so the sixth
        // mismatch (5 < 5 is false) falls back.
        if (failedAttempts++ < 5) {
            return true;
        }

        // Too many failed attempts, fall back to the MLS login
        onAuthFailed();
        return false;
    }

    @TargetApi(23)
    protected void startAuthentication() {
        try {

            FingerprintAuth.createFingerprintKey();

            // Set up the crypto object for later. The object will be authenticated by use
            // of the fingerprint.
            Cipher cipher = FingerprintAuth.createFingerprintCipher();
            // With a null cipher no listening starts and no fallback fires; the dialog waits for a
            // button press.
            if (cipher != null) {
                cancellationSignal = new CancellationSignal();

                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                //here is where we go to listening mode
                FingerprintManager.AuthenticationCallback authCallback = createAuthCallback();

                // A null handler makes the callbacks arrive on the main looper, so they can touch
                // the views directly.
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, authCallback, null);
            }

        } catch (Exception ex) {
            // Any exception from key creation, cipher setup or authenticate sends the user to the
            // fallback login.
            Logger.reportError(TAG, "Unable to start finger print authentication", ex);
            onAuthFailed();
        }
    }

    @TargetApi(23)
    protected FingerprintManager.AuthenticationCallback createAuthCallback() {
        FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Logger.error(TAG, "Error " + errorCode + ": " + errString);
                // Errors, including the one from cancelling the signal, only show the system text;
                // they neither retry nor dismiss.
                statusText.setText(errString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                onAuthSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                // Only a non-matching finger counts here; when retries run out, shouldRetry has
                // already dismissed the dialog.
                if (shouldRetry()) {
                    showStatus(false, true);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                statusText.setText(helpString);
            }

        };

        return callback;
    }

    /**
     * Text comes from starting first, then error: reading, try again, or touch sensor; the pulse
     * runs only while starting.
     */
    void showStatus(boolean starting, boolean error) {
        int statusMsg = error ? R.string.fingerprint_try_again : R.string.fingerprint_touch_sensor;

        statusText.setText(starting ? R.string.fingerprint_reading : statusMsg);

        if (pulseAnimator != null) {
            if (starting) {
                pulseAnimator.start();
            }
            else {
                pulseAnimator.end();
            }
        }
    }

    /**
     * The one caller here passes true; colour and icon are set to the success style either way.
     */
    void showResult(boolean success) {
        if (statusText != null) {
            int statusMsg = success ? R.string.fingerprint_success : R.string.fingerprint_touch_sensor;

            statusText.setText(statusMsg);
            if (getResources() != null) {
                statusText.setTextColor(getResources().getColor(R.color.default_success_text_color));
            }
        }

        if (pulseAnimator != null) {
            pulseAnimator.end();
        }

        if (iconView != null) {
            iconView.setImageResource(R.drawable.ic_security_pin_success);
        }
    }

    /**
     * The success UI is shown before the listener is told, and dismissal waits 750 ms so the user
     * sees it.
     */
    void onAuthSucceeded() {
        showResult(true);

        CredentialStore.recordLogin();

        if (listener != null) {
            listener.onSessionExpired();
        }

        // The no-argument Handler posts to the calling thread's looper, which is the main thread
        // for these callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run () {
                // the user may have left the screen in the meantime
                dismissAllowingStateLoss();
            }
        }, 750);
    }

    void onAuthFailed() {
        CredentialStore.clearFingerPrint();

        if (listener != null) {
            listener.getInputView();
        }

        dismiss();
    }

    void onUserCancel() {
        // The sensor is released before the listener is told and the dialog closes.
        stopListening();

        if (listener != null) {
            listener.onLoggedOut();
        }

        dismiss();
    }
}
