package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.HostInitTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.screens.base.BackupObjectScreen;
import com.dalralin.backup.server.web.util.taskutil.TaskUtil;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import org.apache.log4j.Logger;

/**
 *  The task screen of a host (the request's hostID): for a task type of TaskUtil.TYPES it puts the
 *  options of a new task on the page or, when the form is submitted, checks them and saves the task
 *  as a scheduled task of the host (a type that must be saved) or runs it now. The type hostInit
 *  runs HostInitTask for the host.
 */
public class TaskScreen extends BackupObjectScreen {
	private static Logger log = Logger.getLogger(TaskScreen.class.getName());

	/** The parameter that names the task type. */
	public static final String TASK_TYPE = "taskType";
	/** The parameter that submits the task's options. */
	public static final String SUBMIT = "submit";
	/** The task type that initialises the host. */
	public static final String HOST_INIT = "hostInit";

	@Override
	public String getName() {
		return "TaskScreen";
	}

	@Override
	public void execute(WebRequestContext ctx) throws WebException, InvalidUserException {
		processRequest(ctx);
		String type = attributes.getString(TASK_TYPE);
		TaskUtil.Factory factory = TaskUtil.TYPES.get(type);
		// hostInit has no factory. Any other unknown type is only recorded here, and checkErrors
		// below throws it after prepareView.
		if (factory == null && !HOST_INIT.equals(type)) {
			ErrorMessages.addError(TASK_TYPE, "No task type " + type);
		}
		setAllowEdit(false);
		prepareView();
		checkErrors();
		// A null factory gets this far only for hostInit.
		if (factory == null) {
			// hostInit is checked against HostInitTask's own permissions, not through TaskUtil.
			if (!AccessRights.hasAnyOfThesePermissionsOnHost(host, HostInitTask.REQUIRED_PERMISSIONS)) {
				throw new InvalidUserException(AccessRights.getUsername() + " may not initialise host " + host.getHostName());
			}
			runNow(new HostInitTask());
			return;
		}
		TaskUtil util = factory.create(type, AccessRights, host, this, ctx);
		if (!util.isAllowed()) {
			throw new InvalidUserException(AccessRights.getUsername() + " may not run " + type + " tasks on host "
					+ host.getHostName());
		}
		util.validateTaskIsPossible();
		// This runs outside the try, so a task that is not possible propagates as an error instead
		// of being shown as a validation error of the form.
		checkErrors();
		if (attributes.getBoolean(SUBMIT)) {
			try {
				// checkErrors after each step keeps a later step from running on invalid options.
				// A WebDisplayErrorException here is caught, and the template below is still set
				// up.
				util.validateTask(true);
				checkErrors();
				Task task = util.getTask();
				checkErrors();
				if (util.isMustSaveTask()) {
					save(task);
				} else {
					runNow(task);
				}
				// The options go on the page only after a successful save or run.
				util.putTaskOptionsForTask(task);
			} catch (WebDisplayErrorException e) {
				ctx.setValidationErrors(true);
			}
		} else {
			// First view, with no submit: the form shows the defaults.
			util.putDefaultTaskOptions();
		}
		// Runs on every path that reaches here, including after validation errors were caught.
		util.initTemplateForTask();
		attributes.put("optionsTemplate", util.getTaskOptionTemplateName());
	}

	private void checkErrors() throws WebDisplayErrorException {
		if (!ErrorMessages.isEmpty()) {
			throw new WebDisplayErrorException(ErrorMessages.toString());
		}
	}

	/**
	 *  Saves the task as a weekly scheduled task of the host.
	 */
	private void save(Task task) throws WebException {
		// The schedule is always the default weekly one. The form's options do not set it.
		ScheduledTask scheduledTask = new ScheduledTask(task.getTaskName(), host, task,
				ScheduledTask.createDefaultWeeklyRecurrence(), true);
		// Both fields are set because the task is always new here.
		scheduledTask.setCreatedBy(AccessRights.getUsername());
		scheduledTask.setLastEditedBy(AccessRights.getUsername());
		try {
			scheduledTask.save();
		} catch (OMException e) {
			throw new WebException("Could not save the task " + task.getTaskName() + " of host " + host.getHostName()
					+ ": " + e.getMessage(), e);
		}
	}

	/**
	 *  Submits the task to run now on the host; the page gets the id of its task run.
	 */
	private void runNow(Task task) throws WebException {
		try {
			// Unlike BaseScheduledTaskApi.runNow, neither a scheduled task nor a passphrase is
			// passed.
			attributes.put("taskRunID", CrontabClientFactory.getCrontabClient().newTask(host, task, null,
					AccessRights.getUsername(), null));
		} catch (CronException e) {
			log.error("Could not run the task " + task.getTaskName() + " on host " + host.getHostName(), e);
			throw new WebException("Could not run the task " + task.getTaskName() + ": " + e.getMessage(), e);
		}
	}
}
