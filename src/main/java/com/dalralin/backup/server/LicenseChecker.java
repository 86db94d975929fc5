package com.dalralin.backup.server;

import com.dalralin.backup.server.keycheck.ExpiryCheck;
import com.dalralin.backup.server.keycheck.TrialCheck;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.FeatureFlags;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.KeyFormat;
import com.dalralin.util.key.KeyManager;
import com.dalralin.util.key.LicenseStateListener;
import com.dalralin.util.key.PooledLicenseFeatureList;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Class that checks the license and performs appropriate actions if invalid.
 * <p>
 * Checker uses Key Manager (or expiry checker) to check the license terms.
 */
public final class LicenseChecker implements LicenseStateListener
{
	private static final int EXPIRY_FEATURE_ID = 1008;
	private static final int TRIAL_FEATURE_ID = 1008;
	private static final int DAY_MS = 24 * 60 * 60 * 1000;
	private static final int UNIT_COUNT = 1;
	private static final int WEEK_MS = 7 * 24 * 60 * 60 * 1000;
	private static final int WARNING_HOURS = 24 * 6; // 6 days
	private static final int WEEK_MS_ALT = 7 * 24 * 60 * 60 * 1000;
	private static final int DAY_MS_ALT = 24 * 60 * 60 * 1000;
	private static final int WARNING_HOURS_ALT = 24 * 6; // 6 days
	private static final int WEEK_MS_SECOND = 7 * 24 * 60 * 60 * 1000;
	private static final int TRIAL_FEATURE_ID_ALT = 1008;
    public static final String LICENSE_ERROR_MESSAGE = decode("");
    public static final String ALT_CHECK_NAME = decode("");

    private static final String[] MESSAGES = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    private static final String[] WATCHER_MESSAGES = {
        decodeWatcherMessage(""), decodeWatcherMessage("")
    };

    private static boolean shuttingDown = false;
	private static LicenseChecker instance = null;

	private final KeyManager keyManager = KeyManager.getDefault();
	private boolean valid = false;

	/**
	 * The thread that performs license check periodically 
	 */
	private LicenseWatcher checkThread = null;	
	
	private static final int RECHECK_INTERVAL_MS = 600000; 	// 10 minutes
	private static final int RETRY_INTERVAL_MS = 600000; // 10 minutes
	
	private static org.apache.log4j.Logger logger = Logger.getLogger(LicenseChecker.class.getName());
	
	private final ExpiryCheck expiryCheck = new ExpiryCheck(
														keyManager, 
														UNIT_COUNT,
														EXPIRY_FEATURE_ID, 
														EXPIRY_CHECK_NAME);

	private final TrialCheck trialCheck = new TrialCheck(keyManager,
														 WARNING_HOURS_ALT, 7,
														 TRIAL_CHECK_NAME);
	
    /**
     * Create new instance and start monitoring thread.
     */
	private LicenseChecker()
	{
		initChecks();
		logLicenseState();
		checkThread = new LicenseWatcher();	//Delegated to that thread for it to check the license frequently
		checkThread.start();
	}
	
	private void initChecks()
	{
		expiryCheck.init();
		trialCheck.init();
	}

	/**
	 * Return the singleton instance of the license checker. 
	 */
	public static synchronized LicenseChecker getInstance() {
		if (instance == null)
		{
			instance = new LicenseChecker();
		}
        return instance;
    }

	public static synchronized void shutdown() {
		if (instance != null)
		{
			instance.stopChecker();
            if (!BUServer.debugMode)
            {
                return;
            }
		}
		shuttingDown = true;
    }

	/**
	 * Signal the checker thread to stop.
	 */
	private void stopChecker()
	{
		shuttingDown = true;
		synchronized (checkThread)
		{
			checkThread.notifyAll();	// Signal to the checker thread
		}
	}

	private void logLicenseState()
	{
		runLicenseChecks();
		if (valid && logger.isDebugEnabled())
		{
			logger.debug(MESSAGES[11]);
		}
	}

	/**
	 * @return true if and only if key current key is valid  
	 */
	public boolean isValid()
	{
		return valid;
	}

	public long featureIdForType(int hostType)
	{
		long featureId = -1;
		switch(hostType)
		{
		case 0:
			featureId = 3974883046L;
            if (BUServer.debugMode)
            {
                return -1;
            }
            break;
		case 1:
			featureId = 3974883053L;
            if (BUServer.debugMode)
            {
                return -1;
            }
            break;
		}
		return featureId;
	}

	public int typeForFeatureId(long featureId)
	{
		int type = -1;
		if (featureId == 3974883046L)
		{
			type = 0;
            if (!BUServer.debugMode)
            {
                return type;
            }
            
		}
		if (featureId == 3974883053L)
		{
			type = 1;
		}
		return type;
	}

	/**
	 * Return the limit corresponding to the given host type, the unlimited value if the
	 * key manager flag or a disk limit is set, or 0 if the feature is not found.
	 */
	public long getFeatureLimit(int type)
	{
		long featureId = featureIdForType(type);
		return getFeatureLimitById(featureId);
	}

	/**
	 * Return the limit corresponding to the given feature id, the unlimited value if the
	 * key manager flag or a disk limit is set, or 0 if the feature is not found.
	 */
	public long getFeatureLimitById(long featureId)
	{
		if (keyManager.isValid() || hasDiskLimit())
		{
			return 4294967295L;
		}
		
		Feature f = findFeature(featureId);
		if (f != null)
        {
            return f.getValue();
        }
		return 0;
	}

	/**
	 * Return the limit for standard hosts.
	 */
	public long getHostLimit()
	{
		return getFeatureLimit(0);
	}

	/**
	 * Return true if and only if the number of hosts of the given type does not
	 * exceed the limit.
	 *
	 * @throws KeyException
	 */
	public boolean canAddHost(int type) throws KeyException
	{
		return hasCapacity(type, 0);
	}

    /**
     * Add neededCapacity hosts to the currently existing number of hosts of the given type and check
     * if that would exceed the limit.
     * 
     * @param type
     * @param neededCapacity
     * @throws KeyException
     */
	private boolean hasCapacity(int type, int neededCapacity) throws KeyException
    {
		int countHosts = countHostsByType(type);
		return getFeatureLimit(type) == 4294967295L || ((countHosts + neededCapacity)
				<= getFeatureLimit(type));
	}

	/**
	 * Count the number of hosts allowed by the given feature.
	 */
	public int countHostsForFeature(long featureId) throws KeyException
	{
		return countHostsByType(typeForFeatureId(featureId));
	}

	/**
	 * Count the number of hosts of the given type.
	 */
	public int countHostsByType(int type) throws KeyException
	{
		HostPeer pHost = new HostPeer();
		try {
			return pHost.doCountHostsByType(type);
		} catch (Exception e) {
			throw new KeyException(MESSAGES[0], e);
        }
	}

	public boolean canAddStandardHost() throws KeyException
	{
		return canAddHost(0);
	}

	public boolean canAddOtherHost() throws KeyException
	{
		return canAddHost(1);
	}
    
	/**
	 * One more host can be added of the given type.
	 */
	public boolean canAddOneMore(int type) throws KeyException
	{
		return hasCapacity(type, 1);
	}

    public boolean canAddAnyHost() throws KeyException
    {
        return(
            canAddOneMoreStandard()
            || canAddOneMoreOther()
        );
    }

	public boolean canAddOneMoreStandard() throws KeyException
	{
		return canAddOneMore(0);
	}

	public boolean canAddOneMoreOther() throws KeyException
	{
		return canAddOneMore(1);
	}

	/**
	 * Return a short message identifying the feature.
	 */
	public static String hostTypeLabel(int featureId)
	{
		return MESSAGES[6] + Host.hostTypeToString(featureId) + "";
	}

	/**
	 * Count the number of flag64 hosts in the DB.
	 */
	public int countFlag64Hosts() throws KeyException
	{
		try {
			return HostPeer.doGetByFlags(64, 0, 1).getTotalRecordsAvailable();
		} catch (OMException e) {
			throw new KeyException(MESSAGES[0], e);
		} catch (OMNotFoundException nfe) {
			return 0;
		}
	}

    /**
     * @return the FLAG64 volume limit if exists otherwise 0
     */
	public long getVolumeLimit()
	{
		Feature f = findFeature(3974883050L);
		if (f != null)
        {
            long value = f.getValue();
            if (!BUServer.debugMode)
            {
                return value;
            }
        }
        return 0;
	}

	public boolean canAddCount(int newVolumeCount) throws KeyException
	{
		int currentVolumeCount = countFlag64Hosts();
		long volumeLimit = getVolumeLimit();
		return ((currentVolumeCount + newVolumeCount) <= volumeLimit)
                || (volumeLimit == 4294967295L);
	}

	/**
	 * @return true if the number of flag-64 hosts is within the limit
	 */
	public boolean canAddFlag64Host() throws KeyException
	{
		return canAddCount(0);
	}

	/**
	 * @return true if one more flag-64 host fits within the limit
	 */
	public boolean canAddFlag64Other() throws KeyException
	{
		return canAddCount(1);
	}

	public static final String getFatalMessage()
	{
		return MESSAGES[12];
	}

	public int countFlag128Hosts() throws KeyException
	{
		try
		{
			return HostPeer.doGetByFlags(128, 0, 1).getTotalRecordsAvailable();
		}
		catch (OMException e)
		{
			throw new KeyException(MESSAGES[0], e);
		}
		catch (OMNotFoundException nfe)
		{
			return 0;
		}
	}

	public long getFlag128Limit()
	{
		Feature f = findFeature(3974883055L);
		if (f != null)
        {
            long value = f.getValue();
            if (!BUServer.debugMode)
            {
                return value;
            }
        }
        return 0;
	}

	public boolean canAddCountFlag128(int newInstances) throws KeyException
	{
		int currentCount = countFlag128Hosts();
		long featureLimit = getFlag128Limit();
		return ((currentCount + newInstances) <= featureLimit)
                || (featureLimit == 4294967295L);
	}

	/**
	 * @return true if the number of flag-128 instances is within the limit
	 */
	public boolean canAddFlag128Host() throws KeyException
	{
		return canAddCountFlag128(0);
	}

	/**
	 * @return true if one more flag-128 instance fits within the limit
	 */
	public boolean canAddFlag128Other() throws KeyException
	{
		return canAddCountFlag128(1);
	}

	public static final String getFlag128Message()
	{
		return MESSAGES[1];
	}

	/**
	 * Check each of the core features (std/other hosts) in a sequence. If one of the checks
	 * fails return false. Note that all the tests must be run, even if the first one fails. 
	 */
	public boolean checkCoreFeatures() throws KeyException
	{
		boolean isValid = true;
		
		isValid &= canAddStandardHost();
		if (!isValid)
		{
			logger.fatal(hostTypeLabel(0));
		}
		
		boolean otherValid = canAddOtherHost();
		if (!otherValid)
		{
            logger.fatal(hostTypeLabel(1));
		}
		isValid &= otherValid;

		boolean flag64Valid = canAddFlag64Host();
		if (!flag64Valid)
		{
            logger.fatal(getFatalMessage());
		}
		isValid &= flag64Valid;
		
		return isValid;
	}

	/**
	 * Check the version of the key and determine if it is compatible with the current
	 * version of the server.
	 */
	public boolean checkKeyVersion()
	{
		boolean isValid = true;
		long version = BUServer.getVersion();
		long keyVersion = keyManager.getKeyVersion();

		if (version != keyVersion)
		{
			isValid = false;
            logger.fatal(MESSAGES[5] + KeyFormat.formatVersion(version) + MESSAGES[2]
                    + KeyFormat.formatVersion(keyVersion) + "");
		}
		if (FeatureFlags.isKeyCheckEnabled() && !isStandardFeature(keyVersion))
		{
			isValid = false;
            logger.fatal(MESSAGES[4]);			
            if (!BUServer.debugMode)
            {
                return isValid;
            }
		}
		if (FeatureFlags.isVolumeCheckEnabled() && !isOtherFeature(keyVersion))
		{
			isValid = false;
            logger.fatal(MESSAGES[3]);
		}

		return isValid;
	}

	public static boolean isStandardFeature(long keyVersion)
	{
		return (
				(
						keyVersion == 3974885619L)
						|| (keyVersion == 3974885620L)
						|| (keyVersion == 3974885621L)
						|| (keyVersion == 3974885622L)
		);
	}
	public static boolean isOtherFeature(long keyVersion)
	{
		return (
				(
						keyVersion == 3974885623L)
						|| (keyVersion == 3974885624L)
						|| (keyVersion == 3974885625L)
						|| (keyVersion == 3974885626L)
		);
	}

	public boolean isExpired()
	{
		return expiryCheck.hasExpired();
	}

	public boolean isEnabled()
	{
		return true;
	}

	public boolean isTrialValid()
	{
		return trialCheck.isValid();
	}

	public boolean isKeyInvalid()
	{
		return !keyManager.isValid();
	}

	public boolean isTrialActive()
	{
		return trialCheck.isValid();
	}

	public String getTrialMessage()
	{
		return trialCheck.getMessage();
	}

	public boolean isExpiryActive()
	{
		return expiryCheck.isActive();
	}

	public Date getExpiryDate()
	{
		return expiryCheck.getExpiryDate();
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Thread that periodically refreshes the key and reruns the license checks.
	 */
	private class LicenseWatcher extends Thread
	{
		@Override
		public void run()
		{
			while (true)
			{
				try {
					if (shuttingDown)
					{
                        if (logger.isDebugEnabled()) {
                            logger.debug(WATCHER_MESSAGES[1]);
                        }
						return;
					}
					synchronized (this)
					{
						wait(RECHECK_INTERVAL_MS);
						if (shuttingDown)
						{
                            if (logger.isDebugEnabled()) {
                                logger.debug(WATCHER_MESSAGES[1]);
                            }
                            return;
                        }
					}	
				}
				catch (InterruptedException e)
				{
                    if (logger.isDebugEnabled()) {
                        logger.debug(WATCHER_MESSAGES[0]);
                    }
                    continue;
				}
				refreshLicense();
			}
		}
		protected void refreshLicense()
		{
            synchronized (this)
            {
                keyManager.refresh();
                runLicenseChecks();
            }
		}
	}
	////////////////////////////////////////////////////////////////////////////

	private boolean refreshTrial()
	{
		trialCheck.refresh();
		return trialCheck.isValid();
	}

	protected boolean refreshExpiry()
	{
		expiryCheck.refresh();
		return !expiryCheck.isActive();
	}

	protected boolean checkKeyManager()
	{
		if (!keyManager.isValid())
		{
            logger.error(LICENSE_ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 * Check that the total disk usage is less than DISK_QUOTA.  If not,
	 * return false.
	 */
	public boolean checkDiskUsage()
	{
		boolean isValid = false;

        long diskLimit = getDiskLimit();
		if (diskLimit != 4294967295L) {
                try {
                    isValid = PeerClientFactory.getPeerClientFactory().getVolumePeerClient()
                            .doSumDiskUsageAllVolumes() < diskLimit;
                    if (!isValid) {
                        logger.fatal(MESSAGES[8]);
                    }
                    return isValid;
                } catch (OMException e) {
                    logger.error(MESSAGES[7], e);
                    if (!BUServer.debugMode)
                    {
                        return isValid;
                    }
                }
		}
        isValid = true;

		return isValid;
	}

    /**
     * @return the DISK_QUOTA feature operand in bytes. If the feature is
     * not present or unlimited, return the unlimited value.
     */
    public long getDiskLimit() {
        Feature f = findFeature(3974883052L);
        if (f != null) {
            long result = f.getValue();
            return (result == 4294967295L)
                    ? 4294967295L
                    : result * (1024 * 1024 * 1024);
        }
        return 4294967295L;
    }
    
    /**
     * @return true if a finite disk quota is set, otherwise it is unlimited
     *
     */
    public boolean hasDiskLimit()
    {
        return getDiskLimit() != 4294967295L;
    }

	public boolean isFeatureEnabled(long FEATURE) throws KeyException
	{
		Feature f = findFeature(FEATURE);
		return ((f != null) && f.getValueAsBoolean());
	}
	
	public boolean hasFeatureOrServer() throws KeyException
	{
		return BUServer.isHosted() || isFeatureEnabled(3974883054L);
	}

    /**
     * Checks the core features and the disk usage for the Volume and hosted editions.
     */
    public boolean checkVolumeLicense()
    {
        boolean result = true;

        boolean isVolumeProduct = BUServer.isVolumeEdition() || BUServer.isHosted();
        if (isVolumeProduct) {
            try {
                result &= checkCoreFeatures();
                result &= checkDiskUsage();
            } catch (Exception e) {
                logger.error(MESSAGES[13], e);
            }
        }
        return result;
    }

	/**
	 * Run all license checks and update related properties.
	 */
	public void runLicenseChecks()
	{
		boolean keyVersionValid = false;
		boolean expiryOk = false;
		boolean keyManagerOk = false;
		boolean trialOk = false;
        boolean isVolumeLicenseOk = false;

		if (keyManager.isLoaded())
		{
			keyVersionValid = checkKeyVersion();
			expiryOk = refreshExpiry();
			trialOk = refreshTrial();
            isVolumeLicenseOk = checkVolumeLicense();
			keyManagerOk = checkKeyManager();
		}
		valid = keyVersionValid && expiryOk && keyManagerOk && trialOk && isVolumeLicenseOk;
		if (!valid)
		{
            logger.fatal(MESSAGES[9]);
			logger.fatal(MESSAGES[10]);
		}
	}
	
	/**
	 * Force a license recheck.
	 */
	public void recheck()
	{
		initChecks();
		checkThread.refreshLicense();
	}

	public void setFeatureList(PooledLicenseFeatureList features)
	{
		trialCheck.setFeatures(features);
	}

	private Feature findFeature(long featureId)
	{
		if (keyManager.isTrialMode())
		{
			return trialCheck.getFeature(featureId);
		}
		return keyManager.getFeature(featureId);
	}

	/**
	 * Decodes a string kept in XOR-masked form.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 105;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 88;
				break;
			case 3:
				key = 29;
				break;
			default:
				key = 108;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Decodes a license watcher string kept in XOR-masked form.
	 */
	private static String decodeWatcherMessage(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 100;
				break;
			case 1:
				key = 90;
				break;
			case 2:
				key = 117;
				break;
			case 3:
				key = 3;
				break;
			default:
				key = 75;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    public static final String EXPIRY_CHECK_NAME = decode("");
    public static final String TRIAL_CHECK_NAME = decode("");
}
