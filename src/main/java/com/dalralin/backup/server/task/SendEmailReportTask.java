/*
 * Builds and sends an email report of the task runs that happened since this task last ran, then
 * saves the new window start on the scheduled task that owns it. executeTask calls
 * generateTaskRunFilter, fetches the matching runs, and hands them to sendReport. sendReport
 * counts runs per state, assembles an HTML or plain-text body through an EmailReportMsg, and sends
 * it with sendEmail. sendEmail runs the SMTP send on a SenderThread and keeps polling for
 * interrupts while it waits. The report depends on filter, so generateTaskRunFilter must run
 * before sendReport; the debug branch and the success log in sendEmail both read filter.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.EmailReportMsg;
import com.dalralin.backup.server.task.util.HtmlEmailReportMsg;
import com.dalralin.backup.server.task.util.PlainTextEmailReportMsg;
import com.dalralin.util.Rb;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Calendar;
import java.util.HashMap;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

/**
 * Configuration fields are stored through ScheduledTask.setTask and save. The two transient fields
 * are rebuilt on every run and are left out of serialization and out of toString.
 */
public class SendEmailReportTask extends Task{
	private static Logger logger = Logger.getLogger(SendEmailReportTask.class.getName());
	private static final long serialVersionUID = 1L;
	
	/**
	 * Blank finals, assigned once in the second static block and returned by getTaskName and
	 * getTaskDescription.
	 */
	public static final String NAME, DESCRIPTION;
	public static final int TYPE = TYPE_FAST_TASK;
	public static final int[] REQUIRED_PERMISSIONS = new int[] {
		(byte)0x00 ^ 0xFFFFFFFF
	};
	
	/**
	 * Fallback port that getSmtpPort and setSmtpPort use whenever the configured port is zero or
	 * negative.
	 */
	public static final int DEFAULT_SMTP_PORT = (((int)0x00) ^ 0x00) | (((int)0x19) ^ 0x00);;
	private String fromEmailAddress = null;
	/**
	 * initializeEmail trims each entry and skips blank ones; a null or zero-length array makes it
	 * throw.
	 */
	private String[] emailAddresses = null;
	/**
	 * When true, a message holding only the start, summary and end fragments is sent even if no
	 * runs matched.
	 */
	private boolean sendEmailEvenIfNoNotifications;
	private boolean isHtmlEmail;
	/* other config fields*/
	private String smtpHost;
	private int smtpPort;
	
	private boolean smtpAuthRequired;
	private String smtpUsername;
	private String smtpPassword;
			
	/* Search Filter Fields */
	private int[] runStates;
	private String[] taskTypes;
	/**
	 * Applied per run when fetching log messages, not in the filter; null or empty means no log
	 * messages appear in the report.
	 */
	private int[] logLevels;
	/**
	 * Start of the report window. Example: a run started at time T reports runs from the stored
	 * value up to T, then stores T, so the next run's window begins at T.
	 */
	private long lastRunTime;
	
	/* Email Report Task objects */
	protected transient TaskRunFilter filter;
	/**
	 * Raw map from boxed run state (Integer) to count (Long), filled by initRunStateCountMap and
	 * incrementCountForRunState.
	 */
	protected transient HashMap runStateCountMap;
	
	static {
		{
			// Runs once when the class loads, before any Email is built. It registers five mailcap
			// entries and reinstalls the map as the default. It calls decodeToString directly, so
			// it does not depend on encodedStrings, which the later static block fills in textual
			// order.
			MailcapCommandMap mc = (MailcapCommandMap)
			CommandMap.getDefaultCommandMap();
			mc.addMailcap(decodeToString(decodeToChars("")));
			mc.addMailcap(decodeToString(decodeToChars("")));
			mc.addMailcap(decodeToString(decodeToChars("")));
			mc.addMailcap(decodeToString(decodeToChars("")));
			mc.addMailcap(decodeToString(decodeToChars("")));
			CommandMap.setDefaultCommandMap(mc);
		}
	}
	
	public SendEmailReportTask() {		
		//Set default last run time as now.
		if(lastRunTime < 1){
			// In a freshly built object the field still holds 0, so the first report window starts
			// at construction time.
			this.lastRunTime = System.currentTimeMillis();
		}
		
	}
	
	/**
	 * A not-found result leaves the list null, and sendReport treats null as empty. lastRunTime is
	 * updated and saved only after sendReport returns. If sending throws, the stored window start
	 * is unchanged and the next run covers the same period again.
	 */
	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		run.updateProgress(TaskRun.PROGRESS_UNKNOWN);
		
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[14]));
		
		//Generate a filter to find out what events happened
		generateTaskRunFilter();

		
		Records tasksToAppearInEmail = null;
		try {
			tasksToAppearInEmail = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByTaskRunFilter(filter, 0, Integer.MAX_VALUE);
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[15]+tasksToAppearInEmail.size()+encodedStrings[16]));
		} catch (OMNotFoundException e) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[17]));
		}
		
		
		signal.checkInterrupt();
		
		//Send report
		sendReport(tasksToAppearInEmail);

		//Update the last runtime of the scheduled task which started this task
		this.lastRunTime = run.getTimeStarted().getTime();
		
		//Save last runtime to scheduled task
		ScheduledTask st = run.getScheduledTask();
		// The saved task now carries the run's start time as lastRunTime, which sets the start of
		// the next window. Runs without a scheduled task keep the new value only in memory.
		if(st != null){
			
			st.setTask(this);
			st.save();
		}
				
		
		//Finish
		if (run.getRunState() != TaskRun.STATE_ERROR){
			// A state already set to error by an earlier step is left as it is rather than
			// overwritten with finished-OK.
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),encodedStrings[18]));
		}
		
		return run;
	}
	
	/**
	 * This method creates the Filter used to fetch task run's to appear in the email report
	 */
	public void generateTaskRunFilter(){
		// The window runs from lastRunTime to this run's start time, with exact date-range
		// matching. The Calendar only turns the stored milliseconds into a Date.
		filter = new TaskRunFilter();
		filter.setPeriodType(TaskRunFilter.DATE_RANGE);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(this.lastRunTime);
		filter.setFromDate(start.getTime() );
		filter.setToDate( run.getTimeStarted() );
		filter.setUseExactDateRange(true);
		filter.setTaskRunStates(runStates);
		filter.setTaskTypes(taskTypes);
	}
	
	/**
	 * Generates the email message Subject
	 * Build the email subject using the scheduled task name
	 * @return String Email Subject
	 */
	public String generateEmailSubject(){
		// If looking up the scheduled task throws OMException, or no task exists, the subject is
		// the prefix followed by the formatted start time, without a name.
		ScheduledTask st = null;
		String stName = null;	
		try{
			st = run.getScheduledTask();
			stName = st != null ? st.getScheduledTaskName() : null;			
		} catch(OMException e){
			stName = null;	
		}
	
		return encodedStrings[7]+(stName!=null?(""+stName+""):(""))+" "+Rb.Rb().format(run.getTimeStarted());
	}
	
	
	/**
	 * Sender and subject are set before the recipient check, so a missing list fails after those
	 * calls. An array holding only blank strings passes the check but adds no recipient.
	 */
	protected void initializeEmail(Email email) throws EmailException, ServerException{
		//Initialize Email Sender, Recipients, SMTP Configuration
		email.setFrom(fromEmailAddress, encodedStrings[8]);
		email.setSubject(generateEmailSubject());
		
		if(emailAddresses == null || emailAddresses.length <1){
			//No email addresses specified
			throw new ServerException(encodedStrings[12]);
		}

		for(String emailAddress : emailAddresses){
			if( !emailAddress.trim().isEmpty() ){
				email.addTo( emailAddress.trim() );
			}
		}
		
		email.setHostName(smtpHost);
		email.setSmtpPort(getSmtpPort());

		// Username is checked first, so when both are missing the username error is the one
		// reported.
		if( smtpAuthRequired ){
			if( smtpUsername == null ){
				throw new ServerException(encodedStrings[13]);
			}else if( smtpPassword == null ){
				throw new ServerException(encodedStrings[11]);
			}			
			email.setAuthentication(smtpUsername, smtpPassword);
		}
		
		// getMailSession builds the session from the host, port and authentication set above,
		// which is why this property is set last.
		email.getMailSession().getProperties().setProperty(encodedStrings[10], encodedStrings[9]);
	}
	
	/**
	 * Every configured state starts at 0L, so the summary can list states that had no runs.
	 * Duplicate states collapse into one key. runStates must be non-null here because the loop
	 * iterates it.
	 */
	protected void initRunStateCountMap(){
		// Init our state count map with every configured run state at zero
		runStateCountMap = new HashMap();
		for (int state : this.runStates) {
			runStateCountMap.put(state, 0L);
		}
	}
	
	/**
	 * States outside runStates are counted too, starting from zero. Example: runStates {1,2} and
	 * runs in states 2, 2, 3 give {1=0, 2=2, 3=1}.
	 */
	protected void incrementCountForRunState(int runState){
		long count = 0L;
		if( runStateCountMap.get(runState) != null ){
			count = (Long)runStateCountMap.get(runState);
		}
		runStateCountMap.put(runState, count + 1);
	}
	
	public void sendReport(Records tasksToAppearInReport) throws ServerException, InterruptedException {
		// Number of task runs whose log messages could not be fetched
		long reportLineFailureCount = 0;
		
		//prepare for report line count
		initRunStateCountMap();
		
		// Replacing null lets the isEmpty and size calls below work for the no-results case.
		if( tasksToAppearInReport == null ){
			tasksToAppearInReport = new Records();
		}
		
		// Check to see if we should send report when no tasks ran
		if (tasksToAppearInReport.isEmpty() == false || sendEmailEvenIfNoNotifications) {
			Email email = null;
			EmailReportMsg emailReport = null;
			
			//Determine which type of email message we're sending
			if( isHtmlEmail ) {
				// The chosen EmailReportMsg formats every fragment below and writes the final body
				// into the matching Email type.
				email = new HtmlEmail();
				emailReport = new HtmlEmailReportMsg((HtmlEmail)email, this.run.getTaskRunID());
			} else {
				email = new SimpleEmail();
				emailReport = new PlainTextEmailReportMsg(email);
			}
			
			try {

				//Initialize email with SMTP configuration etc.. 
				initializeEmail(email);
				
				// Body order: task-list header, one entry per run with its logs, task-list footer,
				// then the filter description when debug is on. The summary is inserted at index 0
				// only after the loop, once the counts are known. The start fragment is then
				// inserted ahead of it, and the end fragment is appended.
				StringBuffer emailMsg = new StringBuffer();
							
				/* Append the headers, footers, and tables needed to the StringBuffer, then 
				 * call the emailReport.copyEmailReportMsgToEmail(String html) method
				 * 
				 * For every TaskRun object this task found, we append as much
				 * information from all the required objects
				 */
				
				Records taskMsgObjects = null;
				TaskRun taskRun = null;
				
				
				//If there are tasks to be put in the email
				if(!tasksToAppearInReport.isEmpty())
				{
					//Write header portion of report
					emailMsg.append(emailReport.getStartTaskListString());
					
					// Append each TaskRun object to the email in some sort of
					// tabular format (This presumes you know the type of email
					// you're using)
					for (Object tr : tasksToAppearInReport) {
						// Each record is expected to be a TaskRun; the interrupt check lets a long
						// list be stopped between runs.
						taskRun = (TaskRun) tr;
						signal.checkInterrupt();//check for external interrupts
						incrementCountForRunState(taskRun.getRunState());
						emailMsg.append(emailReport.taskRunToString(taskRun));
						
						/*
						 * Fetch the log messages of the configured levels
						 * for this run.
						 */
						
						try{
							//Log messages exist?
							if(logLevels != null && logLevels.length > 0){
								//get log messages
								taskMsgObjects = PeerClientFactory.getPeerClientFactory()
										.getTaskRunPeerClient().doGetTaskLogMsgsByLevels(
												taskRun.getTaskRunID(), 
												logLevels, 
												false);
								
								//append log messages
								emailMsg.append(emailReport.taskLogMessagesToString(taskMsgObjects));
							}
						} catch (OMException e){
							// A failed log lookup costs only that run's log section: a placeholder
							// is appended and the loop continues with the next run.
							reportLineFailureCount++;
							emailMsg.append(emailReport.getErrorGettingTaskLogMessagesString());
							logger.error(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[4]+taskRun.getTaskRunID()+encodedStrings[6]+e.getMessage()).toString(), e);
						}
						
					}
					
					//We're finished with the Task Run List
					emailMsg.append(emailReport.getEndTaskListString());
				} //endif
				
				// One warning carries the total number of failed log lookups, not one warning per
				// run.
				if (reportLineFailureCount > 0) {
					logger.warn(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[5]+ reportLineFailureCount + encodedStrings[1]));
				}
				if (logger.isDebugEnabled()) {
					emailMsg.append(emailReport.getNewLine()).append(emailReport.getNewLine())
							.append("").append(filter.getDescriptionString())
							.append("");
				}
				
				//prepare report summary
				emailMsg.insert(0, emailReport.getReportSummaryString(tasksToAppearInReport.size(), runStateCountMap, this.runStates));
					
				//Add beginning and end HTML/text
				emailMsg.insert(0,emailReport.getStartMsgString());
				
				//Append email body to send in email
				emailMsg.append(emailReport.getEndMsgString());
				
				// copyEmailReportMsgToEmail places the assembled text on the Email; nothing is
				// sent until sendEmail.
				emailReport.copyEmailReportMsgToEmail(emailMsg.toString());
				sendEmail(email);
			} catch (EmailException e) {
				// The wrapped message comes from the inherited getUsefulMessage.
				// InterruptedException and runtime exceptions pass through unwrapped.
				throw new ServerException(encodedStrings[0]+ getUsefulMessage(e) + "", e);
			}

			logger.info(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[3]+ tasksToAppearInReport.size() + encodedStrings[1]));
		} else {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[2]));
		}
	}
	
	/**
	 * The send runs on its own thread so this thread can keep calling checkInterrupt. wait(1000)
	 * caps each poll at one second, and SenderThread's notifyAll ends the wait early when sending
	 * finishes. An InterruptedException from wait itself is swallowed; only checkInterrupt ends
	 * the loop early.
	 */
	private void sendEmail(Email email) throws InterruptedException, EmailException {
		SenderThread senderThread = new SenderThread();
		senderThread.setName(encodedStrings[19] + run.getTaskRunID());
		senderThread.emailToSend = email;
		senderThread.start();
		try {
			while( senderThread.isAlive() ) {
				signal.checkInterrupt();
				synchronized (senderThread) {
					try {
						senderThread.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		} catch(InterruptedException e) {
			//killing the email sender thread.
			try {
				// Closes a transport from the same mail session, logs at fatal level, and rethrows
				// the interrupt.
				email.getMailSession().getTransport().close();
				logger.fatal(encodedStrings[22]);
			} catch (EmailException e1) {
				logger.fatal(encodedStrings[21], e1);
			} catch (NoSuchProviderException e1) {
				logger.fatal(encodedStrings[21], e1);
			} catch (MessagingException e1) {
				logger.fatal(encodedStrings[21], e1);
			}
			throw e;
		} finally {
			// Once isAlive has returned false, the thread's writes to these fields are visible
			// here. Because these throws sit in finally, an exception captured by the sender
			// replaces an InterruptedException being rethrown above.
			if( senderThread.emailException != null ){
				throw senderThread.emailException;
			}
			if( senderThread.runtimeException != null ){
				throw senderThread.runtimeException;
			}
		}
		// Reached only if no exception was captured; the log pairs the returned message ID with
		// the window description.
		if( senderThread.messageID != null ){
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), encodedStrings[23] + senderThread.messageID + encodedStrings[20] + filter.getDescriptionString()).toString());
		}
	}
	
	/**
	 * Hands the send result back through plain fields that sendEmail reads after the thread ends.
	 * Throwables other than EmailException and RuntimeException are not captured, so messageID
	 * stays null.
	 */
	private static class SenderThread extends Thread {
		Email emailToSend;
		EmailException emailException;
		RuntimeException runtimeException;
		String messageID;
		
		@Override
		public void run() {
			try {
				this.messageID = this.emailToSend.send();
			} catch (EmailException e) {
				this.emailException = e;
			} catch (RuntimeException runtimeException){
				this.runtimeException = runtimeException;			
			}
			synchronized (this) {
				// Wakes the wait in sendEmail right away instead of leaving it to the one-second
				// timeout.
				notifyAll();
			}
		}
		
		
	}
	
	
	/**
	 * Holds no resources between runs, so there is nothing to release and the run is returned
	 * unchanged.
	 */
	@Override
	protected TaskRun cleanupTask() throws ServerException,
			InterruptedException {
		
		return run;
	}
	
	@Override
	public String toString() {
		// Reflects over this class's fields up to Task with transients excluded, and also drops
		// smtpPassword so the password does not show up in logs.
		return new ReflectionToStringBuilder(this, null, null, Task.class, false).setExcludeFieldNames(new String[] { "smtpPassword" }).toString();
	}

	@Override
	public String getTaskName() {
		return NAME;
	}


	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}


	@Override
	public String getClassName() {
		return SendEmailReportTask.class.getName();
	}

	@Override
	public int getTaskType() {
		return TYPE;
	}

	@Override
	public boolean needsTaskLock() {
		return false;
	}


	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}


	public String[] getEmailAddresses() {
		return emailAddresses;
	}


	public void setEmailAddresses(String[] emailAddresses) {
		this.emailAddresses = emailAddresses;
	}


	public String getFromEmailAddress() {
		return fromEmailAddress;
	}


	public void setFromEmailAddress(String fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}


	public long getLastRunTime() {
		return lastRunTime;
	}


	public void setLastRunTime(long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}


	public int[] getRunStates() {
		return runStates;
	}


	public void setRunStates(int[] runStates) {
		this.runStates = runStates;
	}


	public boolean isSendEmailEvenIfNoNotifications() {
		return sendEmailEvenIfNoNotifications;
	}


	public void setSendEmailEvenIfNoNotifications(boolean sendEmailEvenIfNoNotifications) {
		this.sendEmailEvenIfNoNotifications = sendEmailEvenIfNoNotifications;
	}




	public String getSmtpHost() {
		return smtpHost;
	}


	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}


	/**
	 * Also writes the fallback back into the field. Example: a stored 0 is replaced by
	 * DEFAULT_SMTP_PORT and then returned.
	 */
	public int getSmtpPort() {
		if(smtpPort <= 0){
			smtpPort = DEFAULT_SMTP_PORT;
		}
		return smtpPort;
	}


	/**
	 * Applies the same fallback, so after any call to this setter the stored port is positive.
	 */
	public void setSmtpPort(int smtpPort) {
		if(smtpPort <= 0){
			smtpPort = DEFAULT_SMTP_PORT;
		}
		this.smtpPort = smtpPort;
	}


	public String[] getTaskTypes() {
		return taskTypes;
	}


	public void setTaskTypes(String[] taskTypes) {
		this.taskTypes = taskTypes;
	}


	public boolean isSmtpAuthRequired() {
		return smtpAuthRequired;
	}


	public void setSmtpAuthRequired(boolean smtpAuthRequired) {
		this.smtpAuthRequired = smtpAuthRequired;
	}


	public String getSmtpPassword() {
		return smtpPassword;
	}


	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}


	public String getSmtpUsername() {
		return smtpUsername;
	}


	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}


	public int[] getLogLevels() {
		return logLevels;
	}


	public void setLogLevels(int[] logLevels) {
		this.logLevels = logLevels;
	}

	@Override
	public boolean isSystemTask() {
		return true;
	}
	@Override
	public boolean isDeletableTask() {
		return true;
	}


	public boolean isHtmlEmail() {
		return isHtmlEmail;
	}


	public void setHtmlEmail(boolean isHtmlEmail) {
		this.isHtmlEmail = isHtmlEmail;
	}

	/**
	 * Filled in the static block below; instance methods only read it after class initialization
	 * has finished.
	 */
	private static final String[] encodedStrings = new String[24];
	static {
		NAME = decodeToString(decodeToChars(""));
		DESCRIPTION = decodeToString(decodeToChars(""));
		encodedStrings[0] = decodeToString(decodeToChars(""));
		encodedStrings[1] = decodeToString(decodeToChars(""));
		encodedStrings[2] = decodeToString(decodeToChars(""));
		encodedStrings[3] = decodeToString(decodeToChars(""));
		encodedStrings[4] = decodeToString(decodeToChars(""));
		encodedStrings[5] = decodeToString(decodeToChars(""));
		encodedStrings[6] = decodeToString(decodeToChars(""));
		encodedStrings[7] = decodeToString(decodeToChars(""));
		encodedStrings[8] = decodeToString(decodeToChars(""));
		encodedStrings[9] = decodeToString(decodeToChars(""));
		encodedStrings[10] = decodeToString(decodeToChars(""));
		encodedStrings[11] = decodeToString(decodeToChars(""));
		encodedStrings[12] = decodeToString(decodeToChars(""));
		encodedStrings[13] = decodeToString(decodeToChars(""));
		encodedStrings[14] = decodeToString(decodeToChars(""));
		encodedStrings[15] = decodeToString(decodeToChars(""));
		encodedStrings[16] = decodeToString(decodeToChars(""));
		encodedStrings[17] = decodeToString(decodeToChars(""));
		encodedStrings[18] = decodeToString(decodeToChars(""));
		encodedStrings[19] = decodeToString(decodeToChars(""));
		encodedStrings[20] = decodeToString(decodeToChars(""));
		encodedStrings[21] = decodeToString(decodeToChars(""));
		encodedStrings[22] = decodeToString(decodeToChars(""));
		encodedStrings[23] = decodeToString(decodeToChars(""));
	}

	// XORs every char with a five-value repeating mask
	private static String decodeToString(char key[]) {
		// Modifies the caller's array in place; the mask is picked by index mod 5, so index 7 uses
		// the third mask value. The result is interned, so equal results share one String
		// instance.
		int keyLength = key.length;
		int i = 0;
		while (i < keyLength) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 96;
					break;
				case 1:
					mask = 127;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 75;
					break;
				default:
					mask = 115;
					break;
			}
			key[i] ^= mask;
			i++;
		}
		return new String(key).intern();
	}

	/**
	 * Only a one-char input is changed here, so its char ends up XORed with 115 and then with 96
	 * at index 0, a combined mask of 19. Longer inputs pass through unchanged.
	 */
	private static char[] decodeToChars(String encoded) {
		char[] encodedCharArray = encoded.toCharArray();
		if(encodedCharArray.length == 1){
			encodedCharArray[0] ^= 115;
		}
		return encodedCharArray;
	}


}
