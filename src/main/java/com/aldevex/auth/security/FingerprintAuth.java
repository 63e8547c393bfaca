/*
 * Checks whether fingerprint authentication can be used and manages an AES key and cipher kept in
 * the Android keystore under one alias. getFingerprintManager gates everything: it returns a
 * manager only on API 23 or later, with the USE_FINGERPRINT permission granted, hardware present
 * and at least one fingerprint enrolled. createFingerprintKey generates a key bound to user
 * authentication, and createFingerprintCipher loads it back for encryption. getFingerprintToken
 * turns a freshly generated key into a hashed string through PasswordCrypto.
 */
package com.aldevex.auth.security;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;

import com.aldevex.BaseApplication;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintAuth
{
    @TargetApi(23)
    public static String getFingerprintToken()
    {
        // Uses the application instance as context; returns null when there is no usable
        // fingerprint manager or key creation throws.
        return createFingerprintToken(BaseApplication.getInstance());
    }

    @TargetApi(23)
    private static String createFingerprintToken(Context context)
    {
        FingerprintManager fingerprintManager = getFingerprintManager(context);
        if (fingerprintManager != null)
        {
            try
            {
                // Each call generates a new key and hashes its toString text with a random salt,
                // so repeated calls return different tokens.
                return PasswordCrypto.hashPassword(FingerprintAuth.createFingerprintKey().toString());
            }
            catch (Exception e)
            {
                // Key generation failed; no token is returned
            }
        }
        return null;
    }

    @TargetApi(23)
    public static boolean canUseFingerprint()
    {
        // Passes true, so enrolled fingerprints are required.
        return isFingerprintReady(BaseApplication.getInstance(), true);
    }

    @TargetApi(23)
    private static boolean isFingerprintReady(Context context, boolean canUseForSecureKeyGen)
    {
        FingerprintManager fingerprintManager;
        boolean isFingerprintReady = false;
        if (context != null)
        {
            fingerprintManager = getFingerprintManager(context);
            if (fingerprintManager != null)
            {
                // getFingerprintManager already returns null when no fingerprints are enrolled, so
                // whatever the flag, readiness here comes down to having a manager.
                if (!canUseForSecureKeyGen || (canUseForSecureKeyGen && fingerprintManager.hasEnrolledFingerprints()))
                {
                    isFingerprintReady = true;
                }
            }
        }
        return isFingerprintReady;
    }

    @TargetApi(23)
    public static FingerprintManager getFingerprintManager(Context context)
    {
        // Every condition must hold or the result is null: API 23 or later, permission granted,
        // service present, hardware detected and fingerprints enrolled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasFingerprintPermission(context))
        {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints())
            {
                return fingerprintManager;
            }
        }
        return null;
    }

    private static boolean hasFingerprintPermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    public static KeyStore getKeyStore() throws KeyStoreException
    {
        // Returns the keystore without loading it; callers must call load(null) before reading
        // keys, as createFingerprintCipher does.
        return KeyStore.getInstance("AndroidKeyStore");
    }

    @TargetApi(23)
    public static KeyGenerator getKeyGenerator()
            throws NoSuchProviderException, NoSuchAlgorithmException
    {
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    }

    @TargetApi(23)
    public static SecretKey createFingerprintKey()
            throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        KeyGenerator keyGen = getKeyGenerator();
        // An AES key for encryption and decryption with CBC and PKCS7 padding. Requiring user
        // authentication means the keystore allows its use only after the user authenticates. The
        // alias must match the one createFingerprintCipher looks up.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("HS_FINGER_PRINT_KEY", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build();
        keyGen.init(keyGenParameterSpec);
        return keyGen.generateKey();
    }

    @TargetApi(23)
    public static Cipher createFingerprintCipher()
            throws NoSuchPaddingException, NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, UnrecoverableKeyException, InvalidKeyException
    {
        // Produces AES/CBC/PKCS7Padding, matching the key's block mode and padding.
        String transformation = new StringBuilder(String.format("%s/%s/%s", new Object[]{KeyProperties.KEY_ALGORITHM_AES, KeyProperties.BLOCK_MODE_CBC, KeyProperties.ENCRYPTION_PADDING_PKCS7})).toString();
        Cipher cipher = Cipher.getInstance(transformation);
        try
        {
            KeyStore keyStore = getKeyStore();
            keyStore.load(null);
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey)keyStore.getKey("HS_FINGER_PRINT_KEY", null));
        }
        catch (KeyPermanentlyInvalidatedException e)
        {
            // A key invalidated after it was created, for example by enrolling a new fingerprint,
            // gives null; other key errors reach the caller.
            cipher = null;
        }
        return cipher;
    }
}
