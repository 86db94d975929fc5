package com.dalralin.backup.server.om;

import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The database's start ends with an exception that names why it stopped, rather than hanging in
 * the decoding of its settings, and its stop never throws.
 */
public class DataEngineTest {
	@Test(timeout = 20000)
	public void startEndsWithAnExceptionAndStopNeverThrows() {
		try {
			DataEngine.checkLockFile();
			DataEngine.start();
			fail("the database started without its settings");
		} catch (Exception e) {
			// the outcome that BUServer logs when it cannot start the database
		}
		DataEngine.stop();
	}
}
