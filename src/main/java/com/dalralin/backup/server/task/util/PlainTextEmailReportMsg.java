/*
 * Turns task-run results into plain-text pieces of an emailed report: a summary block, one
 * tab-separated row per task run, and one line per log message. The calling code assembles these
 * pieces, and copyEmailReportMsgToEmail puts the finished text into the wrapped Email as its body.
 * Each fixed piece of text comes from the static strings table, and each line ends with
 * getNewLine.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

public class PlainTextEmailReportMsg implements EmailReportMsg {
	protected static final String CRLF = "";
	private Email email;

	public PlainTextEmailReportMsg(Email email){
		this.email = email;
	}
	/**
	 * Sets the whole report as the body of the Email passed to the constructor; any EmailException
	 * from commons-mail goes to the caller.
	 */
	public void copyEmailReportMsgToEmail(String msg)
			throws EmailException {
		
		this.email.setMsg(msg);
	}
	public String getEndMsgString() {
		return "";
	}
	public String getEndTaskListString() {
		return "";
	}
	public String getStartMsgString() {
		return "";
	}
	public String getNewLine() {
		return CRLF;
	}
	/**
	 * Writes the heading and the total run count, then one entry per state in runStateList. Each
	 * entry gives the capitalized state name and the count from statusList. The int state is
	 * autoboxed to an Integer key, so a state with no entry or a map with other key types appends
	 * "null". Three newlines end the block.
	 */
	public String getReportSummaryString(long taskRunCount,
			HashMap statusList, int[] runStateList) {
		StringBuffer sb = new StringBuffer();

		sb.append(strings[2]);
		
		sb.append(getNewLine());
		sb.append("\t");
		sb.append(strings[3] + taskRunCount + strings[5]);

		for (int runState : runStateList) {
			sb.append(StringUtils.capitalize(TaskRun.runStateToString(runState)) + strings[4] + statusList.get(runState)+strings[5]);
		}
		sb.append(getNewLine());
		sb.append(getNewLine());
		sb.append(getNewLine());
		return sb.toString();
	}
	public String getStartTaskListString() {
		return "";
	}
	/**
	 * A null or empty collection yields only the final newline. Every element must be a
	 * TaskLogMsg, or the cast throws ClassCastException.
	 */
	public String taskLogMessagesToString(Collection taskLogMsgList) {
		StringBuffer buf = new StringBuffer();
		if (taskLogMsgList != null && taskLogMsgList.isEmpty() == false) {
			Iterator it = taskLogMsgList.iterator();
			while (it.hasNext()) {
				TaskLogMsg msg = (TaskLogMsg) it.next();
				buf.append(strings[7]);
				buf.append(StringUtils.capitalize(msg.getLevel().toString()));
				buf.append(strings[6]);
				buf.append(msg.getMsg());
				buf.append(getNewLine());
			}
		}
		buf.append(getNewLine());
		return buf.toString();
	}
	/**
	 * Builds one row with these tab-separated columns: capitalized state, host, task name, start
	 * time and end time. A run with no host ID gets a fixed text in the host column.
	 */
	public String taskRunToString(TaskRun run) {
		StringBuffer sb = new StringBuffer();
		sb.append(StringUtils.capitalize(run.getRunStateString()));
		sb.append("\t");
		try {
			if (run.getHostID() != null) {
				sb.append(run.getHost().getHostName());
			} else {
				sb.append("");
			}

		} catch (OMException e) {
			sb.append("").append(run.getHostID())
					.append("");
		}
		sb.append("\t");

		sb.append(run.getTaskName());
		sb.append("\t");

		sb.append(run.getTimeStarted());
		sb.append("\t");
		// A run that has not ended gets a fixed text in place of the end time.
		if (run.getTimeEnded() == null) {
			sb.append(strings[1]);
		} else {
			sb.append(run.getTimeEnded());
		}

		sb.append("\t");
		sb.append(getNewLine());

		return sb.toString();
	}
	public String getErrorGettingTaskLogMessagesString() {
		return strings[0] + getNewLine();
	}
	
	private static final String[] strings;
	
	static {
		String[] threadSafeStrings = new String[8];
		
		threadSafeStrings[0]="";
		threadSafeStrings[1]="";
		threadSafeStrings[2]="";
		threadSafeStrings[3]="";
		threadSafeStrings[4]="";
		threadSafeStrings[5]="";
		threadSafeStrings[6]="";
		threadSafeStrings[7]="";
		strings = threadSafeStrings;
	}
}
