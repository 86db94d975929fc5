/*
 * Holds optional volume search criteria and turns them into SQL text. getFilterString builds a
 * condition from the criteria that are set, and getOrderByString builds the sort clause. The name
 * and storage pool take part only when non-null, and the control-panel flag only when
 * useCpModuleEnabled is true. The parts are joined with messages[6]. Column names come from
 * VolumePeer, and the literal pieces come from the messages table filled in the static block.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class VolumesFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String volumeName = null;
    private UUID storagePoolID = null;
    /**
     * Must be non-null whenever useCpModuleEnabled is true, because the flag condition calls
     * equals on it.
     */
    private Boolean cpModuleEnabled = null;
    /**
     * getFilterString unboxes this value, so it must not be null when the filter is built.
     */
    private Boolean useCpModuleEnabled = false;
    private User user = null;
    /**
     * ORDER_BY_VOLUME_NAME and ORDER_ASC share the value 0, so a new filter sorts by volume name
     * ascending.
     */
    public final static int ORDER_BY_VOLUME_NAME = 0;
    public final static int ORDER_ASC = 0;
    public final static int ORDER_DESC = 1;
    private int orderByCol = ORDER_BY_VOLUME_NAME;
    private int orderByDir = ORDER_ASC;

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public UUID getStoragePoolID() {
        return storagePoolID;
    }

    public void setStoragePoolID(UUID storagePoolID) {
        this.storagePoolID = storagePoolID;
    }

    public Boolean getCpModuleEnabled() {
        return cpModuleEnabled;
    }

    public void setCpModuleEnabled(Boolean cpModuleEnabled) {
        this.cpModuleEnabled = cpModuleEnabled;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getOrderByCol() {
        return orderByCol;
    }

    public void setOrderByCol(int orderByCol) {
        this.orderByCol = orderByCol;
    }

    // /////////////////////////////////////// UTIL
    // ////////////////////////////////////

    public String getFilterString() {
        StringBuffer filter = new StringBuffer("");
        if (volumeName != null) filter.append(getVolumeNameFilterString());
        if (storagePoolID != null) {
            // The separator is added only after an earlier part, so the result never starts with
            // it. A filter with only a pool ID yields just the pool condition.
            if (!filter.toString().equals("")) filter.append(messages[6]);
            filter.append(getStoragePoolIDFilterString());
        }
        if (useCpModuleEnabled) {
            if (!filter.toString().equals("")) filter.append(messages[6]);
            filter.append(getCPModuleEnabledFilterString());
        }
        return filter.toString();
    }

    private String getCPModuleEnabledFilterString() {
        StringBuffer filter = new StringBuffer("");
        // Builds a test on FLAGS_COL against CONTROL_PANEL_MODULE_ENABLED. True picks messages[5],
        // and false picks messages[3].
        filter.append(messages[4]).append(VolumePeer.FLAGS_COL).append("");
        filter.append(BaseVolume.CONTROL_PANEL_MODULE_ENABLED).append("");
        if (cpModuleEnabled.equals(true)) filter.append(messages[5]);
        else filter.append(messages[3]);
        return filter.toString();
    }

    private String getStoragePoolIDFilterString() {
        StringBuffer filter = new StringBuffer("");
        // The pool UUID is stored as two long columns, and each is compared with messages[7]. The
        // values are numeric, so no escaping is applied.
        filter.append(VolumePeer.STORAGE_POOL_ID_MOST_COL).append(messages[7]).append(storagePoolID.getMostSignificantBits());
        filter.append(messages[6]);
        filter.append(VolumePeer.STORAGE_POOL_ID_LEAST_COL).append(messages[7]).append(storagePoolID.getLeastSignificantBits());
        filter.append("");
        return filter.toString();
    }

    private String getVolumeNameFilterString() {
        StringBuffer filter = new StringBuffer(messages[10]);
        // The name is uppercased before escapeSql doubles any single quotes. It is then wrapped
        // between messages[8] and messages[9].
        filter.append(VolumePeer.VOLUME_NAME_COL).append(messages[8]).append(StringEscapeUtils.escapeSql(volumeName.toUpperCase())).append(messages[9]);
        return filter.toString();
    }

    public String getOrderByString() {
        StringBuffer orderBy = new StringBuffer(messages[1]);
        String orderCol = null;
        // Only ORDER_BY_VOLUME_NAME maps to a column.
        switch (orderByCol) {
            case ORDER_BY_VOLUME_NAME:
                orderCol = VolumePeer.VOLUME_NAME_COL;
                break;
            default:
                break;
        }
        // ORDER_DESC selects messages[0]. Any other direction value, not just ORDER_ASC, selects
        // messages[2].
        orderBy.append(orderCol).append(" ").append((orderByDir == ORDER_DESC ? messages[0] : messages[2]));
        return orderBy.toString();
    }

    public Boolean useCpModuleEnabled() {
        return useCpModuleEnabled;
    }

    public void setUseCpModuleEnabled(Boolean useCpModuleEnabled) {
        this.useCpModuleEnabled = useCpModuleEnabled;
    }

    public int getOrderByDir() {
        return orderByDir;
    }

    public void setOrderByDir(int orderByDir) {
        this.orderByDir = orderByDir;
    }

    // Decodes an obfuscated string constant with a repeating five-value xor key.
    private static String decodeString(char[] in) {
        // Changes the passed array in place and interns the resulting string.
        char[] tmp = in;
        for (int i = 0; i < tmp.length; i++)
            tmp[i] ^= (i % 5 == 0 ? 106 : (i % 5 == 1 ? 5 : (i % 5 == 2 ? 56 : (i % 5 == 3 ? 17 : 69))));
        return (new String(tmp)).intern();
    }

    private static final String[] messages;
    static {
        // Eleven entries are filled by position. The filter and order methods refer to them by
        // index, so their order must stay fixed.
        String[] msgs = new String[11];
        msgs[0] = decodeString("".toCharArray());
        msgs[1] = decodeString("".toCharArray());
        msgs[2] = decodeString("".toCharArray());
        msgs[3] = decodeString("".toCharArray());
        msgs[4] = decodeString("".toCharArray());
        msgs[5] = decodeString("".toCharArray());
        msgs[6] = decodeString("".toCharArray());
        msgs[7] = decodeString("".toCharArray());
        msgs[8] = decodeString("".toCharArray());
        msgs[9] = decodeString("".toCharArray());
        msgs[10] = decodeString("".toCharArray());
        messages = msgs;
    }
}
