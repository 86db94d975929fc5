/*
 * Activates the server's licence from a web request and records every problem in the request's
 * Errortable, which throwIfErrors turns into a WebDisplayErrorException. Online activation reads a
 * UUID and host name from the request and gathers machine details through ServerAbout. It sends
 * them to LicenseRpc and writes the returned key bytes to the licence file. It can instead restore
 * a saved copy of that file, or write key bytes it is given. Each path then rechecks
 * LicenseChecker and, on success, puts a marker into the Velocity context.
 * generateActivationRequest instead builds an encoded, encrypted request: a fresh session key
 * encrypted with the vendor key, an IV and the encrypted payload. parseUuidParameter and
 * readHostParameter must run before any activation data is built, because they set the uuid and
 * clientHostName fields it reads.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.rpc.license.LicenseRpc;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ByteFormat;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;
import com.dalralin.util.key.KeyEncoder;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.LicenseStateListener;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

public class LicenseActivator implements LicenseStateListener {

    /**
     * Filled once by the static initializer; indexes serve as request parameter names, error
     * texts, a system property key, a charset name and algorithm names, depending on where each is
     * used.
     */
    private static final String[] strings;
    private static String serverPublicKeyText;

    /**
     * Set by loadPublicKey and read only when generateActivationRequest sets up the RSA-side
     * cipher.
     */
    private PublicKey serverPublicKey;
    private static Logger logger;
    private User user;
    private WebRequestContext webContext;
    private Errortable errors;
    private Parameters parameters;
    private Context velocityContext;
    /**
     * Set by parseUuidParameter only when the parameter parses; stays null otherwise.
     */
    private UUID uuid;
    private String clientHostName;
    private String macAddress;
    /**
     * The fields from macAddress to productCode are copied from ServerAbout by
     * generateActivationRequest just before buildPayload and computePayloadLength read them.
     */
    private PublicKey aboutPublicKey;
    protected long keyVersion;
    protected String serverVersion;
    protected long productCode;
    /**
     * Shared by every instance and thread; each public method copies it once into a local flag at
     * entry, so a change made during a call affects only later calls.
     */
    public static boolean continueOnError;

    static {
        strings = new String[] {
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
        serverPublicKeyText = decodeString(decodeChars(""));
        logger = Logger.getLogger(LicenseActivator.class.getName());
    }

    /**
     * The error table, parameters and Velocity context are cached from the request context, so
     * every method on one instance adds to the same error table and errors build up across calls.
     */
    public LicenseActivator(User user, WebRequestContext wrc) {
        this.user = user;
        this.webContext = wrc;
        this.errors = wrc.getErrors();
        this.parameters = wrc.getParameters();
        this.velocityContext = wrc.getContext();
    }

    public void activate() throws WebDisplayErrorException {
        boolean flag = continueOnError;
        // Leaving the labelled block by break skips online activation and goes straight to the
        // error check and licence recheck below.
        activation: {
            if (parameters.getBoolean(strings[6])) {
                try {
                    // A restore that succeeds replaces online activation; restoreLicenseFile may
                    // also throw WebDisplayErrorException itself, which is not caught here.
                    restoreLicenseFile();
                    break activation;
                } catch (IOException e) {
                    errors.addError(strings[6], (new StringBuilder()).append(strings[7]).append(messageOf(e)).toString());
                    // With the flag false, a failed restore skips activation, and the
                    // throwIfErrors after the block then reports the restore error.
                    if (!flag) {
                        break activation;
                    }
                }
            }
            parseUuidParameter();
            readHostParameter();
            ServerAbout serverabout = new ServerAbout();
            errors.putAll(serverabout.getErrors());
            // Stops before any RPC if the UUID or host was missing or ServerAbout reported
            // problems.
            throwIfErrors();
            try {
                writeLicenseFile(buildActivationData(serverabout));
            } catch (IOException e) {
                logger.error((new StringBuilder()).append(strings[5]).append(messageOf(e)).toString(), e);
                errors.addError(strings[3], (new StringBuilder()).append(strings[5]).append(messageOf(e)).toString());
            }
            catch (ServerException se) {
                logger.error(se.getMessage(), se);
                errors.addError(strings[3], se.getMessage());
            }
        }
        // The error check runs before the licence is rechecked, so an invalid or missing key file
        // is never rechecked.
        throwIfErrors();
        ConfigOptionProperties.getInstance().removeProperty(strings[1]);
        // The recheck reads the file just written or restored. An error added when it is still
        // invalid is not thrown here; it stays in the table for the page.
        LicenseChecker.getInstance().recheck();
        if (!LicenseChecker.getInstance().isValid()) {
            errors.addError(strings[8], strings[0]);
            if (!flag) {
                return;
            }
        }
        // The success marker the template reads; it is skipped when the licence is invalid and the
        // flag is false.
        velocityContext.put(strings[2], strings[4]);
    }

    public void activateClusterNode(ClusterNode cn) throws WebDisplayErrorException {
        boolean flag = continueOnError;
        ServerAbout serverabout = null;
        ClusterNodeClient clusterNodeClient = null;
        byte[] activationData = null;
        parseUuidParameter();
        readHostParameter();
        try {
            // Any ServerException from getting the client or its ServerAbout is recorded, and
            // throwIfErrors then throws, so the null clusterNodeClient is never used.
            clusterNodeClient = cn.getClusterNodeClient();
            serverabout = clusterNodeClient.getServerAbout();
            errors.putAll(serverabout.getErrors());
        }
        catch (ServerException se) {
            errors.addError(strings[33], (new StringBuilder()).append(strings[34]).append(se.getMessage()).toString());
        }
        throwIfErrors();
        try {
            // The key is requested here for the remote node's details (MAC, public key, versions),
            // not this server's.
            activationData = buildActivationData(serverabout);
        }
        catch (ServerException se) {
            logger.error(se.getMessage(), se);
            errors.addError(strings[3], se.getMessage());
        }
        throwIfErrors();
        try {
            // The node writes the key itself and returns its own errors, which are merged into
            // this request's table.
            Hashtable hashtable = clusterNodeClient.writeLicenseKey(activationData);
            errors.putAll(hashtable);
        } catch (ServerException e) {
            logger.error((new StringBuilder()).append(strings[5]).append(messageOf(e)).toString(), e);
            errors.addError(strings[3], (new StringBuilder()).append(strings[5]).append(messageOf(e)).toString());
            // Always throws here, because an error was just added.
            throwIfErrors();
        }
        // The marker is set only when neither the node nor this side reported any error.
        if (errors.isEmpty()) {
            velocityContext.put(strings[2], strings[4]);
        }
        if (flag) {
            ScreenCounters.count++;
        }
    }

    public void activateWithLicenseKey(byte[] licenseKey) throws WebDisplayErrorException {
        boolean flag = continueOnError;
        activation: {
            // Same restore-or-write choice as activate, but the key bytes come from the caller
            // instead of an RPC.
            if (parameters.getBoolean(strings[6])) {
                try {
                    restoreLicenseFile();
                    break activation;
                }
                catch (IOException e) {
                    errors.addError(strings[6], (new StringBuilder()).append(strings[7]).append(messageOf(e)).toString());
                    if (!flag) {
                        break activation;
                    }
                }
            }
            throwIfErrors();
            try {
                writeLicenseFile(licenseKey);
            } catch (IOException e) {
                logger.error((new StringBuilder()).append(strings[5]).append(messageOf(e)).toString(), e);
                errors.addError(strings[3], (new StringBuilder()).append(strings[5]).append(messageOf(e)).toString());
            }
        }
        throwIfErrors();
        ConfigOptionProperties.getInstance().removeProperty(strings[1]);
        LicenseChecker.getInstance().recheck();
        // Unlike activate, an invalid licence still gets the success marker when the flag was set
        // at entry.
        if (!LicenseChecker.getInstance().isValid()) {
            errors.addError(strings[8], strings[0]);
            if (flag)
                velocityContext.put(strings[2], strings[4]);
        } else {
            velocityContext.put(strings[2], strings[4]);
        }
        // When ScreenCounters.count is non-zero, the shared flag is set to the opposite of the
        // value read at entry.
        if (ScreenCounters.count != 0) {
            continueOnError = !flag;
        }
    }

    /**
     * Builds the activation request: the session key encrypted with the server's
     * public key, the IV, and the payload encrypted with the session key.
     */
    public String generateActivationRequest() throws WebDisplayErrorException {
        // Request errors throw WebDisplayErrorException, while any key, cipher or encryption
        // failure is logged and returns null, so callers must handle a null result.
        boolean flag = continueOnError;
        parseUuidParameter();
        readHostParameter();
        ServerAbout serverabout = new ServerAbout();
        errors.putAll(serverabout.getErrors());
        throwIfErrors();
        macAddress = serverabout.getMacAddress();
        aboutPublicKey = serverabout.getPublicKey();
        keyVersion = serverabout.getLicenseKeyStatus().getKeyVersion();
        serverVersion = serverabout.getServerVersion();
        productCode = serverabout.getProductCode();
        try {
            loadPublicKey();
        } catch (Exception e) {
            logger.error(strings[25], e);
            return null;
        }
        byte[] payload;
        try {
            payload = buildPayload();
        } catch (Exception e) {
            logger.error(strings[30], e);
            return null;
        }
        byte[] sessionKey;
        SecretKeySpec secretkeyspec;
        try {
            // A new random session key is made on each call and used for this request only.
            sessionKey = KeyGenerator.getInstance(strings[28]).generateKey().getEncoded();
            secretkeyspec = new SecretKeySpec(sessionKey, strings[28]);
        } catch (Exception e) {
            logger.error(strings[32], e);
            return null;
        }
        Cipher rsaCipher;
        Cipher sessionCipher;
        byte[] iv;
        try {
            rsaCipher = Cipher.getInstance(strings[23]);
            sessionCipher = Cipher.getInstance(strings[29]);
            // Mode 1 is Cipher.ENCRYPT_MODE for both ciphers.
            rsaCipher.init(1, serverPublicKey);
            // The IV is 8 random bytes and goes into the request in clear text. If the session
            // cipher needs another length, init throws a GeneralSecurityException and the method
            // returns null.
            iv = new byte[8];
            SecureRandom securerandom;
            try {
                securerandom = SecureRandom.getInstance(strings[27]);
            } catch (NoSuchAlgorithmException e) {
                throw new CryptoException(strings[24], e);
            }
            securerandom.nextBytes(iv);
            sessionCipher.init(1, secretkeyspec, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            logger.error(strings[31], e);
            return null;
        } catch (CryptoException e) {
            logger.error(strings[31], e);
            return null;
        }
        byte[] request;
        try {
            byte[] encryptedKey = rsaCipher.doFinal(sessionKey);
            byte[] encryptedPayload = sessionCipher.doFinal(payload);
            // Layout is encrypted key, then IV, then encrypted payload, with nothing between them;
            // for example a 128-byte key block, the 8-byte IV and a 280-byte payload give 416
            // bytes, with the IV at offset 128 and the payload at 136.
            request = new byte[encryptedKey.length + iv.length + encryptedPayload.length];
            int position = 0;
            int i = 0;
            while (i < encryptedKey.length) {
                request[position] = encryptedKey[i];
                i++;
                position++;
                // When the flag read at entry is set, each of the three copy loops stops after its
                // first byte.
                if (flag) {
                    break;
                }
            }
            int j = 0;
            while (j < iv.length) {
                request[position] = iv[j];
                j++;
                position++;
                if (flag) {
                    break;
                }
            }
            int k = 0;
            do {
                if (k >= encryptedPayload.length) {
                    break;
                }
                request[position] = encryptedPayload[k];
                k++;
                position++;
            } while (!flag);
        } catch (GeneralSecurityException e) {
            logger.error(strings[26], e);
            return null;
        }
        return KeyEncoder.encode(request);
    }

    // Each field is written as a 2-byte length followed by its bytes; key version and product code are 8-byte values.
    private byte[] buildPayload() throws IOException, UtilException, CryptoException {
        // computePayloadLength must match the writes below field for field; any mismatch is caught
        // by the final offset check.
        int length = computePayloadLength();
        byte[] payload = new byte[length];
        int offset = 0;
        byte[] uuidBytes = uuid.getRawBytes();
        offset += ByteFormat.writeShort(payload, offset, uuidBytes.length);
        System.arraycopy(uuidBytes, 0, payload, offset, uuidBytes.length);
        offset += uuidBytes.length;
        // Strings are measured and written as bytes in the charset named by strings[22], so
        // multi-byte characters count by bytes, not chars.
        byte[] macBytes = macAddress.getBytes(strings[22]);
        offset += ByteFormat.writeShort(payload, offset, macBytes.length);
        System.arraycopy(macBytes, 0, payload, offset, macBytes.length);
        offset += macBytes.length;
        byte[] keyBytes = CryptoKeys.encodePublicKey(aboutPublicKey).getBytes(strings[22]);
        offset += ByteFormat.writeShort(payload, offset, keyBytes.length);
        System.arraycopy(keyBytes, 0, payload, offset, keyBytes.length);
        offset += keyBytes.length;
        byte[] hostBytes = clientHostName.getBytes(strings[22]);
        offset += ByteFormat.writeShort(payload, offset, hostBytes.length);
        System.arraycopy(hostBytes, 0, payload, offset, hostBytes.length);
        offset += hostBytes.length;
        // Key version and product code have no length prefix; the reader must know their fixed
        // 8-byte positions.
        offset += ByteFormat.writeLong(payload, offset, keyVersion);
        byte[] versionBytes = serverVersion.getBytes(strings[22]);
        offset += ByteFormat.writeShort(payload, offset, versionBytes.length);
        System.arraycopy(versionBytes, 0, payload, offset, versionBytes.length);
        offset += versionBytes.length;
        offset += ByteFormat.writeLong(payload, offset, productCode);
        // A mismatch throws KeyException with both sizes in its message instead of returning a
        // partly filled array.
        if (offset != length) {
            throw new KeyException(strings[20] + length + strings[19] + offset + strings[21]);
        }
        return payload;
    }

    private int computePayloadLength() throws IOException, CryptoException {
        // Example with a 16-byte UUID, 17-byte MAC, 200-byte encoded key, 9-byte host and 5-byte
        // version: 2+16 + 2+17 + 2+200 + 2+9 + 8 + 2+5 + 8 = 273.
        int length = 0;
        length += 2;
        length += uuid.getRawBytes().length;
        length += 2;
        length += macAddress.getBytes(strings[22]).length;
        length += 2;
        length += CryptoKeys.encodePublicKey(aboutPublicKey).getBytes(strings[22]).length;
        length += 2;
        length += clientHostName.getBytes(strings[22]).length;
        length += 8;
        length += 2;
        length += serverVersion.getBytes(strings[22]).length;
        length += 8;
        return length;
    }

    private void loadPublicKey() throws CryptoException {
        serverPublicKey = getServerPublicKey();
    }

    /** The vendor's public key, which signs licence keys and encrypts activation requests. */
    public static PublicKey getServerPublicKey() throws CryptoException {
        // The key text is parsed again on every call; a CryptoException from parsing propagates to
        // the caller.
        return CryptoKeys.parsePublicKey(serverPublicKeyText);
    }

    protected byte[] buildActivationData(ServerAbout serverabout) throws ServerException {
        return buildActivationDataFor(serverabout, uuid, clientHostName);
    }

    /**
     * Static so the cluster path can build data for another node's ServerAbout without the request
     * fields.
     */
    public static byte[] buildActivationDataFor(ServerAbout serverabout, UUID uuid, String clientHostName) throws ServerException {
        return requestLicenseKey(uuid, serverabout.getMacAddress(), serverabout.getPublicKey(), clientHostName,
                serverabout.getLicenseKeyStatus().getKeyVersion(), serverabout.getServerVersion(), serverabout.getProductCode());
    }

    public static byte[] requestLicenseKey(UUID uuid, String macAddress, PublicKey publicKey, String clientHostName,
            long keyVersion, String serverVersion, long productCode) throws ServerException {
        // Each of the three failure types is wrapped in a ServerException whose message is
        // strings[5] plus the cause's message, with the cause kept.
        try {
            return LicenseRpc.getInstance().getClient().activateV2(uuid, macAddress, publicKey, clientHostName, keyVersion,
                    serverVersion, productCode);
        } catch (KeyException e) {
            throw new ServerException((new StringBuilder()).append(strings[5]).append(messageOf(e)).toString(), e);
        } catch (ServerException e) {
            throw new ServerException((new StringBuilder()).append(strings[5]).append(messageOf(e)).toString(), e);
        } catch (CryptoException e) {
            throw new ServerException((new StringBuilder()).append(strings[5]).append(messageOf(e)).toString(), e);
        }
    }

    public static void writeLicenseFile(byte[] licenseKey) throws IOException {
        // A null key writes nothing and reports nothing.
        if (licenseKey == null) {
            return;
        }
        File file1;
        try {
            file1 = getLicenseFile();
        } catch (NullPointerException e) {
            logger.error(strings[15]);
            return;
        }
        OutputStream outputstream = null;
        try {
            // FileOutputStream replaces any existing licence file; write failures propagate as
            // IOException, while close failures are ignored.
            outputstream = new FileOutputStream(file1);
            outputstream.write(licenseKey);
        } finally {
            if (outputstream != null) {
                try {
                    outputstream.close();
                } catch (IOException ioexception) { }
            }
        }
    }

    /** The licence key file; a NullPointerException if no licence directory is set. */
    public static File getLicenseFile() {
        // new File with a null parent path string throws NullPointerException, which is what
        // writeLicenseFile catches.
        return new File(new File(System.getProperty(strings[14])), strings[18]);
    }

    protected static String messageOf(Throwable t) {
        String s;
        // Returns an empty string for a null throwable or message, so message building never adds
        // the text "null".
        if (t == null || t.getMessage() == null) {
            s = "";
        } else {
            s = t.getMessage();
        }
        return s;
    }

    protected void parseUuidParameter() {
        try {
            String s = parameters.getString(strings[13], null);
            // The value is trimmed before parsing; an absent parameter falls through to the
            // "missing" error, and a malformed one is caught below.
            if (s != null) {
                uuid = new UUID(s.trim());
                // Returns early only when a UUID parsed and the flag is false; otherwise the
                // missing-UUID error is still recorded.
                if (!continueOnError) {
                    return;
                }
            }
            errors.addError(strings[13], strings[12]);
        } catch (UUIDFormatException e) {
            errors.addError(strings[13], strings[11]);
        }
    }

    protected void readHostParameter() {
        clientHostName = parameters.getString(strings[35], null);
        // Only an absent parameter is an error; an empty host name is accepted.
        if (clientHostName == null) {
            errors.addError(strings[35], strings[36]);
        }
    }

    public void throwIfErrors() throws WebDisplayErrorException {
        // The table is not cleared, so once it holds an error every later call throws again.
        if (errors.size() > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug((new StringBuilder()).append(strings[10]).append(errors.toString()).append(strings[9]).toString());
            }
            throw new WebDisplayErrorException(errors.toString());
        }
    }

    public void restoreLicenseFile() throws IOException, WebDisplayErrorException {
        boolean flag = continueOnError;
        // Uses the same directory property as getLicenseFile; the backup file named by strings[16]
        // is copied over the licence file named by strings[18].
        String property = System.getProperty(strings[14]);
        if (property != null) {
            File file1 = new File(property);
            File file2 = new File(file1, strings[16]);
            File file3 = new File(file1, strings[18]);
            // The copy runs only if the backup exists and the server allows restores; otherwise
            // strings[17] is recorded and thrown.
            if (file2.exists() && BUServer.isRestoreAllowed()) {
                InputStream input = new FileInputStream(file2);
                OutputStream output = new FileOutputStream(file3);
                try {
                    byte[] buffer = new byte[1024];
                    do {
                        int readBuffer;
                        // read returns -1 at end of stream, so any value of zero or less ends the
                        // copy; each pass copies up to 1024 bytes.
                        if ((readBuffer = input.read(buffer)) <= 0) {
                            break;
                        }
                        output.write(buffer, 0, readBuffer);
                    } while (!flag);
                } finally {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                }
                // Even a completed copy ends in a thrown error when the flag was set at entry.
                if (flag) {
                    errors.addError(strings[6], strings[17]);
                    throwIfErrors();
                }
            } else {
                errors.addError(strings[6], strings[17]);
                throwIfErrors();
            }
            // With the flag false, a successful copy returns here; a missing property skips the
            // block and always ends in the strings[15] error.
            if (!flag) {
                return;
            }
        }
        errors.addError(strings[6], strings[15]);
        throwIfErrors();
    }

    // First step of undoing the string obfuscation: a one-character string has its character flipped.
    private static char[] decodeChars(String s) {
        // toCharArray returns a new array, so the change below never alters s.
        char[] chars = s.toCharArray();
        if (chars.length >= 2) {
            return chars;
        }
        if (chars.length == 0) {
            return chars;
        }
        chars[0] ^= 0x50;
        return chars;
    }

    // Second step: every character is XORed with a key that cycles over five values.
    private static String decodeString(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 50;
                break;
            case 1:
                key = 37;
                break;
            case 2:
                key = 115;
                break;
            case 3:
                key = 79;
                break;
            default:
                key = 80;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }
}
