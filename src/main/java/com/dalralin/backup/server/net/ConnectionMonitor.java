/*
 * Watches one socket channel on its own thread and closes it when it stays idle longer than a
 * timeout or when an attached task signal reports stop or kill. A new monitor starts paused, so
 * callers start the thread and then call resumeMonitoring to begin counting; resetIdle restarts
 * the count on activity and pauseMonitoring suspends the checks. On each poll interval, run checks
 * the signal, returns once finish has been called, and waits while paused. It then adds one
 * interval to the idle count under the object lock and closes the channel when a limit is hit.
 * isDone, isClosed and getReason expose the outcome afterwards.
 */
package com.dalralin.backup.server.net;

import com.dalralin.backup.server.task.TaskSignal;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ConnectionMonitor extends Thread {

    private static Logger logger;
    /**
     * Idle limit in milliseconds; the channel closes only once idleMs grows strictly past it, and
     * setTimeoutMs can change it while the thread runs.
     */
    private int timeoutMs;
    /**
     * Milliseconds counted since the last reset, grown by one poll interval per loop pass and read
     * or written only under this object's lock.
     */
    private int idleMs;
    /**
     * Shared by every instance and set to 500 by the static initializer; it is both the sleep
     * between passes and the step added to idleMs.
     */
    protected static int pollIntervalMs;
    private SocketChannel channel;
    private String remoteAddress;
    private final AtomicBoolean paused;
    private final AtomicBoolean finished;
    /**
     * Set when a signal forced the close; close then keeps the signal's reason instead of building
     * the timeout message.
     */
    private final AtomicBoolean closed;
    private String reason;
    private boolean done;
    private TaskSignal signal;
    private static final String[] strings;

    public ConnectionMonitor(int timeoutMs, SocketChannel channel, TaskSignal signal) {
        this.paused = new AtomicBoolean(false);
        this.finished = new AtomicBoolean(false);
        this.closed = new AtomicBoolean(false);
        this.timeoutMs = timeoutMs;
        this.idleMs = 0;
        this.channel = channel;
        // Overrides the false given above, so a new monitor counts nothing until resumeMonitoring
        // or finish clears the pause.
        this.paused.set(true);
        this.finished.set(false);
        this.done = false;
        this.closed.set(false);
        this.reason = new String();
        this.signal = signal;
        // The channel must already be connected, because Socket.getInetAddress returns null for an
        // unconnected socket and this call chain would then throw.
        this.remoteAddress = new String(this.channel.socket().getInetAddress().getHostAddress());
    }

    private void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isClosed() {
        return closed.get();
    }

    public String getReason() {
        return reason;
    }

    public synchronized void resetIdle() {
        idleMs = 0;
    }

    /**
     * Also clears the pause so that a run loop sitting in its paused wait wakes up, and the next
     * pass returns at the finished check.
     */
    public synchronized void finish() {
        finished.set(true);
        resumeMonitoring();
    }

    public synchronized void pauseMonitoring() {
        paused.set(true);
    }

    /**
     * Resuming restarts the idle count, so time spent paused does not count towards the timeout.
     */
    public synchronized void resumeMonitoring() {
        idleMs = 0;
        paused.set(false);
    }

    public synchronized void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    private void markClosed() {
        this.closed.set(true);
    }

    private void close() {
        // Only the timeout path reaches here with closed still false; seconds are truncated by
        // integer division, so a 2500 ms timeout reports 2.
        if (!closed.get())
            setReason(strings[5] + (timeoutMs / 1000) + strings[6] + remoteAddress + strings[7]);
        done = true;
        if (logger.isDebugEnabled()) {
            logger.debug(reason);
        }
        try {
            // Errors from closing are ignored; done is already set, so callers see the close as
            // finished either way.
            channel.close();
        } catch (IOException ioe) {
        }
    }

    @Override
    public void run() {
        // Read once at start; in test mode a kill does not skip the stop check, and the paused
        // wait makes a single pass instead of looping.
        boolean testMode = AgentSocket.testMode;
        for (;;) {
            try {
                Thread.sleep(pollIntervalMs);
                signalCheck: {
                    // Signals are checked only until one has closed the monitor, so the first
                    // recorded reason is kept on later passes.
                    if (signal != null && !closed.get()) {
                        if (signal.isKill()) {
                            setReason(strings[3]);
                            if (logger.isTraceEnabled()) {
                                logger.trace(reason);
                            }
                            markClosed();
                            if (!testMode) {
                                // Leaving the block here skips the stop check, so a kill's reason
                                // is not replaced by the stop reason.
                                break signalCheck;
                            }
                        }
                        if (signal.isStop()) {
                            setReason(strings[0]);
                            if (logger.isTraceEnabled()) {
                                logger.trace(reason);
                            }
                            markClosed();
                        }
                    }
                }
                // finish takes priority over everything below: the thread ends here without
                // touching the channel or the idle count.
                if (finished.get()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(strings[1]);
                    }
                    return;
                }
                // Waiting is skipped once a signal has closed the monitor, so the close below
                // happens on this same pass.
                if (!closed.get() && paused.get()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(strings[4]);
                    }
                    do {
                        // A set signal also ends the wait, so the next pass can act on a stop or
                        // kill even while paused.
                        if (!paused.get() || signal != null && signal.isSignalSet())
                            break;
                        Thread.sleep(pollIntervalMs);
                    } while (!testMode);
                    if (logger.isTraceEnabled()) {
                        logger.trace(strings[2]);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while the monitor is open restarts the loop without counting idle
                // time; otherwise control falls through to the accounting below.
                if (!closed.get() && !testMode) {
                    continue;
                }
            }
            // Shares the lock with resetIdle, resumeMonitoring and setTimeoutMs, so a reset cannot
            // slip in between the add and the compare. With 500 ms polls and a 3000 ms timeout,
            // six quiet passes reach exactly 3000, which is not past the limit; the seventh
            // reaches 3500 and closes.
            synchronized (this) {
                idleMs += pollIntervalMs;
                if (closed.get() || idleMs > timeoutMs)
                    close();
            }
        }
    }

    // Decodes the XOR-obfuscated message strings.
    static {
        // Builds each message by XOR-ing every character with a key picked by its position modulo
        // 5 (107, 123, 77, 61, then 15 at remainder 4) and interning the result. The outer switch
        // stores the n-th result in strs[n] and assigns the full array to strings after the
        // eighth.
        final String[] strs = new String[8];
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
                int l = 15;
                if (length <= index) {
                    decodedString = new String(c).intern();
                    break;
                }
                switch (index % 5) {
                    case 0:
                        l = 107;
                        break;
                    case 1:
                        l = 123;
                        break;
                    case 2:
                        l = 77;
                        break;
                    case 3:
                        l = 61;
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
                case 4: {
                    strs[4] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                case 5: {
                    strs[5] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                case 6: {
                    strs[6] = decodedString;
                    string = "";
                    index = 0;
                    continue;
                }
                default: {
                    strs[7] = decodedString;
                    strings = strs;
                    break;
                }
            }
            break;
        }
        // Set after the messages but before any instance can run, since static initialization
        // finishes before the class is used.
        logger = Logger.getLogger(ConnectionMonitor.class.getName());
        pollIntervalMs = 500;
    }
}
