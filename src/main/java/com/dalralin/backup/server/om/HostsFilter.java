/*
 * Holds optional host search criteria and sort settings and turns them into query text.
 * getFilterString appends one condition per criterion that is set, and getOrderByString builds the
 * sort clause from orderByCol and orderByDir. The constant text comes from the filterFragments
 * table, filled once at class load, and the column names come from HostPeer, VolumePeer and
 * BaseHost constants. The flag criteria enabled, cpModuleEnabled and mySQLModuleEnabled count only
 * when their matching use switch is true, so set both the value and the switch before calling the
 * string getters.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class HostsFilter implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned in the static initializer, right after filterFragments is built.
	 */
	private transient static Logger logger = null;




	/**
	 * A null hostName, description or volumeID leaves that criterion out of getFilterString.
	 */
	private String hostName = null;
	private String description = null;
	private UUID volumeID = null;
	/**
	 * Read only when useEnabled is true; setting enabled alone adds no condition.
	 */
	private Boolean enabled = null;
	private Boolean useEnabled = false;
	/**
	 * NO_HOST_TYPE is the sentinel for "no host-type condition", and it is the default.
	 */
	private Integer hostType = NO_HOST_TYPE;
	private Boolean cpModuleEnabled = null;
	private Boolean useCpModuleEnabled = false;
	private Boolean mySQLModuleEnabled = null;
	private Boolean useMySQLModuleEnabled = false;
	private User user = null;
	/**
	 * Defaults to false rather than null, so a new filter always carries the deleted-flag
	 * condition; set it to null to drop that condition.
	 */
	private Boolean deleted = false;


	
	
	/**
	 * Sort column codes, which getOrderByString maps to column names; a value outside these codes
	 * matches no case there.
	 */
	public static final int ORDER_BY_HOST_NAME = 0;
	public static final int ORDER_BY_DESCRIPTION = 1;
	public static final int ORDER_BY_LAST_FINISHED = 2;	
	public static final int ORDER_BY_DISK_USAGE = 3;
	public static final int ORDER_BY_VOLUME = 4;
	public static final int ORDER_BY_HOST_TYPE = 5;
	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;
	
	public static final int NO_HOST_TYPE = -9;
	
	
	
	private int orderByCol = ORDER_BY_HOST_NAME;
	private int orderByDir = ORDER_ASC;
	


	public Boolean isCpModuleEnabled() {
		return cpModuleEnabled;
	}
	public void setCpModuleEnabled(Boolean cpModuleEnabled) {
		this.cpModuleEnabled = cpModuleEnabled;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Boolean getDeleted() {
		return deleted;
	}
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
	public Boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public Integer getHostType() {
		return hostType;
	}
	public void setHostType(Integer hostType) {
		this.hostType = hostType;
	}
	public Boolean isMySQLModuleEnabled() {
		return mySQLModuleEnabled;
	}
	public void setMySQLModuleEnabled(Boolean mySQLModuleEnabled) {
		this.mySQLModuleEnabled = mySQLModuleEnabled;
	}
	public int getOrderByDir() {
		return orderByDir;
	}
	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}
	public int getOrderByCol() {
		return orderByCol;
	}
	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public UUID getVolumeID() {
		return volumeID;
	}
	public void setVolumeID(UUID volumeID) {
		this.volumeID = volumeID;
	}
	
	/**
	 * Conditions are appended in a fixed order: host name, host type, description, CP module,
	 * MySQL module, enabled, volume, deleted. Before each condition except the first, the joiner
	 * fragment at index 3 is added, and the buffer being empty shows that nothing has been written
	 * yet. Example: hostName set and deleted false, with everything else unset, gives the
	 * host-name condition, the joiner, then the deleted condition. The result is empty only when
	 * every criterion is off and deleted is null.
	 */
	public String getFilterString()
	{
		
		StringBuffer result = new StringBuffer("");
		if(this.hostName != null)
		{
			result.append(getHostNameFilterString());
			
		}
		// hostType is an Integer, and here it is unboxed to compare with the int sentinel.
		if(this.hostType != HostsFilter.NO_HOST_TYPE)
		{
			if(!result.toString().equals(""))
			{
				result.append(filterFragments[3]);
			}
			result.append(getHostTypeFilterString());
		}
		if(this.description != null)
		{
			if(!result.toString().equals(""))
			{
				result.append(filterFragments[3]);
			}
			result.append(getDescriptionFilterString());
		}
		// The three module and enabled conditions are gated by their use switches, not by whether
		// the values are null.
		if(useCpModuleEnabled)
		{
			if(!result.toString().equals(""))
			{
				result.append(filterFragments[3]);
			}
			result.append(getCPModuleEnabledFilterString());
		}
		if(useMySQLModuleEnabled)
		{

			if(!result.toString().equals(""))
			{
				result.append(filterFragments[3]);
			}
			result.append(getMySQLModuleEnabledFilterString());
		}
		if(useEnabled)
		{
			if(!result.toString().equals(""))
			{
				result.append(filterFragments[3]);
			}
			result.append(getEnabledFilterString());
		}
		if(volumeID != null)
		{
			if(!result.toString().equals(""))
			{
				result.append(filterFragments[3]);
			}
			result.append(getVolumeFilterString());
		}
		
		if(deleted != null)
		{
			if(!result.toString().equals(""))
			{
				result.append(filterFragments[3]);
			}
			result.append(getDeletedFilterString());
		}

		return result.toString();
	}
	/**
	 * Builds fragment 9, then the column name, a space, and then fragment 10 for ORDER_DESC. Any
	 * other orderByDir value, not just ORDER_ASC, gets fragment 8.
	 */
	public String getOrderByString()
	{
		StringBuffer r = new StringBuffer(filterFragments[9]);
		String col = null;
		
		switch(this.orderByCol)
		{
			case HostsFilter.ORDER_BY_HOST_NAME:
				col = HostPeer.HOST_NAME_COL;
				break;
			case HostsFilter.ORDER_BY_DESCRIPTION:
				col = HostPeer.DESCRIPTION_COL;
				break;
			case HostsFilter.ORDER_BY_LAST_FINISHED:
				col = HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL;
				break;
			case HostsFilter.ORDER_BY_DISK_USAGE:
				col = HostPeer.DISK_USAGE_COL;
	            break;
			case HostsFilter.ORDER_BY_VOLUME:
				col = VolumePeer.VOLUME_NAME;
				break;
            case HostsFilter.ORDER_BY_HOST_TYPE:
                // Only the host-type column gets a prefix, which is fragment 11.
                col = filterFragments[11] + HostPeer.HOST_TYPE_COL + "";
                break;
			default:
		}
		
		r.append(col).append(" ");
		r.append((orderByDir == ORDER_DESC)? filterFragments[10] : filterFragments[8]);
		
		return r.toString();
	}
	
	
	public Boolean useEnabled()
	{
		return this.useEnabled;
		
	}
	public void setUseEnabled(Boolean b)
	{
		this.useEnabled = b;
	}

	public Boolean useCpModuleEnabled()
	{
		return this.useCpModuleEnabled;
		
	}
	public void setUseCpModuleEnabled(Boolean b)
	{
		this.useCpModuleEnabled = b;
	}

	public Boolean useMySQLModuleEnabled()
	{
		return this.useMySQLModuleEnabled;
	}
	public void setUseMySQLModuleEnabled(Boolean b)
	{
		this.useMySQLModuleEnabled = b;
	}

	/**
	 * Builds fragment 6, the description column, fragment 7, the escaped and uppercased
	 * description, and then fragment 5. escapeSql runs before uppercasing here and after it for
	 * host names; because escapeSql only doubles single quotes, the order gives the same text.
	 */
	private String getDescriptionFilterString()
	{
		StringBuffer result = new StringBuffer(filterFragments[6]);
		result.append(HostPeer.DESCRIPTION_COL);
		result.append(filterFragments[7]);
		String tmp = StringEscapeUtils.escapeSql(this.description);
		tmp = tmp.toUpperCase();
		result.append(tmp);
		result.append(filterFragments[5]);
		return result.toString();
	}
	
	/**
	 * Builds fragment 2, the flags column, and the DELETED bit constant, followed by fragment 0
	 * when true or fragment 1 otherwise. The enabled and module methods below share this shape and
	 * differ only in the bit constant and the field they read.
	 */
	private String getDeletedFilterString()
	{
		StringBuffer result = new StringBuffer("");
		result.append(filterFragments[2]).append(HostPeer.FLAGS_COL).append("");		
		// deleted flag bit
		result.append(BaseHost.DELETED).append("");
		
		if(this.deleted.equals(true))
		{
			result.append(filterFragments[0]);
		}
		else
		{
			result.append(filterFragments[1]);
		}
		return result.toString();
	}
	
	/**
	 * Same layout as the description condition, applied to the host-name column.
	 */
	private String getHostNameFilterString()
	{
		StringBuffer result = new StringBuffer(filterFragments[6]);
		result.append(HostPeer.HOST_NAME_COL);
		result.append(filterFragments[7]);
		String tmp = StringEscapeUtils.escapeSql(this.hostName.toUpperCase());
		result.append(tmp);
		result.append(filterFragments[5]);
		return result.toString();
	}
	/**
	 * Gives the host-type column, fragment 4, and the numeric type.
	 */
	private String getHostTypeFilterString()
	{
		StringBuffer result = new StringBuffer("");
		result.append(HostPeer.HOST_TYPE_COL).append(filterFragments[4]).append(this.hostType.toString());
		return result.toString();
	}
	
	
	private String getCPModuleEnabledFilterString()
	{
		StringBuffer result = new StringBuffer("");
		result.append(filterFragments[2]).append(HostPeer.FLAGS_COL).append("");		
		// control panel module flag bit
		result.append(BaseHost.CONTROL_PANEL_MODULE_ENABLED).append("");
		
		if(this.cpModuleEnabled.equals(true))
		{
			result.append(filterFragments[0]);
		}
		else
		{
			result.append(filterFragments[1]);
		}
		
		
		return result.toString();
	}
	
	private String getMySQLModuleEnabledFilterString()
	{
		StringBuffer result = new StringBuffer("");
		result.append(filterFragments[2]).append(HostPeer.FLAGS_COL).append("");		
		// MySQL module flag bit
		result.append(BaseHost.MYSQL_BACKUP_MODULE_ENABLED).append("");
		
		if(this.mySQLModuleEnabled.equals(true))
		{
			result.append(filterFragments[0]);
		}
		else
		{
			result.append(filterFragments[1]);
		}
		
		
		return result.toString();
	}
	
	
	private String getEnabledFilterString()
	{
		StringBuffer result = new StringBuffer("");
		result.append(filterFragments[2]).append(HostPeer.FLAGS_COL).append("");		
		// enabled flag bit
		result.append(BaseHost.ENABLED).append("");
		
		if(this.enabled.equals(true))
		{
			result.append(filterFragments[0]);
		}
		else
		{
			result.append(filterFragments[1]);
		}
		
		return result.toString();
	}
	
	/**
	 * The UUID is split into its two 64-bit halves. Each half is matched against its own column,
	 * and the halves are joined internally with fragment 3, so getFilterString treats the pair as
	 * a single criterion.
	 */
	private String getVolumeFilterString()
	{
		StringBuffer result = new StringBuffer("");
		
		result.append(HostPeer.VOLUME_ID_MOST).append(filterFragments[4]).append(volumeID.getMostSignificantBits());
		result.append(filterFragments[3]);
		result.append(HostPeer.VOLUME_ID_LEAST).append(filterFragments[4]).append(volumeID.getLeastSignificantBits());
		result.append("");
		
		return result.toString();
	}
	
	/**
	 * Every index used above resolves here: 3 joins conditions, 0 and 1 end flag conditions, and
	 * 2, 4 to 11 frame columns and sort text.
	 */
	private transient static final String[] filterFragments;
    static {
        // Each entry is unmasked on its own, and pos restarts at 0, so the key cycle starts over
        // for every string.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] fragments = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            // strings are XOR-masked with a five-byte key
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            while (pos < chars.length)
            {
                int key;
                // The key depends only on the character position modulo 5; for example, position 7
                // gives 7 % 5 = 2 and uses key 106.
                switch (pos % 5)
                {
                    case 0:
                        key = 54;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 106;
                        break;
                    case 3:
                        key = 49;
                        break;
                    default:
                        key = 33;
                        break;
                }
                // XOR with the same key is its own inverse, so the masking step applied again
                // restores the text.
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            // Interning lets equal fragments share one String instance.
            fragments[n] = new String(chars).intern();
        }
        filterFragments = fragments;
        logger = Logger.getLogger(HostsFilter.class.getName());
    }

}
