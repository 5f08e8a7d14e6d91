/*
 * Counterpart of AES for single DES and for two- or three-key triple DES. createCipher checks that
 * each key part is 8 bytes, builds a DES or DESede key and a JCA cipher, then the shared AES.crypt
 * and AES.cryptFile do the work, including zero padding to 8-byte blocks. Wrong key or IV lengths,
 * like provider errors, give null or false.
 */
package com.fenmero.app.crypto;

import java.io.File;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES / 3DES による暗号化・復号（JCA）
 */
public final class DES {
    public enum Type {
        DES,
        DES2,
        DES3
    }

    public enum Mode {
        ECB,
        CBC,
        NCBC
    }

    public enum Padding {
        NONE,
        ZERO,
        PKCS5
    }

    /**
     * DES block length in bytes, and also the required length of each key part and of the IV.
     */
    static final int BLOCK_SIZE = 8;

    private DES() {
    }

    private static Cipher createCipher(Type type, Mode mode, Padding padding, byte[] key1, byte[] key2, byte[] key3, byte[] iv, boolean enc) throws GeneralSecurityException {
        SecretKeySpec keySpec;
        String algorithm;
        switch (type) {
            case DES:
                // Each key part must be exactly 8 bytes; parts that are not used for the chosen
                // type are never checked.
                if (!isKey(key1)) {
                    return null;
                }
                algorithm = "DES";
                keySpec = new SecretKeySpec(key1, "DES");
                break;
            case DES2:
                // 2キー 3DES は k1, k2, k1
                if (!isKey(key1) || !isKey(key2)) {
                    return null;
                }
                algorithm = "DESede";
                // With parts A and B, concat yields a 24-byte key with A at bytes 0–7 and 16–23
                // and B at bytes 8–15.
                keySpec = new SecretKeySpec(concat(key1, key2, key1), "DESede");
                break;
            // Reached by DES3, which needs all three parts.
            default:
                if (!isKey(key1) || !isKey(key2) || !isKey(key3)) {
                    return null;
                }
                algorithm = "DESede";
                keySpec = new SecretKeySpec(concat(key1, key2, key3), "DESede");
                break;
        }
        // NCBC は CBC
        String jcaMode = mode == Mode.ECB ? "ECB" : "CBC";
        // Only PKCS5 gets JCA padding; ZERO is added by AES.crypt, so 13 bytes are padded to 16.
        String jcaPadding = padding == Padding.PKCS5 ? "PKCS5Padding" : "NoPadding";
        Cipher cipher = Cipher.getInstance(algorithm + "/" + jcaMode + "/" + jcaPadding);
        int opmode = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // ECB ignores iv, while CBC and NCBC need an 8-byte IV.
        if (mode == Mode.ECB) {
            cipher.init(opmode, keySpec);
        } else {
            if (iv == null || iv.length != BLOCK_SIZE) {
                return null;
            }
            cipher.init(opmode, keySpec, new IvParameterSpec(iv));
        }
        return cipher;
    }

    private static boolean isKey(byte[] key) {
        // The null test lets createCipher return null instead of throwing on a missing part.
        return key != null && key.length == BLOCK_SIZE;
    }

    private static byte[] concat(byte[] k1, byte[] k2, byte[] k3) {
        // Always 24 bytes; callers check each part with isKey first, so every copy takes exactly 8
        // bytes.
        byte[] key = new byte[BLOCK_SIZE * 3];
        System.arraycopy(k1, 0, key, 0, BLOCK_SIZE);
        System.arraycopy(k2, 0, key, BLOCK_SIZE, BLOCK_SIZE);
        System.arraycopy(k3, 0, key, BLOCK_SIZE * 2, BLOCK_SIZE);
        return key;
    }

    public static byte[] encryptBytes(Type type, Mode mode, Padding padding, byte[] key1, byte[] key2, byte[] key3, byte[] iv, byte[] data, boolean enc) {
        try {
            Cipher cipher = createCipher(type, mode, padding, key1, key2, key3, iv, enc);
            if (cipher == null) {
                return null;
            }
            // Passing this class's BLOCK_SIZE of 8 makes zero padding round up to multiples of 8
            // rather than AES's 16.
            return AES.crypt(cipher, padding == Padding.ZERO, BLOCK_SIZE, data, enc);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static boolean encryptFile(Type type, Mode mode, Padding padding, byte[] key1, byte[] key2, byte[] key3, byte[] iv, File src, File dst, boolean enc) {
        try {
            Cipher cipher = createCipher(type, mode, padding, key1, key2, key3, iv, enc);
            if (cipher == null) {
                return false;
            }
            return AES.cryptFile(cipher, padding == Padding.ZERO, BLOCK_SIZE, src, dst, enc);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
