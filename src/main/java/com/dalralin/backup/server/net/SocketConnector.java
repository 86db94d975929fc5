/*
 * Opens a blocking SocketChannel to a host and sets its socket options. The shorter overloads fall
 * back to DEFAULT_PORT and SO_TIMEOUT, and the full overload passes the timeout only to
 * SocketConnector2.connect. Connecting, switching to blocking mode and setting options each turn a
 * failure into a ServerException that names the host.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class SocketConnector {
   private static Logger logger;
   public static final int DEFAULT_PORT = 1167;
   public static final int CONNECT_TIMEOUT = 5000;
   /**
    * Passed as the connect timeout by the one- and two-argument overloads.
    */
   public static final int SO_TIMEOUT = 120000;
   public static final int WAIT_TIMEOUT = 15000;
   public static final int SEND_TIMEOUT = 10000;
   public static final boolean DEBUG_ENABLED = false;
   private static final String[] strings;

   public static SocketChannel connect(String host) throws ServerException {
      return connect(host, DEFAULT_PORT, SO_TIMEOUT);
   }

   public static SocketChannel connect(String host, int port) throws ServerException {
      return connect(host, port, SO_TIMEOUT);
   }

   /**
    * The timeout applies only to the connect call; afterwards SO_TIMEOUT is set to 0, which the
    * socket treats as no timeout.
    */
   public static SocketChannel connect(String host, int port, int timeout) throws ServerException {
      SocketChannel channel;
      try {
         channel = SocketConnector2.connect(host, port, timeout);
         if (logger.isDebugEnabled()) {
            logger.debug(strings[2] + host + strings[5]);
         }
      } catch (IOException e) {
         // Only the message text of the IOException is kept here, not the exception as a cause.
         throw new ServerException(strings[4] + host + strings[0] + e.getMessage());
      }

      try {
         channel.configureBlocking(true);
      } catch (IOException e) {
         throw new ServerException(strings[1] + host + strings[5], e);
      }

      try {
         // Passing false leaves Nagle's algorithm enabled, so small writes may be combined into
         // fewer packets.
         channel.socket().setTcpNoDelay(false);
         channel.socket().setSoTimeout(0);
         return channel;
      } catch (SocketException e) {
         throw new ServerException(strings[3] + host + strings[5], e);
      }
   }

   // Decodes a string constant XOR-ed with a five-byte key.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
         case 0:
            key = 74;
            break;
         case 1:
            key = 96;
            break;
         case 2:
            key = 123;
            break;
         case 3:
            key = 34;
            break;
         default:
            key = 79;
            break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   static {
      strings = new String[] {
         decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
      };
      logger = Logger.getLogger(SocketConnector.class.getName());
   }
}
