/*
 * Holds a stop request shared between threads for a running task: one of three kinds (kill, stop,
 * quota exceeded) plus a message. A setter records the request, and the task polls it through
 * checkInterrupt, which turns a pending signal into an InterruptedException. One process-wide
 * instance is created lazily by getGlobalTaskSignal and polled through checkGlobalInterrupt, which
 * throws GlobalTaskSignalInterruptedException instead. Every instance method except toString is
 * synchronized on the instance, so a setter's five writes are seen together, and reset returns
 * every flag to false and the message to null.
 */
package com.dalralin.backup.server.task;

public class TaskSignal {
    private String message;
    private boolean kill;
    private boolean quotaExceeded;
    private boolean stop;
    /**
     * True exactly when a setter has run since the last reset; each setter raises it together with
     * exactly one kind flag.
     */
    private boolean signalSet;
    /**
     * Created on the first call to getGlobalTaskSignal and never replaced after that.
     */
    private static TaskSignal globalTaskSignal;
    /**
     * Read by index in toString, which prints them in a different order from this array.
     */
    private static final String[] fieldLabels = new String[]{
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Labels are stored XOR-masked with a five-value rolling key.
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position mod 5. Because XOR undoes
        // itself, the same routine both masks and unmasks, and intern returns the canonical String
        // instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 79;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 8;
                    break;
                default:
                    mask = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    public static synchronized TaskSignal getGlobalTaskSignal() {
    	// The class-level lock makes this null check and the creation one atomic step, so two
    	// threads cannot each create an instance.
    	if (null == globalTaskSignal) {
    		globalTaskSignal = new TaskSignal();
    	}
    	return globalTaskSignal;
    }
    
    public static void checkGlobalInterrupt() throws GlobalTaskSignalInterruptedException {
    	TaskSignal globalTaskSignal = TaskSignal.getGlobalTaskSignal();
		// Holding the instance lock across the flag check and getMessage stops a concurrent setter
		// or reset from changing the message in between; the synchronized getters re-enter the
		// same lock.
		synchronized(globalTaskSignal) {
 		  if(globalTaskSignal.isSignalSet()) {    
 			 throw new GlobalTaskSignalInterruptedException(globalTaskSignal.getMessage());
 		  }
		}
    }
    
    
    public TaskSignal() {
        reset();
    }

    synchronized public void setSigKill(String message) {
        // Each setter clears the other two kinds, so at most one kind is true, and a later setter
        // overrides an earlier one.
        this.message = message;
        this.kill = true;
        this.quotaExceeded = false;
        this.stop = false;
        this.signalSet = true;
    }

    synchronized public void setSigStop(String message) {
        this.message = message;
        this.kill = false;
        this.quotaExceeded = false;
        this.stop = true;
        this.signalSet = true;
    }

    synchronized public void setSigQuotaExceeded(String message) {
        this.message = message;
        this.kill = false;
        this.quotaExceeded = true;
        this.stop = false;
        this.signalSet = true;
    }

    synchronized public boolean isKill() {
        return kill;
    }


    synchronized public boolean isQuotaExceeded() {
        return quotaExceeded;
    }

    synchronized public boolean isSignalSet() {
        return signalSet;
    }

    synchronized public boolean isStop() {
        return stop;
    }

    synchronized public String getMessage() {
        return message;
    }

    synchronized public void reset() {
        this.kill = false;
        this.stop = false;
        this.quotaExceeded = false;
        this.signalSet = false;
        this.message = null;
    }

    synchronized public void copyTo(TaskSignal toSignal) {
        // Locks this signal, then the target inside its setters. The target is reset first, so an
        // unsignalled source leaves it cleared. For example, a source stopped with "x" leaves the
        // target reset and then setSigStop("x").
        toSignal.reset();
		if(isKill()) {
			toSignal.setSigKill(getMessage());
		} else if(isStop()) {
			toSignal.setSigStop(getMessage());
		} else if(isQuotaExceeded()) {
			toSignal.setSigQuotaExceeded(getMessage());
		}
    }

    synchronized public void checkInterrupt() throws InterruptedException
	{
		// The exception message is whatever the setter received, which may be null.
		if(isSignalSet())
		{
			throw new InterruptedException(getMessage());
		}
	}
	
    
	public String toString() {
		// Unlike the other methods it takes no lock, so the values it prints are read without
		// synchronization.
		StringBuffer buf = new StringBuffer();
		buf.append(fieldLabels[2]).append(signalSet).append("");
		buf.append("");
		buf.append(fieldLabels[4]).append(kill).append("");
		buf.append("");
		buf.append(fieldLabels[3]).append(stop).append("");
		buf.append("");
		buf.append(fieldLabels[1]).append(quotaExceeded).append("");
		buf.append("");
		buf.append(fieldLabels[0]).append(message).append("");
		return buf.toString();
	}    
}
