/*
 * Builds SQL text for selecting and ordering user rows from a set of optional criteria. Username
 * and email criteria take part whenever they are non-null. Each permission flag takes part only
 * when its paired use flag is true, which lets a caller filter on a flag being false as well as
 * true. getFilterString joins the chosen clauses in a fixed order; each flag clause is built by
 * getFlagFilterString from a BaseUser constant and the UserPeer flags column. getOrderByString
 * separately yields the ordering clause, and all literal SQL pieces come from the sqlFragments
 * table, filled once by the static initializer before any instance exists.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class UsersFilter implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * Text criteria: null means no clause, while any non-null value, even an empty one, produces a
	 * clause.
	 */
	private String username = null;
	private String email = null;
	/**
	 * Each flag value is paired with the use flag after it; the value is read only when its use
	 * flag is true, so setting a value alone adds no clause.
	 */
	private Boolean enabled = null;
	private Boolean useEnabled = false;
	private Boolean superUser = null;
	private Boolean useSuperUser = false;
	private Boolean canAddHost = null;
	private Boolean useCanAddHost = false;
	private Boolean canAddUser = null;
	private Boolean useCanAddUser = false;
	private Boolean canChangePass = null;
	private Boolean useCanChangePass = false;
	private Boolean mustChangePass = null;
	private Boolean useMustChangePass = false;
	
	/**
	 * Only held for getUser and setUser; no method here reads it when building SQL.
	 */
	private User user = null;
	
	private static transient Logger logger = Logger.getLogger(UsersFilter.class.getName());

	/**
	 * Column codes read by getOrderByString; only these two are mapped to a column name.
	 */
	public static final int ORDER_BY_USER_NAME = 0;
	public static final int ORDER_BY_EMAIL = 1;
	
	/**
	 * getOrderByString tests only for ORDER_DESC, so any other value takes the same branch as
	 * ORDER_ASC.
	 */
	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;

	
	private int orderByCol = ORDER_BY_USER_NAME;
	private int orderByDir = ORDER_ASC;

	/**
	 * Indexed SQL pieces shared by every instance; the methods below pick them by position, so
	 * reordering the array changes every generated string.
	 */
	private static final String[] sqlFragments;

	// the fragments are stored XOR-masked and unmasked once at class load
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		int[] key = { 36, 101, 19, 30, 24 };
		sqlFragments = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Character j is XORed with key[j % 5], cycling through the five key values; for
				// example the character at index 7 uses key[2].
				chars[j] = (char) (chars[j] ^ key[j % key.length]);
			}
			// Interned so that equal fragments share one String instance.
			sqlFragments[i] = new String(chars).intern();
		}
	}

	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getSuperUser() {
		return superUser;
	}

	public void setSuperUser(Boolean superUser) {
		this.superUser = superUser;
	}

	public Boolean getCanAddHost() {
		return canAddHost;
	}

	public void setCanAddHost(Boolean canAddHost) {
		this.canAddHost = canAddHost;
	}

	public Boolean getCanAddUser() {
		return canAddUser;
	}

	public void setCanAddUser(Boolean canAddUser) {
		this.canAddUser = canAddUser;
	}

	public Boolean getCanChangePass() {
		return canChangePass;
	}

	public void setCanChangePass(Boolean canChangePass) {
		this.canChangePass = canChangePass;
	}

	public Boolean getMustChangePass() {
		return mustChangePass;
	}

	public void setMustChangePass(Boolean mustChangePass) {
		this.mustChangePass = mustChangePass;
	}

	public int getOrderByCol() {
		return orderByCol;
	}

	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}

	public int getOrderByDir() {
		return orderByDir;
	}

	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}

	/**
	 * Fragment 6 is placed before a clause only when the buffer already holds text, so it sits
	 * between clauses and never leads. With no active criteria the result is the empty string. For
	 * example, with a username set and useEnabled true, the result is the username clause, then
	 * fragment 6, then the enabled clause.
	 */
	public String getFilterString(){
		StringBuffer retval = new StringBuffer("");
		
		
		if (this.username != null) {
			retval.append(getUsernameFilterString());
		}
		
		
		if (this.email != null) {
			if (!retval.toString().equals("")) {
				retval.append(sqlFragments[6]);
			}
			retval.append(getEmailFilterString());
		}
		
		// From here on, each flag is gated by its use flag, not by a null check. The matching
		// value is unboxed to boolean when passed on, so it must be non-null whenever its use flag
		// is true.
		if (useEnabled) {
			if (!retval.toString().equals("")) {
				retval.append(sqlFragments[6]);
			}
			retval.append(getEnabledFilterString());
		}
		if (this.useSuperUser) {
			if (!retval.toString().equals("")) {
				retval.append(sqlFragments[6]);
			}
			retval.append(getSuperUserFilterString());
		}
		
		if (this.useCanAddHost) {
			if (!retval.toString().equals("")) {
				retval.append(sqlFragments[6]);
			}
			retval.append(getCanAddHostFilterString());
		}
		
		if (this.useCanAddUser) {
			if (!retval.toString().equals("")) {
				retval.append(sqlFragments[6]);
			}
			retval.append(getCanAddUserFilterString());
		}
		
		if (this.useCanChangePass) {
			if (!retval.toString().equals("")) {
				retval.append(sqlFragments[6]);
			}
			retval.append(getCanChangePassFilterString());
		}
		
		if (this.useMustChangePass) {
			if (!retval.toString().equals("")) {
				retval.append(sqlFragments[6]);
			}
			retval.append(getMustChangePassFilterString());
		}
		return retval.toString();
	}
		
	
	protected String getMustChangePassFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL, BaseUser.MUST_CHANGE_PASSWORD, mustChangePass);
	}

	protected String getCanChangePassFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL, BaseUser.CAN_CHANGE_PASSWORD, canChangePass);
	}

	protected String getCanAddUserFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL, BaseUser.CAN_ADD_USER, canAddUser);
	}

	protected String getCanAddHostFilterString() {
		// Unlike the other flags, a null canAddHost is read as false through Boolean.TRUE.equals
		// instead of being unboxed.
		return getFlagFilterString(UserPeer.FLAGS_COL, BaseUser.CAN_ADD_HOST, Boolean.TRUE.equals(canAddHost));
	}

	protected String getSuperUserFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL, BaseUser.SUPER_USER, superUser);
	}

	protected String getEnabledFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL, BaseUser.ENABLED, enabled);
	}

	protected String getEmailFilterString() {
		
		// The clause is laid out as fragment 2, the email column, fragment 0, the value, then
		// fragment 1. The value is upper-cased and then passed through escapeSql, which doubles
		// single quotes. email must be non-null, which getFilterString checks before calling.
		StringBuffer retval = new StringBuffer(sqlFragments[2]);
		
		retval.append(UserPeer.EMAIL_ADDRESS_COL).append(sqlFragments[0]).append(StringEscapeUtils.escapeSql(email.toUpperCase())).append(sqlFragments[1]);
		return retval.toString();
	}

	private Object getUsernameFilterString() {
		
		// Same layout as the email clause, but on the username column. The declared return type is
		// Object, though the value is always a String, which StringBuffer.append accepts.
		StringBuffer retval = new StringBuffer(sqlFragments[2]);
		retval.append(UserPeer.USERNAME_COL).append(sqlFragments[0]).append(StringEscapeUtils.escapeSql(username.toUpperCase())).append(sqlFragments[1]);
		return retval.toString();
	}


	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public String getOrderByString(){
		// The result starts with fragment 4, followed by the chosen column and a space, then
		// fragment 3 for ORDER_DESC or fragment 5 otherwise.
		StringBuffer retval = new StringBuffer(sqlFragments[4]);
		String orderByCol = null;
		switch(this.orderByCol){
			case ORDER_BY_USER_NAME:
				orderByCol = UserPeer.USERNAME_COL;
				break;
			case ORDER_BY_EMAIL:
				orderByCol = UserPeer.EMAIL_ADDRESS_COL;
				break;
		}
		// For a column code other than the two constants, no case matches, the local stays null
		// and StringBuffer appends the text null.
		retval.append(orderByCol).append(" "); 
		if(this.orderByDir == ORDER_DESC){
			retval.append(sqlFragments[3]);
		}else{
			retval.append(sqlFragments[5]);
		}
		return retval.toString();
	}
	
	/**
	 * The clause is fragment 7, the column name, then the flag's int value, then fragment 9 when
	 * enabled is true or fragment 8 when it is false.
	 */
	protected String getFlagFilterString (String colName, int flag, boolean enabled) {
		StringBuffer result = new StringBuffer("");

		result.append(sqlFragments[7]).append(colName).append("");
		result.append(flag).append("");
		if (enabled) {
			result.append(sqlFragments[9]);
		} else {
			result.append(sqlFragments[8]);
		}

		return result.toString();
	}
	public Boolean useEnabled() {
		return useEnabled;
	}
	/**
	 * Use flags default to false; set one to true to include its clause. Do not set them to null,
	 * since getFilterString unboxes them in its if tests.
	 */
	public void setUseEnabled(Boolean useEnabled) {
		this.useEnabled = useEnabled;
	}
	public Boolean useSuperUser() {
		return useSuperUser;
	}
	public void setUseSuperUser(Boolean useSuperUser) {
		this.useSuperUser = useSuperUser;
	}
	public Boolean useCanAddHost() {
		return useCanAddHost;
	}
	public void setUseCanAddHost(Boolean useCanAddHost) {
		this.useCanAddHost = useCanAddHost;
	}
	public Boolean useCanAddUser() {
		return useCanAddUser;
	}
	public void setUseCanAddUser(Boolean useCanAddUser) {
		this.useCanAddUser = useCanAddUser;
	}
	public Boolean useCanChangePass() {
		return useCanChangePass;
	}
	public void setUseCanChangePass(Boolean useCanChangePass) {
		this.useCanChangePass = useCanChangePass;
	}
	public Boolean useMustChangePass() {
		return useMustChangePass;
	}
	public void setUseMustChangePass(Boolean useMustChangePass) {
		this.useMustChangePass = useMustChangePass;
	}

}
