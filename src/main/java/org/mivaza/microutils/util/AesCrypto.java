package org.mivaza.microutils.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

    /* Public methods */


    /**
     * Encrypts a message with AES in CBC mode and returns it Base64 encoded
     * @param key the AES key
     * @param iv the initialisation vector
     * @param message the message to encrypt
     * @return the encrypted message, or "" if the message is empty or encryption fails
     */
    public static String encrypt(byte[] key, byte[] iv, String message) {
        // A null or empty message and any failure both return "", so callers cannot tell them
        // apart.
        if ( StringUtils.isEmpty(message) ) {
            return "";
        }

        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            IvParameterSpec ivSpecs = new IvParameterSpec(iv);
            Cipher cipher;

            // The key length (16, 24 or 32 bytes) selects the AES variant, and CBC needs a 16-byte
            // IV. Any other size makes init throw, and "" is returned.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpecs);

            // NO_WRAP keeps the Base64 output on a single line.
            return Base64.encodeToString(cipher.doFinal( message.getBytes("UTF-8") ), Base64.NO_WRAP);
        } catch (Exception err) {
            Logger.error("An error occurred while AES256 encrypting message: ", err.getMessage());
        }

        return "";
    }
}
