/*
 * Opens a TCP SocketChannel with a time limit by handing the blocking connect to a ConnectAttempt
 * thread and polling it every 100 ms from the caller's thread. The poll returns the channel once
 * the thread has set it, rethrows the thread's IOException if it failed, and throws
 * InterruptedIOException once the counted wait passes the limit. The String overload first
 * resolves the host name and then delegates.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

public class SocketConnector2 {

    /**
     * Step of the poll loop; the timeout is measured in these steps, not by reading a clock.
     */
    private static final int POLL_INTERVAL_MS = 100;
    private static final String[] strings;

    public static SocketChannel connect(InetAddress inetAddr, int port, int timeoutMs) throws InterruptedIOException,
            IOException {
        InetSocketAddress socketAddr = new InetSocketAddress(inetAddr, port);
        ConnectAttempt connAttempt = new ConnectAttempt(socketAddr);
        connAttempt.start();
        // Counts nominal sleep time only; time spent elsewhere still adds nothing, and a sleep cut
        // short by an interrupt still adds a full step.
        int totalWait = 0;
        do {
            // Success is checked before failure, and both before the first sleep, so an attempt
            // that finishes quickly returns without waiting.
            if (connAttempt.isConnected()) {
                return connAttempt.getChannel();
            } else if (connAttempt.hasError()) {
                throw connAttempt.getError();
            }
            // An interrupt only shortens this sleep; the wait then continues with the next check.
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
            }
            // Example with timeoutMs 250: checks happen at 0, 100 and 200, then totalWait reaches
            // 300, which exceeds 250, so the loop ends. A timeout of 0 still gives one check and
            // one sleep.
            totalWait += POLL_INTERVAL_MS;
        } while (totalWait <= timeoutMs);
        // Reached only on timeout; getHostName may perform a reverse lookup when the address was
        // given without a name.
        throw new InterruptedIOException(strings[3] + inetAddr.getHostName() + strings[4] + timeoutMs + strings[2]);
    }

    /**
     * A resolution failure is wrapped as a ServerException carrying the host in its message and
     * the original exception as its cause; connection errors from the other overload pass through
     * as IOException.
     */
    public static SocketChannel connect(String host, int port, int timeoutMs) throws ServerException, IOException {
        InetAddress inetAddr;
        try {
            inetAddr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new ServerException(strings[0] + host + strings[1], e);
        }
        return connect(inetAddr, port, timeoutMs);
    }

    // Decodes the XOR-obfuscated message strings.
    static {
        // Same decoding as the other classes: keys 15, 117, 91 and 49 by position modulo 5, with
        // 118 at remainder 4; the five results are stored in order and strings is assigned after
        // the last.
        final String[] strs = new String[5];
        int index = 0;
        int currentStr = -1;
        java.lang.String string = "";
        String decodedString = null;
        while (true) {
            currentStr++;
            final char[] c = string.toCharArray();
            final char[] cArr = c;
            final int i = c.length;
            int length = i;
            while (true) {
                int l = 118;
                if (length <= index) {
                    decodedString = new String(c).intern();
                    break;
                }
                switch (index % 5) {
                    case 0:
                        l = 15;
                        break;
                    case 1:
                        l = 117;
                        break;
                    case 2:
                        l = 91;
                        break;
                    case 3:
                        l = 49;
                        break;
                }
                cArr[index] = (char)(cArr[index] ^ l);
                final int n = index + 1;
                length = cArr.length;
                index = n;
            }
            switch (currentStr) {
                case 0: {
                    strs[0] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                case 1: {
                    strs[1] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                case 2: {
                    strs[2] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                case 3: {
                    strs[3] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                default: {
                    strs[4] = decodedString;
                    strings = strs;
                    break;
                }
            }
            break;
        }
    }

    /**
     * Internal class for asynchronous connect-with-timeout support.
     */

    static class ConnectAttempt extends Thread {
        /**
         * Volatile so the polling thread sees the channel as soon as run assigns it.
         */
        private volatile SocketChannel channel = null;
        private InetSocketAddress address = null;
        /**
         * Set only when the open fails; connect checks it only after finding no channel.
         */
        private IOException error = null;

        /**
         * Creates a new instance of ConnectAttempt
         */
        public ConnectAttempt(InetSocketAddress addr) {
            // The thread is not started here; connect calls start after construction.
            address = addr;
        }

        @Override
        public void run() {
            try {
                // SocketChannel.open with an address blocks until connected or failed, which is
                // why it runs on its own thread.
                channel = SocketChannel.open(address);
            } catch (IOException e) {
                error = e;
            }
        }

        /**
         * True once run has stored an open channel; stays false while connecting and after a
         * failure.
         */
        public boolean isConnected() {
            if (channel == null) {
                return false;
            } else {
                return true;
            }
        }

        public boolean hasError() {
            if (error == null) {
                return false;
            } else {
                return true;
            }
        }

        public SocketChannel getChannel() {
            return channel;
        }

        public IOException getError() {
            return error;
        }
    }
}
