package com.dalralin.backup.server.filelayer.quota.usage;

import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.filelayer.quota.QuotaTrackerListener;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.Volume;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Registry used to access QuotaTrackers.  Trackers can be accessed by type and identifier.
 * TODO  are trackers prematurely removed from memory?
 */
public class QuotaTrackerRegistry    {
	
    private HashMap setTrackers = new HashMap();
    private HashMap hostTrackers = new HashMap();
    private HashMap volumeTrackers = new HashMap();
    private static QuotaTrackerRegistry instance;
    
    private static final String[] strings;
    

    static {
		String[] _strings = {
			decodeTypeString(""),
			decodeTypeString(""),
			decodeTypeString("")
		};
		strings = _strings;   	
    }


    /**
     * All access happens through getInstance()
     */
    private QuotaTrackerRegistry() {}

    /**
     * Returns an instance of the QuotaTrackerRegistry
     * @return QuotaTrackerRegistry  the sole instance
     */
    public synchronized static QuotaTrackerRegistry getInstance() {
        if (instance == null) {
            instance = new QuotaTrackerRegistry();
        }
        return instance;
    }

    /**
     * Return the QuotaTracker for the given SetOM and register the listener.
     *
     * A tracker is created for the given set if one does not exist.
     * The tracker monitors the disk usage of the set and quota against the set.
     *
     * The listener will be notified when the tracked set goes over quota.
     *
     * You should release() it when you are through with it.
     *
     *
     * @param listener   listener to be notified if the set goes over quota.
     * @param setOMObject  the set whose disk usage will be tracked.
     * @return the tracker for the given set.
     *
     * @see #release
     */
    public QuotaTracker getTracker(QuotaTrackerListener listener, Set setOMObject)
    { return getTrackerFor(listener, setOMObject); }

    /**
     * Return the QuotaTracker for the given HostOM and register the listener.
     *
     * A tracker is created for the given host if one does not exist.
     * The tracker monitors the disk usage and quota against the host.
     *
     * The listener will be notified when the tracked host goes over quota.
     *
     * You should release() it when you are through with it.
     *
     *
     * @param listener   listener to be notified if the host goes over quota.
     * @param hostOMObject  the host whose disk usage will be tracked.
     * @return the tracker for the given host.
     *
     * @see #release
     */
    public QuotaTracker getTracker(QuotaTrackerListener listener, Host hostOMObject)
    { return getTrackerFor(listener, hostOMObject); }

    /**
     * Return the QuotaTracker for the given volume and register the listener.
     *
     * A tracker is created for the given volume if one does not exist.
     * The tracker monitors the disk usage and quota against the volume.
     *
     * The listener will be notified when the volume goes over quota.
     *
     * You should release() it when you are through with it.
     *
     *
     * @param listener   listener to be notified if the volume goes over quota.
     * @param volumeInfoObject volume metadata for which disk usage will be tracked.
     * @return the tracker for the given volume.
     *
     * @see #release
     */
    public QuotaTracker getTracker(QuotaTrackerListener listener, Volume volumeInfoObject)
    { return getTrackerFor(listener, volumeInfoObject); }

    /**
     * Return the QuotaTracker for the given resource and register the listener.
     * A tracker is created for the given resource if one does not exist.
     * The tracker monitors the disk usage and quota against the resource.
     *
     * The listener will be notified when the resource goes over quota.
     *
     * You should release() it when you are through with it.
     *
     * @param listener   listener to be notified if the resource goes over quota.
     * @param resourceOM  the resource whose disk usage will be tracked.
     * @return the tracker for the given resource, or null if the resource type is unknown.
     *
     * @see #release
     */
    private QuotaTracker getTrackerFor(QuotaTrackerListener listener, QuotaResource resourceOM)
    {
    	QuotaTracker tracker;
        HashMap trackerMap = mapForResource(resourceOM);
        if (trackerMap == null)
            // unknown resource type
            return null;
        synchronized(trackerMap)
        {
            tracker = (QuotaTracker) trackerMap.get(resourceOM.getIdentifier());
            if (tracker == null)
            {
                tracker = new QuotaTracker(resourceOM);
                trackerMap.put(resourceOM.getIdentifier(), tracker);
            }
            tracker.addListener(listener);

        }
        return tracker;
    }

    private HashMap mapForType(String quotaResourceType) {
        if (quotaResourceType.equals(strings[0]))
            return setTrackers;
        else if (quotaResourceType.equals(strings[2]))
            return hostTrackers;
        else if (quotaResourceType.equals(strings[1]))
            return volumeTrackers;
        else
            return null;
    }

    private HashMap mapForResource(QuotaResource resourceOM) {
        return mapForType(resourceOM.getType());
    }

    /**
     * Remove a listener waiting on a tracker.
     * When there are no more listeners for a given resource, the tracker
     * stops tracking the resource's usage, and is reclaimed by the garbage collector
     * when nothing else is pointing to it.
     *
     * @param listener  listener that does not want to be notified if the tracked object goes over quota
     * @param tracker  tracker that may be releasing the listener
     *
     * @see QuotaTracker#removeListener
     */
    public void release(QuotaTrackerListener listener, QuotaTracker tracker)
    {
		if (listener == null) {
			return;			
		}
        QuotaResource resourceOM = tracker.getResource();
        HashMap trackerMap = mapForResource(resourceOM);
        if (trackerMap == null)
        {
            tracker.removeListener(listener);
            return;
        }

        synchronized (trackerMap)    {
            // tell the tracker that there is one less listener to monitor it
            tracker.removeListener(listener);
            if(! tracker.hasListeners())
                trackerMap.remove(resourceOM.getIdentifier());
        }
    }

    private void closeAll() {
        closeTrackers(setTrackers);
        closeTrackers(hostTrackers);
        closeTrackers(volumeTrackers);
    }

    private void closeTrackers(HashMap trackerMap) {
        boolean breakFlag = QuotaTracker.loopBreakFlag;
        synchronized (trackerMap) {
            for (Iterator iter = trackerMap.values().iterator(); iter.hasNext();) {
                QuotaTracker tracker = (QuotaTracker) iter.next();
                tracker.close();
                if(breakFlag)
                	break;
            }
        }
    }

    /**
     * Close all running trackers.
     */
    public static void shutdown() {
        getInstance().closeAll();
    }

    private static String decodeTypeString(String str) {
        char[] arr = str.toCharArray();
        for (int i = 0, n = arr.length; i < n; i++) {
            arr[i] ^= (i % 5 == 0) ? 88 :
                    (i % 5 == 1) ? 38 :
                    (i % 5 == 2) ? 48 :
                    (i % 5 == 3) ? 101 :
                    27;
        }
        return new String(arr).intern();
    }


}
