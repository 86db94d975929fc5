/*
 * Builds the HTML form of a task-run email report: start and end tags wrap a summary paragraph and
 * a five-column table with one row per run, each followed by a full-width row of its log messages
 * when it has any. Text from runs and messages is escaped before it enters the page. The finished
 * page goes into the HtmlEmail given at construction.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;

/**
 * The email report as an HTML page: a summary of the run states, then a table with one row per task
 * run followed by its log messages. A plain-text alternative is set for mail readers without HTML.
 */
public class HtmlEmailReportMsg implements EmailReportMsg {

	private static Logger logger = Logger.getLogger(HtmlEmailReportMsg.class.getName());
	/**
	 * Must match the header cells of getStartTaskListString, since the full-width rows span this
	 * many columns.
	 */
	private static final int COLUMNS = 5;

	private final HtmlEmail email;
	/**
	 * Only used to tie the debug message to its run.
	 */
	private final long taskRunID;

	public HtmlEmailReportMsg(HtmlEmail email, long taskRunID) {
		this.email = email;
		this.taskRunID = taskRunID;
	}

	public void copyEmailReportMsgToEmail(String msg) throws EmailException {
		email.setHtmlMsg(msg);
		// The text part does not carry the report; it only asks the reader to open the HTML part.
		email.setTextMsg("This report is an HTML message; open it in a mail reader that shows HTML.");
		if (logger.isDebugEnabled()) {
			logger.debug(new TaskLog4JMsg(taskRunID, "HTML report of " + msg.length() + " characters"));
		}
	}

	public String getStartMsgString() {
		return "<html><body>";
	}

	public String getEndMsgString() {
		return "</body></html>";
	}

	public String getStartTaskListString() {
		return "<table border=\"1\" cellpadding=\"3\"><tr><th>State</th><th>Host</th><th>Task</th>"
				+ "<th>Started</th><th>Ended</th></tr>";
	}

	public String getEndTaskListString() {
		return "</table>";
	}

	public String getNewLine() {
		return "<br/>";
	}

	public String getReportSummaryString(long taskRunCount, HashMap statusList, int[] runStateList) {
		StringBuffer sb = new StringBuffer("<p><b>Task runs in this report: ").append(taskRunCount).append("</b>");
		if (runStateList != null) {
			// runState is boxed to an Integer for the lookup, so counts are found only under
			// Integer keys; a missing state shows 0.
			for (int runState : runStateList) {
				Object count = statusList.get(runState);
				sb.append(getNewLine()).append(escape(StringUtils.capitalize(TaskRun.runStateToString(runState))))
						.append(": ").append(count == null ? 0 : count);
			}
		}
		return sb.append("</p>").toString();
	}

	public String taskRunToString(TaskRun run) {
		// No host ID leaves the cell blank; if the host cannot be loaded its ID is shown instead.
		String host = "";
		if (run.getHostID() != null) {
			try {
				host = run.getHost().getHostName();
			} catch (OMException e) {
				host = run.getHostID().toString();
			}
		}
		return "<tr>" + cell(StringUtils.capitalize(run.getRunStateString())) + cell(host) + cell(run.getTaskName())
				+ cell(run.getTimeStarted()) + cell(run.getTimeEnded() == null ? "-" : run.getTimeEnded()) + "</tr>";
	}

	public String taskLogMessagesToString(Collection taskLogMsgList) {
		// Null or empty lists add no row.
		if (taskLogMsgList == null || taskLogMsgList.isEmpty()) {
			return "";
		}
		StringBuffer sb = new StringBuffer("<tr><td colspan=\"" + COLUMNS + "\"><ul>");
		for (Iterator it = taskLogMsgList.iterator(); it.hasNext();) {
			TaskLogMsg msg = (TaskLogMsg) it.next();
			// ERROR, for example, shows as Error.
			sb.append("<li>").append(escape(StringUtils.capitalize(msg.getLevel().toString().toLowerCase())))
					.append(": ").append(escape(msg.getMsg())).append("</li>");
		}
		return sb.append("</ul></td></tr>").toString();
	}

	public String getErrorGettingTaskLogMessagesString() {
		return "<tr><td colspan=\"" + COLUMNS + "\">The log messages of this task run could not be read.</td></tr>";
	}

	/**
	 * String.valueOf turns a null value into the text null instead of failing.
	 */
	private static String cell(Object value) {
		return "<td>" + escape(String.valueOf(value)) + "</td>";
	}

	private static String escape(String text) {
		return StringEscapeUtils.escapeHtml(text);
	}
}
