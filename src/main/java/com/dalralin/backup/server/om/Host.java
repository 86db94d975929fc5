/*
 * Represents a backup host that is also a selectable option (value is the host ID, label is the
 * host name) and a quota resource whose usage is its disk usage. Reads and writes of sets, usage,
 * quota and public key go through peer clients from PeerClientFactory; most mutators call the peer
 * first and then update local fields. Equality and hashing depend only on the host ID. The
 * Linux-only capability checks and commands all key off hostType.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.SessionWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.security.spec.RSAPublicKeySpec;

import org.apache.log4j.Logger;

public class Host extends BaseHost implements Option, QuotaResource {
  private static final long serialVersionUID = 1;

  /**
   * Used only for debug output in equals; it is assigned in the static block after the strings.
   */
  private static Logger logger;

  public static final String WINDOWS_HOST_TYPE_LABEL;
  public static final String LINUX_HOST_TYPE_LABEL;

  public static final String UNKNOWN_HOST_TYPE_LABEL;

  public static final String LINUX_CONTROL_PANEL_HOST_TYPE_LABEL;
  public static final String LIMITED_RESOURCE_TYPE;

  private static final String [] hostStrings;

  /**
   * Decodes a string stored XOR-encoded with a five-character repeating key.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int k = 0; k < chars.length; k++) {
      int key;
      switch (k % 5) {
        case 0:
          key = 13;
          break;
        case 1:
          key = 83;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 80;
          break;
        default:
          key = 112;
          break;
      }
      chars[k] = (char) (chars[k] ^ key);
    }
    return new String(chars).intern();
  }

  static {
    LIMITED_RESOURCE_TYPE=decode("");

    LINUX_HOST_TYPE_LABEL=decode("");

    UNKNOWN_HOST_TYPE_LABEL=decode("");

    LINUX_CONTROL_PANEL_HOST_TYPE_LABEL=decode("");

    WINDOWS_HOST_TYPE_LABEL=decode("");

    // Index 0 separates type and name in getFriendlyName, indexes 1 to 3 are fragments of the
    // equals debug message, and index 4 is the command used for non-Linux hosts.
    hostStrings  = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    logger = Logger.getLogger(Host.class.getName());
  }


  protected Host(UUID uuid) {
		super(uuid);
    init();
	}

	public Host(Volume volume, String hostName, int hostType, int diskUsage,
				Quota quota) {
		super(volume, hostName, hostType, diskUsage, quota);
    init();
	}

	public Host(Volume volume, String hostName, int hostType, int diskUsage,
				Quota quota, String hostTypeLabel) {
		super(volume, hostName, hostType, diskUsage, quota, hostTypeLabel);
    init();
	}

	public Host(Volume volume, String hostName, int diskUsage,
				Quota quota) {
		super(volume, hostName, diskUsage, quota);
    init();
	}

	public Host(Volume volume, String hostName, int diskUsage,
				Quota quota, String hostTypeLabel) {
		super(volume, hostName, diskUsage, quota, hostTypeLabel);
    init();
	}

  private void init() {
  }

	public boolean isLinuxHost() {
		return (hostType == LINUX_HOST_TYPE);
	}

	public boolean isWindowsHost() {
		return (hostType == WINDOWS_HOST_TYPE);
	}

	public boolean hasQuota() {
	  // Requires a non-null quota; the host counts as having a quota whenever it is not unlimited.
	  return !quota.isUnlimited();
  }

	public String getHostTypeLabel() {
		return hostTypeToString(hostType);
	}

  /**
   * Any code other than the Linux or Windows constant maps to the unknown label.
   */
  public static String hostTypeToString(int hostType) {
    if (hostType == LINUX_HOST_TYPE) {
      return LINUX_HOST_TYPE_LABEL;
    } else if (hostType == WINDOWS_HOST_TYPE) {
      return WINDOWS_HOST_TYPE_LABEL;
    }
    return UNKNOWN_HOST_TYPE_LABEL;
  }

	public String getDiskUsageString() {
		return Quota.getFriendlyDiskString(diskUsage);
	}

	public boolean hasSet() throws OMException {
		return (getSetCount() > 0);
	}

	/**
	 * Only the reported total is used, not the returned records, and a not-found response counts
	 * as zero sets.
	 */
	public int getSetCount() throws OMException {
    Set set = null;
		int setCount = 0;
		try {
			setCount = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(this, 0, 1).getTotalRecordsAvailable();
		} catch (OMNotFoundException omnfe) {
			setCount = 0;
		}
		return setCount;
	}

	public Set getActiveSet() throws OMException, OMNotFoundException {
    Set set = null;
		// Without an active set it throws the not-found exception from Peer.getOMNFE instead of
		// returning null.
		if (hasActiveSet()) {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(lastSetID, this);
		} else {
			throw Peer.getOMNFE();
		}
		return set;
	}

	public boolean hasFinishedBackupTask() {
		return (null != getLastBackupTaskFinishTime());
	}

	@Override
	public String getValue() {
		return hostID.toString();
	}

	@Override
	public String getLabel() {
		return hostName;
	}


	/**
	 * Two hosts whose IDs are both null compare equal, which agrees with hashCode returning 0 for
	 * a null ID.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result;
		if (null == o) {
			result = false;
		} else if (! (o instanceof Host)) {
			result = false;
		} else {
			Host h = (Host) o;
			if (this.getHostID() == null) {
				if (h.getHostID() == null) {
					result = true;
				} else {
					result = false;
				}
			} else if (this.getHostID().equals(h.getHostID())) {
				result = true;
			} else {
				result = false;
			}
		}

		// The guard avoids building the concatenated message when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug(hostStrings[2] + o + hostStrings[1] + this + hostStrings[3] + result);
		}

		return result;
	}

	@Override
	public int hashCode() {
		if (null == hostID) {
			return 0;
		} else {
			return hostID.hashCode();
		}
	}

	/**
	 * This check and the next three are true exactly for Linux hosts.
	 */
	public boolean isResizableFS() {
		return isLinuxHost();
	}

	public boolean isCheckableFS() {
		return isLinuxHost();
	}

	public boolean isRebootable() {
		return isLinuxHost();
	}

	public boolean isMakeSwapable() {
		return isLinuxHost();
	}

	@Override
	public void refresh() throws OMException, OMNotFoundException {
		super.refresh();
	}

  @Override
  public long getUsage() {
    return getDiskUsage();
  }

  @Override
  public void loadUsageAndQuota() throws ServerException {
    // Only disk usage and quota are copied from the freshly loaded host; other local fields are
    // left as they are.
    Host h = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doLoadUsageAndQuota(this);
    setDiskUsage(h.getDiskUsage());
    setQuota(h.getQuota());
  }

  @Override
  public void updateUsage(long changeInSize) throws ServerException {
    // A zero change returns without any peer call.
    if (0 == changeInSize) {
      return;
    }
    // The peer is updated before the local field, so if it throws, local usage stays unchanged;
    // for example, usage 100 with change -30 becomes 70.
    PeerClientFactory.getPeerClientFactory().getHostPeerClient().doChangeUsage(this, changeInSize);
    setDiskUsage(diskUsage + changeInSize);
  }

  @Override
  public String getType() {
    return LIMITED_RESOURCE_TYPE;
  }

  @Override
  public Object getIdentifier() {
    return getHostID();
  }

  /**
   * Stores the modulus and the exponent (narrowed to a long), marks host init done, then persists
   * the whole host through the peer client.
   */
  public void updatePublicKey(RSAPublicKeySpec publicKey) throws OMException, OMNotFoundException{
    setModulus(publicKey.getModulus());
    setPublicExponent(publicKey.getPublicExponent().longValue());
    setHostInitDone(true);
    PeerClientFactory.getPeerClientFactory().getHostPeerClient().doUpdatePublicKey(this);
  }

  public void syncDiskUsageWithSets() throws ServerException{
    // Reloading afterwards makes the local usage and quota match what the server computed.
    PeerClientFactory.getPeerClientFactory().getHostPeerClient().doSyncDiskUsageWithSets(this);
    loadUsageAndQuota();
  }


  public boolean getAdjustedValueForControlPanelModuleEnabled() throws KeyException {
    // All three must hold; short-circuiting skips the key check when the host flag is false.
    return (isControlPanelModuleEnabled()
            && KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)
            && getVolume().isControlPanelModuleEnabled());
  }

  public String getRebootCmd(){
    // Non-Linux hosts get hostStrings[4]; Linux hosts get SessionWorker's primary property.
    String reboot_cmd = hostStrings[4];
    if(isLinuxHost()){
      reboot_cmd =SessionWorker.PRIMARY_PROPERTY;
    }
    return reboot_cmd;
  }

  public String getMkswapCmd(){
    // Same pattern as getRebootCmd, using SessionWorker's secondary property for Linux hosts.
    String mkswap_cmd = hostStrings[4];
    if(isLinuxHost()){
      mkswap_cmd =SessionWorker.SECONDARY_PROPERTY;
    }
    return mkswap_cmd;
  }

  public Object[] toArray(){
    // Fixed order of eight values; a missing quota is reported as -1, and a null host ID or volume
    // would throw here.
    return new Object[]{getHostID().toString(),
            getHostName(),
            new Integer(getHostType()),
            getVolume().getVolumeID().toString(),
            new Boolean(isEnabled()),
    		new Boolean(isControlPanelModuleEnabled()),
            getQuota() == null ? new Long(-1) : new Long(getQuota().getQuota()),
            new Long(getDiskUsage())
            };
  }

	@Override
	public String getFriendlyName() {
		// Combines the resource type label, a separator and the host name.
		return (getType() + hostStrings[0] + getHostName() + "");
	}
}
