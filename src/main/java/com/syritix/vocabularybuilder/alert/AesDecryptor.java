/*
 * Decrypts Base64 text with AES, using a key made from the bytes of a string given once at
 * construction. The constructor builds the key, and decrypt creates one cipher on first use and
 * keeps it. Each decrypt call re-initialises that cipher, decodes the Base64 input, decrypts it
 * and reads the result as UTF-8 text.
 */
package com.syritix.vocabularybuilder.alert;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private SecretKey key = null;
    private Cipher cipher = null;

    /**
     * If key creation throws one of the caught exceptions, only the stack trace is printed and key
     * stays null.
     */
    public AesDecryptor(String keyText) {
        try {
            key = createKey(keyText);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    private SecretKey createKey(String keyText) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key bytes come from String.getBytes() with the platform default charset, used as is.
        return new SecretKeySpec(keyText.getBytes(), "AES");
    }

    public String decrypt(String cryptoText) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The cipher is created lazily and kept in the field for later calls.
        if(cipher == null) {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        }

        // Calling init before every decryption resets the cipher, so the one instance can serve
        // repeated calls.
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] cryptoBytes = Base64.decode(cryptoText, Base64.NO_WRAP);
        byte[] decryptedBytes = cipher.doFinal(cryptoBytes);
        return new String(decryptedBytes, "UTF-8");
    }

}
