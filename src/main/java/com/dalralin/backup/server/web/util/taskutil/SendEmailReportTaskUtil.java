/*
 * Binds the email-report task form to a SendEmailReportTask. validateTask reads each request
 * parameter into a field and records any error under that parameter's name. getTask then copies
 * those fields onto a new or reused task, so it must run after validation. putTaskOptionsForTask
 * does the reverse, writing a saved task's settings back into the parameters for editing.
 * initTemplateForTask adds the select boxes to the page attributes. Parameter names, error keys
 * and the template name all come from the static strings table.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.backup.server.web.taskhistory.TaskRunFilterScreen;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class SendEmailReportTaskUtil extends TaskUtil {

	/**
	 * Only these log4j thresholds are offered in the log-level box and accepted by
	 * validateLogLevels; any other submitted value is an error.
	 */
	protected static final int ALLOWED_THRESHOLDS[] = { Level.WARN_INT,
														Level.ERROR_INT
	};

	// No run states are offered for filtering
	protected static final int ALLOWED_RUN_STATES[] = {};

	/**
	 * Created by getTask on first use or supplied through setTask, then reused, so getTask updates
	 * the same object on later calls.
	 */
	protected SendEmailReportTask task;

	protected String fromEmailAddress;
	protected String[] emailAddresses;
	protected boolean sendEmailEvenIfNoNotifications;
	protected String smtpHost;
	protected int smtpPort;
	protected boolean isHtmlEmail;
	/**
	 * Null after validation when the submission counts as selecting every offered choice, meaning
	 * no filtering.
	 */
	protected int[] runStates;
	protected String[] taskTypes;
	/**
	 * Set only when log-level filtering is enabled and the threshold is valid; otherwise it keeps
	 * its previous value, which is null on a new instance.
	 */
	protected int[] logLevels;
	protected boolean smtpAuthRequired;
	protected String smtpUsername;
	protected String smtpPassword;

	public SendEmailReportTaskUtil(String name, User user,
			Host host, PageData data, WebRequestContext context) {
		super(name, user, host, data, context);
	}

	@SuppressWarnings("static-access")
	@Override
	protected int[] getRequiredPermissions() {
		return SendEmailReportTask.REQUIRED_PERMISSIONS;
	}

	/**
	 * Every validator runs even after an earlier one fails, so all form errors are collected in
	 * one pass; the full flag is not used.
	 */
	@Override
	public void validateTask(boolean full) throws WebException,
			WebDisplayErrorException {

		validateFromEmailAddress();
		validateEmailAddressList();
		validateIsHtmlEmail();
		validateSendEmailEvenIfNoNotifications();
		validateSmtpHost();
		validateSmtpPort();
		validateSmtpAuth();
		validateRunStates();
		validateTaskTypes();
		validateLogLevels();
	}

	/**
	 * Trimming makes a whitespace-only address an error, but the field keeps the untrimmed value.
	 */
	protected void validateFromEmailAddress() {
		fromEmailAddress = this.params.getString(strings[5], null);
		if (fromEmailAddress == null || fromEmailAddress.trim().isEmpty()) {
			this.errors.addError(strings[5], strings[4]);
		}
	}

	/**
	 * A missing parameter records an error and returns before emailAddresses is assigned, so the
	 * field keeps any earlier value.
	 */
	protected void validateEmailAddressList() {
		String list = this.params.getString(strings[17], null);
		if (list == null) {
			this.errors.addError(strings[17],
					strings[18]);
			return;
		}
		emailAddresses = list.split("");
	}

	protected void validateSendEmailEvenIfNoNotifications() {
		this.sendEmailEvenIfNoNotifications = this.params
				.getBoolean(strings[13]);
	}

	protected void validateIsHtmlEmail() {
		this.isHtmlEmail = this.params.getBoolean(strings[6]);
	}

	protected void validateSmtpHost() {
		smtpHost = this.params.getString(strings[19], null);
		if (smtpHost == null || smtpHost.trim().isEmpty()) {
			this.errors.addError(strings[19],
					strings[20]);
		}
	}

	/**
	 * The -1 default stands for an absent value and becomes port 25; an explicit -1 is treated the
	 * same way. Other values must lie in 1..65535: 587 passes, while 0 or 70000 record an error
	 * but stay in the field.
	 */
	protected void validateSmtpPort() {
		smtpPort = this.params.getInt(strings[22], -1);
		if (smtpPort == -1) {
			smtpPort = 25;
		} else {
			if (smtpPort < 1 || smtpPort > 65535) {
				errors.addError(strings[22],
						strings[24]);
			}
		}
	}

	/**
	 * Credentials are only required when the auth flag is set; unlike the host check there is no
	 * trim, so whitespace passes. With auth off, both are cleared so getTask does not carry stale
	 * credentials onto the task.
	 */
	protected void validateSmtpAuth() {
		smtpAuthRequired = this.params.getBoolean(strings[12]);
		if (smtpAuthRequired) {
			smtpUsername = this.params.getString(strings[8], null);
			if (smtpUsername == null || smtpUsername.isEmpty()) {
				this.errors.addError(strings[8],
						strings[11]);
			}
			smtpPassword = this.params.getString(strings[9], null);
			if (smtpPassword == null || smtpPassword.isEmpty()) {
				this.errors.addError(strings[9],
						strings[10]);
			}
		} else {
			smtpUsername = null;
			smtpPassword = null;
		}
	}

	/**
	 * A missing selection is an error. A selection covering every allowed name is collapsed to
	 * null (no filter), which putTaskOptionsForTask turns back into all names.
	 */
	protected void validateTaskTypes() {
		this.taskTypes = this.params.getStrings(strings[1], null);
		if (taskTypes == null) {
			this.errors.addError(strings[1], strings[0]);
			return;
		}
		if (isAllTaskTypes(taskTypes)) {
			taskTypes = null;
		}
	}

	/**
	 * Returns true only for a non-null array that contains every allowed name, and stops at the
	 * first one missing. Extra names are ignored: with allowed {A,B}, {A,B,C} gives true and {A}
	 * gives false. An empty allowed list gives true for any non-null array.
	 */
	protected boolean isAllTaskTypes(String[] taskTypes) {
		boolean allSelected = false;
		String allowedTaskNames[] = getAllowedTaskNames();
		if (taskTypes != null) {
			allSelected = true;
			for (int i = 0; i < allowedTaskNames.length; i++) {
				if (!allSelected)
					break;
				allSelected = ArrayUtils.contains(taskTypes, allowedTaskNames[i]);
			}
		}
		return allSelected;
	}

	protected void validateRunStates() {
		this.runStates = this.params.getInts(strings[2]);
		if (runStates == null) {
			this.errors.addError(strings[2], strings[7]);
			return;
		}
		// Because ALLOWED_RUN_STATES is empty, the check loop never runs, so any non-null
		// submission is stored as null.
		if (isAllRunStates(runStates)) {
			runStates = null;
		}
	}

	protected boolean isAllRunStates(int[] runStates) {
		boolean allSelected = false;
		if (runStates != null) {
			allSelected = true;
			for (int i = 0; i < ALLOWED_RUN_STATES.length; i++) {
				if (!allSelected)
					break;
				allSelected = ArrayUtils.contains(taskTypes, ALLOWED_RUN_STATES[i]);
			}
		}
		return allSelected;
	}

	/**
	 * When the enable flag is off, logLevels is left untouched. An absent threshold reads as -1,
	 * which is not in ALLOWED_THRESHOLDS and is therefore an error; a valid one is expanded by
	 * TaskLogMsg.getThresholdForLevel into the stored level array.
	 */
	protected void validateLogLevels() {
		boolean enabled = this.params.getBoolean(strings[16]);
		if (enabled) {
			int threshold = this.params.getInt(strings[15], -1);
			if (!ArrayUtils.contains(ALLOWED_THRESHOLDS, threshold)) {
				this.errors.addError(strings[15],
						strings[14]);
			} else {
				this.logLevels = TaskLogMsg.getThresholdForLevel(threshold);
			}
		}
	}

	@SuppressWarnings("static-access")
	public SendEmailReportTask newTask() {
		return new SendEmailReportTask();
	}

	/**
	 * Every setter is called, including with null values, so fields left unset by validation
	 * overwrite whatever the reused task held.
	 */
	@SuppressWarnings("static-access")
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (task == null) {
			task = newTask();
		}

		task.setFromEmailAddress(fromEmailAddress);
		task.setEmailAddresses(emailAddresses);
		task.setSendEmailEvenIfNoNotifications(sendEmailEvenIfNoNotifications);
		task.setHtmlEmail(isHtmlEmail);
		task.setSmtpHost(smtpHost);
		task.setSmtpPort(smtpPort);
		task.setSmtpAuthRequired(smtpAuthRequired);
		task.setSmtpUsername(smtpUsername);
		task.setSmtpPassword(smtpPassword);
		task.setRunStates(runStates);
		task.setTaskTypes(taskTypes);
		task.setLogLevels(logLevels);
		return task;
	}

	@Override
	public void setTask(Task task) {
		this.task = (SendEmailReportTask) task;
	}

	/**
	 * Reverse of validation. Booleans are written as their string forms, and null or empty type
	 * and run-state filters are shown as everything selected, matching the null-means-all
	 * collapse.
	 */
	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		SendEmailReportTask sendEmailReportTask = (SendEmailReportTask) task;
		this.params.setString(strings[5], sendEmailReportTask.getFromEmailAddress());
		StringBuffer buf = new StringBuffer();
		for (String emailAddress : sendEmailReportTask.getEmailAddresses()) {
			buf.append(emailAddress).append("");
		}
		this.params.setString(strings[17], buf.toString());
		this.params.setString(strings[13],sendEmailReportTask.isSendEmailEvenIfNoNotifications()+"");
		this.params.setString(strings[6],sendEmailReportTask.isHtmlEmail()+"");
		this.params.setString(strings[19],sendEmailReportTask.getSmtpHost());
		this.params.setInt(strings[22],sendEmailReportTask.getSmtpPort());
		this.params.setString(strings[12],Boolean.toString(sendEmailReportTask.isSmtpAuthRequired()));
		this.params.setString(strings[8],sendEmailReportTask.getSmtpUsername());
		this.params.setString(strings[9],sendEmailReportTask.getSmtpPassword());
		if (sendEmailReportTask.getTaskTypes() != null && sendEmailReportTask.getTaskTypes().length > 0) {
			this.params.setStrings(strings[1],sendEmailReportTask.getTaskTypes());
		} else {
			this.params.setStrings(strings[1], getAllowedTaskNames());
		}
		if (sendEmailReportTask.getRunStates() != null && sendEmailReportTask.getRunStates().length > 0) {
			this.params.setInts(strings[2],sendEmailReportTask.getRunStates());
		} else {
			this.params.setInts(strings[2] , ALLOWED_RUN_STATES);
		}
		if (sendEmailReportTask.getLogLevels() != null) {
			// WARN is checked before ERROR, so a level array containing both shows WARN. If it
			// contains neither, the enable flag and threshold are not written.
			if(ArrayUtils.contains(sendEmailReportTask.getLogLevels(), Level.WARN_INT)) {
				this.params.setString(strings[16],strings[23]);
				this.params.setInt(strings[15], Level.WARN_INT);
			}else 
			if(ArrayUtils.contains(sendEmailReportTask.getLogLevels(), Level.ERROR_INT)) {
				this.params.setString(strings[16],strings[23]);
				this.params.setInt(strings[15], Level.ERROR_INT);
			}
		}
	}

	@Override
	public void initTemplateForTask() throws WebException {
		// Generate SelectBox for the types of tasks that can trigger the email
		this.putTaskTypeFilterSelectBox();
		// Generate SelectBox for state of tasks
		this.putTaskRunStatesFilterSelectBox();
		// Generate SelectBox for threshold for Log Console messages
		this.putLogLevelSelectBox();
	}

	protected String[] getAllowedTaskNames() {
		return TaskRunFilterScreen.taskTypes;
	}

	/**
	 * Arrays.sort works in place on the array returned by getAllowedTaskNames, which is the
	 * TaskRunFilterScreen array itself, so that shared array is reordered; the copy is taken after
	 * sorting.
	 */
	protected void putTaskTypeFilterSelectBox() {
		SelectBox taskTypeBox = new SelectBox(strings[1]);

		String rawTaskTypes[] = this.getAllowedTaskNames();
		String taskTypes[] = new String[rawTaskTypes.length];

		Arrays.sort(rawTaskTypes);
		for (int x = 0; x < taskTypes.length; x++)
			taskTypes[x] = rawTaskTypes[x];
		for (String taskType : taskTypes)
			taskTypeBox.add(new SelectOption(taskType, taskType));
		this.data.getAttributes().put(taskTypeBox.getName(), taskTypeBox);
	}

	/**
	 * Labels are the capitalized TaskRun.runStateToString names; with ALLOWED_RUN_STATES empty,
	 * the box has no options.
	 */
	protected void putTaskRunStatesFilterSelectBox() {
		SelectBox taskRunStatesBox = new SelectBox(strings[2]);
		for (int runState : ALLOWED_RUN_STATES)
			taskRunStatesBox
					.add(new SelectOption(runState, StringUtils
							.capitalize(TaskRun.runStateToString(runState))));
		this.data.getAttributes().put(taskRunStatesBox.getName(), taskRunStatesBox);
	}

	/**
	 * Each option label is log4j's level name for the threshold, e.g. WARN_INT is shown as WARN.
	 */
	protected void putLogLevelSelectBox() {
		SelectBox logLevelBox = new SelectBox(strings[15]);
		for (int threshold : ALLOWED_THRESHOLDS)
			logLevelBox.add(new SelectOption(threshold, Level.toLevel(threshold)
					.toString()));
		this.data.getAttributes().put(logLevelBox.getName(), logLevelBox);
	}

	/**
	 * A new task starts with a single table entry preselected as its task type and -1 as its run
	 * state.
	 */
	@Override
	public void putDefaultTaskOptions() throws WebException {
		this.params.setStrings(strings[1], new String[]{strings[21]});
		this.params.setInts(strings[2], new int[]{-1});
	}

	@Override
	public String getTaskOptionTemplateName() {
		return strings[3];
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
	}

	@Override
	public boolean isMustSaveTask() {
		return true;
	}
	
	/**
	 * Filled once in the static initializer; its indices are used throughout as parameter names,
	 * error keys and the template name.
	 */
	private static final String[] strings;
	
	// Decodes the string table
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "" };
		String[] tmp$strings = new String[encoded.length];
		for (int x = 0; x < encoded.length; x++) {
			// Each character is XORed with one of five keys picked by its position mod 5; the
			// result is interned.
			char[] cipher = encoded[x].toCharArray();
			for (int i = 0; i < cipher.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 91;
						break;
					case 1:
						key = 107;
						break;
					case 2:
						key = 25;
						break;
					case 3:
						key = 65;
						break;
					default:
						key = 51;
						break;
				}
				cipher[i] = (char) (cipher[i] ^ key);
			}
			tmp$strings[x] = new String(cipher).intern();
		}
		strings = tmp$strings;
	}
}
