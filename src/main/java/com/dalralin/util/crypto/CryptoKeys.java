/*
 * Covers three jobs: RSA key pairs as Base64 text, PBES2 protection of a private key, and the AES
 * data cipher derived from a key pair and password. Text goes through decodeText and then a
 * KeyFactory; toKeyPair is the one path from PKCS#8 bytes to a KeyPair, shared by decodeKeyPair
 * and decryptKeyPair. createCipherSpec must run before getCipher, because only its specs carry a
 * key. One SecureRandom supplies key generation, salts and IVs.
 */
package com.dalralin.util.crypto;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * RSA key pairs (generate, encode, decode, load, password-protect) and the data cipher built from a
 * CipherSpec.
 * <p>
 * Text forms: a public key is the Base64 of its X.509 encoding; a private key (which also gives its
 * key pair) is the Base64 of its PKCS#8 encoding. A password-protected private key is a DER PKCS#8
 * EncryptedPrivateKeyInfo (PBES2: PBKDF2 with HMAC-SHA256, AES-256-CBC).
 */
public final class CryptoKeys {
	/** System property naming the key-pair file that loadKeyPair reads. */
	public static final String KEY_PAIR_PROPERTY = "backup.crypto.keyPairFile";

	/**
	 * Used for both KeyPairGenerator and KeyFactory, so generated, parsed and rebuilt keys all
	 * share one algorithm.
	 */
	public static final String KEY_ALGORITHM = "RSA";
	public static final int DEFAULT_KEY_SIZE = 2048;

	/**
	 * Serves both encryptPrivateKey/decryptKeyPair and the data cipher of getCipher;
	 * CipherSpec.toString also prints it.
	 */
	public static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String CIPHER_KEY_ALGORITHM = "AES";
	/** Mode of a spec that encrypts (the agent protocol's MODE_ON). */
	private static final int CIPHER_MODE = 1;
	/**
	 * AES block size. It sets the IV length and the per-block padding that getOverhead counts.
	 */
	private static final int CIPHER_BLOCK_BYTES = 16;
	/**
	 * 256 bits, or 32 bytes. deriveKey derives this many bits, and encryptPrivateKey records 32 as
	 * the PBKDF2 key length.
	 */
	private static final int CIPHER_KEY_BITS = 256;

	private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA256";
	/**
	 * encryptPrivateKey stores this count in its DER output and decryptKeyPair reads it back, so
	 * old protected keys survive a change. createCipherSpec uses it directly, so a change alters
	 * every data key derived from the same pair and password.
	 */
	private static final int KDF_ITERATIONS = 10000;
	/**
	 * Random in encryptPrivateKey; in createCipherSpec, the first 16 of the 32 SHA-256 bytes of
	 * the private key.
	 */
	private static final int SALT_BYTES = 16;
	/**
	 * Length of the check value: the first 8 bytes of the SHA-256 of the derived data key.
	 */
	private static final int CHECK_BYTES = 8;

	private static final SecureRandom random = new SecureRandom();

	private CryptoKeys() {
	}

	// ---- key pairs ----

	public static KeyPair generateKeyPair(int bits) throws CryptoException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
			generator.initialize(bits, random);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// A size the provider rejects raises InvalidParameterException, which is an
			// IllegalArgumentException, so it also ends here.
			throw new CryptoException("Cannot generate a " + bits + "-bit RSA key pair", e);
		}
	}

	public static KeyPair generateDefaultKeyPair() throws CryptoException {
		return generateKeyPair(DEFAULT_KEY_SIZE);
	}

	public static String encodePublicKey(PublicKey key) throws CryptoException {
		if (key == null) {
			throw new CryptoException("No public key");
		}
		// Plain Base64 with no line breaks; decodeText also accepts the PEM form that
		// CipherSpec.encodeKey writes.
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}

	public static String publicKeyToString(PublicKey key) throws CryptoException {
		return encodePublicKey(key);
	}

	public static PublicKey parsePublicKey(String text) throws CryptoException {
		try {
			// An encoding that is not a valid X.509 key fails with InvalidKeySpecException and
			// becomes a CryptoException.
			return keyFactory().generatePublic(new X509EncodedKeySpec(decodeText(text)));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Not an encoded RSA public key", e);
		}
	}

	public static String encodePrivateKey(PrivateKey key) throws CryptoException {
		if (key == null) {
			throw new CryptoException("No private key");
		}
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}

	/** The key pair of an encoded private key; the public key is rebuilt from its modulus and exponent. */
	public static KeyPair decodeKeyPair(String text) throws CryptoException {
		return toKeyPair(decodeText(text));
	}

	/** The key pair in the file named by the KEY_PAIR_PROPERTY system property. */
	public static KeyPair loadKeyPair() throws CryptoException {
		String path = System.getProperty(KEY_PAIR_PROPERTY);
		if (path == null || path.length() == 0) {
			throw new CryptoException("No key-pair file is set (" + KEY_PAIR_PROPERTY + ")");
		}
		try {
			// The whole file is read as US-ASCII and may be bare Base64 or PEM, since decodeText
			// drops armour lines.
			return decodeKeyPair(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new CryptoException("Cannot read the key-pair file " + path, e);
		}
	}

	public static KeyPair getKeyPair() throws CryptoException {
		return loadKeyPair();
	}

	public static RSAPublicKeySpec getPublicKeySpec(PublicKey key) throws CryptoException {
		try {
			return keyFactory().getKeySpec(key, RSAPublicKeySpec.class);
		} catch (GeneralSecurityException | NullPointerException e) {
			throw new CryptoException("Not an RSA public key", e);
		}
	}

	public static RSAPublicKeySpec getRSAPublicKeySpec(PublicKey key) throws CryptoException {
		return getPublicKeySpec(key);
	}

	public static PublicKey createPublicKey(BigInteger modulus, long publicExponent) throws CryptoException {
		try {
			return keyFactory().generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(publicExponent)));
		} catch (GeneralSecurityException | NullPointerException e) {
			throw new CryptoException("Cannot build an RSA public key", e);
		}
	}

	// ---- password protection ----

	/** The private key as a DER EncryptedPrivateKeyInfo, protected by the password. */
	public static byte[] encryptPrivateKey(PrivateKey key, char[] password) throws CryptoException {
		if (key == null || password == null) {
			throw new CryptoException("A private key and a password are needed");
		}
		try {
			// A fresh salt and IV on each call, so protecting the same key twice gives different
			// bytes; both are stored in the output for decryptKeyPair.
			byte[] salt = randomBytes(SALT_BYTES);
			byte[] iv = randomBytes(CIPHER_BLOCK_BYTES);
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt, KDF_ITERATIONS), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(key.getEncoded());
			// The PRF is written out because PKCS#5 assumes HMAC-SHA1 when it is absent, and
			// decryptKeyPair accepts only HMAC-SHA256.
			PBKDF2Params kdf = new PBKDF2Params(salt, KDF_ITERATIONS, CIPHER_KEY_BITS / 8,
					new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256));
			PBES2Parameters pbes2 = new PBES2Parameters(
					new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, kdf),
					new EncryptionScheme(NISTObjectIdentifiers.id_aes256_CBC, new DEROctetString(iv)));
			return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2),
					encrypted).getEncoded();
		} catch (GeneralSecurityException | IOException e) {
			throw new CryptoException("Cannot protect the private key", e);
		}
	}

	public static byte[] wrapKey(PrivateKey key, char[] password) throws CryptoException {
		return encryptPrivateKey(key, password);
	}

	/** The key pair of a private key protected by encryptPrivateKey; a wrong password fails. */
	public static KeyPair decryptKeyPair(byte[] data, char[] password) throws CryptoException {
		if (data == null || password == null) {
			throw new CryptoException("Protected key data and a password are needed");
		}
		byte[] plain;
		try {
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(data);
			AlgorithmIdentifier algorithm = info.getEncryptionAlgorithm();
			// This CryptoException is neither a GeneralSecurityException nor a RuntimeException,
			// so the catch below lets it reach the caller with its own message.
			if (!PKCSObjectIdentifiers.id_PBES2.equals(algorithm.getAlgorithm())) {
				throw new CryptoException("Unsupported key protection " + algorithm.getAlgorithm());
			}
			PBES2Parameters pbes2 = PBES2Parameters.getInstance(algorithm.getParameters());
			PBKDF2Params kdf = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
			EncryptionScheme scheme = pbes2.getEncryptionScheme();
			// Only the exact scheme encryptPrivateKey writes passes. The stored key length is not
			// read; deriveKey always makes 256 bits.
			if (!NISTObjectIdentifiers.id_aes256_CBC.equals(scheme.getAlgorithm())
					|| !PKCSObjectIdentifiers.id_hmacWithSHA256.equals(kdf.getPrf().getAlgorithm())) {
				throw new CryptoException("Unsupported key protection " + scheme.getAlgorithm());
			}
			byte[] iv = DEROctetString.getInstance(scheme.getParameters()).getOctets();
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			// Salt and iteration count come from the data, so a key protected with another count
			// still decrypts.
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, kdf.getSalt(), kdf.getIterationCount().intValue()),
					new IvParameterSpec(iv));
			// A wrong password mostly fails here on the padding. If the padding happens to check
			// out, the garbage fails in toKeyPair below, which reports the same message.
			plain = cipher.doFinal(info.getEncryptedData());
		} catch (GeneralSecurityException | RuntimeException e) {
			// RuntimeException: the ASN.1 parser's answer to data that is not an EncryptedPrivateKeyInfo
			throw new CryptoException("Cannot decrypt the private key: wrong password or damaged data", e);
		}
		try {
			return toKeyPair(plain);
		} catch (CryptoException e) {
			throw new CryptoException("Cannot decrypt the private key: wrong password or damaged data", e);
		} finally {
			// Runs whether or not toKeyPair succeeds. plain is always assigned at this point,
			// because the first try either sets it or throws.
			Arrays.fill(plain, (byte) 0);
		}
	}

	// ---- data cipher ----

	/**
	 * The data cipher spec of a key pair and password: AES-256 key and IV from PBKDF2 of the password,
	 * salted with a digest of the private key, so the same pair and password give the same spec.
	 */
	public static CipherSpec createCipherSpec(KeyPair pair, String password) throws CryptoException {
		if (pair == null || pair.getPrivate() == null || password == null) {
			throw new CryptoException("A key pair and a password are needed");
		}
		try {
			// The salt comes from the private key, not from randomness, so one pair and password
			// always give one key. Another pair with the same password gives a different key.
			byte[] salt = Arrays.copyOf(sha256(pair.getPrivate().getEncoded()), SALT_BYTES);
			int keyBytes = CIPHER_KEY_BITS / 8;
			// Asks for (32 + 16) * 8 = 384 bits. The first 32 bytes become the AES key and the
			// next 16 the IV.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KDF_ITERATIONS,
					(keyBytes + CIPHER_BLOCK_BYTES) * 8);
			byte[] derived = SecretKeyFactory.getInstance(KDF_ALGORITHM).generateSecret(spec).getEncoded();
			spec.clearPassword();
			byte[] key = Arrays.copyOf(derived, keyBytes);
			byte[] iv = Arrays.copyOfRange(derived, keyBytes, keyBytes + CIPHER_BLOCK_BYTES);
			// Lets a stored check value confirm a password without decrypting any data.
			byte[] check = Arrays.copyOf(sha256(key), CHECK_BYTES);
			// Stored with the default line length of 64. The key reaches getCipher only through
			// the package-private getKey.
			return new CipherSpec(CIPHER_MODE, CIPHER_KEY_BITS, KDF_ITERATIONS, salt, iv, check, key);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot derive the data key", e);
		}
	}

	/** A cipher for the spec's key and IV: encrypting when encrypt is true, else decrypting. */
	public static Cipher getCipher(CipherSpec spec, boolean encrypt) throws CryptoException {
		// A spec built with the public (mode, lineLength) constructor has a null key and is
		// refused here.
		if (spec == null || spec.getKey() == null) {
			throw new CryptoException("The cipher spec holds no key");
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			// Each call returns a new Cipher set to the spec's key and IV. Data must be decrypted
			// with a spec derived from the same pair and password.
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(spec.getKey(), CIPHER_KEY_ALGORITHM), new IvParameterSpec(spec.getIv()));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot set up the cipher", e);
		}
	}

	/** Most bytes that encrypting the given number of blocks adds (padding, one cipher block each). */
	public static int getOverhead(int blocks) {
		// For example, 3 blocks allow up to 48 extra bytes, since PKCS5 padding adds 1 to 16 bytes
		// to each encrypted unit.
		return blocks * CIPHER_BLOCK_BYTES;
	}

	// ---- helpers ----

	private static KeyFactory keyFactory() throws GeneralSecurityException {
		return KeyFactory.getInstance(KEY_ALGORITHM);
	}

	private static KeyPair toKeyPair(byte[] pkcs8) throws CryptoException {
		try {
			PrivateKey privateKey = keyFactory().generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			// A plain RSAPrivateKey holds only the modulus and private exponent, so the public key
			// could not be rebuilt.
			if (!(privateKey instanceof RSAPrivateCrtKey)) {
				throw new CryptoException("The private key does not carry its public exponent");
			}
			RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
			PublicKey publicKey = keyFactory().generatePublic(
					new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
			return new KeyPair(publicKey, privateKey);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CryptoException("Not an encoded RSA private key", e);
		}
	}

	private static SecretKeySpec deriveKey(char[] password, byte[] salt, int iterations)
			throws GeneralSecurityException {
		// CIPHER_KEY_BITS is the requested output length, which gives a 32-byte AES key.
		PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, CIPHER_KEY_BITS);
		try {
			return new SecretKeySpec(SecretKeyFactory.getInstance(KDF_ALGORITHM).generateSecret(spec).getEncoded(),
					CIPHER_KEY_ALGORITHM);
		} finally {
			// Clears the spec's copy of the password even when key derivation fails; the caller's
			// array is left as it is.
			spec.clearPassword();
		}
	}

	/** Base64 text, with any PEM armour lines and white space left out. */
	private static byte[] decodeText(String text) throws CryptoException {
		if (text == null) {
			throw new CryptoException("No key text");
		}
		StringBuilder sb = new StringBuilder();
		// Lines starting with "-----" are dropped; the rest are trimmed and joined. Empty text
		// decodes to no bytes, which the key parsers then reject.
		for (String line : text.split("\r?\n")) {
			if (!line.startsWith("-----")) {
				sb.append(line.trim());
			}
		}
		try {
			return Base64.getDecoder().decode(sb.toString());
		} catch (IllegalArgumentException e) {
			throw new CryptoException("Key text is not Base64", e);
		}
	}

	/**
	 * A new digest object on each call, returning 32 bytes.
	 */
	private static byte[] sha256(byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		// The shared generator; each call gives count fresh bytes.
		random.nextBytes(bytes);
		return bytes;
	}
}
