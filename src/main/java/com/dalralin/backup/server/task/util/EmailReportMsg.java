package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.mail.EmailException;

/**
 * The pieces of an email report of task runs in one format (plain text or HTML); SendEmailReportTask
 * puts them together and copies the result into the email.
 */
public interface EmailReportMsg {

	/**
	 * Receives the report put together from the other pieces.
	 */
	void copyEmailReportMsgToEmail(String msg) throws EmailException;

	String getStartMsgString();

	String getEndMsgString();

	String getStartTaskListString();

	String getEndTaskListString();

	String getNewLine();

	/**
	 * statusList maps a run state to its count; runStateList gives the states to show and their
	 * order.
	 */
	String getReportSummaryString(long taskRunCount, HashMap statusList, int[] runStateList);

	String taskRunToString(TaskRun run);

	String taskLogMessagesToString(Collection taskLogMsgList);

	String getErrorGettingTaskLogMessagesString();
}
