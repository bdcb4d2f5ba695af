package com.lanritix.audiostreaming.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in counter mode, so the encrypted data has the plain data's length. The 256-bit key is
 * the SHA-256 of the given key; the iv gives the 16 bytes of the initial counter.
 */
public class AES256Crypter {

    private static final String TRANSFORMATION = "AES/CTR/NoPadding";

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AES256Crypter(String key, String iv) {
        try {
            this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        byte[] ivBytes = new byte[16];
        byte[] given = iv.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(given, 0, ivBytes, 0, Math.min(given.length, ivBytes.length));
        this.iv = new IvParameterSpec(ivBytes);
    }

    /**
     * Encrypts the file at path in place.
     */
    public void crypt(String path) {
        File file = new File(path);
        try {
            byte[] plain = Files.readAllBytes(file.toPath());
            Files.write(file.toPath(), cipher(Cipher.ENCRYPT_MODE).doFinal(plain));
        } catch (IOException | GeneralSecurityException e) {
            LanritixAudioStreamingLogger.getInstance().e("Error encrypting " + path, e);
        }
    }

    /**
     * Decrypts length bytes of in from offset into out at the same offset.
     */
    public void decrypt(byte[] in, byte[] out, int offset, int length) throws GeneralSecurityException {
        cipher(Cipher.DECRYPT_MODE).doFinal(in, offset, length, out, offset);
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, iv);
        return cipher;
    }
}
