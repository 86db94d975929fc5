package com.dalralin.backup.server.filelayer;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/** Logs the blocks a reader or writer handled, at debug level, at most max of them. */
public class BlockLogger {
	private BlockLogger() {
	}

	public static void logBlocks(Collection blocks, Logger logger, int max) {
		// Returns before iterating when debug logging is off, so large collections cost nothing.
		if (blocks == null || !logger.isDebugEnabled()) {
			return;
		}
		int n = 0;
		for (Iterator i = blocks.iterator(); i.hasNext() && n < max; n++) {
			logger.debug("  " + i.next());
		}
		// Example: with 120 blocks and max 100, it logs 100 lines and then "... and 20 more".
		if (blocks.size() > max) {
			logger.debug("  ... and " + (blocks.size() - max) + " more");
		}
	}
}
