package com.dalralin.backup.server.task;

/**
 * The email report limited to the task runs of one host, scheduled for that host.
 */
public class SendEmailReportForHostTask extends SendEmailReportTask {

	private static final long serialVersionUID = 1L;

	public void generateTaskRunFilter() {
		// The parent builds the filter first; the host restriction is added afterwards so it is
		// not overwritten.
		super.generateTaskRunFilter();
		filter.setHostID(run.getHostID());
	}

	public String getClassName() {
		return SendEmailReportForHostTask.class.getName();
	}

	/**
	 * A per-host report, not a system task.
	 */
	public boolean isSystemTask() {
		return false;
	}
}
