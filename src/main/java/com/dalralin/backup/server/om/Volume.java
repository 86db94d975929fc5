/*
 * Extends the stored volume record with host-limit checks, display strings, quota accounting and
 * schedule-frequency rules. Host and add-on counts are fetched through the peer client factory on
 * every call and are never cached on the object. Quota data moves in two directions.
 * loadUsageAndQuota copies usage and quota from a freshly loaded volume. updateUsage sends a delta
 * through the peer client and only then adjusts the local field. Schedule checks combine a fixed
 * list of restricted task types with the inherited per-frequency allow flags. The static
 * initializer sets the string constants, the logger and the restricted type list before any
 * instance method can run.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import edu.columbia.cpl.Recurrence;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Volume extends BaseVolume implements Option, QuotaResource {
    private static final long serialVersionUID = 1L;
    /**
     * Assigned only in the static block. equals and the count methods dereference it without a
     * null check.
     */
    private static Logger logger;
    public final static int MIN_VOLUME_NAME_LENGTH = 3;

    /**
     * Returned by getType and used as the first part of getFriendlyName.
     */
    public static final String LIMITED_RESOURCE_TYPE;

    /** Supported task types for restricted schedule frequencies **/
    private static final String[] TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY;

    /**
     * Filled by position in the static block, and methods refer to entries by number. Reordering
     * that block changes every label and log text that uses it.
     */
    private static final String[] messages;

    /**
     * Builds a volume from its ID alone, leaving the name, pool and quota to the base class.
     */
    protected Volume(UUID volumeID) {
        super(volumeID);
    }

    public Volume(StoragePool storagePool, String volumeName) {
        super(storagePool, volumeName);
    }

    public Volume(StoragePool storagePool, String volumeName, Quota quota) {
        super(storagePool, volumeName, quota);
    }

    // /////////////////////////////// HOST CHECKS ////////////////////////////
    public boolean isFull(int osType) {
        // A type with an unlimited limit is never full. Otherwise the type is full once the peer
        // count reaches the limit: a limit of 5 with 5 hosts gives true, and with 4 hosts gives
        // false.
        if (isMaxHostsUnlimited(osType)) return false;
        else {
            int totalHosts = getHostCount(osType);
            if (totalHosts >= getMaxHosts(osType)) return true;
            else return false;
        }
    }

    /**
     * The volume counts as full only when both Linux and Windows are full, so one full type alone
     * leaves it open. Each call can trigger up to two remote counts.
     */
    public boolean isFull() {
        if (isFull(BaseHost.LINUX_HOST_TYPE) && isFull(BaseHost.WINDOWS_HOST_TYPE)) return true;
        else return false;
    }

    public int getMaxHosts(int osType) {
        // Any OS type other than Linux or Windows gets a limit of 0.
        switch (osType) {
            case BaseHost.LINUX_HOST_TYPE:
                return getMaxLinuxTypeHosts();
            case BaseHost.WINDOWS_HOST_TYPE:
                return getMaxWindowsTypeHosts();
            default:
                return 0;
        }
    }

    public boolean isMaxHostsUnlimited(int osType) {
        return getMaxHosts(osType) == UNLIMITED_HOSTS;
    }

    public boolean isMaxLinuxHostsUnlimited() {
        return isMaxHostsUnlimited(BaseHost.LINUX_HOST_TYPE);
    }

    public boolean isMaxWindowsHostsUnlimited() {
        return isMaxHostsUnlimited(BaseHost.WINDOWS_HOST_TYPE);
    }

    public boolean isMaxCdpForMySqlAddonsUnlimited() {
        // Add-on limits mark unlimited with -1, while host limits compare against UNLIMITED_HOSTS.
        return getMaxCdpForMySqlAddons() == -1;
    }

    public boolean isMaxArchivingAddonsUnlimited() {
        return getMaxArchivingAddons() == -1;
    }

    public int getHostCount(int osType) {
        int count = 0;
        // A failed count is swallowed and reported as 0, logged only at debug level. isFull then
        // sees zero hosts for that type.
        try {
            count = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndType(this, osType);
        } catch (OMException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[0], e);
            }
        }
        return count;
    }

    public int getLinuxHostCount() {
        return getHostCount(BaseHost.LINUX_HOST_TYPE);
    }

    public int getWindowsHostCount() {
        return getHostCount(BaseHost.WINDOWS_HOST_TYPE);
    }

    public int getCdpForMySqlAddonsCount() {
        int count = 0;
        try {
            // Counts the hosts on this volume that have the MySQL module flag. A failure also
            // yields 0, but it is logged at fatal level as well.
            count = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndFlags(this, BaseHost.MYSQL_BACKUP_MODULE_ENABLED);
        } catch (OMException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[0], e);
            }
            logger.fatal(messages[1], e);
        }
        return count;
    }

    public int getArchivingAddonsCount() {
        int count = 0;
        try {
            // Works like the MySQL add-on count, using the archiving module flag instead.
            count = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndFlags(this, BaseHost.ARCHIVING_MODULE_ENABLED);
        } catch (OMException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[0], e);
            }
            logger.fatal(messages[1], e);
        }
        return count;
    }

    // /////////////////////////////// UTIL ////////////////////////////

    public String getDiskUsageString() {
        return Quota.getFriendlyDiskString(diskUsage);
    }

    public String getQuotaString() {
        // An unlimited quota shows messages[5], the same label the max-host and add-on strings use
        // for unlimited.
        if (quota.isUnlimited()) return messages[5];
        else return quota.getFriendlyDiskString();
    }

    public String getUtilizationString() {
        DiskUtil diskUtil = new DiskUtil();
        // An unlimited quota returns messages[13] and skips computing a ratio.
        if (quota.isUnlimited()) return messages[13];
        else return diskUtil.getUtilizationString(quota.getQuota(), diskUsage);
    }

    public String getMaxHostsString(int osType) {
        int maxHosts = getMaxHosts(osType);
        // Only UNLIMITED_HOSTS maps to the label. The 0 returned for an unknown OS type prints as
        // "0".
        if (maxHosts == UNLIMITED_HOSTS) return messages[5];
        else return Integer.toString(maxHosts);
    }

    public String getMaxLinuxHostsString() {
        return getMaxHostsString(BaseHost.LINUX_HOST_TYPE);
    }

    public String getMaxWindowsHostsString() {
        return getMaxHostsString(BaseHost.WINDOWS_HOST_TYPE);
    }

    public String getMaxCdpForMySqlAddonsString() {
        if (isMaxCdpForMySqlAddonsUnlimited()) return messages[5];
        else return Integer.toString(maxCdpForMySqlAddons);
    }

    public String getMaxArchivingAddonsString() {
        if (isMaxArchivingAddonsUnlimited()) return messages[5];
        else return Integer.toString(maxArchivingAddons);
    }

    public double getUtilization() {
        DiskUtil diskUtil = new DiskUtil();
        // -1 tells callers the quota is unlimited. Otherwise the value comes from DiskUtil using
        // the quota and current usage.
        if (quota.isUnlimited()) return -1d;
        else return diskUtil.getUtilization(quota.getQuota(), diskUsage);
    }

    // /////////////////////////////////// EQUALS / HASHCODE
    // ////////////////////////////////////
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj == null) ret = false;
        else if (!(obj instanceof Volume)) ret = false;
        else {
            Volume vol2 = (Volume) obj;
            // Equality depends only on the volume ID. Two volumes with null IDs are equal, a null
            // ID never equals a non-null one, and names and quotas are ignored.
            if (getVolumeID() == null) if (vol2.getVolumeID() == null) ret = true;
            else ret = false;
            else if (getVolumeID().equals(vol2.getVolumeID())) ret = true;
        }
        // When debug is on, every comparison is logged, and this calls toString on both objects.
        if (logger.isDebugEnabled()) logger.debug(messages[4] + obj + messages[3] + this + messages[2] + ret);
        return ret;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same ID gives the same hash, and a null ID hashes to 0.
        if (volumeID == null) return 0;
        else return volumeID.hashCode();
    }

    // /////////////////////////////////// O P T I O N O B J E C T
    // ////////////////////////////////////
    @Override
    public String getValue() {
        // Requires a non-null volumeID, since the value is its string form.
        return volumeID.toString();
    }

    @Override
    public String getLabel() {
        return volumeName;
    }

    // /////////////////////////////////// QUOTA RESOURCE INTERFACE
    // /////////////////////////////

    @Override
    public long getUsage() {
        return getDiskUsage();
    }

    @Override
    public void loadUsageAndQuota() throws ServerException {
        // Only usage and quota are copied from the loaded copy. Every other field on this instance
        // keeps its current value.
        Volume tmp = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doLoadUsageAndQuota(this);
        setDiskUsage(tmp.getDiskUsage());
        setQuota(tmp.getQuota());
    }

    @Override
    public void updateUsage(long bytes) throws ServerException {
        // A zero delta skips the remote call. The remote change runs first, so if it throws
        // ServerException the local usage stays unchanged. Example: usage 1000 and bytes -300 send
        // -300 and leave 700 locally.
        if (bytes != 0) {
            PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doChangeUsage(this, bytes);
            setDiskUsage(this.diskUsage + bytes);
        }
    }

    @Override
    public String getType() {
        return LIMITED_RESOURCE_TYPE;
    }

    @Override
    public Object getIdentifier() {
        return getVolumeID();
    }

    @Override
    public String getFriendlyName() {
        // Joins the resource type, messages[12] and the volume name.
        return getType() + messages[12] + getVolumeName() + "";
    }

    /**
     * @return True if control panel module is enabled AND activated in KeyCheck server
     * @throws KeyException
     */
    public boolean getAdjustedValueForControlPanelModuleEnabled() throws KeyException {
        // The local flag is checked first, so the key check server is contacted only when the
        // module is enabled locally. A KeyException from that call propagates to the caller.
        return isControlPanelModuleEnabled() && KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L);
    }

    /**
     * Returns whenever schedule is allowed
     *
     * @param schedule
     * @return whenever schedule is allowed
     */
    public boolean isScheduleAllowed(ScheduledTask schedule) {
        // Passes the schedule's task type and recurrence type to the two-argument check.
        return isScheduleAllowed(schedule.getTaskType(), schedule.getRecurrenceType());
    }

    /** Returns whenever schedule is allowed **/
    public boolean isScheduleAllowed(String taskType, int recurrenceType) {
        // Unrestricted task types are allowed at any recurrence, and restricted ones pass only if
        // their frequency is allowed. Example: a restricted type with HOURLY while
        // allowHourlyFrequency is false gives false.
        return !isScheduleFrequencyRestrictedForTaskType(taskType) || isScheduleFrequencyAllowed(recurrenceType);
    }

    /** Returns whenever task type is frequency-restricted **/
    public boolean isScheduleFrequencyRestrictedForTaskType(String taskType) {
        for (String type : TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY) {
            // The match is exact and case-sensitive. A null taskType matches nothing and so counts
            // as unrestricted.
            if (type.equals(taskType)) {
                return true;
            }
        }
        return false;
    }

    /** Returns whenever the given schedule frequency is allowed **/
    public boolean isScheduleFrequencyAllowed(int recurrenceType) {
        // NO_RECURRENCE is always allowed. Any value outside the six listed cases falls through to
        // false.
        switch (recurrenceType) {
            case Recurrence.NO_RECURRENCE:
                return true;
            case Recurrence.MINUTELY:
                return allowMinutelyFrequency();
            case Recurrence.HOURLY:
                return allowHourlyFrequency();
            case Recurrence.DAILY:
                return allowDailyFrequency();
            case Recurrence.WEEKLY:
                return allowWeeklyFrequency();
            case Recurrence.MONTHLY:
                return allowMonthlyFrequency();
        }
        return false;
    }

    public int[] getAllowedScheduleFrequenciesAsArray() {
        // Entries follow the fixed order minutely, hourly, daily, weekly, monthly, and
        // NO_RECURRENCE is never included. The array is empty when no frequency is allowed.
        ArrayList<Integer> arr = new ArrayList<Integer>();
        if (allowMinutelyFrequency()) arr.add(Recurrence.MINUTELY);
        if (allowHourlyFrequency()) arr.add(Recurrence.HOURLY);
        if (allowDailyFrequency()) arr.add(Recurrence.DAILY);
        if (allowWeeklyFrequency()) arr.add(Recurrence.WEEKLY);
        if (allowMonthlyFrequency()) arr.add(Recurrence.MONTHLY);
        int[] allowedFrequencies = new int[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            // Copies the list element by element, unboxing each Integer into the primitive array.
            allowedFrequencies[i] = arr.get(i);
        }
        return allowedFrequencies;
    }

    public String getAllowedScheduleFrequenciesAsString() {
        StringBuffer freqStrings = new StringBuffer();
        // Entries are appended in the same minutely-to-monthly order as the array form.
        if (allowMinutelyFrequency()) freqStrings.append(messages[10]);
        if (allowHourlyFrequency()) freqStrings.append(messages[6]);
        if (allowDailyFrequency()) freqStrings.append(messages[8]);
        if (allowWeeklyFrequency()) freqStrings.append(messages[9]);
        if (allowMonthlyFrequency()) freqStrings.append(messages[11]);
        // The end index is one before the last occurrence of messages[7], so the result drops that
        // occurrence, the character just before it and everything after. If messages[7] is absent,
        // lastIndexOf returns -1, the index becomes -2, it is clamped to 0, and the result is an
        // empty string.
        int endIndex = freqStrings.lastIndexOf(messages[7]) - 1;
        if (endIndex < 0) endIndex = 0;
        return freqStrings.substring(0, endIndex);
    }

    public String getAllowedScheduleFrequenciesAsShortString() {
        StringBuffer freqStrings = new StringBuffer();
        if (allowMinutelyFrequency()) freqStrings.append("");
        else freqStrings.append("");
        if (allowHourlyFrequency()) freqStrings.append("");
        else freqStrings.append("");
        if (allowDailyFrequency()) freqStrings.append("");
        else freqStrings.append("");
        if (allowWeeklyFrequency()) freqStrings.append("");
        else freqStrings.append("");
        if (allowMonthlyFrequency()) freqStrings.append("");
        else freqStrings.append("");
        return freqStrings.toString();
    }

    protected void enableAllScheduleFrequencies() {
        // Passes the current flags, false and 62 to Util.setBits, then marks the object modified.
        flags = Util.setBits(flags, false, 62);
        setModified(true);
    }

    // ///////////////////////////////////// PERSISTANCE
    // ///////////////////////////////////
    public Object[] toArray() {
        // Values are in this order: volume ID string, name, storage pool ID string, Linux host
        // limit, Windows host limit, control-panel flag, quota bytes (-1 when there is no quota
        // object) and disk usage. Requires non-null volume and pool IDs.
        return new Object[]{getVolumeID().toString(), getVolumeName(), getStoragePool().getStoragePoolID().toString(), new Integer(getMaxLinuxTypeHosts()), new Integer(getMaxWindowsTypeHosts()), new Boolean(isControlPanelModuleEnabled()), (getQuota() == null ? new Long( -1) : new Long(getQuota().getQuota())), new Long(getDiskUsage())};
    }

    // Single-character constants get an extra xor before the main decoding pass.
    private static char[] xorChars(String in) {
        char[] tmp = in.toCharArray();
        if (tmp.length == 1) tmp[0] ^= 23;
        return tmp;
    }

    // Decodes an obfuscated string constant with a repeating five-value xor key.
    private static String decodeString(char[] in) {
        // tmp aliases the input, so the caller's array is changed in place. The interned result
        // lets equal constants share one instance.
        char[] tmp = in;
        for (int i = 0; i < tmp.length; i++)
            tmp[i] ^= (i % 5 == 0 ? 6 : (i % 5 == 1 ? 113 : (i % 5 == 2 ? 57 : (i % 5 == 3 ? 126 : 23))));
        return (new String(tmp)).intern();
    }

    static {
        // Every static constant is assigned here, including messages before the logger. Instance
        // methods that read messages or logger depend on this block having finished.
        LIMITED_RESOURCE_TYPE = decodeString(xorChars(""));
        String[] msgs = new String[14];
        msgs[0] = decodeString(xorChars(""));
        msgs[1] = decodeString(xorChars(""));
        msgs[2] = decodeString(xorChars(""));
        msgs[3] = decodeString(xorChars(""));
        msgs[4] = decodeString(xorChars(""));
        msgs[5] = decodeString(xorChars(""));
        msgs[6] = decodeString(xorChars(""));
        msgs[7] = decodeString(xorChars(""));
        msgs[8] = decodeString(xorChars(""));
        msgs[9] = decodeString(xorChars(""));
        msgs[10] = decodeString(xorChars(""));
        msgs[11] = decodeString(xorChars(""));
        msgs[12] = decodeString(xorChars(""));
        msgs[13] = decodeString(xorChars(""));
        messages = msgs;
        logger = Logger.getLogger(Volume.class.getName());
        String[] msgs_1 = new String[3];
        msgs_1[0] = decodeString(xorChars(""));
        msgs_1[1] = decodeString(xorChars(""));
        msgs_1[2] = decodeString(xorChars(""));
        // Holds three task types, matched exactly by isScheduleFrequencyRestrictedForTaskType.
        TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY = msgs_1;
    }
}
