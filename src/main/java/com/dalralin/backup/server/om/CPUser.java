/*
 * Represents a control-panel user tied to one Host. The control server checks the password in
 * authorize and returns a CPUser whose auth result, uid, gid and user directories are copied onto
 * this object. save stores nothing, refresh reloads only the host, and every permission lookup
 * returns null. Validity also depends on the host's control panel module setting, and device use
 * is limited to partitions listed among the user directories.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

public class CPUser extends User
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(CPUser.class.getName());
    private Host host;
    private long uid;
    private long gid;
    /**
     * Stays null until authorize or setUserDirs runs; canUseDevice walks this array, so it must be
     * set first.
     */
    private CPUserDir userDirs[] = null;

    public CPUser(Host host, String cpuser) {
		// Only the login name reaches the User constructor; the two arguments after it are null.
		super(cpuser, null, null, 193);
		this.host = host;
	}

    @Override
    public boolean authorize(String password) throws ServerException {
		// The remote call comes first, so a ServerException propagates before any field of this
		// user is changed.
		CPUser cpuser = ControlServerClientFactory.getControlServerClient().authorizeCPUser(this, password);
		setAuthOK(cpuser.authOK);
		 setUid(cpuser.getUid());
		 setGid(cpuser.getGid());
		 setUserDirs(cpuser.getUserDirs());
	
		// The password is kept only after the remote result has been copied, and the return value
		// is the copied authOK.
		this.password = password;	
		return this.authOK;
    }

	@Override
	public boolean isValidUser() {
		boolean valid = super.isValidUser();
		try {
			// Can only turn the inherited result false. A KeyException from the host check also
			// makes the user invalid, with a different message.
			if(!host.getAdjustedValueForControlPanelModuleEnabled()) {
				valid = false;
				invalidUserMessage = (host.getHostName() +  decodedStrings[1]);
			}
		} catch (KeyException e) {
			valid = false;
			invalidUserMessage = decodedStrings[0];
		}
		return valid;
	}

    @Override
    public void refresh() throws OMException, OMNotFoundException {
		// Only the host is reloaded; uid, gid and userDirs keep their values from the last
		// authorize.
		this.host.refresh();
    }

    @Override
    public synchronized void save() throws OMException {
    }

    public Host getHost() {
		return this.host;
    }

    @Override
    public UserHostPermissions getPermissionsOnHost(UUID hostID) {
		// All three permission lookups return null, so callers must handle a null result for a
		// CPUser.
		return null;
    }

    @Override
    public UserUserPermissions getPermissionsOnUser(UUID userID) {
		return null;
    }

    @Override
    public UserVolumePermissions getPermissionsOnVolume(Volume volume) {
		return null;
    }

    @Override
    public boolean isCPUser() {
		return true;
    }

    @Override
    public boolean canRestoreHostFiles(UUID hostID) {
		// Restores are allowed only for the host this user belongs to.
		return this.host.getHostID().equals(hostID);
    }

    @Override
    public void updateTaskHistoryRefreshEnabledField(boolean taskHistoryRefreshEnabled) throws OMException {
        setTaskHistoryRefreshEnabled(taskHistoryRefreshEnabled);
    }

	public long getGid() {
		return gid;
	}

	public void setGid(long gid) {
		this.gid = gid;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	/**
	 * @return the userDirs
	 */
	public CPUserDir[] getUserDirs() {
		return userDirs;
	}

	/**
	 * @param userDirs the userDirs to set
	 */
	public void setUserDirs(CPUserDir[]userDirs) {
		this.userDirs = userDirs;
	}

	public boolean canUseDevice(BaseDevice partition) {
		// Devices that are not partitions are refused before any directory is checked.
		if(!partition.isPartition()) {
			return false;
		}
		for(int i=0;i<userDirs.length;i++) {
			// Compares each directory's device with the partition's device path and returns on the
			// first match.
			if(userDirs[i].getDevice().equals(partition.getDevicePath())) {
				return true;
			}
		}
		return false;
	}
	
	private static final String[] decodedStrings = decode(new String[] { "", "" });

	// XOR-decodes the obfuscated string constants with a five-value cycling key
	private static String[] decode(String[] cipherTexts) {
		// Builds a new array of the same length. The key position restarts at 0 for each string,
		// so every entry is processed independently.
		String[] strings = new String[cipherTexts.length];
		for(int j=0;j<cipherTexts.length;j++) {
			char[] c = cipherTexts[j].toCharArray();
			for(int m=0;m<c.length;m++) {
				int n = 0;
				switch(m % 5) {
				case 0:
					n = 28;
					break;
					
				case 1:
					n = 63;
					break;
	
				case 2:
					n = 108;
					break;
	
				case 3:
					n = 2;
					break;
	
				default:
					n = 66;					
					break;
				}
				c[m] = ((char)(c[m] ^ n));
			}
			String k2 = new String(c);
			k2 = k2.intern();
			strings[j] = k2;
		}
		return strings;
	}

}
