package com.dalralin.backup.server.task.log;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stores every TaskLog4JMsg logged through log4j in the log of its task run (level, time, text), so
 * the task history and the email reports show it. BUServer adds it to the root logger.
 */
public class TaskLogAppender extends AppenderSkeleton {

	protected void append(LoggingEvent event) {
		// Other messages are ignored here and only reach the other appenders.
		if (!(event.getMessage() instanceof TaskLog4JMsg)) {
			return;
		}
		TaskLog4JMsg msg = (TaskLog4JMsg) event.getMessage();
		if (msg.getTaskRunID() == -1) {
			return;
		}
		try {
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(msg.getTaskRunID(),
					event.getLevel().toInt(), event.getTimeStamp(), msg.toString());
		} catch (Exception e) {
			// A storage failure goes to the error handler instead of being thrown, so the code
			// that logged does not see it.
			errorHandler.error("Cannot store the log message of task run " + msg.getTaskRunID(), e,
					ErrorCode.WRITE_FAILURE, event);
		}
	}

	public void close() {
		closed = true;
	}

	/**
	 * No layout is used: the message text is stored as is.
	 */
	public boolean requiresLayout() {
		return false;
	}
}
