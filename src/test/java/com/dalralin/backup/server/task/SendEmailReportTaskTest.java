package com.dalralin.backup.server.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
}
