/*
 * Checks that the report task's text form shows the SMTP user name but not the password, and that
 * a run started with no scheduled task behind it still yields a subject ending in its formatted
 * start time.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.Rb;

import org.junit.Test;

public class SendEmailReportTaskTest {
	@Test
	public void theTaskAsTextLeavesOutTheSmtpPassword() {
		SendEmailReportTask task = new SendEmailReportTask();
		task.setSmtpUsername("mailer");
		task.setSmtpPassword("pa55word");
		String text = task.toString();
		assertTrue(text.contains("mailer"));
		assertFalse(text.contains("pa55word"));
	}

	@Test
	public void aRunStartedWithoutAScheduledTaskStillGetsASubject() {
		SendEmailReportTask task = new SendEmailReportTask();
		TaskRun run = new TaskRun(task, "report", TaskRun.STATE_STARTED, "");
		task.setTaskRun(run);
		assertTrue(task.generateEmailSubject().endsWith(Rb.Rb().format(run.getTimeStarted())));
	}
}
