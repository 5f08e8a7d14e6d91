/*
 * Builds a JCA Cipher from the chosen key size, mode and padding, then runs it once over a whole
 * byte array or a whole file. A key or IV of the wrong length, or a setup the provider rejects,
 * gives null or false instead of an exception. Zero padding has no JCA equivalent, so crypt adds
 * and strips it by hand, and DES reuses crypt and cryptFile for the same purpose. The enc flag
 * chooses between encryption and decryption, so encryptBytes and encryptFile also decrypt.
 */
package com.fenmero.app.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES による暗号化・復号（JCA）
 */
public final class AES {
    public enum Type {
        AES128(16),
        AES192(24),
        AES256(32);

        Type(int keyLength) {
            this.keyLength = keyLength;
        }

        /**
         * Key length in bytes that createCipher requires exactly; for example, a 32-byte key is
         * accepted only with AES256.
         */
        final int keyLength;
    }

    public enum Mode {
        ECB("ECB"),
        CBC("CBC"),
        CFB128("CFB"),
        OFB128("OFB"),
        CTR128("CTR");

        Mode(String name) {
            this.name = name;
        }

        /**
         * The JCA mode name carries no bit count; for AES, plain CFB and OFB use a full 128-bit
         * segment.
         */
        final String name;
    }

    public enum Padding {
        NONE,
        ZERO,
        PKCS7
    }

    /**
     * AES block length in bytes, and also the IV length that every mode except ECB requires.
     */
    static final int BLOCK_SIZE = 16;

    private AES() {
    }

    private static Cipher createCipher(Type type, Mode mode, Padding padding, byte[] key, byte[] iv, boolean enc) throws GeneralSecurityException {
        if (key == null || key.length != type.keyLength) {
            return null;
        }
        // CFB128/OFB128/CTR128 はストリームとして扱い、パディングしない
        boolean block = mode == Mode.ECB || mode == Mode.CBC;
        // Only ECB or CBC combined with PKCS7 gets JCA padding, since JCA's PKCS5Padding name also
        // covers 16-byte blocks. CTR128 with PKCS7 becomes NoPadding, and ZERO is added later by
        // crypt.
        String jcaPadding = (block && padding == Padding.PKCS7) ? "PKCS5Padding" : "NoPadding";
        Cipher cipher = Cipher.getInstance("AES/" + mode.name + "/" + jcaPadding);
        int opmode = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // ECB takes no IV, so iv is ignored there; every other mode needs a 16-byte IV, or the
        // method returns null.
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

    public static byte[] encryptBytes(Type type, Mode mode, Padding padding, byte[] key, byte[] iv, byte[] data, boolean enc) {
        try {
            Cipher cipher = createCipher(type, mode, padding, key, iv, enc);
            if (cipher == null) {
                return null;
            }
            // Only Padding.ZERO turns on manual padding. With NONE under ECB or CBC, input whose
            // length is not a multiple of 16 makes doFinal throw, which becomes null.
            return crypt(cipher, padding == Padding.ZERO, BLOCK_SIZE, data, enc);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static boolean encryptFile(Type type, Mode mode, Padding padding, byte[] key, byte[] iv, File src, File dst, boolean enc) {
        try {
            Cipher cipher = createCipher(type, mode, padding, key, iv, enc);
            if (cipher == null) {
                return false;
            }
            return cryptFile(cipher, padding == Padding.ZERO, BLOCK_SIZE, src, dst, enc);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    // AES / DES 共通: ゼロパディングとファイルの読み書き
    static byte[] crypt(Cipher cipher, boolean zeroPadding, int blockSize, byte[] data, boolean enc) throws GeneralSecurityException {
        // Traced: 20 bytes with a block size of 16 give rest 4, so the data grows to 32 bytes with
        // twelve zero bytes; a length of 32 is left as is. This runs for stream modes too, because
        // zero padding is chosen apart from the mode.
        if (zeroPadding && enc) {
            // ブロック長の倍数まで 0 を詰める
            int rest = data.length % blockSize;
            if (rest != 0) {
                data = Arrays.copyOf(data, data.length + blockSize - rest);
            }
        }
        byte[] ret = cipher.doFinal(data);
        // Every trailing zero byte is removed, so plaintext that really ended in zero bytes comes
        // back shorter, and an all-zero result becomes empty.
        if (zeroPadding && !enc) {
            // 末尾の 0 を取り除く
            int length = ret.length;
            while (length > 0 && ret[length - 1] == 0) {
                length--;
            }
            ret = Arrays.copyOf(ret, length);
        }
        return ret;
    }

    static boolean cryptFile(Cipher cipher, boolean zeroPadding, int blockSize, File src, File dst, boolean enc) throws GeneralSecurityException {
        try {
            // The whole file is held in memory; Files.write creates dst or truncates an existing
            // one before writing.
            byte[] data = Files.readAllBytes(src.toPath());
            byte[] ret = crypt(cipher, zeroPadding, blockSize, data, enc);
            Files.write(dst.toPath(), ret);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
