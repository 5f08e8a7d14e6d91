// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric does not have.
// It holds RSA key pairs in memory (a software key store, no secure hardware): the KeyPairGenerator
// makes them from the KeyGenParameterSpec it is given, the KeyStore looks them up and deletes them,
// the KeyFactory answers their KeyInfo, and the Cipher decrypts RSA/ECB/OAEPWithSHA-256AndMGF1Padding
// with a stored private key (MGF1 with SHA-1 unless told otherwise, as AndroidKeyStore does).
// The host installs it before the app starts (Host.launch).
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * AndroidKeyStore provider kept in memory: generated RSA pairs sit in a static map by alias, which
 * the KeyStore, KeyFactory and Cipher all read. So once a key is deleted through the KeyStore, its
 * handle fails in the factory and the cipher. Unlike Android's, keys can only be generated here,
 * never imported, and none is bound to secure hardware.
 */
public final class AndroidKeyStoreProvider extends Provider {
	public static final String NAME = "AndroidKeyStore";

	// the key store's contents: alias -> generated entry
	static final Map<String, Entry> entries = new ConcurrentHashMap<>();

	static final class Entry {
		final KeyGenParameterSpec spec;
		final PrivateKeyHandle privateKey;
		final PublicKey publicKey;
		final Date created = new Date();

		Entry(KeyGenParameterSpec spec, PrivateKeyHandle privateKey, PublicKey publicKey) {
			this.spec = spec;
			this.privateKey = privateKey;
			this.publicKey = publicKey;
		}
	}

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "stand-in for Android's AndroidKeyStore");
		put("KeyStore." + NAME, Spi.class.getName());
		put("KeyPairGenerator.RSA", Generator.class.getName());
		put("KeyFactory.RSA", Factory.class.getName());
		put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", OaepCipher.class.getName());
		put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding SupportedKeyClasses", PrivateKeyHandle.class.getName());
	}

	// the host's hook: (re)installs the provider, last in the list as Android's is to the app
	public static void install() {
		Security.removeProvider(NAME);
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	// a key-store private key: like Android's, it does not give out its material
	public static final class PrivateKeyHandle implements PrivateKey, RSAKey {
		final String alias;
		final PrivateKey key;
		final BigInteger modulus;

		PrivateKeyHandle(String alias, PrivateKey key, BigInteger modulus) {
			this.alias = alias;
			this.key = key;
			this.modulus = modulus;
		}

		@Override
		public String getAlgorithm() {
			return KeyProperties.KEY_ALGORITHM_RSA;
		}

		@Override
		public String getFormat() {
			return null;
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}

		@Override
		public BigInteger getModulus() {
			return modulus;
		}
	}

	// the self-signed certificate Android keeps with a generated pair: here only its public key
	static final class PublicKeyCertificate extends Certificate {
		final PublicKey publicKey;

		PublicKeyCertificate(PublicKey publicKey) {
			super("X.509");
			this.publicKey = publicKey;
		}

		/**
		 * Unlike the self-signed X.509 certificate that AndroidKeyStore keeps with a generated
		 * pair, this one has no encoding, and both verify methods accept any key without checking.
		 */
		@Override
		public byte[] getEncoded() throws CertificateEncodingException {
			throw new CertificateEncodingException("stand-in certificate");
		}

		@Override
		public void verify(PublicKey key) {
		}

		@Override
		public void verify(PublicKey key, String sigProvider) {
		}

		@Override
		public String toString() {
			return "stand-in certificate for " + publicKey;
		}

		@Override
		public PublicKey getPublicKey() {
			return publicKey;
		}
	}

	public static final class Spi extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			Entry entry = entries.get(alias);
			return entry == null ? null : entry.privateKey;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate certificate = engineGetCertificate(alias);
			return certificate == null ? null : new Certificate[] {certificate};
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			Entry entry = entries.get(alias);
			return entry == null ? null : new PublicKeyCertificate(entry.publicKey);
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			Entry entry = entries.get(alias);
			return entry == null ? null : new Date(entry.created.getTime());
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			// Android's key store imports keys through setEntry; here each way of setting an entry
			// throws.
			throw new KeyStoreException("stand-in: keys are only generated");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("stand-in: keys are only generated");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("stand-in: keys are only generated");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			entries.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(entries.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return entries.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}

	public static final class Generator extends KeyPairGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new InvalidParameterException("a KeyGenParameterSpec is required");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
			}
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		public KeyPair generateKeyPair() {
			if (spec == null) {
				throw new IllegalStateException("not initialized");
			}
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA);
				generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
				KeyPair pair = generator.generateKeyPair();
				RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
				PrivateKeyHandle privateKey = new PrivateKeyHandle(spec.getKeystoreAlias(), pair.getPrivate(), publicKey.getModulus());
				entries.put(spec.getKeystoreAlias(), new Entry(spec, privateKey, publicKey));
				return new KeyPair(publicKey, privateKey);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static final class Factory extends KeyFactorySpi {
		@Override
		protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
			throw new InvalidKeySpecException("stand-in: only KeyInfo");
		}

		@Override
		protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
			throw new InvalidKeySpecException("stand-in: only KeyInfo");
		}

		@Override
		protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
			// Only KeyInfo of this provider's own private keys is answered; Android's key factory
			// also returns X.509 and RSA key specs for key-store public keys.
			if (!(key instanceof PrivateKeyHandle) || !KeyInfo.class.equals(keySpec)) {
				throw new InvalidKeySpecException("stand-in: only KeyInfo of its own keys");
			}
			Entry entry = entries.get(((PrivateKeyHandle) key).alias);
			if (entry == null) {
				throw new InvalidKeySpecException("key deleted");
			}
			KeyGenParameterSpec s = entry.spec;
			// KeyInfo always reports a software key outside secure hardware, whereas a device with
			// a secure element or TEE reports a hardware security level.
			return keySpec.cast(new KeyInfo(s.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
					entry.privateKey.getModulus().bitLength(), s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(),
					s.getKeyValidityForConsumptionEnd(), s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(),
					s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(), s.isUserAuthenticationRequired(),
					s.getUserAuthenticationValidityDurationSeconds(), s.getUserAuthenticationType(), false,
					s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(),
					s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(),
					KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT));
		}

		@Override
		protected Key engineTranslateKey(Key key) throws InvalidKeyException {
			throw new InvalidKeyException("stand-in: only KeyInfo");
		}
	}

	// decrypts with a stored private key; the software cipher does the work
	public static final class OaepCipher extends CipherSpi {
		private Cipher cipher;

		@Override
		protected void engineSetMode(String mode) {
		}

		@Override
		protected void engineSetPadding(String padding) {
		}

		@Override
		protected int engineGetBlockSize() {
			return 0;
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			return cipher.getOutputSize(inputLen);
		}

		@Override
		protected byte[] engineGetIV() {
			return null;
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			return null;
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			try {
				engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
			} catch (InvalidAlgorithmParameterException e) {
				throw new InvalidKeyException(e);
			}
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
			if (!(key instanceof PrivateKeyHandle)) {
				throw new InvalidKeyException("not a key of this key store");
			}
			Entry entry = entries.get(((PrivateKeyHandle) key).alias);
			if (entry == null) {
				throw new InvalidKeyException("key deleted");
			}
			if (entry.spec.isUserAuthenticationRequired()) {
				// A key that requires user authentication always fails here, so it can never be
				// used, whereas Android lets it be used once the user has authenticated.
				throw new UserNotAuthenticatedException();
			}
			if (params == null) {
				params = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
			}
			try {
				cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
			} catch (GeneralSecurityException e) {
				throw new InvalidKeyException(e);
			}
			cipher.init(opmode, ((PrivateKeyHandle) key).key, params, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
			// The AlgorithmParameters argument is ignored, so the default OAEP parameters (SHA-256
			// digest, MGF1 with SHA-1) are always used, whereas Android's cipher takes the
			// parameters it is given.
			engineInit(opmode, key, random);
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
			return cipher.update(input, inputOffset, inputLen);
		}

		@Override
		protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
			return cipher.update(input, inputOffset, inputLen, output, outputOffset);
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return cipher.doFinal(input, inputOffset, inputLen);
		}

		@Override
		protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
	}
}
