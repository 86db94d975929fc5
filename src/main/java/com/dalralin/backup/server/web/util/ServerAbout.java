/*
 * Gathers, once and at construction, the values that identify the running server. These are the
 * product code and its formatted version, the hardware address of a network interface, the public
 * half of the server's key pair, and a snapshot of the licence key manager's state. A failure to
 * find the address or read the key pair does not throw. It is recorded in errors under the field's
 * name, and that field stays null. toString renders everything, errors included, as one text line
 * per item.
 */
package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.BUServer;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;
import com.dalralin.util.key.KeyFormat;
import com.dalralin.util.key.KeyManager;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  What identifies this server to the licence server and to support: its version, product code,
 *  MAC address, public key and licence key status, with the errors met while reading them.
 */
public class ServerAbout implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 *  The state of the server's licence key.
	 */
	public static class LicenseKeyStatus implements Serializable {
		private static final long serialVersionUID = 1L;
		private final long keyVersion;
		private final boolean valid;
		private final boolean activated;

		/**
		 * The three values are copied when the object is built, so later changes in the KeyManager
		 * are not reflected here.
		 */
		LicenseKeyStatus(KeyManager keys) {
			this.keyVersion = keys.getKeyVersion();
			this.valid = keys.isValid();
			this.activated = keys.isActivated();
		}

		public long getKeyVersion() {
			return keyVersion;
		}

		@Override
		public String toString() {
			return "key version " + KeyFormat.formatVersion(keyVersion) + ", valid " + valid + ", activated " + activated;
		}
	}

	private final String serverVersion;
	private final long productCode;
	private String macAddress;
	private PublicKey publicKey;
	private final LicenseKeyStatus licenseKeyStatus;
	/**
	 * A LinkedHashMap keeps the errors in the order they were met, so toString lists them that
	 * way. The only keys put are "macAddress" and "publicKey", each at most once.
	 */
	private final Map<String, String> errors = new LinkedHashMap<String, String>();

	public ServerAbout() {
		productCode = BUServer.getVersion();
		serverVersion = KeyFormat.formatVersion(productCode);
		try {
			macAddress = findMacAddress();
			// A null result means no interface qualified, which is told apart from a
			// SocketException, where the interfaces could not be listed at all.
			if (macAddress == null) {
				errors.put("macAddress", "No network interface with a hardware address");
			}
		} catch (SocketException e) {
			errors.put("macAddress", "Cannot list the network interfaces: " + e.getMessage());
		}
		try {
			// If this throws, publicKey keeps its default null, and toString prints "null" for it.
			publicKey = CryptoKeys.getKeyPair().getPublic();
		} catch (CryptoException e) {
			errors.put("publicKey", "Cannot read the server's key pair: " + e.getMessage());
		}
		licenseKeyStatus = new LicenseKeyStatus(KeyManager.getInstance());
	}

	/**
	 *  The hardware address of the first network interface that is up, not a loopback and has
	 *  one, as hex bytes joined by ':'.
	 */
	static String findMacAddress() throws SocketException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		// A null enumeration is treated like an empty one, so the method returns null.
		while (interfaces != null && interfaces.hasMoreElements()) {
			NetworkInterface ni = interfaces.nextElement();
			// Loopback and down interfaces are skipped without asking for their address. A null or
			// empty address skips the interface as well.
			byte[] mac = ni.isLoopback() || !ni.isUp() ? null : ni.getHardwareAddress();
			if (mac != null && mac.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					// Masking with 0xff turns a negative byte into its unsigned value, so every
					// byte prints as two hex digits: bytes {0x00, 0x1a, -1} give "00:1a:ff".
					sb.append(i == 0 ? "" : ":").append(String.format("%02x", mac[i] & 0xff));
				}
				return sb.toString();
			}
		}
		return null;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public long getProductCode() {
		return productCode;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public LicenseKeyStatus getLicenseKeyStatus() {
		return licenseKeyStatus;
	}

	/**
	 * Returns the map itself, so a caller's changes alter this object's errors and its toString.
	 */
	public Map<String, String> getErrors() {
		return errors;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Server version: ").append(serverVersion).append('\n');
		sb.append("Product code: ").append(productCode).append('\n');
		sb.append("MAC address: ").append(macAddress).append('\n');
		try {
			// Encoding can fail while rendering. The catch writes the message in the key's place,
			// so toString still finishes with the remaining lines.
			sb.append("Public key: ").append(publicKey == null ? null : CryptoKeys.encodePublicKey(publicKey)).append('\n');
		} catch (CryptoException e) {
			sb.append("Public key: ").append(e.getMessage()).append('\n');
		}
		sb.append("Licence key: ").append(licenseKeyStatus).append('\n');
		for (Map.Entry<String, String> e : errors.entrySet()) {
			sb.append("Error (").append(e.getKey()).append("): ").append(e.getValue()).append('\n');
		}
		return sb.toString();
	}
}
