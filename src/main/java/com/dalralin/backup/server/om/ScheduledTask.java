/*
 * Wraps a scheduled job record and fills in derived values on demand. The last ended run is
 * fetched once through the task-run peer client and cached until refresh clears it. The recurrence
 * type and task type are copied from the recurrence and task the first time they are read. The
 * next run time is computed from the recurrence against the current clock. Static helpers build a
 * default weekly recurrence and turn frequency codes into labels, and toArray and toMapForApi
 * flatten the same six fields for listings and the API.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScheduledTask extends BaseScheduledTask implements Option {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(ScheduledTask.class.getName());

    /**
     * Cache for getLastTaskRun; null means either not loaded yet or no ended run found, so a task
     * with no runs is looked up again on every call.
     */
    TaskRun lastTaskRun = null;



    protected ScheduledTask(UUID scheduledTaskID) {
        super(scheduledTaskID);
        init();
    }

    public ScheduledTask(String name, Host host, Task task, Recurrence recurrence, boolean enabled){
        super(name,host,task,recurrence,enabled);
    }

    public ScheduledTask(String name, Host host, Task task, Recurrence recurrence, int recurrenceType){
        super(name,host,task,recurrence,recurrenceType);
    }
    private void init(){
    }

    /**
     * A not-found result is treated as "no run yet" and returns null; any other peer failure is
     * rethrown as an OMException with a fixed message.
     */
    public TaskRun getLastTaskRun() throws OMException{
        if( lastTaskRun == null ){
            try {
                lastTaskRun = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetLastEndedByScheduledTask(this);
            }
            catch (OMException me) {
                throw new OMException(strings[1], me);
            }
            catch (OMNotFoundException e) {
                lastTaskRun = null;
            }
        }
        return lastTaskRun;
    }

    /**
     * Codes 0 to 7 each map to their own label; any other code matches no case and keeps the
     * default, so 9 gives strings[13] followed by "9".
     */
    public static String frequencyToString(int frequency){
        String s = strings[13] + frequency;
        switch(frequency){
            case 0:
                s = strings[15];
                break;
            case 1:
                s = strings[10];
                break;
            case 2:
                s = strings[17];
                break;
            case 3:
                s = strings[16];
                break;
            case 4:
                s = strings[11];
                break;
            case 5:
                s = strings[9];
                break;
            case 6:
                s = strings[12];
                break;
            case 7:
                s = strings[14];
                break;
        }
        return s;
    }

    public String getRecurrenceTypeAsString(){
        // -1 marks an unset type; it is copied from the recurrence frequency and stored, so later
        // calls skip the recurrence.
        if( getRecurrenceType() == -1 ){
            setRecurrenceType(getRecurrence().getFrequency());
        }
        return frequencyToString(this.getRecurrenceType());
    }
    /**
     * Loads and stores the task's name as the type when unset; if getting the task throws
     * OMException, the fallback strings[0] is returned instead.
     */
    public String getTaskName(){
        String taskName = strings[0];
        try {
            if( getTaskType() == null ){
                setTaskType(getTask().getTaskName());
            }
            taskName = getTaskType();
        }
        catch (OMException e) {

        }
        return taskName;
    }

    /**
     * Returns null when there is no recurrence or when computing the candidate start from now
     * throws NullPointerException.
     */
    public Date getNextRunTime(){
        Date d = null;
        if( recurrence != null ){
            try {
                Calendar cal = Calendar.getInstance();
                d = recurrence.getCandidateStartTime(cal, true, false).getTime();
            }
            catch (NullPointerException e) {}
        }
        return d;
    }

    public void refresh(){
        lastTaskRun = null;
    }

    /**
     * Repeats every one week on the given Calendar day constant at hour 0, minute 0, anchored at
     * RecurrenceUtil.EPOCH.
     */
    public static Recurrence createDefaultWeeklyRecurrence(int dayWeek){
        Recurrence recurrence = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
        recurrence.setFrequency(Recurrence.WEEKLY);

        recurrence.setInterval(1);
        recurrence.setByDay(new DayAndPosition[]{new DayAndPosition(dayWeek,0)});

        recurrence.setByHour(new int[]{0});

        recurrence.setByMinute(new int[]{0});
        return recurrence;
    }

    public static Recurrence createDefaultWeeklyRecurrence(){
        return createDefaultWeeklyRecurrence(Calendar.SUNDAY);
    }

    @Override
    public String getValue() {
        return this.getScheduledTaskID().toString();
    }

    @Override
    public String getLabel() {
        return this.getScheduledTaskName();
    }

    /**
     * A task class that does not support clone() is reported as an OMException naming that class.
     */
    public Task getClonedTask() throws OMException{
        Task t = getTask();
        try {
            return (Task) t.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new OMException(strings[2] + t.getClass().getName());
        }
    }

    public Object[] toArray(){
        // Reads recurrenceType and taskType directly, without the lazy fill-in of the getters
        // above; a missing host gives an empty host ID.
        return new Object[]{getScheduledTaskID().toString(),new Boolean(isEnabled()),getScheduledTaskName(),getHost() != null ? getHost().getHostID().toString() : "",new Integer(recurrenceType),taskType};
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static final String[] strings
            = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * XORs each character with one of five keys picked by its position modulo 5 and interns the
     * result.
     */
    private static String decode(String encoded){
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch(index % 5){
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public Map toMapForApi(){
        Map map = new HashMap();
        map.put(strings[6],getScheduledTaskID().toString());
        map.put(strings[5],new Boolean(isEnabled()));
        map.put(strings[3],getScheduledTaskName());
        map.put(strings[8],getHost() != null ? getHost().getHostID().toString() : "");
        map.put(strings[4],new Integer(recurrenceType));
        map.put(strings[7],taskType);
        return map;
    }
}
