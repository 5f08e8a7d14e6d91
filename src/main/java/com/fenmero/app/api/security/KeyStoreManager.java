/*
 * Opens the AndroidKeyStore provider lazily and keeps it in the one instance held by
 * InstanceHolder. On top of that store it looks up or creates RSA key pairs under an alias and
 * wraps them in SecurityKeyPair. getKeyPair serves both cases: a null options means lookup only,
 * and non-null options means generation with an optional fallback. The checked exceptions caught
 * here come back to callers as null or false instead of being thrown.
 */
package com.fenmero.app.api.security;

import android.annotation.TargetApi;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Android keystore の RSA 鍵ペア（RSA/ECB/OAEPWithSHA-256AndMGF1Padding 用）を扱う
 */
@TargetApi(23)
final class KeyStoreManager
{
    /**
     * Used both as the KeyStore type and as the KeyPairGenerator provider, so generated keys land
     * in the same store that getKeyStore opens.
     */
    static final String PROVIDER = "AndroidKeyStore";

    static final class InstanceHolder
    {
        /**
         * Built on first access to InstanceHolder, which class initialization runs only once.
         */
        static final KeyStoreManager INSTANCE = new KeyStoreManager();
    }

    /**
     * Null until the first successful load; a failed load leaves it null, so the next call tries
     * again.
     */
    private KeyStore keyStore;

    private KeyStoreManager()
    {
    }

    final synchronized KeyStore getKeyStore()
    {
        // The method is synchronized so two threads cannot both load the store; on failure callers
        // get null, which getKeyPair and deleteKey check.
        if (keyStore == null)
        {
            try
            {
                KeyStore ks = KeyStore.getInstance(PROVIDER);
                // The single-argument load with null prepares the provider-backed store with no
                // stream or password.
                ks.load(null);
                keyStore = ks;
            }
            catch (GeneralSecurityException | IOException unused)
            {
            }
        }
        return keyStore;
    }

    // options が null のときは既存の鍵を探すだけ、そうでなければ鍵ペアを生成する
    final SecurityKeyPair getKeyPair(String alias, SecurityKeyPairOptions options)
    {
        KeyStore ks = getKeyStore();
        if (ks == null || alias == null)
        {
            return null;
        }
        if (options == null)
        {
            try
            {
                if (!ks.containsAlias(alias))
                {
                    return null;
                }
                // Entries here carry no password, hence null; the public key comes from the stored
                // certificate, not from the key entry.
                Key key = ks.getKey(alias, null);
                Certificate certificate = ks.getCertificate(alias);
                // A non-private-key entry under the alias, or a missing certificate, is reported
                // as absent just like an unknown alias.
                if (!(key instanceof PrivateKey) || certificate == null)
                {
                    return null;
                }
                return new SecurityKeyPair((PrivateKey) key, certificate.getPublicKey());
            }
            catch (GeneralSecurityException unused)
            {
                return null;
            }
        }
        // Traced: with requireAuth and allowFallback both true, a null first attempt leads to a
        // second attempt without authentication; with allowFallback false the null is returned as
        // is.
        KeyPair keyPair = generateKeyPair(alias, options.requireAuth);
        if (keyPair == null && options.requireAuth && options.allowFallback)
        {
            // 認証付きの鍵を作れない端末では認証なしの鍵にする
            keyPair = generateKeyPair(alias, false);
        }
        return keyPair == null ? null : new SecurityKeyPair(keyPair.getPrivate(), keyPair.getPublic());
    }

    private KeyPair generateKeyPair(String alias, boolean requireAuth)
    {
        try
        {
            // Purposes, block mode, digest and padding limit what the key may be used for; a
            // Cipher set up differently is refused when it is initialized with this key.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(requireAuth)
                    .build();
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
            generator.initialize(spec);
            return generator.generateKeyPair();
        }
        catch (GeneralSecurityException | IllegalStateException unused)
        {
            // Either exception gives null, and that null is what lets getKeyPair try its
            // unauthenticated fallback.
            return null;
        }
    }

    final boolean deleteKey(String alias)
    {
        KeyStore ks = getKeyStore();
        if (ks == null)
        {
            return false;
        }
        try
        {
            // A true result means only that deleteEntry did not throw, not that an entry existed
            // under the alias.
            ks.deleteEntry(alias);
            return true;
        }
        catch (KeyStoreException unused)
        {
            return false;
        }
    }
}
