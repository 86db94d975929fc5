/*
 * Assembles an HTML task report from HtmlEmailReportMsg's pieces in report order: the list start,
 * one row per task run, the log messages and the list end, then the summary and the message start
 * inserted in front and the message end appended. The assertions check the summary counts, and
 * that each run's row shows its task name, its start time and "-" for a run with no end time. They
 * also check that log text is HTML-escaped. The raw HashMap holds counts keyed by run state; WARN
 * is in the order array but absent from the map and must show as 0.
 */
package com.dalralin.backup.server.task.util;

import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.EchoTestTask;
import com.dalralin.backup.server.task.LogCleanupTask;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Level;
import org.junit.Test;

public class HtmlEmailReportMsgTest {

	@Test
	public void theReportListsEachRunWithItsCountAndEscapedMessages() throws Exception {
		TaskRun ok = new TaskRun(new EchoTestTask(), "echo", TaskRun.STATE_FINISHED, "done");
		ok.setTimeEnded(new Date());
		TaskRun failed = new TaskRun(new LogCleanupTask(), "cleanup", TaskRun.STATE_ERROR, "failed");
		HashMap counts = new HashMap();
		counts.put(TaskRun.STATE_FINISHED, 1L);
		counts.put(TaskRun.STATE_ERROR, 1L);

		HtmlEmailReportMsg report = new HtmlEmailReportMsg(new HtmlEmail(), 1L);
		StringBuffer msg = new StringBuffer(report.getStartTaskListString());
		msg.append(report.taskRunToString(ok));
		msg.append(report.taskRunToString(failed));
		msg.append(report.taskLogMessagesToString(Arrays.asList(new TaskLogMsg(Level.ERROR_INT, "disk <sda> is full"))));
		msg.append(report.getEndTaskListString());
		msg.insert(0, report.getReportSummaryString(2, counts, new int[] { TaskRun.STATE_FINISHED,
				TaskRun.STATE_ERROR, TaskRun.STATE_WARN }));
		msg.insert(0, report.getStartMsgString()).append(report.getEndMsgString());
		String html = msg.toString();

		assertTrue(html.startsWith("<html>") && html.endsWith("</html>"));
		assertTrue(html.contains("Task runs in this report: 2"));
		assertTrue(html.contains("Finished: 1") && html.contains("Error: 1") && html.contains("Warning: 0"));
		assertTrue(html.contains("<td>" + EchoTestTask.NAME + "</td>"));
		assertTrue(html.contains("<td>" + LogCleanupTask.NAME + "</td><td>" + failed.getTimeStarted() + "</td><td>-</td>"));
		assertTrue(html.contains("<li>Error: disk &lt;sda&gt; is full</li>"));
		// The finished HTML is copied into the HtmlEmail given at construction; the test only
		// requires that this does not throw.
		report.copyEmailReportMsgToEmail(html);
	}
}
