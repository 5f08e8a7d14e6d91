package com.fenmero.app.crypto;

import java.io.File;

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
        return Digest.bytes(type.digest, data);
    }

    public static byte[] digestFile(Type type, File file) {
        return Digest.file(type.digest, file);
    }

    public static byte[] hmacBytes(Type type, byte[] key, byte[] data) {
        return Digest.hmac(type.hmac, key, data);
    }
}
