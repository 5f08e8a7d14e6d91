/*
 * Exposes encryption, decryption, hashing, HMAC and key management as named methods that callers
 * reach by string through the ApiBase registry filled in the constructor. Each handler reads its
 * arguments from a JSONObject, decodes binary inputs with readBytes, maps string parameters onto
 * the DES, AES, MD5 or SHA helpers, and answers by resolving or rejecting its callbackId. When a
 * keyAlias is given, encrypt and decrypt use a key pair from the shared KeyStoreManager instance
 * instead of a raw key, and decrypting with an auth-bound key waits on a biometric prompt before
 * it answers. The same encoding parameter governs both how inputs are decoded and how results are
 * encoded.
 */
package com.fenmero.app.api.security;

import android.content.Context;
import android.util.Base64;

import com.fenmero.app.addon.biometrics.AuthenticatorListener;
import com.fenmero.app.addon.biometrics.IAuthenticator;
import com.fenmero.app.addon.biometrics.IBiometrics;
import com.fenmero.app.addon.core.AddonManager;
import com.fenmero.app.addon.core.IFenmeroAddon;
import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.crypto.AES;
import com.fenmero.app.crypto.DES;
import com.fenmero.app.crypto.MD5;
import com.fenmero.app.crypto.SHA;
import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 暗号化・ハッシュ・鍵管理を扱う
 */

public final class Security extends ApiBase {
    /**
     * 入出力データに関するエンコーディング方式
     */
    public enum Encoding {
        /**
         * With NONE, readBytes yields no bytes and results get no Base64 output, so the data,
         * digest and HMAC handlers reject requests that use it.
         */
        NONE,
        BASE64
    }

    /**
     * Negative codes that createError places under "code" when a handler rejects with a specific
     * reason rather than a bare rejection.
     */
    enum Error {
        INVALID_ARGUMENTS(-1),
        UNSUPPORTED(-2),
        NOT_ENROLLED(-3),
        KEY_NOT_FOUND(-4),
        CANCELLED(-5);

        Error(int value) {
            this.code = value;
        }

        final int code;
    }

    /**
     * Set only when the "Biometrics" add-on implements IBiometrics and left null otherwise;
     * decrypt checks for null and rejects auth-bound keys with UNSUPPORTED.
     */
    private IBiometrics biometrics;

    public Security(Context context) {
        super(context);
        // Each registration maps a method name to its handler, which receives the callbackId it
        // must later resolve or reject. In every handler shown, each path returns true.
        registerMethod("keyExists", ((callbackId, params) -> keyExists(callbackId, params)));
        registerMethod("generateKey", ((callbackId, params) -> generateKey(callbackId, params)));
        registerMethod("getKeyInfo", ((callbackId, params) -> getKeyInfo(callbackId, params)));
        registerMethod("deleteKey", ((callbackId, params) -> deleteKey(callbackId, params)));
        registerMethod("encrypt", ((callbackId, params) -> encrypt(callbackId, params)));
        registerMethod("decrypt", ((callbackId, params) -> decrypt(callbackId, params)));
        registerMethod("encryptFile", ((callbackId, params) -> encryptFile(callbackId, params)));
        registerMethod("decryptFile", ((callbackId, params) -> decryptFile(callbackId, params)));
        registerMethod("digest", ((callbackId, params) -> digest(callbackId, params)));
        registerMethod("digestFile", ((callbackId, params) -> digestFile(callbackId, params)));
        registerMethod("hmac", ((callbackId, params) -> hmac(callbackId, params)));
        // The add-on is looked up once, at construction, so biometrics reflects whatever
        // AddonManager returns at that moment.
        IFenmeroAddon addon= AddonManager.getSharedInstance().getAddon("Biometrics");
        if (addon instanceof IBiometrics) {
            biometrics = (IBiometrics)addon;
        }
    }

    /**
     * Builds the rejection payload holding only the enum's numeric code; for example,
     * KEY_NOT_FOUND gives {"code": -4}.
     */
    static HashMap createError(Error error) {
        HashMap ret = new HashMap();
        ret.put("code", error.code);
        return ret;
    }

    /**
     * Returns null both for null params and for a missing keyAlias entry. encrypt and decrypt read
     * null as "use a raw key", while the key-management handlers treat it as an invalid request.
     */
    private static String getKeyAlias(JSONObject params) {
        if(params != null) {
            return params.optString("keyAlias", null);
        }
        return null;
    }

    /**
     * Only the exact strings "NONE" and "BASE64" are recognised. Null params, a missing entry or
     * an unknown value such as "base64" all fall back to NONE.
     */
    private static Encoding parseEncoding(JSONObject params) {
        if(params != null) {
            String str = params.optString("encoding", null);
            if(str != null) {
                if(str.equals("NONE")) {
                    return Encoding.NONE;
                } else if(str.equals("BASE64")) {
                    return Encoding.BASE64;
                }
            }
        }
        return Encoding.NONE;
    }

    /**
     * 入力バイナリを読み込む
     * @param key key
     * @param params params
     * @return 生データ
     */
    private static byte[] readBytes(String key, JSONObject params) {
        // Returning null for null params means any caller that passes this check knows params is
        // non-null afterwards.
        if(params == null) {
            return null;
        }
        Encoding encoding = parseEncoding(params);

        try {
            byte[] ret = null;
            // params.get throws JSONException for a missing key, and the catch turns that into
            // null, the same signal as an undecodable value.
            Object val = params.get(key);
            switch (encoding) {
                case BASE64:
                    if(val instanceof String) {
                        // Only a String is decoded. A JSON number or array under the key leaves
                        // ret null, and the caller rejects the request.
                        ret = Base64.decode((String)val, Base64.NO_WRAP);
                    }
                    break;
                // NONE decodes nothing, so ret stays null and the caller rejects, just as for a
                // missing value.
                case NONE:
                {
                    break;
                }
                default:
                    break;
            }
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Thin entry point for the registered "decryptFile" name; the false flag makes cryptFile run
     * in the decrypt direction.
     */
    private boolean decryptFile(String callbackId, JSONObject params) {
        return cryptFile(callbackId, params, false);
    }

    /**
     * Raw-key path shared by encrypt and decrypt, with enc choosing the direction. It checks
     * parameters in a fixed order: value, iv, algorithm family, keys, mode, padding. The first
     * failure rejects without a reason code.
     */
    private boolean cryptData(String callbackId, JSONObject params, boolean enc) {
        Encoding encoding = parseEncoding(params);

        // Reading value first also guards the later params.optString calls, because readBytes
        // returns null whenever params is null.
        byte[] data = readBytes("value", params);
        if(data == null) {
            rejectTransaction(callbackId);
            return true;
        }

        byte[] ret = null;
        String algorithm = params.optString("algorithm", null);
        String mode = params.optString("mode", null);
        String padding = params.optString("padding", null);
        // An iv is required for every mode, including ECB, and it is checked before the algorithm
        // or mode is looked at.
        byte[] iv = readBytes("iv", params);
        if(iv == null) {
            rejectTransaction(callbackId);
            return true;
        }

        // Only "DES" and "3DES" take this branch. Every other algorithm string goes to the AES
        // branch, which rejects anything that is not AES128, AES192 or AES256.
        if("DES".equals(algorithm) || "3DES".equals(algorithm)) {
            DES.Type type = DES.Type.DES;
            Vector<byte[]> keys = new Vector<byte[]>();
            DES.Padding desPadding = DES.Padding.NONE;
            DES.Mode desMode = DES.Mode.ECB;

            if("DES".equals(algorithm)) {
                type = DES.Type.DES;
                byte[] key = readBytes("key", params);
                if(key == null) {
                    rejectTransaction(callbackId);
                    return true;
                }
                keys.add(key);
            } else {
                // For "3DES" the key must be a JSON array of encoded keys, not a single string; a
                // string or missing entry here rejects the request.
                JSONArray array = params.optJSONArray("key");
                if(array == null) {
                    rejectTransaction(callbackId);
                    return true;
                }
                int length = array.length();
                // The loop stops at the first entry that does not decode. For example,
                // ["k1","k2",7] yields two keys and DES2, while ["k1",7,"k3"] yields one key and
                // is rejected.
                for(int i = 0; i < length; ++i) {
                    byte[] k = null;
                    Object val = array.opt(i);
                    switch (encoding) {
                        case BASE64:
                            if(val instanceof String) {
                                k = Base64.decode((String)val, Base64.NO_WRAP);
                            }
                            break;
                        case NONE:
                            break;
                    }
                    if(k == null) {
                        break;
                    }
                    keys.add(k);
                }
                // Three or more decoded keys select DES3 and exactly two select DES2. A single key
                // under "3DES" is rejected, even though "DES" accepts one.
                if(3 <= keys.size()) {
                    type = DES.Type.DES3;
                } else if(2 <= keys.size()) {
                    type = DES.Type.DES2;
                } else {
                    rejectTransaction(callbackId);
                    return true;
                }
            }

            // The mode names accepted here are ECB, CBC and NCBC. Any other string, or a missing
            // mode, rejects the request.
            if("ECB".equals(mode)) {
                desMode = DES.Mode.ECB;
            } else if("CBC".equals(mode)) {
                desMode = DES.Mode.CBC;
            } else if("NCBC".equals(mode)) {
                desMode = DES.Mode.NCBC;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            // DES accepts the padding name "PKCS5", whereas the AES branch expects "PKCS7", so a
            // padding string is only valid for its own algorithm family.
            if("NONE".equals(padding)) {
                desPadding = DES.Padding.NONE;
            } else if("ZERO".equals(padding)) {
                desPadding = DES.Padding.ZERO;
            } else if("PKCS5".equals(padding)) {
                desPadding = DES.Padding.PKCS5;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            // The key count picks which key slots are filled, and unused slots are passed as null.
            // More than three keys match no case, so ret stays null and the request is rejected.
            switch(keys.size()) {
                case 1:
                    ret = DES.encryptBytes(type, desMode, desPadding, keys.get(0), null, null, iv, data, enc);
                    break;
                case 2:
                    ret = DES.encryptBytes(type, desMode, desPadding, keys.get(0), keys.get(1), null, iv, data, enc);
                    break;
                case 3:
                    ret = DES.encryptBytes(type, desMode, desPadding, keys.get(0), keys.get(1), keys.get(2), iv, data, enc);
                    break;
                default:
                    break;
            }
        } else {
            // These starting values are always overwritten by the checks below or the request is
            // rejected, so they never reach AES.encryptBytes unchecked.
            AES.Type aesType = AES.Type.AES128;
            AES.Mode aesMode = AES.Mode.ECB;
            AES.Padding aesPadding = AES.Padding.NONE;

            if("AES128".equals(algorithm)) {
                aesType = AES.Type.AES128;
            } else if("AES192".equals(algorithm)) {
                aesType = AES.Type.AES192;
            } else if("AES256".equals(algorithm)) {
                aesType = AES.Type.AES256;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            if("ECB".equals(mode)) {
                aesMode = AES.Mode.ECB;
            } else if("CBC".equals(mode)) {
                aesMode = AES.Mode.CBC;
            } else if("CFB128".equals(mode)) {
                aesMode = AES.Mode.CFB128;
            } else if("OFB128".equals(mode)) {
                aesMode = AES.Mode.OFB128;
            } else if("CTR128".equals(mode)) {
                aesMode = AES.Mode.CTR128;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            if("NONE".equals(padding)) {
                aesPadding = AES.Padding.NONE;
            } else if("ZERO".equals(padding)) {
                aesPadding = AES.Padding.ZERO;
            } else if("PKCS7".equals(padding)) {
                aesPadding = AES.Padding.PKCS7;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            // The AES key is a single encoded string, read only after the algorithm, mode and
            // padding have been validated.
            byte[] key = readBytes("key", params);
            if(key == null) {
                rejectTransaction(callbackId);
                return true;
            }
            // enc selects encryption or decryption within the same AES call; a null return becomes
            // a rejection below.
            ret = AES.encryptBytes(aesType,aesMode, aesPadding, key, iv, data, enc);
        }

        // Under BASE64 the bytes go back under "data". Under NONE the map is still resolved, just
        // without "data".
        if(ret != null) {
            HashMap retObj = new HashMap();
            String result = null;
            switch (encoding) {
                case BASE64:
                    {
                        result = Base64.encodeToString(ret, Base64.NO_WRAP);
                    }
                    break;
                case NONE:
                    break;
            }
            if(result != null) {
                retObj.put("data", result);
            }
            resolveTransactionWithResult(callbackId, retObj);
        } else {
            rejectTransaction(callbackId);
        }
        return true;
    }

    /**
     * File counterpart of cryptData with the same parameter rules. It streams srcFile into dstFile
     * through DES.encryptFile or AES.encryptFile and, on success, resolves with no payload.
     */
    private boolean cryptFile(String callbackId, JSONObject params, boolean enc) {
        boolean ret = false;
        String keystoreAlias = getKeyAlias(params);
        // Keystore keys are not offered for files: any keyAlias, even alongside valid raw-key
        // parameters, rejects the request.
        if(keystoreAlias != null) {
            rejectTransaction(callbackId);
            return true;
        }
        // Both src and dst are required strings; a missing one rejects before any file object is
        // built.
        String src = params.optString("src", null);
        String dst = params.optString("dst", null);
        if(src == null || dst == null) {
            rejectTransaction(callbackId);
            return true;
        }
        // UrlUtility.getPathOrEmpty turns the src and dst strings into filesystem paths. The File
        // objects are only used by the crypt call after every parameter check passes.
        File srcFile = new File(UrlUtility.getPathOrEmpty(src));
        File dstFile = new File(UrlUtility.getPathOrEmpty(dst));
        Encoding encoding = parseEncoding(params);
        String algorithm = params.optString("algorithm", null);
        String mode = params.optString("mode", null);
        String padding = params.optString("padding", null);
        byte[] iv = readBytes("iv", params);
        if(iv == null) {
            rejectTransaction(callbackId);
            return true;
        }

        // The same DES/3DES key, mode and padding rules apply as in cryptData; only the final call
        // differs.
        if("DES".equals(algorithm) || "3DES".equals(algorithm)) {
            DES.Type type = DES.Type.DES;
            Vector<byte[]> keys = new Vector<>();
            DES.Padding desPadding = DES.Padding.NONE;
            DES.Mode desMode = DES.Mode.ECB;

            if("DES".equals(algorithm)) {
                type = DES.Type.DES;
                byte[] key = readBytes("key", params);
                if(key == null) {
                    rejectTransaction(callbackId);
                    return true;
                }
                keys.add(key);
            } else {
                JSONArray array = params.optJSONArray("key");
                if(array == null) {
                    rejectTransaction(callbackId);
                    return true;
                }
                int length = array.length();
                for(int i = 0; i < length; ++i) {
                    byte[] k = null;
                    Object val = array.opt(i);
                    switch (encoding) {
                        case BASE64:
                            if(val instanceof String) {
                                k = Base64.decode((String)val, Base64.NO_WRAP);
                            }
                            break;
                        case NONE:
                            break;
                    }
                    if(k == null) {
                        break;
                    }
                    keys.add(k);
                }
                if(3 <= keys.size()) {
                    type = DES.Type.DES3;
                } else if(2 <= keys.size()) {
                    type = DES.Type.DES2;
                } else {
                    rejectTransaction(callbackId);
                    return true;
                }
            }

            if("ECB".equals(mode)) {
                desMode = DES.Mode.ECB;
            } else if("CBC".equals(mode)) {
                desMode = DES.Mode.CBC;
            } else if("NCBC".equals(mode)) {
                desMode = DES.Mode.NCBC;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            if("NONE".equals(padding)) {
                desPadding = DES.Padding.NONE;
            } else if("ZERO".equals(padding)) {
                desPadding = DES.Padding.ZERO;
            } else if("PKCS5".equals(padding)) {
                desPadding = DES.Padding.PKCS5;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            // As in cryptData, more than three keys match no case and leave ret false, which
            // rejects the request.
            switch(keys.size()) {
                case 1:
                    ret = DES.encryptFile(type, desMode, desPadding, keys.get(0), null, null, iv, srcFile, dstFile, enc);
                    break;
                case 2:
                    ret = DES.encryptFile(type, desMode, desPadding, keys.get(0), keys.get(1), null, iv, srcFile, dstFile, enc);
                    break;
                case 3:
                    ret = DES.encryptFile(type, desMode, desPadding, keys.get(0), keys.get(1), keys.get(2), iv, srcFile, dstFile, enc);
                    break;
                default:
                    break;
            }
        } else {
            // AES type, mode and padding are validated exactly as for in-memory data.
            AES.Type aesType = AES.Type.AES128;
            AES.Mode aesMode = AES.Mode.ECB;
            AES.Padding aesPadding = AES.Padding.NONE;

            if("AES128".equals(algorithm)) {
                aesType = AES.Type.AES128;
            } else if("AES192".equals(algorithm)) {
                aesType = AES.Type.AES192;
            } else if("AES256".equals(algorithm)) {
                aesType = AES.Type.AES256;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            if("ECB".equals(mode)) {
                aesMode = AES.Mode.ECB;
            } else if("CBC".equals(mode)) {
                aesMode = AES.Mode.CBC;
            } else if("CFB128".equals(mode)) {
                aesMode = AES.Mode.CFB128;
            } else if("OFB128".equals(mode)) {
                aesMode = AES.Mode.OFB128;
            } else if("CTR128".equals(mode)) {
                aesMode = AES.Mode.CTR128;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            if("NONE".equals(padding)) {
                aesPadding = AES.Padding.NONE;
            } else if("ZERO".equals(padding)) {
                aesPadding = AES.Padding.ZERO;
            } else if("PKCS7".equals(padding)) {
                aesPadding = AES.Padding.PKCS7;
            } else {
                rejectTransaction(callbackId);
                return true;
            }

            byte[] key = readBytes("key", params);
            if(key == null) {
                rejectTransaction(callbackId);
                return true;
            }
            ret = AES.encryptFile(aesType,aesMode, aesPadding, key, iv, srcFile, dstFile, enc);
        }

        // The helper's boolean alone decides the outcome, and success carries no result data.
        if(ret) {
            resolveTransaction(callbackId);
        } else {
            rejectTransaction(callbackId);
        }
        return true;
    }

    /**
     * If keyAlias is present, decrypts with the keystore pair, prompting through biometrics when
     * the key requires user authentication; otherwise it falls through to cryptData. The keystore
     * path reports failures with reason codes.
     */
    private boolean decrypt(String callbackId, JSONObject params) {
        Encoding encoding = parseEncoding(params);

        // The final modifier lets the anonymous listener below read data once authentication
        // completes.
        final byte[] data = readBytes("value", params);
        if(data == null) {
            rejectTransaction(callbackId);
            return true;
        }
        String keystoreAlias = getKeyAlias(params);
        if (keystoreAlias != null) {
            // Decrypt by Android keystore
            KeyStoreManager km = KeyStoreManager.InstanceHolder.INSTANCE;
            // Lookups pass null options, as in every lookup here. A missing pair is rejected with
            // KEY_NOT_FOUND (-4) rather than a bare rejection.
            SecurityKeyPair pair = km.getKeyPair(keystoreAlias, null);
            if(pair == null) {
                rejectTransactionWithResult(callbackId, createError(Error.KEY_NOT_FOUND));
                return true;
            }
            // Auth-bound keys need biometrics, an authenticator and an initialised cipher. If any
            // one is missing, the request is rejected with UNSUPPORTED (-2).
            if(pair.isUserAuthRequired()) {
                if(biometrics == null) {
                    rejectTransactionWithResult(callbackId, createError(Error.UNSUPPORTED));
                    return true;
                }
                IAuthenticator authenticator = biometrics.getAuthenticator();
                if(authenticator == null) {
                    rejectTransactionWithResult(callbackId, createError(Error.UNSUPPORTED));
                    return true;
                }
                // The cipher is initialised before the prompt and handed to the authenticator,
                // which passes it back to onAuthenticationSucceeded for the actual doFinal.
                final Cipher cipher = pair.initDecryptCipher();
                if(cipher == null) {
                    rejectTransactionWithResult(callbackId, createError(Error.UNSUPPORTED));
                    return true;
                }
                JSONObject promptOptions = params.optJSONObject("promptOptions");
                String title = null;
                String subTitle = null;
                String description = null;
                String cancelButtonLabel = null;
                if(promptOptions != null) {
                    title = promptOptions.optString("title", null);
                    subTitle = promptOptions.optString("subTitle", null);
                    description = promptOptions.optString("description", null);
                    cancelButtonLabel = promptOptions.optString("cancelButtonLabel", null);
                }
                // Title falls back to an empty string, while subTitle, description and
                // cancelButtonLabel may stay null.
                if(title == null) title = "";
                // Authentication runs asynchronously: the listener resolves or rejects the
                // callbackId later, and this method returns true straight away.
                authenticator.authenticate(context, cipher, title, subTitle, description, cancelButtonLabel, new AuthenticatorListener() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // The authenticator's own error code and message are passed through as-is,
                        // not mapped to the Error enum.
                        HashMap ret = new HashMap();
                        ret.put("code", errorCode);
                        ret.put("message", String.valueOf(errString));
                        rejectTransactionWithResult(callbackId, ret);
                    }

                    @Override
                    public void onAuthenticationSucceeded(Cipher cipher) {
                        if (cipher != null) {
                            byte[] retData = null;
                            // Padding and block-size failures are swallowed here, leaving retData
                            // null so the request becomes a bare rejection.
                            try {
                                retData = cipher.doFinal(data);
                            } catch (BadPaddingException e) {

                            } catch (IllegalBlockSizeException e) {
                            }
                            if (retData != null) {
                                HashMap retObj = new HashMap();
                                // A successful keystore result echoes keyAlias alongside the
                                // optional Base64 "data".
                                retObj.put("keyAlias", keystoreAlias);
                                String result = null;
                                switch (encoding) {
                                    case BASE64:
                                        result = Base64.encodeToString(retData, Base64.NO_WRAP);
                                        break;
                                    case NONE:
                                        break;
                                }
                                if(result != null) {
                                    retObj.put("data", result);
                                }
                                resolveTransactionWithResult(callbackId, retObj);
                            } else {
                                rejectTransaction(callbackId);
                            }
                        }
                    }

                    @Override
                    public void onAuthenticationCancelled() {
                        HashMap ret = new HashMap();
                        // A cancelled authentication is reported as code 5 with no message.
                        // onCancelled below uses CANCELLED, whose code is -5.
                        ret.put("code", 5);
                        rejectTransactionWithResult(callbackId, ret);
                    }

                    @Override
                    public void onCancelled() {
                        rejectTransactionWithResult(callbackId, createError(Error.CANCELLED));
                    }
                });
                return true;
            } else {
                // Keys that need no authentication decrypt immediately through tryDecrypt; a null
                // result becomes a bare rejection.
                byte[] retData = pair.tryDecrypt(data);
                if (retData != null) {
                    HashMap retObj = new HashMap();
                    retObj.put("keyAlias", keystoreAlias);
                    String result = null;
                    switch (encoding) {
                        case BASE64:
                            result = Base64.encodeToString(retData, Base64.NO_WRAP);
                            break;
                        case NONE:
                            break;
                    }
                    if(result != null) {
                        retObj.put("data", result);
                    }
                    resolveTransactionWithResult(callbackId, retObj);
                } else {
                    rejectTransaction(callbackId);
                }
            }
            return true;
        }
        // Without keyAlias, decryption uses the raw key, iv and algorithm parameters.
        return cryptData(callbackId, params, false);
    }

    private boolean encryptFile(String callbackId, JSONObject params) {
        return cryptFile(callbackId, params, true);
    }

    /**
     * If keyAlias is present, encrypts with the keystore pair by calling pair.encrypt directly,
     * with no isUserAuthRequired check or prompt. Otherwise it uses cryptData with the raw-key
     * parameters.
     */
    private boolean encrypt(String callbackId, JSONObject params) {
        Encoding encoding = parseEncoding(params);

        final byte[] data = readBytes("value", params);
        if(data == null) {
            rejectTransaction(callbackId);
            return true;
        }
        String keystoreAlias = getKeyAlias(params);
        if (keystoreAlias != null) {
            // Encrypt by Android keystore
            KeyStoreManager km = KeyStoreManager.InstanceHolder.INSTANCE;
            SecurityKeyPair pair = km.getKeyPair(keystoreAlias, null);
            byte[] retData = null;
            // A missing pair leaves retData null and gives a bare rejection, unlike decrypt, which
            // reports KEY_NOT_FOUND.
            if(pair != null) {
                retData = pair.encrypt(data);
            }

            if (retData != null) {
                HashMap retObj = new HashMap();
                retObj.put("keyAlias", keystoreAlias);
                String result = null;
                switch (encoding) {
                    case BASE64:
                        result = Base64.encodeToString(retData, Base64.NO_WRAP);
                        break;
                    case NONE:
                        break;
                }
                if(result != null) {
                    retObj.put("data", result);
                }
                resolveTransactionWithResult(callbackId, retObj);
            } else {
                rejectTransaction(callbackId);
            }
            return true;
        }
        return cryptData(callbackId, params, true);
    }

    /**
     * Hashes the file named by src with MD5 or a SHA variant and resolves with the Base64 digest
     * as a bare string.
     */
    private boolean digestFile(String callbackId, JSONObject params) {
        String src = params.optString("src", null);
        if(src == null) {
            rejectTransaction(callbackId);
            return true;
        }
        File srcFile = new File(UrlUtility.getPathOrEmpty(src));
        Encoding encoding = parseEncoding(params);
        String algorithm = params.optString("algorithm", null);
        byte[] ret = null;

        // MD5 is handled on its own. Any other value must name a SHA variant exactly, so "SHA-256"
        // or a missing algorithm is rejected.
        if("MD5".equals(algorithm)) {
            ret = MD5.digestFile(srcFile);
        } else {
            SHA.Type type = SHA.Type.SHA1;
            if("SHA1".equals(algorithm)) {
                type = SHA.Type.SHA1;
            } else if("SHA224".equals(algorithm)) {
                type = SHA.Type.SHA224;
            } else if("SHA256".equals(algorithm)) {
                type = SHA.Type.SHA256;
            } else if("SHA384".equals(algorithm)) {
                type = SHA.Type.SHA384;
            } else if("SHA512".equals(algorithm)) {
                type = SHA.Type.SHA512;
            } else {
                rejectTransaction(callbackId);
                return true;
            }
            ret = SHA.digestFile(type, srcFile);
        }

        String result = null;
        // NONE produces no string here, so the request is rejected instead of resolving with raw
        // bytes.
        switch (encoding) {
            case BASE64:
                result = Base64.encodeToString(ret, Base64.NO_WRAP);
                break;
            case NONE:
                break;
        }
        if(result != null) {
            // Digest results resolve with the encoded string itself, not a map with a "data" entry
            // as the cipher handlers use.
            resolveTransactionWithResult(callbackId, result);
        } else {
            rejectTransaction(callbackId);
        }
        return true;
    }

    /**
     * In-memory counterpart of digestFile. The value is decoded with the same encoding that later
     * encodes the digest; for example, BASE64 input gives a Base64 digest.
     */
    private boolean digest(String callbackId, JSONObject params) {
        byte[] value = readBytes("value", params);
        if(value == null) {
            rejectTransaction(callbackId);
            return true;
        }
        Encoding encoding = parseEncoding(params);
        String algorithm = params.optString("algorithm", null);
        byte[] ret = null;

        // Algorithm names match digestFile exactly: "MD5", or "SHA1" through "SHA512" without
        // hyphens.
        if("MD5".equals(algorithm)) {
            ret = MD5.digestBytes(value);
        } else {
            SHA.Type type = SHA.Type.SHA1;
            if("SHA1".equals(algorithm)) {
                type = SHA.Type.SHA1;
            } else if("SHA224".equals(algorithm)) {
                type = SHA.Type.SHA224;
            } else if("SHA256".equals(algorithm)) {
                type = SHA.Type.SHA256;
            } else if("SHA384".equals(algorithm)) {
                type = SHA.Type.SHA384;
            } else if("SHA512".equals(algorithm)) {
                type = SHA.Type.SHA512;
            } else {
                rejectTransaction(callbackId);
                return true;
            }
            ret = SHA.digestBytes(type, value);
        }

        String result = null;
        switch (encoding) {
            case BASE64:
                result = Base64.encodeToString(ret, Base64.NO_WRAP);
                break;
            case NONE:
                break;
        }
        if(result != null) {
            resolveTransactionWithResult(callbackId, result);
        } else {
            rejectTransaction(callbackId);
        }
        return true;
    }

    /**
     * Computes an HMAC of value under key, both decoded with the request's encoding. Either one
     * missing or undecodable rejects the request before the algorithm is checked.
     */
    private boolean hmac(String callbackId, JSONObject params) {
        Encoding encoding = parseEncoding(params);

        byte[] key = readBytes("key", params);
        byte[] value = readBytes("value", params);
        if(key == null || value == null) {
            rejectTransaction(callbackId);
            return true;
        }
        String algorithm = params.optString("algorithm", null);
        byte[] ret = null;

        // MD5 and the SHA variants use the same name set as digest, and an unrecognised name is
        // rejected.
        if("MD5".equals(algorithm)) {
            ret = MD5.hmacBytes(key, value);
        } else {
            SHA.Type type = SHA.Type.SHA1;
            if("SHA1".equals(algorithm)) {
                type = SHA.Type.SHA1;
            } else if("SHA224".equals(algorithm)) {
                type = SHA.Type.SHA224;
            } else if("SHA256".equals(algorithm)) {
                type = SHA.Type.SHA256;
            } else if("SHA384".equals(algorithm)) {
                type = SHA.Type.SHA384;
            } else if("SHA512".equals(algorithm)) {
                type = SHA.Type.SHA512;
            } else {
                rejectTransaction(callbackId);
                return true;
            }
            ret = SHA.hmacBytes(type, key, value);
        }

        String result = null;
        switch (encoding) {
            case BASE64:
                result = Base64.encodeToString(ret, Base64.NO_WRAP);
                break;
            case NONE:
                break;
        }
        // As with digest, only BASE64 produces a result, and it is resolved as a bare string.
        if(result != null) {
            resolveTransactionWithResult(callbackId, result);
        } else {
            rejectTransaction(callbackId);
        }
        return true;
    }

    /**
     * A missing alias is rejected with INVALID_ARGUMENTS (-1). A missing pair, or a pair that
     * returns null info, gets a bare rejection.
     */
    private boolean getKeyInfo(String callbackId, JSONObject params) {
        String keyAlias = getKeyAlias(params);
        if(keyAlias == null) {
            rejectTransactionWithResult(callbackId, createError(Error.INVALID_ARGUMENTS));
            return true;
        }

        KeyStoreManager km = KeyStoreManager.InstanceHolder.INSTANCE;
        final SecurityKeyPair pair = km.getKeyPair(keyAlias, null);
        if(pair != null) {
            // The pair's own info map is forwarded unchanged as the result.
            HashMap info = pair.getKeyInfo();
            if(info != null) {
                resolveTransactionWithResult(callbackId, info);
            } else {
                rejectTransaction(callbackId);
            }
        } else {
            rejectTransaction(callbackId);
        }
        return true;
    }

    /**
     * Reports existence as a boolean result; a missing key resolves false instead of rejecting.
     * Only a missing alias is an error.
     */
    private boolean keyExists(String callbackId, JSONObject params) {
        String keyAlias = getKeyAlias(params);
        if(keyAlias == null) {
            rejectTransactionWithResult(callbackId, createError(Error.INVALID_ARGUMENTS));
            return true;
        }
        KeyStoreManager km = KeyStoreManager.InstanceHolder.INSTANCE;
        final SecurityKeyPair pair = km.getKeyPair(keyAlias, null);
        resolveTransactionWithResult(callbackId, pair != null);

        return true;
    }

    /**
     * Asks KeyStoreManager for the alias with explicit options, unlike the null-option lookups
     * elsewhere, and resolves with no payload when a pair comes back.
     */
    private boolean generateKey(String callbackId, JSONObject params) {
        final String alias = getKeyAlias(params);
        if(alias == null) {
            rejectTransactionWithResult(callbackId, createError(Error.INVALID_ARGUMENTS));
            return true;
        }
        // The flag is optional and defaults to false, so keys are not bound to user authentication
        // unless the caller asks.
        final boolean userAuthenticationRequired = params.optBoolean("userAuthenticationRequired", false);

        KeyStoreManager km = KeyStoreManager.InstanceHolder.INSTANCE;
        SecurityKeyPairOptions options = new SecurityKeyPairOptions();
        // Both allowFallback and requireAuth follow the single userAuthenticationRequired flag;
        // they cannot be set apart from this API.
        options.allowFallback = userAuthenticationRequired;
        options.requireAuth = userAuthenticationRequired;

        SecurityKeyPair pair = km.getKeyPair(alias, options);
        if(pair != null) {
            resolveTransaction(callbackId);
        } else  {
            rejectTransaction(callbackId);
        }

        return true;
    }

    /**
     * A missing alias gives a bare rejection here, unlike the other key handlers, which report
     * INVALID_ARGUMENTS. Otherwise, the boolean from KeyStoreManager.deleteKey decides between
     * resolving and rejecting.
     */
    private boolean deleteKey(String callbackId, JSONObject params) {
        String keyAlias = getKeyAlias(params);
        if(keyAlias == null) {
            rejectTransaction(callbackId);
        } else if(KeyStoreManager.InstanceHolder.INSTANCE.deleteKey(keyAlias)) {
            resolveTransaction(callbackId);
        } else {
            rejectTransaction(callbackId);
        }
        return true;
    }
}
