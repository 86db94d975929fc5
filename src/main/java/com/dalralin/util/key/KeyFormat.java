package com.dalralin.util.key;

import com.dalralin.util.ByteFormat;
import com.dalralin.util.UtilException;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

/**
 * The layout of a licence key file, and what one key holds. All numbers are little-endian:
 * <pre>
 *  0  magic               4 bytes
 *  4  key version         8
 * 12  flags               4  (1 trial, 2 activated)
 * 16  issue time          8  (ms since 1970)
 * 24  feature count n     4
 * 28  n features          16 each: ID 8, value 8
 *     the vendor's signature (SHA256withRSA) of all bytes before it, to the end of the file
 * </pre>
 * A key counts only when that signature verifies with the vendor's public key.
 */
public final class KeyFormat {
	/**
	 * Compared with the first 4 bytes of the key read as an unsigned little-endian int.
	 */
	private static final long MAGIC = 0x3159454BL;
	private static final int HEADER_SIZE = 28;
	private static final int FEATURE_SIZE = 16;
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static final int FLAG_TRIAL = 1;
	private static final int FLAG_ACTIVATED = 2;

	private final long keyVersion;
	private final long flags;
	private final long issueTime;
	/**
	 * A later feature with the same ID replaces an earlier one.
	 */
	private final Map<Long, Feature> features = new HashMap<Long, Feature>();

	/**
	 * Only parse calls this, after checking the length and signature, so every offset read here
	 * lies within the key.
	 */
	private KeyFormat(byte[] key, int featureCount) throws UtilException {
		this.keyVersion = ByteFormat.getLong(key, 4);
		this.flags = ByteFormat.getUnsignedInt(key, 12);
		this.issueTime = ByteFormat.getLong(key, 16);
		for (int i = 0; i < featureCount; i++) {
			// Feature 2, for example, starts at 28 + 2 * 16 = 60.
			int offset = HEADER_SIZE + i * FEATURE_SIZE;
			Feature feature = new Feature(ByteFormat.getLong(key, offset), ByteFormat.getLong(key, offset + 8));
			this.features.put(Long.valueOf(feature.getId()), feature);
		}
	}

	/** Reads a key; fails if the bytes are not a whole key of this layout signed with the vendor's key. */
	public static KeyFormat parse(byte[] key, PublicKey vendorKey) throws KeyException {
		try {
			// The length test comes first, so the magic is never read from an array shorter than
			// the header.
			if (key.length < HEADER_SIZE || ByteFormat.getUnsignedInt(key, 0) != MAGIC) {
				throw new KeyException("Not a licence key");
			}
			// Read unsigned into a long: even 4294967295 features times 16 stays far inside a
			// long, so body cannot overflow.
			long featureCount = ByteFormat.getUnsignedInt(key, 24);
			long body = HEADER_SIZE + featureCount * FEATURE_SIZE;
			// Equal lengths fail too, as at least one signature byte must follow. Past this test
			// body is below key.length, so the int casts are exact; with 2 features the signature
			// runs from byte 60 to the end.
			if (key.length <= body) {
				throw new KeyException("A licence key of " + featureCount + " features cannot be "
						+ key.length + " bytes long");
			}
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initVerify(vendorKey);
			signature.update(key, 0, (int) body);
			if (!signature.verify(key, (int) body, key.length - (int) body)) {
				throw new KeyException("The licence key is not signed by the vendor");
			}
			return new KeyFormat(key, (int) featureCount);
		} catch (KeyException e) {
			throw e;
		} catch (UtilException e) {
			throw new KeyException("Cannot read the licence key", e);
		} catch (GeneralSecurityException e) {
			// An unknown algorithm, an unusable vendor key or malformed signature bytes land here.
			throw new KeyException("The licence key is not signed by the vendor", e);
		}
	}

	/** A key or feature version as it is shown in messages. */
	public static String formatVersion(long version) {
		// Negative values print all 16 hex digits; others print at least 8.
		return String.format("0x%08X", Long.valueOf(version));
	}

	public long getKeyVersion() {
		return this.keyVersion;
	}

	public boolean isTrial() {
		return (this.flags & FLAG_TRIAL) != 0;
	}

	public boolean isActivated() {
		return (this.flags & FLAG_ACTIVATED) != 0;
	}

	public long getIssueTime() {
		return this.issueTime;
	}

	public Feature getFeature(long featureId) {
		return this.features.get(Long.valueOf(featureId));
	}
}
