/*
 * Persists login state in the shared app preferences: the username, the encrypted password and its
 * key, the security PIN hash, the fingerprint and chooser flags, and the last-login time. Most
 * methods are static and read or write preferences directly. The single instance only holds an
 * in-memory copy of the decrypted password, which getPassword fills on demand and clearCredentials
 * drops. The password's key is whichever key was stored last: setSecurityPin stores the PIN hash,
 * enableFingerPrint stores the fingerprint token, and rememberPassword re-encrypts the cached
 * password under the current key. promptForLogin reads the fingerprint, PIN and chooser flags to
 * decide which login fragment or dialog to show.
 */
package com.aldevex.auth.security;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.auth.SessionListener;
import com.aldevex.auth.constants.TimeConstants;
import com.aldevex.fragments.FingerprintLoginDialog;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.SecurityPinFragment;

import java.util.concurrent.TimeUnit;

/**
 *  store username and encrypted password in preferences
 */
@SuppressWarnings("WeakerAccess")
public class CredentialStore
{
    public static final String logTag = CredentialStore.class.getSimpleName();

    /**
     * Created lazily by getInstance; static methods that need the cached password check it for
     * null instead of creating it.
     */
    private static CredentialStore instance;

    /**
     * Plaintext password; when null or empty, getPassword decrypts it from preferences on its next
     * call.
     */
    private String cachedPassword; // login password cached in memory

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static CredentialStore getInstance() {
        if (instance == null) {
            instance = new CredentialStore();
        }
        return instance;
    }

    //region Login Management

    public static void clearCredentials()
    {
        // Removes the username, password, key, PIN, fingerprint, chooser and last-login entries in
        // one edit; apply writes them asynchronously.
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.remove("mlsCredentialsUsername");
        editor.remove("mlsCredentialsPassword");
        editor.remove("mlsCredentialsEncryption");
        editor.remove("mlsCredentialsHasSavedFingerPrint");
        editor.remove("mlsCredentialsSecurityPin");
        editor.remove("mlsCredentialsEncryption");
        editor.remove("mlsCredentialsSecurityPinInactive");
        editor.remove("mlsCredentialsLastLogin");
        editor.remove("mlsCredentialsHasChooserBeenShown");
        editor.apply();

        // Drops the in-memory copy as well, so getPassword cannot return the previous user's
        // password.
        if (instance != null) {
            instance.cachedPassword = null;
        }
    }

    public static boolean isLoginExpired(long timeout) {
        // Uses the session time unit from TimeConstants.
        return isLoginExpiredFor(timeout, TimeConstants.sessionTimeUnit);
    }

    public static boolean isLoginExpiredFor(long timeout, TimeUnit timeUnit)
    {
        SharedPreferences preferences = BaseApplication.getAppPreferences();
        long currentTime = System.currentTimeMillis();
        // With no recorded login, the default equals the cutoff, so the check below reports
        // expired.
        long lastLogin = preferences.getLong("mlsCredentialsLastLogin", currentTime - timeUnit.toMillis(timeout));

        // Example: a timeout of 30 minutes gives a cutoff 1,800,000 ms before now. A login 10
        // minutes ago lies after the cutoff and returns false. One exactly 30 minutes ago returns
        // true, because the comparison is inclusive.
        return lastLogin <= (currentTime - timeUnit.toMillis(timeout));
    }

    public static void recordLogin()
    {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        // Stores wall-clock milliseconds, the value that isLoginExpiredFor compares against.
        editor.putLong("mlsCredentialsLastLogin", System.currentTimeMillis());
        editor.apply();
    }

    //endregion

    //region Credentials Management

    public static String getUsername() {
        // Reads the preferences file named APP_PREFS through the application instance and returns
        // an empty string when no username is stored.
        return BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0).getString("mlsCredentialsUsername", "");
    }

    public static void setUsername(String username) {

        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putString("mlsCredentialsUsername", username);
        editor.apply();

    }

    /**
     * Returns the cached password, decrypting the stored one with the current key only when the
     * cache is null or empty. The result stays cached for later calls.
     */
    public String getPassword()
    {
        if (TextUtils.isEmpty(cachedPassword)) {
            this.cachedPassword = PasswordCrypto.decrypt(BaseApplication.getAppPreferences().getString("mlsCredentialsPassword", ""), getEncryptionKey());
        }

        return cachedPassword;
    }

    public void setCachedPassword(String password)
    {
        // Sets only the in-memory copy; nothing reaches preferences until rememberPassword runs.
        this.cachedPassword = password;
    }

    /**
     * Stores the cipher text and the token together, so the saved key always matches the one used
     * for this password.
     */
    private static void savePassword(String password, String encryptionToken)
    {
        // A non-empty password with no key is not written, and the previously stored values stay
        // in place.
        if (TextUtils.isEmpty(encryptionToken) && !TextUtils.isEmpty(password)) {
            // skip on empty encryption key
            return;
        }

        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putString("mlsCredentialsPassword", PasswordCrypto.encrypt(password, encryptionToken));
        editor.putString("mlsCredentialsEncryption", encryptionToken);
        editor.apply();
    }

    /**
     * Saves the cached password under the current key and returns true. Returns false without
     * writing when no instance exists or the password is empty.
     */
    public static boolean rememberPassword()
    {
        boolean passwordSaved = false;

        String password = null;
        // getInstance is not called here, so with no instance yet the password stays null and
        // nothing is saved.
        if (instance != null) {
            password = instance.getPassword();
        }

        if (!TextUtils.isEmpty(password)) {
            savePassword(password, getEncryptionKey());
            passwordSaved = true;
        }

        return passwordSaved;
    }

    public static void clearPassword() {
        // Removes only the stored password and its key; the in-memory copy and the other
        // credentials remain.
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.remove("mlsCredentialsPassword");
        editor.remove("mlsCredentialsEncryption");
        editor.apply();
    }

    //endregion

    //region Encryption key

    public static String getEncryptionKey() {
        // Returns an empty string when no key has been stored.
        return BaseApplication.getAppPreferences().getString("mlsCredentialsEncryption", "");
    }

    public static void setEncryptionKey(String encryptionKey) {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putString("mlsCredentialsEncryption", encryptionKey);
        editor.apply();
    }

    //endregion

    //region Security Pin

    private static String getSecurityPin()  {
        // Holds the hash from PasswordCrypto.hashPassword, not the PIN itself.
        return BaseApplication.getAppPreferences().getString("mlsCredentialsSecurityPin", "");
    }

    public static boolean hasSecurityPin() {
        return !TextUtils.isEmpty(getSecurityPin());
    }

    public static boolean checkSecurityPin(String enteredPin) {
        // The entered PIN is checked against the stored hash through
        // PasswordCrypto.verifyPassword.
        String hash = getSecurityPin();
        return PasswordCrypto.verifyPassword(enteredPin, hash);
    }

    public static void setSecurityPin(String pin) {

        String hash = PasswordCrypto.hashPassword(pin);
        // The PIN hash also becomes the password key. A password already stored stays encrypted
        // under the previous key until rememberPassword writes it again.
        setEncryptionKey(hash);

        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putString("mlsCredentialsSecurityPin", hash);
        editor.apply();
    }

    public static void clearSecurityPin() {
        // Also removes the key, leaving any stored password in place without it.
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.remove("mlsCredentialsSecurityPin");
        editor.remove("mlsCredentialsEncryption");
        editor.remove("mlsCredentialsSecurityPinInactive");
        editor.apply();
    }

    public static boolean isSecurityPinInactive() {
        // Returns false when the flag was never set.
        return BaseApplication.getAppPreferences().getBoolean("mlsCredentialsSecurityPinInactive", false);
    }

    public static void setSecurityPinInactive(boolean inactive) {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putBoolean("mlsCredentialsSecurityPinInactive", inactive);
        editor.apply();
    }

    public static int getSecurityPinFailures() {
        // Returns 0 when no failures have been recorded.
        return BaseApplication.getAppPreferences().getInt("mlsCredentialsSecurityPinFailures", 0);
    }

    public static void setSecurityPinFailures(int count) {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putInt("mlsCredentialsSecurityPinFailures", count);
        editor.apply();
    }


    public static boolean hasChooserBeenShown() {
        // Records whether the fingerprint-or-PIN chooser in promptForLogin has been answered;
        // false by default.
        return BaseApplication.getAppPreferences().getBoolean("mlsCredentialsHasChooserBeenShown", false);
    }
    public static void setChooserBeenShown(boolean shown) {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putBoolean("mlsCredentialsHasChooserBeenShown", shown);
        editor.apply();
    }


    //endregion

    //region Fingerprint

    public static boolean hasSavedFingerPrint() {
        return BaseApplication.getAppPreferences().getBoolean("mlsCredentialsHasSavedFingerPrint", false);
    }

    public static void enableFingerPrint() {
        // Swaps the key for the fingerprint token, marks the fingerprint as saved and clears the
        // PIN-inactive flag. The password must be saved again afterwards to be encrypted under the
        // new key.
        setEncryptionKey(FingerprintAuth.getFingerprintToken());
        setFingerPrintSaved(true);
        setSecurityPinInactive(false);
    }

    public static void clearFingerPrint() {
        // Clears only the flag; the stored key remains the fingerprint token.
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.remove("mlsCredentialsHasSavedFingerPrint");
        editor.apply();
    }

    private static void setFingerPrintSaved(boolean saved) {
        SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
        editor.putBoolean("mlsCredentialsHasSavedFingerPrint", saved);
        editor.apply();
    }

    //endregion

    //region Displaying Login fragments

    public static void promptForLogin(final Context context, final FragmentManager manager, final SessionListener listener) {

        // A saved fingerprint takes priority over every other login method.
        if (hasSavedFingerPrint()) {
            // Fingerprint data is present
            showFingerprintFragment(manager, listener);

        } else if (hasSecurityPin() && isSecurityPinInactive()) {

            // The chooser is offered only on API 23 and later, only when fingerprint is usable,
            // and only until the user has picked an option once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintAuth.canUseFingerprint() && !hasChooserBeenShown()) {

                // device supports fingerprint and user hasn't had the prompt before, offer to change
                new AlertDialog.Builder(context)
                        .setTitle(R.string.fingerprint_available_title)
                        .setMessage(R.string.fingerprint_available_description)
                        .setPositiveButton(R.string.fingerprint_use_fingerprint, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Marked first, so the chooser is not offered again after this
                                // choice.
                                setChooserBeenShown(true);
                                // The password is read and cached under the current key first.
                                // enableFingerPrint must run before rememberPassword so the
                                // password is re-encrypted under the fingerprint token.
                                getInstance().getPassword();
                                enableFingerPrint();
                                rememberPassword();
                                showFingerprintFragment(manager, listener);
                            }
                        }).setNegativeButton(R.string.fingerprint_use_pin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing PIN also marks the chooser as shown, so later prompts go
                        // straight to PIN entry.
                        setChooserBeenShown(true);
                        showEntryFragment(manager, listener);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling records no choice and shows no login screen; the listener
                        // hears logged-out, and the chooser appears again next time.
                        listener.onLoggedOut();
                    }
                }).show();
            } else {
                // no fingerprint or chooser already shown
                showEntryFragment(manager, listener);
            }

        } else {
            // Reached when no fingerprint is saved and either no PIN is set or the PIN is not
            // flagged inactive.
            showPinFragment(manager, listener);
        }
    }

    /**
     * Reuses an authentication fragment already attached under its tag and only rebinds the
     * listener, so repeated prompts do not stack screens.
     */
    static void showPinFragment(FragmentManager manager, SessionListener listener) {
        final MlsAuthenticationFragment authenticationFragment = (MlsAuthenticationFragment)FragmentUtil.findFragment(manager, MlsAuthenticationFragment.TAG);
        if (authenticationFragment == null) {
            FragmentUtil.showFragment(manager, MlsAuthenticationFragment.newInstance(listener));
        } else {
            authenticationFragment.setListener(listener);
        }
    }

    /**
     * Same find-or-show pattern for the fingerprint dialog.
     */
    static void showFingerprintFragment(FragmentManager manager, SessionListener listener) {

        FingerprintLoginDialog frag = (FingerprintLoginDialog)FragmentUtil.findFragment(manager, FingerprintLoginDialog.TAG);
        if (frag == null) {
            FragmentUtil.showFragment(manager, FingerprintLoginDialog.newInstance(listener));
        } else {
            frag.setListener(listener);
        }
    }

    /**
     * Same pattern for PIN entry; this fragment takes its listener through setCallback.
     */
    static void showEntryFragment(FragmentManager manager, SessionListener listener) {

        SecurityPinFragment frag = (SecurityPinFragment)FragmentUtil.findFragment(manager, SecurityPinFragment.TAG);
        if (frag == null) {
            FragmentUtil.showFragment(manager, SecurityPinFragment.newInstance(listener));
        } else {
            frag.setCallback(listener);
        }
    }

    //endregion
}
