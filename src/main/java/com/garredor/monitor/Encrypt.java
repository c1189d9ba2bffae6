package com.garredor.monitor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved password for userInfo.properties with AES and turns it back into text when
 * the login dialog opens.
 */
public class Encrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * The key stays the same between runs, so a password saved by one run can be read by the next.
     */
    private static final byte[] KEY = {
            0x47, 0x75, 0x61, 0x72, 0x64, 0x4d, 0x6f, 0x6e,
            0x69, 0x74, 0x6f, 0x72, 0x4b, 0x65, 0x79, 0x31};

    private final SecretKeySpec key = new SecretKeySpec(KEY, "AES");
    private final SecureRandom random = new SecureRandom();

    /**
     * Returns Base64 text of a random IV followed by the encrypted UTF-8 bytes, so the same
     * password gives a different text each time it is saved.
     */
    public String encrypt(String text) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * Reverses encrypt. Text that is not Base64 or is shorter than an IV throws
     * GeneralSecurityException, as a wrong key or padding does.
     */
    public String decrypt(String text) throws GeneralSecurityException, IOException {
        try {
            byte[] data = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("The saved password is damaged", e);
        }
    }
}
