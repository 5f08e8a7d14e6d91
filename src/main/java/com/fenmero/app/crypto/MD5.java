/*
 * Fixes the algorithm names to MD5 and HmacMD5 and hands each call to SHA's shared helpers, which
 * give null on failure.
 */
package com.fenmero.app.crypto;

import java.io.File;

/**
 * MD5 によるダイジェスト・HMAC（JCA）
 */
public final class MD5 {
    private MD5() {
    }

    public static byte[] digestBytes(byte[] data) {
        return SHA.digest("MD5", data);
    }

    public static byte[] digestFile(File file) {
        return SHA.digestFile("MD5", file);
    }

    public static byte[] hmacBytes(byte[] key, byte[] data) {
        return SHA.hmac("HmacMD5", key, data);
    }
}
