/*
 * Configures an embedded Jetty server for the service provider API with one servlet mapped at a
 * context path, a plain HTTP listener on port 8084 and an SSL listener on port 8085. The SSL
 * listener is created only when a system property is set to true. The keystore path comes from the
 * caller or from a stored default.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.rpc.ConnectionPolicy;
import com.dalralin.backup.server.web.rpc.KeyStoreLocations;
import com.dalralin.util.CertificateUtils;

import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

public class RpcServiceProviderApiServer extends KeyStoreLocations {
    public static final int XML_RPC_SP_API_SERVER_PORT = 8084;
    public static final int XML_RPC_SP_API_SSL_SERVER_PORT = 8085;
    /**
     * Assigned in the static initializer before STRINGS, and used as the servlet's mapping path.
     */
    public static final String XML_RPC_SP_API_CONTEXT;
    private static final String[] STRINGS;

    public RpcServiceProviderApiServer(String keystorePath) {
        super(keystorePath);
    }

    /**
     * Uses the stored default keystore path held in STRINGS[1].
     */
    public RpcServiceProviderApiServer() {
        super(STRINGS[1]);
    }

    @Override
    protected ServletHandler createServletHandler() {
        ServletHandler servletHandler = new ServletHandler();
        // Registers the servlet by class name under the name in STRINGS[0], so the handler creates
        // the servlet instance itself.
        servletHandler.addServlet(STRINGS[0], XML_RPC_SP_API_CONTEXT, RpcServiceProviderApiServlet.class.getName());

        return servletHandler;
    }

    @Override
    protected SocketListener createHttpListener() {
        return buildHttpListener(XML_RPC_SP_API_SERVER_PORT);
    }

    @Override
    protected SslListener createSslListener() {
        String propertyName = STRINGS[2];
        SslListener sslListener = null;
        // Boolean.getBoolean is true only when the named system property equals "true", ignoring
        // case; in every other case this method returns null and no SSL listener is built.
        if (Boolean.getBoolean(propertyName)) {
            sslListener = buildSslListener(XML_RPC_SP_API_SSL_SERVER_PORT,
                    CertificateUtils.getKeyStore(), new ConnectionPolicy(0, 0), false);
        }
        return sslListener;
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        XML_RPC_SP_API_CONTEXT = decode("");
        String[] strings = new String[3];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        STRINGS = strings;
    }
}
