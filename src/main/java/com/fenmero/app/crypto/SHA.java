/*
 * Hashes or MACs a byte array or a whole file through JCA. Type maps each SHA variant to its
 * digest and HMAC algorithm names. The package-level helpers take raw algorithm names so that MD5
 * can reuse them, and errors come back as null.
 */
package com.fenmero.app.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SHA-1 / SHA-2 によるダイジェスト・HMAC（JCA）
 */
public final class SHA {
    public enum Type {
        SHA1("SHA-1", "HmacSHA1"),
        SHA224("SHA-224", "HmacSHA224"),
        SHA256("SHA-256", "HmacSHA256"),
        SHA384("SHA-384", "HmacSHA384"),
        SHA512("SHA-512", "HmacSHA512");

        Type(String digest, String hmac) {
            this.digest = digest;
            this.hmac = hmac;
        }

        final String digest;
        final String hmac;
    }

    private SHA() {
    }

    public static byte[] digestBytes(Type type, byte[] data) {
        return digest(type.digest, data);
    }

    public static byte[] digestFile(Type type, File file) {
        return digestFile(type.digest, file);
    }

    public static byte[] hmacBytes(Type type, byte[] key, byte[] data) {
        return hmac(type.hmac, key, data);
    }

    // MD5 / SHA 共通
    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    static byte[] digestFile(String algorithm, File file) {
        // try-with-resources closes the stream on every path; a file that cannot be opened gives
        // null.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int read;
            // A read into a non-empty buffer returns at least one byte or -1, so the > 0 test ends
            // the loop only at end of file.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // SecretKeySpec throws IllegalArgumentException for a null or empty key, which is
            // caught below, so hmacBytes with a zero-length key returns null.
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
