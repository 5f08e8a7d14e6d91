/*
 * Wraps an RSA private and public key pair for OAEP encryption and decryption, and reports the
 * private key's key store properties as a map. The constructor creates one Cipher for
 * RSA/ECB/OAEPWithSHA-256AndMGF1Padding and looks up KeyInfo through the key store's provider.
 * Either can end up null, and every later method checks for that. The single cipher is shared by
 * initDecryptCipher, tryDecrypt and encrypt, and each re-initializes it in its own mode before
 * use, so its state reflects the most recent call. Failures are reported by returning null rather
 * than by throwing.
 */
package com.fenmero.app.api.security;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.fenmero.app.utilities.JSONUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

@TargetApi(23)
final class SecurityKeyPair
{
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    /**
     * Null when the key store, its provider or the KeyInfo lookup was unavailable; getKeyInfo then
     * returns null and isUserAuthRequired returns false.
     */
    private final KeyInfo keyInfo;
    /**
     * Null when the platform lacks the OAEP transformation; every cipher method then returns null.
     */
    private Cipher cipher;

    SecurityKeyPair(PrivateKey privateKey, PublicKey publicKey)
    {
        this.privateKey = privateKey;
        this.publicKey = publicKey;

        try
        {
            this.cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException unused)
        {
            this.cipher = null;
        }

        KeyInfo foundKeyInfo = null;
        // KeyInfo is requested from a KeyFactory of the key store's provider, using the private
        // key's algorithm name. A null store, provider or provider name, or any lookup exception,
        // leaves foundKeyInfo null.
        KeyStore keyStore = KeyStoreManager.InstanceHolder.INSTANCE.getKeyStore();
        if (keyStore != null)
        {
            Provider keyStoreProvider = keyStore.getProvider();
            if (keyStoreProvider != null)
            {
                String keyStoreProviderName = keyStoreProvider.getName();
                if (keyStoreProviderName != null)
                {
                    try
                    {
                        KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), keyStoreProviderName);
                        foundKeyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
                    }
                    catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException unused)
                    {
                    }
                }
            }
        }

        this.keyInfo = foundKeyInfo;
    }

    /**
     * Returns the shared cipher initialized for decryption with the private key, so a caller can
     * run it itself. Returns null when no cipher exists or the key is rejected on init.
     */
    final Cipher initDecryptCipher()
    {
        if (this.cipher != null)
        {
            try
            {
                this.cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
            }
            catch (InvalidKeyException ignored)
            {
                return null;
            }
        }
        return this.cipher;
    }

    // Runs a decryption with the private key and returns the result (null when it fails)
    final byte[] tryDecrypt(byte[] bytes)
    {
        if (this.cipher != null)
        {
            try
            {
                // Re-initialized on every call because encrypt may have left the shared cipher in
                // encrypt mode.
                this.cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
            }
            catch (InvalidKeyException ignored) {
                return null;
            }
            try
            {
                // Padding or block size errors fall through to the null return. For example, input
                // longer than the key's modulus, or data not produced with matching OAEP settings,
                // returns null.
                return this.cipher.doFinal(bytes);
            }
            catch (BadPaddingException ignored)
            {
            }
            catch (IllegalBlockSizeException ignored)
            {
            }
        }
        return null;
    }

    /**
     * Builds a JSON-ready map of the key's properties. Array entries appear only when non-empty,
     * and dates only when set, as ISO strings from JSONUtility. keySize, keyAlias, origin, the
     * validity duration and the hardware and authentication flags are always present.
     */
    final HashMap getKeyInfo()
    {
        if (keyInfo == null)
        {
            return null;
        }
        HashMap map = new HashMap();
        String[] blockModes = keyInfo.getBlockModes();
        if (blockModes.length > 0)
        {
            map.put("blockModes", blockModes);
        }
        String[] digests = keyInfo.getDigests();
        if (digests.length > 0)
        {
            map.put("digests", digests);
        }
        String[] encryptionPaddings = keyInfo.getEncryptionPaddings();
        if (encryptionPaddings.length > 0)
        {
            map.put("encryptionPaddings", encryptionPaddings);
        }
        map.put("keySize", keyInfo.getKeySize());
        Date keyValidityForConsumptionEnd = keyInfo.getKeyValidityForConsumptionEnd();
        if (keyValidityForConsumptionEnd != null)
        {
            map.put("keyValidityForConsumptionEnd", JSONUtility.formatIsoDate(keyValidityForConsumptionEnd));
        }
        Date keyValidityForOriginationEnd = keyInfo.getKeyValidityForOriginationEnd();
        if (keyValidityForOriginationEnd != null)
        {
            map.put("keyValidityForOriginationEnd", JSONUtility.formatIsoDate(keyValidityForOriginationEnd));
        }
        Date keyValidityStart = keyInfo.getKeyValidityStart();
        if (keyValidityStart != null)
        {
            map.put("keyValidityStart", JSONUtility.formatIsoDate(keyValidityStart));
        }
        map.put("keyAlias", keyInfo.getKeystoreAlias());

        String origin;
        int keyOrigin = keyInfo.getOrigin();
        // Any origin value other than GENERATED or IMPORTED is labelled UNKNOWN.
        if (keyOrigin != KeyProperties.ORIGIN_GENERATED)
        {
            if (keyOrigin != KeyProperties.ORIGIN_IMPORTED)
            {
                origin = "UNKNOWN";
            }
            else
            {
                origin = "IMPORTED";
            }
        }
        else
        {
            origin = "GENERATED";
        }

        map.put("origin", origin);
        ArrayList list = new ArrayList();
        // Purposes is a bit mask, so each flag is tested on its own; for example ENCRYPT|DECRYPT
        // (1|2 = 3) yields ["ENCRYPT","DECRYPT"]. Bits not tested here are not listed, and the
        // entry is left out when none match.
        int purposes = keyInfo.getPurposes();
        if ((purposes & KeyProperties.PURPOSE_ENCRYPT) != 0)
        {
            list.add("ENCRYPT");
        }
        if ((purposes & KeyProperties.PURPOSE_DECRYPT) != 0)
        {
            list.add("DECRYPT");
        }
        if ((purposes & KeyProperties.PURPOSE_SIGN) != 0)
        {
            list.add("SIGN");
        }
        if ((purposes & KeyProperties.PURPOSE_VERIFY) != 0)
        {
            list.add("VERIFY");
        }
        if ((purposes & KeyProperties.PURPOSE_WRAP_KEY) != 0)
        {
            list.add("WRAP_KEY");
        }
        if (list.size() > 0)
        {
            map.put("purposes", list);
        }
        String[] signaturePaddings = keyInfo.getSignaturePaddings();
        if (signaturePaddings.length > 0)
        {
            map.put("signaturePaddings", signaturePaddings);
        }
        map.put("userAuthenticationValidityDurationSeconds", keyInfo.getUserAuthenticationValidityDurationSeconds());
        map.put("insideSecureHardware", keyInfo.isInsideSecureHardware());
        // These KeyInfo getters exist only from API 24 (N), so on older devices the two keys are
        // absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            map.put("invalidatedByBiometricEnrollment", keyInfo.isInvalidatedByBiometricEnrollment());
            map.put("userAuthenticationValidWhileOnBody", keyInfo.isUserAuthenticationValidWhileOnBody());
        }
        // This getter exists only from API 28 (P); below that the key is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            map.put("trustedUserPresenceRequired", keyInfo.isTrustedUserPresenceRequired());
        }
        map.put("userAuthenticationRequired", keyInfo.isUserAuthenticationRequired());
        map.put("userAuthenticationRequirementEnforcedBySecureHardware", keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            map.put("userConfirmationRequired", keyInfo.isUserConfirmationRequired());
        }
        return map;
    }

    /**
     * Encrypts with the public key and returns the ciphertext. Returns null when no cipher exists
     * or when any key, parameter or cipher step fails.
     */
    final byte[] encrypt(byte[] bytes)
    {
        if (this.cipher == null)
        {
            return null;
        }
        // The key is rebuilt through KeyFactory.getInstance without a provider name, so the
        // highest-priority provider for the algorithm supplies it, not the key store's provider.
        try
        {
            // Rebuild the public key from its encoded form before encrypting
            PublicKey rebuiltPublicKey = KeyFactory.getInstance(this.publicKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(this.publicKey.getEncoded()));
            // OAEP parameters are given explicitly: SHA-256 as the main digest and SHA-1 for MGF1.
            // Decryption in this class passes no parameters and uses the transformation's
            // defaults, so both sides must match for a round trip to succeed.
            this.cipher.init(Cipher.ENCRYPT_MODE, rebuiltPublicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidAlgorithmParameterException | InvalidKeyException unused)
        {
            return null;
        }
        try
        {
            return this.cipher.doFinal(bytes);
        }
        catch (BadPaddingException unused)
        {
            return null;
        }
        catch (IllegalBlockSizeException unused)
        {
            return null;
        }
    }

    /**
     * False when KeyInfo could not be read, so a failed lookup is reported as no authentication
     * required.
     */
    final boolean isUserAuthRequired()
    {
        return this.keyInfo != null && this.keyInfo.isUserAuthenticationRequired();
    }
}
