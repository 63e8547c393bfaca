/*
 * Provides two independent services built on PBKDF2 with HMAC-SHA1: one-way password hashing and
 * password-based AES encryption of strings. hashPassword and verifyPassword exchange a
 * colon-separated text of iteration count, hex salt and hex hash, so verification rebuilds the
 * hash from the stored values. encrypt and decrypt exchange a ]-separated text of Base64
 * ciphertext, salt and IV, and derive a 256-bit key from the password and salt each time. Every
 * public method catches its own exceptions and returns null or false instead of throwing.
 */
package com.aldevex.auth.security;

import android.util.Base64;

import com.aldevex.util.Logger;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCrypto
{
    private static final String TAG = PasswordCrypto.class.getSimpleName();

    /**
     * Hashes the supplied password.
     *
     * @param password The password to hash
     * @return The hashed password or {@code null} if there was a problem hashing the password
     */
    public static String hashPassword(String password)
    {
        try
        {
            SecureRandom random = new SecureRandom();
            int numIterations = 10000;
            // The salt and the hash are both 24 bytes, 48 hex characters each, so a result looks
            // like 10000:<48 hex>:<48 hex>.
            int keyLength = 24;

            // Generate the salt
            byte[] salt = new byte[keyLength]; // Match the PBKDF2 key length
            random.nextBytes(salt);

            // Generate the password hash
            byte[] hash = pbkdf2(password, salt, numIterations, keyLength);

            // Return the hashed password as {number iterations}:{salt}:{hash}
            // in hex format
            return numIterations + ":" + toHex(salt) + ":" + toHex(hash);
        }
        catch (Exception e)
        {
            Logger.reportError(TAG, "Unable to create hash", e);
        }

        return null;
    }


    /**
     * Verifies that the entered {@code password}, when hashed using the same hash function,
     * matches the hashed password.
     *
     * @param password       The text entered by the user
     * @param hashedPassword The stored, hashed password
     * @return {@code true} if the entered password matches the hashed password.
     */
    public static boolean verifyPassword(String password, String hashedPassword)
    {
        try
        {
            // Parse the stored password into number iterations, salt, and hash
            String[] hashParts = hashedPassword.split(":");
            // The stored iteration count and hash length drive the check, so hashes made with
            // other settings still verify. A null or malformed stored value throws inside the try
            // and gives false.
            int numIterations = Integer.parseInt(hashParts[0]);
            byte[] salt = hexToBytes(hashParts[1]);
            byte[] hash = hexToBytes(hashParts[2]);

            // Regenerate the password hash from the user entry
            byte[] testHash = pbkdf2(password, salt, numIterations, hash.length);

            // Compare the user entry with the stored, hashed password
            return constantTimeEquals(hash, testHash);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Method used to encrypt the supplied string
     *
     * @param strToEncrypt The String to encrypt
     * @param password     The password to secure the encryption with
     * @return The encrypted string or {@code null} if encryption failed
     */
    public static String encrypt(String strToEncrypt, String password)
    {
        try
        {
            SecureRandom random = new SecureRandom();

            // A 32-byte random salt, together with the random IV, makes the same text and password
            // encrypt differently each time.
            byte[] saltBytes = new byte[32];
            random.nextBytes(saltBytes);

            SecretKey secret = deriveKey(saltBytes, password);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The AES block size is 16 bytes, so the IV is 16 random bytes.
            byte[] ivBytes = new byte[cipher.getBlockSize()];
            random.nextBytes(ivBytes);

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, secret, iv);

            // Encoded as UTF-8, matching the UTF-8 decoding in decrypt.
            byte[] encryptedTextBytes = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));

            return toBase64(encryptedTextBytes) + "]" +
                    toBase64(saltBytes) + "]" +
                    toBase64(ivBytes);
        }
        catch (Exception e)
        {
            Logger.reportError(TAG, "Unable to encrypt", e);
        }

        return null;
    }

    /**
     * Method used to decrypt the supplied string
     *
     * @param strToDecrypt The string to decrypt.
     * @param password     The password to decrypt the string with.
     * @return The decrypted string or {@code null} if decryption failed
     */
    public static String decrypt(String strToDecrypt, String password)
    {
        try
        {
            // ']' never appears in Base64, so it separates the encrypted text, salt and IV
            String[] dataParts = strToDecrypt.split("]");
            // Any other number of parts returns null without attempting decryption.
            if (dataParts.length == 3)
            {
                byte[] encryptedTextBytes = fromBase64(dataParts[0]);
                byte[] saltBytes = fromBase64(dataParts[1]);
                byte[] ivBytes = fromBase64(dataParts[2]);

                SecretKey secret = deriveKey(saltBytes, password);

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(ivBytes));

                // A wrong password usually fails the padding check here and ends in the catch,
                // which returns null.
                byte[] decryptedTextBytes = cipher.doFinal(encryptedTextBytes);

                return new String(decryptedTextBytes, "UTF-8");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses 1,000 iterations and 256 bits. decrypt re-derives the key with these same values, so
     * changing either makes earlier ciphertext undecryptable.
     */
    private static SecretKey deriveKey(byte[] saltBytes, String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        PBEKeySpec spec = new PBEKeySpec(
                password.toCharArray(),
                saltBytes,
                1000,
                256);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        byte[] key = f.generateSecret(spec).getEncoded();

        return new SecretKeySpec(key, "AES");
    }

    /**
     * bytes counts bytes, but PBEKeySpec takes a length in bits, hence × 8: 24 bytes becomes 192
     * bits.
     */
    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int bytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        PBEKeySpec spec = new PBEKeySpec(
                password.toCharArray(),
                salt,
                iterations,
                bytes * 8);

        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        return skf.generateSecret(spec).getEncoded();
    }

    private static String toBase64(byte[] buffer)
    {
        // A null input gives null.
        if (buffer == null)
        {
            return null;
        }

        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    private static byte[] fromBase64(String str)
    {
        if (str == null)
        {
            return null;
        }

        return Base64.decode(str, Base64.NO_WRAP);
    }

    private static byte[] hexToBytes(String hex)
    {
        // Two hex digits make one byte, and an odd trailing digit is dropped. parseInt gives 0 to
        // 255 and the cast wraps, so "ff" becomes -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i)
        {
            bytes[i] = (byte) Integer.parseInt(
                    hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] array)
    {
        // Signum 1 reads the bytes as a positive number, so no minus sign appears. Leading zero
        // bytes vanish and the padding restores them: {0x00, 0x0f} gives "f", padding 4 − 1 = 3,
        // result "000f".
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        int paddingLength = (array.length * 2) - hex.length();

        if (paddingLength > 0)
        {
            // Formats the number 0 zero-padded to paddingLength digits.
            return String.format("%0" + paddingLength + "d", 0) + hex;
        }
        else
        {
            return hex;
        }
    }

    private static boolean constantTimeEquals(byte[] a, byte[] b)
    {
        // Uses a constant amount of time to compare the hashes (avoids a timing attack).
        // The result stays 0 only if the lengths and every byte are equal.
        int diff = a.length ^ b.length;
        for (int i = 0; i < a.length && i < b.length; i++)
        {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }
}
