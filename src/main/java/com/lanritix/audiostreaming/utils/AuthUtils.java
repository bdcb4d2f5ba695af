/*
 * Computes an HMAC-SHA1 of a URI keyed by a token and returns the MAC as lowercase hex.
 */
package com.lanritix.audiostreaming.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthUtils {
    private static String HMAC_SHA1 = "HmacSHA1";
    public static final String PUBLIC_TOKEN = "YOUR_PUBLIC_TOKEN";

    /**
     * %02x on a byte prints its unsigned value, so -1 becomes "ff" and 10 becomes "0a"; a 20-byte
     * SHA-1 MAC yields 40 characters.
     */
    private static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();

        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }

    /**
     * Both strings are turned into bytes with the platform default charset.
     */
    public static String getHMACSignatureFor(String token, String uri) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec signingKey = new SecretKeySpec(token.getBytes(), HMAC_SHA1);
        Mac mac = Mac.getInstance(HMAC_SHA1);
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(uri.getBytes());
        return toHexString(rawHmac);
    }
}
