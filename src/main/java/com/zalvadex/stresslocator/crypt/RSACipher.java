/*
 * Encrypts a string with the RSA public key read from the app asset public.key and returns the
 * ciphertext as Base64 text.
 */
package com.zalvadex.stresslocator.crypt;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class RSACipher {

    /**
     * mode is the Cipher transformation string, e.g. RSA/ECB/PKCS1Padding, and encoding names the
     * charset used to turn the text into bytes before encryption.
     */
    public static String encrypt(String textToEncrypt, InputStream in, String mode, String encoding, Context context)
            throws IOException, GeneralSecurityException {

        byte[] keyBytes = IOUtils.toByteArray(context.getAssets().open("public.key"));
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(spec);

        Cipher cipher = Cipher.getInstance(mode);
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        byte[] encrypted = cipher.doFinal(textToEncrypt.getBytes(encoding));
        byte[] encoded = Base64.encodeBase64(encrypted);
        // Base64 output is ASCII, so decoding it with the default charset keeps the text
        // unchanged.
        return new String(encoded);
    }
}
