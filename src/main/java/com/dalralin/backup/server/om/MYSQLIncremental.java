/*
 * Represents the MySQL dump of one instance within an Incremental and builds its file name from
 * the parent incremental and the MySQL instance ID. The status is held only in memory, and
 * FILE_SUB_EXT is unmasked once at class load.
 */
package com.dalralin.backup.server.om;

public class MYSQLIncremental extends BaseMYSQLIncremental {

	private static final long serialVersionUID = 1L;
	
	public static final String DOT_CHAR = "";
	
	public static final String FILE_SUB_EXT;
	
	public static final long STATUS_COMPLEATE          = 0; 

	/**
	 * Being transient, status is not serialized; after deserialization it holds the default 0,
	 * which equals STATUS_COMPLEATE.
	 */
	private transient long status = STATUS_COMPLEATE;
	
	protected MYSQLIncremental() {
		super();
	}

	public MYSQLIncremental(MYSQLInstance pmysqlInstance,	Incremental pincremental) {
		super(pmysqlInstance, pincremental);
	}

	/**
	 * Extends the Incremental.getFileName pattern with two more DOT_CHAR-separated parts: the
	 * MySQL instance ID and FILE_SUB_EXT.
	 */
	public String getFileName()
	{
		StringBuffer buffer = new StringBuffer(getIncremental().getStorageDevName());
		buffer.append(DOT_CHAR).append(getIncremental().getIncrementalID());
		buffer.append(DOT_CHAR).append(this.getMysqlInstance().getMysqlInstanceID().toString());
		buffer.append(DOT_CHAR).append(FILE_SUB_EXT);		
		return buffer.toString();
	}

	
	
	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}
	
    static {
        // string is XOR-masked with a five-byte key
        char[] chars = "".toCharArray();
        int pos = 0;
        // The key cycle restarts at position 0 and repeats every five characters.
        while (pos < chars.length)
        {
            int key;
            switch (pos % 5)
            {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
            pos++;
        }
        // Assigned once here, so FILE_SUB_EXT is ready before any getFileName call.
        FILE_SUB_EXT = new String(chars).intern();
    }
}
