/*
 * Base for tasks that are rerun through their scheduled task. rescheduleForLater stretches the
 * scheduled task's minute interval by half on each call, capped at one day, and restarts it from
 * now. removeScheduledTask disables and deletes the scheduled task with its task runs.
 * runFirstTime creates a one-off scheduled task and hands it to the crontab client. The first two
 * read the scheduled task from the inherited run, so they need a run linked to one, and that link
 * is null after removeScheduledTask.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.web.WebException;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.log4j.Logger;

public abstract class RetryingTask extends Task implements Serializable {
    private static final long serialVersionUID = 1L;
    private static Logger logger;
    /**
     * Cap on the retry interval in minutes: 1440 minutes is one day.
     */
    private static final int MAXIMUM_MINUTELY_INTERVAL = 1440;
    private static final double INTERVAL_INCREASE_FACTOR = 1.5D;

    private static final String[] logMessages;

    public void rescheduleForLater() {
        try {
            ScheduledTask scheduledTask = run.getScheduledTask();
            Recurrence recurrence = scheduledTask.getRecurrence();
            // The frequency is forced to minutely, so the interval is counted in minutes whatever
            // the recurrence used before.
            recurrence.setFrequency(Recurrence.MINUTELY);

            int previousIntervalMinutes = recurrence.getInterval();

            // An interval below 1 is treated as 1, so the growth below always has a positive base.
            if (previousIntervalMinutes < 1) {
                previousIntervalMinutes = 1;
            }

            // Truncating the product can give no growth for small values, for example 1 × 1.5 =
            // 1.5 truncates to 1.
            int newIntervalMinutes = (int) (previousIntervalMinutes * INTERVAL_INCREASE_FACTOR);

            // Forces at least one minute of growth: 1 becomes 2, then 2 becomes 3, 3 becomes 4
            // (4.5 truncated), and 10 becomes 15.
            if (newIntervalMinutes <= previousIntervalMinutes) {
                newIntervalMinutes = previousIntervalMinutes + 1;
            }

            // For example 1000 would become 1500 and is cut to 1440; at 1440 each later call stays
            // at 1440.
            if (newIntervalMinutes > MAXIMUM_MINUTELY_INTERVAL) {
                newIntervalMinutes = MAXIMUM_MINUTELY_INTERVAL;
            }

            recurrence.setInterval(newIntervalMinutes);

            Calendar cal = Calendar.getInstance();
            // The next start is the current time plus the new interval.
            cal.add(Calendar.MINUTE, newIntervalMinutes);

            recurrence.setDtStart(cal);
            recurrence.setDuration(new Duration(0, 0, 1));
            scheduledTask.setRecurrence(recurrence);
            scheduledTask.save();

            // Done only after the save succeeds.
            CrontabClientFactory.getCrontabClient().interruptCronDaemon();

            logger.info(new TaskLog4JMsg(run.getTaskRunID(),
                    logMessages[1] + newIntervalMinutes + logMessages[2]));

        } catch (OMException e) {
            logger.error(new TaskLog4JMsg(run.getTaskRunID(), logMessages[0] + e.getMessage()), e);

        } catch (CronException e) {
            logger.error(new TaskLog4JMsg(run.getTaskRunID(), logMessages[0] + e.getMessage()), e);

        }

    }

    /**
     * Disables and saves the scheduled task first, then detaches it from the run before deleting
     * its task runs and the task itself; an OMException stops the remaining steps and is only
     * logged.
     */
    public void removeScheduledTask() {
        try {
            ScheduledTask st = run.getScheduledTask();

            st.setEnabled(false);

            st.save();

            run.setScheduledTask(null);

            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
                    .doRemoveAllFromScheduledTask(st);

            PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(st);

        } catch (OMException e) {
            logger.error(new TaskLog4JMsg(run.getTaskRunID(), logMessages[6]), e);

        }
    }

    /**
     * Builds a non-recurring scheduled task for this task on the given host and saves it before
     * registering it with the crontab client; either failure is rethrown as a WebException.
     */
    public void runFirstTime(Host host) throws WebException {
        Recurrence recurrence = new Recurrence();
        recurrence.setFrequency(Recurrence.NO_RECURRENCE);
        ScheduledTask st = new ScheduledTask(logMessages[3], host, this,
                recurrence, true);

        try {
            st.save();

        } catch (OMException e) {
            throw new WebException(logMessages[5], e);

        }
        try {
            String passphrase = null;

            // Only tasks that implement TaskForSet supply a passphrase; all others pass null.
            if ((this instanceof TaskForSet)) {
                passphrase = ((TaskForSet) this).getPassphrase();
            }

            // The user who last edited the new scheduled task is passed along with it.
            CrontabClientFactory.getCrontabClient().newTask(host, this, st,
                    st.getLastEditedBy(), passphrase);

        } catch (CronException e) {
            throw new WebException(logMessages[4], e);

        }
    }

    // Decodes an obfuscated string constant with a cycling XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Fills the seven-entry message table through decode, then creates the logger.
        String[] strings = new String[7];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
        logMessages = strings;
        logger = Logger.getLogger(RetryingTask.class.getName());
    }
}
