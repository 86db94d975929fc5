/*
 * Restore task page built on BaseRestorePage that supplies its own transaction type and clears
 * storagePool before the base validation runs.
 */
package com.dalralin.backup.server.web.restore;

import com.dalralin.util.web.WebException;

import org.apache.log4j.Logger;

public class RestoreTaskPage extends BaseRestorePage {

	private static Logger log = Logger.getLogger(RestoreTaskPage.class
			.getName());

	/**
	 * Returned by getTransactionType to identify this page's transaction.
	 */
	public static final String transactionType;

	// The transaction type is stored XOR-encoded and decoded at class load.
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 64;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 33;
				break;
			case 3:
				key = 43;
				break;
			default:
				key = 119;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		transactionType = new String(chars).intern();
	}

	@Override
	public String getTransactionType() {
		return transactionType;
	}
	
	@Override
	public String getSummary()
	{
		return super.getSummary();
	}

	@Override
	protected void validateOptions() throws WebException {
		// Cleared first so the base validation never sees a storage pool left over from an earlier
		// use.
		storagePool = null;
		super.validateOptions();
	}

	@Override
	public void recycle() throws Exception {
		super.recycle();
	}

}
