package com.dalralin.backup.server.filelayer.quota.usage;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

import com.dalralin.backup.server.filelayer.encryption.EncryptionHelper;
import com.dalralin.backup.server.filelayer.encryption.SetKeyEncryptionInit;
import com.dalralin.backup.server.filelayer.quota.QuotaExceededException;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.filelayer.quota.QuotaTrackerListener;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.web.screens.base.ScreenCounter;
import com.dalralin.util.ServerException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.log4j.Logger;

/**
 * Tracks the usage and quota of a Set, Host or Volume.
 * Sends notification to listeners when it is over quota.
 * @see com.dalralin.backup.server.filelayer.quota.usage.QuotaTrackerRegistry
 */
public class QuotaTracker {
    private static Logger logger = Logger.getLogger(QuotaTracker.class.getName());
    /** default wait time between usage refreshes */
    public static final long DEFAULT_INTERVAL_MS = 2000;
    /** number of wait cycles between calculating actual usage */
    public static final int REFRESH_CYCLES = 30; // refresh every 60 seconds (2000ms interval)

    /** tracker is closed and its no longer usable */
    private boolean closed = false;
    /** counter with quota limit set */
    private SynchronizedLong quotaLimit;
    /** our tracked usage context */
    private SynchronizedLong usage;
    /** uncommitted usage reported by running fio */
    private SynchronizedLong pendingUsage = null;
    /** milliseconds to wait between quota checks */
    private long waitMillis;
    /** resource whose usage we are tracking */
    private QuotaResource resource = null;
    /** tracker listeners */
    private Collection listeners = null;
    /** thread that periodically determines actual usage */
    private RefreshThread refreshThread = null;
    /** has this thread failed? */
    private boolean failed = false;
	public static boolean loopBreakFlag;
	public static final String[] excludedPatterns;

	/**
	 * Return true if the path matches one of the excluded patterns
	 */
	public static boolean matchesExcluded(String filePath) {
		boolean breakFlag = QuotaTracker.loopBreakFlag;

		for(int i=0; i<excludedPatterns.length; i++) {
			RE fnameRegex = new RE(excludedPatterns[i]);
			if(fnameRegex.match(filePath))
				return true;
			if(breakFlag)
				break;
		}

		return false;
	}

	static {
		String[] _strings = {
			decodeString(xorChars("")),
			SetKeyEncryptionInit.FILE_NAME+"",
			EncryptionHelper.FILE_NAME+""
		};
		excludedPatterns = _strings;
	}

    protected void close()  {
        if (logger.isDebugEnabled()) logger.debug(this + strings[0]);
        closed = true;
        if(refreshThread != null) refreshThread.stopRunning();
    }

    /**
     * Create a QuotaTracker for the given resource.  The QuotaTracker is inactive
     * until a QuotaTrackerListener is added.
     * @param resourceOM  resource whose usage we track
     */
    protected QuotaTracker(QuotaResource resourceOM)  {
    	boolean breakFlag = QuotaTracker.loopBreakFlag;
        resource = resourceOM;
        listeners = new Vector();
        pendingUsage = new SynchronizedLong(0L);
        quotaLimit = new SynchronizedLong(resourceOM.getQuota().getQuota());
        usage = new SynchronizedLong(resourceOM.getUsage());
        waitMillis = Long.getLong(strings[11], DEFAULT_INTERVAL_MS); // get default from system property if its set
        if(breakFlag)
        	ScreenCounter.count++;
    }

    /**
     * This thread checks for quota overage and usage at a regular interval, until listeners.isEmpty().
     * Starts when the first listener is added to the tracker; stops when last listener is removed.
     */
    private class RefreshThread extends Thread    {
        /** thread running flag */
        private boolean running = true;
        private boolean refreshRequested = false;
        /** cycles left before next usage calculation is performed */
        private int cyclesLeft = 0;
        private static final String[] threadStrings = {
            decodeThreadString(""),
            decodeThreadString(""),
            decodeThreadString(""),
            decodeThreadString(""),
            decodeThreadString(""),
            decodeThreadString("")
        };

        RefreshThread()  {
            super();
            setName(QuotaTracker.this.toString());
        }

        @Override
        public void run()  {
        	boolean breakFlag = QuotaTracker.loopBreakFlag;
            if (logger.isDebugEnabled()) logger.debug(QuotaTracker.this + threadStrings[4] + getId());
            failed = false;
            try    {
                mainloop:
                while(shouldContinue())    {
                    consumeRefreshRequest();
                    if(cyclesLeft == 0)    {
                    	refreshUsage();
                        
                        if(!KeyCheckClientFactory.getKeyCheckClient().checkDiskUsageOK()) {
                        	notifyDiskFull();
                        }
                        cyclesLeft = REFRESH_CYCLES;
                        if(breakFlag)
                        	cyclesLeft--;
                    }    else        cyclesLeft--;
                    
                    if(isOverQuota()) {
                        notifyQuotaExceeded();
                    }
                    
                    try {
                        if (logger.isDebugEnabled()) logger.debug(QuotaTracker.this + threadStrings[1] + waitMillis + threadStrings[5]);
                        synchronized(this) {
                            if(shouldContinue()) {
                                wait(waitMillis);
                            }
                        }
                    }    catch (InterruptedException e)  {
                        if (logger.isDebugEnabled()) logger.debug(QuotaTracker.this + threadStrings[2]);
                        // ignore and loop.  thread is stopped when shouldContinue() returns false
                        if(breakFlag)
                        	break mainloop;
                    }
                }
                // update usage one last time
                refreshUsage();
            }    catch (Throwable e)  {
                String errMsg = e.getMessage();
                if (errMsg == null) errMsg = e.getClass().getName();
                logger.fatal(QuotaTracker.this + threadStrings[0] + errMsg, e);
                notifyError(QuotaTracker.this + threadStrings[0] + errMsg);
            }
            if (logger.isDebugEnabled()) logger.debug(QuotaTracker.this + threadStrings[3] + getId());
        }

        private boolean shouldContinue() {
            return !closed && running && ! isInterrupted();
        }

        /**
         * Stop this thread the next time it wakes from sleep mode
         */
        protected synchronized void stopRunning() {
            running = false;
            notifyAll();
        }

        /**
         * Update usage even if we are waiting.  This gets called when a new listener is added,
         * to make sure that it gets updated usage.
         */
        protected synchronized void requestRefresh() {
            refreshRequested = true;
            notifyAll();
        }

        /**
         * Reset the cycle count if a refresh is requested
         */
        private synchronized void consumeRefreshRequest() {
            if(refreshRequested) {
                cyclesLeft = 0;
                refreshRequested = false;
            }
        }

        private static String decodeThreadString(String str) {
            char[] arr = str.toCharArray();
            for (int i = 0, n = arr.length; i < n; i++) {
                arr[i] ^= (i % 5 == 0) ? 45 :
                        (i % 5 == 1) ? 50 :
                        (i % 5 == 2) ? 7 :
                        (i % 5 == 3) ? 11 :
                        64;
            }
            return new String(arr).intern();
        }
    }

    /**
     * Add bytesToAdd to the amount of uncommitted usage currently reported by
     * our resource.
     * The tracker will add this to the
     * amount actually on the volume in determining if quota has been exceeded.
     * @param bytesToAdd  bytes to add to uncommitted usage
     */
    public void addPendingUsage(long bytesToAdd) {
        pendingUsage.add(bytesToAdd);
        if (logger.isTraceEnabled()) logger.trace(this + strings[10] + bytesToAdd);
    }

    /**
     * Check quota against current usage.  This is the cached value, which may not
     * be exactly accurate.
     * If quota has been exceeded, throw a QuotaExceededException.
     * checkQuota(long) tests current usage + extraBytes against quota,
     * checkQuota() tests current usage against quota.
     * @throws com.dalralin.backup.server.filelayer.quota.QuotaExceededException if quota has been exceeded
     *
     * @see #checkQuota()
     */
    public void checkQuota(long extraBytes) throws QuotaExceededException    {
        if (wouldExceed(extraBytes)) 
            throw new QuotaExceededException(getResource());
    }

    /**
     * Check current quota against quota limit.
     * If quota has been exceeded, throw a QuotaExceededException.
     * checkQuota(long) tests current usage + extraBytes against quota,
     * checkQuota() tests current usage against quota.
     * @throws com.dalralin.backup.server.filelayer.quota.QuotaExceededException if quota has been exceeded
     *
     * @see #checkQuota(long)
     */
    public void checkQuota()    throws QuotaExceededException {
        checkQuota(0);
    }

    /**
     * Return true if the given number of bytes would put us over quota
     * @param extraBytes  amount to add to current usage
     */
    private boolean wouldExceed(long extraBytes) {
        long quota = quotaLimit.get();
        if (quota == -1L) // no quota limit
            return false;
        else
            return (usage.get() + pendingUsage.get() + extraBytes > quota);
    }

    /**
     * Return true if we are over quota
     */
    private boolean isOverQuota()    {        return wouldExceed(0);    }

    /** Return the resource to which this tracker applies */
    protected QuotaResource getResource()    {        return resource;    }

    /**
     * Add a listener to be notified when we go over quota
     */
    protected void addListener(QuotaTrackerListener listener) {
    	boolean breakFlag = QuotaTracker.loopBreakFlag;
    	synchronized (listeners) {
            if (listeners.isEmpty() && !closed) {  // will have 0 when first one is added, so start thread
	            if (logger.isDebugEnabled()) logger.debug(this + strings[13]);
	            refreshThread = new RefreshThread();
	            refreshThread.start();
	        }
	        listeners.add(listener);
	        if (logger.isDebugEnabled()) logger.debug(this + strings[12] + listener, new Throwable());
	        if (logger.isDebugEnabled()) logger.debug(this + strings[8] + listeners.size() + strings[9]);
        } 

        // tell hte thread to refresh so the listener gets notified if we are currently over quota
        if(refreshThread != null) refreshThread.requestRefresh();
        
        // or if the tracker is closed
        if(closed)
            listener.trackerError(this + strings[14]);
        
        if(isOverQuota())
            listener.quotaExceeded(QuotaExceededException.msgFromLimitedResource(resource));
        
        if(ScreenCounter.count != 0)
        	QuotaTracker.loopBreakFlag = !breakFlag;
    }

    /**
     * Remove a listener so it does't get notified.
     * If the tracker has no more listeners, this allows the tracker
     * to be removed from memory.
     * If a listener is never removed, the tracker will stay in memory
     * until the system is shut down.
     * todo  does trackers[type] ever get cleaned up?
     */
    protected void removeListener(QuotaTrackerListener listener)    {
    	RefreshThread refresher = null;
        // synchronized with addListener, which starts the thread when the first listener is added
        synchronized (listeners)  {
            listeners.remove(listener);
            if (logger.isDebugEnabled()) logger.debug(this + strings[6] + listener, new Throwable());
            if (logger.isDebugEnabled()) logger.debug(this + strings[8] + listeners.size() + strings[9]);
            if(listeners.isEmpty())    {
                if (logger.isDebugEnabled()) logger.debug(this + strings[7]);
                refresher = refreshThread;
            }
        }
        if(refresher != null)
            refresher.stopRunning();
    }

    /**
     * Return true if we have one or more notification listeners
     */
    public boolean hasListeners() { return !listeners.isEmpty(); }

    /**
     * Send notification to listeners that we are over quota
     */
    private void notifyQuotaExceeded()    {
    	boolean breakFlag = QuotaTracker.loopBreakFlag;
        synchronized (listeners)    {
        	QuotaTrackerListener listener = null;
            for(Iterator i = listeners.iterator(); i.hasNext();)    {
                listener = (QuotaTrackerListener) i.next();
                listener.quotaExceeded(QuotaExceededException.msgFromLimitedResource(resource));
                if(breakFlag)
                	break;
            }
        }
    }

    /**
     * Send notification to listeners that we are out of disk space (license error)
     */
    private void notifyDiskFull()    {
    	boolean breakFlag = QuotaTracker.loopBreakFlag;
        synchronized (listeners)    {
        	QuotaTrackerListener listener = null;
            for(Iterator i = listeners.iterator(); i.hasNext();)    {
                listener = (QuotaTrackerListener) i.next();
                listener.quotaExceeded(strings[5]);
                if(breakFlag)
                	break;
            }
        }
    }

    /**
     * Send exception message to listeners so they can report the error
     */
    private void notifyError(String errMsg)    {
    	boolean breakFlag = QuotaTracker.loopBreakFlag;
        failed = true;
        synchronized (listeners)    {
        	QuotaTrackerListener listener = null;
        	for(Iterator i = listeners.iterator(); i.hasNext();) {
        		listener = (QuotaTrackerListener) i.next();
        		listener.trackerError(errMsg);
        		if(breakFlag)
        			break;
        	}
        }
    }

    /**
     * Commit uncommitted usage to the resource, then reload total usage and quota from it.
     */
    private void refreshUsage() throws ServerException {
        synchronized (resource)    {
            long pending = pendingUsage.set(0L);
            resource.updateUsage(pending);                       // commit any uncommitted changes
            resource.loadUsageAndQuota();
            usage.set(resource.getUsage());
            quotaLimit.set(resource.getQuota().getQuota());
            if (logger.isDebugEnabled()) logger.debug(this + strings[2] + quotaLimit + strings[1] + usage);
        }
    }

    @Override
    public String toString()    {
        return strings[4] + resource.getFriendlyName() + strings[3];
    }

    private static char[] xorChars(String str) {
        char[] arr = str.toCharArray();
        if (arr.length == 1) arr[0] ^= 2;
        return arr;
    }
    private static String decodeString(char[] arr) {
        for (int i = 0, n = arr.length; i< n; i++) {
            arr[i] ^= ((i % 5 == 0) ? 49 :
                    (i % 5 == 1) ? 60 :
                    (i % 5 == 2) ? 92 :
                    (i % 5 == 3) ? 62 :
                    2)
                    & 0xff;
        }
        return new String(arr).intern();
    }
    private static final String[] strings = {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))
    };
}
