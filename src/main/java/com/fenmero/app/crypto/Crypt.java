package com.fenmero.app.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * AES / DES 共通の処理（ゼロパディングとファイルの読み書き）
 */
final class Crypt {
    private Crypt() {
    }

    static byte[] run(Cipher cipher, boolean zeroPadding, int blockSize, byte[] data, boolean enc) throws GeneralSecurityException {
        if (zeroPadding && enc) {
            // ブロック長の倍数まで 0 を詰める
            int rest = data.length % blockSize;
            if (rest != 0) {
                data = Arrays.copyOf(data, data.length + blockSize - rest);
            }
        }
        byte[] ret = cipher.doFinal(data);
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

    static boolean runFile(Cipher cipher, boolean zeroPadding, int blockSize, File src, File dst, boolean enc) throws GeneralSecurityException {
        try {
            byte[] data = Files.readAllBytes(src.toPath());
            byte[] ret = run(cipher, zeroPadding, blockSize, data, enc);
            Files.write(dst.toPath(), ret);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
