/*
 * Checks the security API against the JCA: digests, file digests and HMACs for each named
 * algorithm; encrypt and decrypt round trips for every listed AES and DES key, mode and padding;
 * file encryption; rejected key, IV and algorithm choices; and keystore keys with their info, use,
 * deletion and error codes. Binary values travel as Base64 with encoding BASE64. The batch tests
 * queue dozens of commands at once and match answers to commands by position, so later checks
 * index into those lists.
 */
package com.fenmero.app.api.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Host;
import host.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class SecurityTest {
	/**
	 * TEXT is not a whole AES or DES block, so the padding modes are exercised.
	 */
	private static final byte[] TEXT = "Fenmero security test text".getBytes(StandardCharsets.UTF_8); // 26 bytes
	/**
	 * Two whole AES blocks or four DES blocks, usable with padding NONE.
	 */
	private static final byte[] BLOCKS = "0123456789abcdef0123456789ABCDEF".getBytes(StandardCharsets.UTF_8); // 32 bytes
	private Activity a;

	@Before
	public void start() throws Exception {
		a = Host.startWithPage();
	}

	static String b64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Byte i is seed + 7 * i cut to a byte, so bytes(3, 2) gives 2, 9, 16; different seeds give
	 * distinct keys and IVs.
	 */
	static byte[] bytes(int length, int seed) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = (byte) (seed + i * 7);
		}
		return b;
	}

	Page.Call call(String method, JSONObject args) throws Exception {
		return Host.callApi(a, "fenmero.security", method, args, 20000);
	}

	// the page queues many calls at once; returns their answers in order
	List<Page.Call> calls(List<JSONObject> commands) throws Exception {
		// All commands go out in one call, then the test idles until every id has an answer or
		// 60000 passes; an id still unanswered yields a null entry.
		List<String> ids = Page.call(Host.webView(a), commands.toArray(new JSONObject[0]));
		Host.idleUntil(() -> ids.stream().allMatch(id -> Page.answer(id) != null), 60000);
		List<Page.Call> answers = new ArrayList<>();
		for (String id : ids) {
			answers.add(Page.answer(id));
		}
		return answers;
	}

	/**
	 * key may be a Base64 string or, for 3DES, a JSON array of Base64 key parts.
	 */
	static JSONObject crypt(String algorithm, String mode, String padding, Object key, byte[] iv, byte[] value) throws Exception {
		return new JSONObject().put("encoding", "BASE64").put("algorithm", algorithm).put("mode", mode).put("padding", padding)
				.put("key", key).put("iv", b64(iv)).put("value", b64(value));
	}

	static String result(Page.Call c) throws Exception {
		assertEquals(c.json, "nativeResolve", c.name);
		Object r = c.object().get("result");
		// A result is either a bare string or an object whose data field holds it, as with
		// keystore encryption.
		return r instanceof JSONObject ? ((JSONObject) r).getString("data") : (String) r;
	}

	@Test
	public void digestDigestFileAndHmac() throws Exception {
		File file = new File(a.getFilesDir(), "digest.txt");
		Files.write(file.toPath(), TEXT);
		byte[] key = bytes(20, 3);
		// Each pair maps the API's algorithm name to the JCA digest name. The Mac name is Hmac
		// plus the JCA name without its hyphen, so SHA-256 becomes HmacSHA256.
		String[][] algorithms = {{"MD5", "MD5"}, {"SHA1", "SHA-1"}, {"SHA224", "SHA-224"}, {"SHA256", "SHA-256"}, {"SHA384", "SHA-384"}, {"SHA512", "SHA-512"}};
		for (String[] alg : algorithms) {
			String expected = b64(MessageDigest.getInstance(alg[1]).digest(TEXT));
			JSONObject args = new JSONObject().put("encoding", "BASE64").put("algorithm", alg[0]);
			// args is copied through its JSON text before value is added, so the shared base
			// object never gains keys between calls.
			assertEquals(alg[0], expected, result(call("digest", new JSONObject(args.toString()).put("value", b64(TEXT)))));
			assertEquals(alg[0], expected, result(call("digestFile", new JSONObject(args.toString()).put("src", "file://" + file.getPath()))));
			Mac mac = Mac.getInstance("Hmac" + alg[1].replace("-", ""));
			mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
			assertEquals(alg[0], b64(mac.doFinal(TEXT)),
					result(call("hmac", new JSONObject(args.toString()).put("value", b64(TEXT)).put("key", b64(key)))));
		}
		// an algorithm the code does not name
		assertEquals("nativeReject", call("digest", new JSONObject().put("encoding", "BASE64").put("algorithm", "SHA3").put("value", b64(TEXT))).name);
	}

	@Test
	public void encryptDecryptEachAlgorithmModeAndPadding() throws Exception {
		List<JSONObject> encrypts = new ArrayList<>();
		List<byte[]> plains = new ArrayList<>();
		// Key sizes in bytes: 16, 24 and 32.
		for (String[] aes : new String[][] {{"AES128", "16"}, {"AES192", "24"}, {"AES256", "32"}}) {
			for (String mode : new String[] {"ECB", "CBC", "CFB128", "OFB128", "CTR128"}) {
				for (String padding : new String[] {"NONE", "ZERO", "PKCS7"}) {
					// Padding NONE needs whole blocks, so it uses BLOCKS, while the other paddings
					// use TEXT.
					byte[] plain = padding.equals("NONE") ? BLOCKS : TEXT;
					plains.add(plain);
					// The order is size, then mode, then padding: each AES size adds 5 * 3 = 15
					// commands, 45 in all, with a 16-byte IV from seed 2.
					encrypts.add(crypt(aes[0], mode, padding, b64(bytes(Integer.parseInt(aes[1]), 1)), bytes(16, 2), plain));
				}
			}
		}
		// A single string means DES; arrays of two and three 8-byte keys mean 3DES.
		Object[] desKeys = {b64(bytes(8, 5)), new JSONArray().put(b64(bytes(8, 5))).put(b64(bytes(8, 6))),
				new JSONArray().put(b64(bytes(8, 5))).put(b64(bytes(8, 6))).put(b64(bytes(8, 7)))};
		for (Object key : desKeys) {
			for (String mode : new String[] {"ECB", "CBC", "NCBC"}) {
				for (String padding : new String[] {"NONE", "ZERO", "PKCS5"}) {
					byte[] plain = padding.equals("NONE") ? BLOCKS : TEXT;
					plains.add(plain);
					// The DES commands follow the 45 AES ones, 9 per key choice, each with an
					// 8-byte IV.
					encrypts.add(crypt(key instanceof String ? "DES" : "3DES", mode, padding, key, bytes(8, 2), plain));
				}
			}
		}
		List<JSONObject> commands = new ArrayList<>();
		for (JSONObject e : encrypts) {
			commands.add(Page.command("fenmero.security", "encrypt", e));
		}
		List<Page.Call> encrypted = calls(commands);
		commands.clear();
		for (int i = 0; i < encrypts.size(); i++) {
			// Each decrypt copies its encrypt arguments and swaps in the cipher text, so key, IV,
			// mode and padding all match.
			commands.add(Page.command("fenmero.security", "decrypt", new JSONObject(encrypts.get(i).toString()).put("value", result(encrypted.get(i)))));
		}
		List<Page.Call> decrypted = calls(commands);
		for (int i = 0; i < encrypts.size(); i++) {
			// Decryption must return the original bytes exactly, so ZERO padding must be stripped
			// from TEXT's round trip.
			assertArrayEquals(encrypts.get(i).toString(), plains.get(i), Base64.getDecoder().decode(result(decrypted.get(i))));
		}

		// the cipher text is the JCA's: AES256/CBC/PKCS7, and 2-key 3DES is DESede with k1,k2,k1
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(32, 1), "AES"), new IvParameterSpec(bytes(16, 2)));
		// Index 2 * 15 + 3 + 2 = 35: AES256 is the third size, CBC the second mode and PKCS7 the
		// third padding. PKCS7 on 16-byte blocks matches the JCA's PKCS5Padding.
		assertEquals(b64(aes.doFinal(TEXT)), result(encrypted.get(2 * 15 + 3 + 2)));
		Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		byte[] k121 = new byte[24];
		System.arraycopy(bytes(8, 5), 0, k121, 0, 8);
		System.arraycopy(bytes(8, 6), 0, k121, 8, 8);
		System.arraycopy(bytes(8, 5), 0, k121, 16, 8);
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k121, "DESede"), new IvParameterSpec(bytes(8, 2)));
		// Index 45 + 9 + 3 + 2 = 59: after the AES commands, the two-key array is the second key
		// choice, CBC the second mode and PKCS5 the third padding. The 24-byte key repeats the
		// first key as its third part.
		assertEquals(b64(des.doFinal(TEXT)), result(encrypted.get(45 + 9 + 3 + 2)));
		// ZERO pads with zeros to the block
		Cipher zero = Cipher.getInstance("AES/ECB/NoPadding");
		zero.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(16, 1), "AES"));
		// Index 1 is AES128, ECB, ZERO, which must match the 26 bytes of TEXT zero-filled to 32
		// and encrypted with no padding.
		assertEquals(b64(zero.doFinal(java.util.Arrays.copyOf(TEXT, 32))), result(encrypted.get(1)));
	}

	@Test
	public void encryptFileAndDecryptFile() throws Exception {
		File src = new File(a.getFilesDir(), "plain.txt");
		File enc = new File(a.getFilesDir(), "plain.enc");
		File dec = new File(a.getFilesDir(), "plain.dec");
		Files.write(src.toPath(), TEXT);
		// One AES case with PKCS7 and one three-key 3DES case with ZERO padding, each encrypted
		// into enc and decrypted into dec.
		Object[][] cases = {{"AES128", b64(bytes(16, 1)), bytes(16, 2), "CBC", "PKCS7"},
				{"3DES", new JSONArray().put(b64(bytes(8, 5))).put(b64(bytes(8, 6))).put(b64(bytes(8, 7))), bytes(8, 2), "CBC", "ZERO"}};
		for (Object[] c : cases) {
			JSONObject args = new JSONObject().put("encoding", "BASE64").put("algorithm", c[0]).put("key", c[1]).put("iv", b64((byte[]) c[2]))
					.put("mode", c[3]).put("padding", c[4]);
			assertEquals("nativeResolve", call("encryptFile", new JSONObject(args.toString()).put("src", "file://" + src).put("dst", "file://" + enc)).name);
			// With 16- and 8-byte blocks alike, the output is non-empty and its length divides by
			// 8.
			assertTrue(enc.length() > 0 && enc.length() % 8 == 0);
			assertEquals("nativeResolve", call("decryptFile", new JSONObject(args.toString()).put("src", "file://" + enc).put("dst", "file://" + dec)).name);
			assertArrayEquals(TEXT, Files.readAllBytes(dec.toPath()));
		}
	}

	@Test
	public void wrongKeyOrIvLengthAndUnknownAlgorithm() throws Exception {
		// Each argument set breaks one rule: a key or IV length wrong for the algorithm, too few
		// 3DES keys, the partial-block TEXT with NONE, an algorithm or mode outside the tested
		// set, or PKCS7 with DES.
		JSONObject[] wrong = {
				crypt("AES128", "ECB", "PKCS7", b64(bytes(24, 1)), bytes(16, 2), TEXT), // key of AES192
				crypt("AES256", "CBC", "PKCS7", b64(bytes(32, 1)), bytes(8, 2), TEXT), // IV of DES
				crypt("DES", "CBC", "PKCS5", b64(bytes(16, 1)), bytes(8, 2), TEXT),
				crypt("3DES", "CBC", "PKCS5", new JSONArray().put(b64(bytes(8, 5))), bytes(8, 2), TEXT), // one key only
				crypt("DES", "CBC", "PKCS5", b64(bytes(8, 1)), bytes(16, 2), TEXT),
				crypt("AES128", "CBC", "NONE", b64(bytes(16, 1)), bytes(16, 2), TEXT), // not a whole block
				crypt("RC4", "ECB", "NONE", b64(bytes(16, 1)), bytes(16, 2), BLOCKS),
				crypt("AES128", "GCM", "NONE", b64(bytes(16, 1)), bytes(16, 2), BLOCKS),
				crypt("DES", "ECB", "PKCS7", b64(bytes(8, 1)), bytes(8, 2), TEXT)};
		List<JSONObject> commands = new ArrayList<>();
		for (JSONObject w : wrong) {
			commands.add(Page.command("fenmero.security", "encrypt", w));
		}
		for (Page.Call c : calls(commands)) {
			assertEquals(c.json, "nativeReject", c.name);
		}
	}

	@Test
	public void keystoreKeys() throws Exception {
		JSONObject alias = new JSONObject().put("keyAlias", "test-key");
		assertEquals("false", call("keyExists", alias).object().get("result").toString());
		assertEquals("nativeResolve", call("generateKey", alias).name);
		assertEquals("true", call("keyExists", alias).object().get("result").toString());
		JSONObject info = call("getKeyInfo", alias).object().getJSONObject("result");
		assertEquals("test-key", info.getString("keyAlias"));
		// A generated key reports 2048 bits, origin GENERATED, encrypt and decrypt purposes, and
		// no user authentication unless it is requested.
		assertEquals(2048, info.getInt("keySize"));
		assertEquals("GENERATED", info.getString("origin"));
		assertEquals("[\"ENCRYPT\",\"DECRYPT\"]", info.getJSONArray("purposes").toString());
		assertEquals(false, info.getBoolean("userAuthenticationRequired"));

		JSONObject value = new JSONObject(alias.toString()).put("encoding", "BASE64").put("value", b64(TEXT));
		Page.Call encrypted = call("encrypt", value);
		// Encrypting with only a keyAlias uses the keystore key; the result object names the alias
		// and carries the cipher text that result reads.
		assertEquals("test-key", encrypted.object().getJSONObject("result").getString("keyAlias"));
		Page.Call decrypted = call("decrypt", new JSONObject(value.toString()).put("value", result(encrypted)));
		assertArrayEquals(TEXT, Base64.getDecoder().decode(result(decrypted)));

		assertEquals("nativeResolve", call("deleteKey", alias).name);
		assertEquals("false", call("keyExists", alias).object().get("result").toString());
		// After deleteKey, decrypting the old cipher text fails with code -4 and encrypting is
		// rejected.
		assertEquals(-4, call("decrypt", new JSONObject(value.toString()).put("value", result(encrypted))).object().getJSONObject("error").getInt("code"));
		assertEquals("nativeReject", call("encrypt", value).name);
	}

	@Test
	public void keyNeedingUserAuthenticationAndMissingKeyAlias() throws Exception {
		JSONObject alias = new JSONObject().put("keyAlias", "auth-key");
		assertEquals("nativeResolve", call("generateKey", new JSONObject(alias.toString()).put("userAuthenticationRequired", true)).name);
		assertEquals(true, call("getKeyInfo", alias).object().getJSONObject("result").getBoolean("userAuthenticationRequired"));
		JSONObject value = new JSONObject(alias.toString()).put("encoding", "BASE64").put("value", b64(TEXT));
		String encrypted = result(call("encrypt", value));
		// no biometrics addon ships: the decrypt is unsupported
		assertEquals(-2, call("decrypt", new JSONObject(value.toString()).put("value", encrypted)).object().getJSONObject("error").getInt("code"));
		call("deleteKey", alias);

		for (String method : new String[] {"keyExists", "generateKey", "getKeyInfo"}) {
			// Without keyAlias, keyExists, generateKey and getKeyInfo each reject with code -1;
			// deleteKey and an unknown alias are only checked for rejection.
			Page.Call c = call(method, new JSONObject());
			assertEquals(method, "nativeReject", c.name);
			assertEquals(method, -1, c.object().getJSONObject("error").getInt("code"));
		}
		assertEquals("nativeReject", call("deleteKey", new JSONObject()).name);
		assertEquals("nativeReject", call("getKeyInfo", new JSONObject().put("keyAlias", "no-such-key")).name);
	}
}
