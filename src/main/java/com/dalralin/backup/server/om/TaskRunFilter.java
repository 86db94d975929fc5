package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 *          This class is used to set the constraints and options on a {@link TaskRun} search.
 *          It is converted into a string restriction by {@link #toString()}.<br><br>
 *          A typical use would look like this:<br><br>
 *          <pre>
 *          // Create our filter object
 *          TaskRunFilter taskRunFilter = new TaskRunFilter();
 *          // Set the value
 *          taskRunFilter.setHostID(hostID);
 *          // Set more constraints
 *          ...
 *          </pre>
 */
public class TaskRunFilter implements Serializable {
    //CONSTANTS
    private static final long serialVersionUID = 1L;
    private static final transient Logger logger = Logger.getLogger(TaskRunFilter.class.getName());
    public static final String DUMMY_CONDITION = decrypt("");
    /**
     * The pattern used to parse date range strings
     */
    public static final String DATE_RANGE_DATE_FORMAT_STRING = decrypt("");
    public static final int ORDER_BY_TIME_ENDED = 0;
    public static final int ORDER_BY_TIME_STARTED = 1;
    public static final int ORDER_BY_RUN_STATE = 2;
    public static final int ORDER_BY_TASK_TYPE = 3;
    public static final int ORDER_BY_RUN_BY = 4;
    public static final int ORDER_BY_PROGRESS = 5;
    public static final int ORDER_DESC = 0;
    public static final int ORDER_ASC = 1;
    public static final int NO_RUN_STATE = -9;
    public static final String NO_TASK_TYPE = decrypt("");
    public static final int NO_TASK_RUN_PROGRESS = -9;
    public static final int NO_PERIOD_TYPE = -9;
    public static final int LAST_HOUR = 1;
    public static final int LAST_12_HOURS = 2;
    public static final int LAST_24_HOURS = 3;
    public static final int LAST_48_HOURS = 4;
    public static final int LAST_7_DAYS = 5;
    public static final int LAST_30_DAYS = 6;
    public static final int DATE_RANGE = 7;

    // The earliest year accepted in a date range
    public static final int MIN_YEAR = 1000;


    // ATTRIBUTES
    /**
     * Used to parse date range strings.
     */
    private DateFormat dateRangeDateFormat = new SimpleDateFormat(DATE_RANGE_DATE_FORMAT_STRING);
    /**
     * Must match the value in {@link TaskRunPeer#HOST_ID_MOST} and {@link TaskRunPeer#HOST_ID_LEAST}
     */
    private UUID hostID = null;
    /**
     * Compared against {@link HostPeer#HOST_NAME}
     */
    private String hostName = null;
    /**
     * Only return task runs with the specified integer states - EXCEPT when there is only one integer
     * specified and that integer is the {@link TaskRunFilter#NO_RUN_STATE},
     * in which case this condition will be ignored.
     * Must match the value in {@link TaskRunPeer#RUN_STATE}
     */
    private int[] taskRunStates = null;
    /**
     * Only return task runs with the specified names in this array - EXCEPT when there is only one
     * string specified and that string is the {@link TaskRunFilter#NO_TASK_TYPE},
     * in which case this condition will be ignored.<br>
     * <b>Note: a string array of 1 must equal NO_TASK_TYPE to specify ALL task types</b><br>
     * Must match the string in {@link TaskRunPeer#TASK_NAME}
     */
    private String[] taskTypes = null;
    /**
     * Task run progress value, {@link TaskRunFilter#NO_TASK_RUN_PROGRESS} by default.
     * Not part of the generated conditions. */
    private int taskRunProgress = NO_TASK_RUN_PROGRESS;
    /**
     * Only return task runs that run between the from and to dates for this period type - EXCEPT when
     * this type is {@link TaskRunFilter#NO_PERIOD_TYPE}, in which case this condition will be ignored<br>
     * Recognized values: {@link TaskRunFilter#LAST_HOUR}, {@link TaskRunFilter#LAST_12_HOURS}, {@link TaskRunFilter#LAST_24_HOURS},
     * {@link TaskRunFilter#LAST_48_HOURS}, {@link TaskRunFilter#LAST_7_DAYS}, {@link TaskRunFilter#LAST_30_DAYS}, {@link TaskRunFilter#DATE_RANGE}
     */
    private int periodType = NO_PERIOD_TYPE;
    /**
     * Whether the from and to dates are used exactly or with seconds and milliseconds cleared.
     */
    private boolean useExactDateRange = false;
    /**
     * Start of the date range used when {@link #periodType} is {@link #DATE_RANGE}.
     */
    private Date fromDate = null;

    /**
     * End of the date range used when {@link #periodType} is {@link #DATE_RANGE}.
     */
    private Date toDate = null;
    /**
     * This field is used for security purposes. A non-super user can only see TaskRuns belonging to hosts that
     * they are allowed to view. This User object is used to determine security access.
     */
    private User user = null;

    /**
     * Used to set the user who initiated the task run. Compared against the RUN_BY field
     **/
    private String runBy;
    /**
     * If true, the RUN_BY field is compared with {@link #runBy} as given.
     * Else, it is compared with {@link #runBy} in upper case.
     */
    private boolean useExactRunBy;
    /**
     * The following calendars specify the upper and lower bound for a task run to be included in the results.
     */
    private Calendar from;
    private Calendar to;

    /**
     * Only return task runs that were run by the scheduled task.
     */
    private UUID scheduledTaskID;
    /**
     * Return only tasks runs on this cluster node
     */
    private UUID clusterNodeID;

    /**
     * Indicates that the query results should be ordered by this column. One of the ORDER_BY_* values.
     */
    private int orderByCol;
    /**
     * One of {@link #ORDER_DESC}, or {@link #ORDER_ASC}
     */
    private int orderByDir;

    public TaskRunFilter() {
        orderByCol = ORDER_BY_TIME_ENDED;
        orderByDir = ORDER_DESC;
    }

    public UUID getHostID() {
        return this.hostID;
    }

    /**
     * Return only task runs on this host. Set to null (the default)
     * to return task runs for all hosts.
     *
     * @param hostID the id of the host to search
     */
    public void setHostID(UUID hostID) {
        this.hostID = hostID;
    }

    public void setHostID(String hostIDString) throws UUIDFormatException {
        if (hostIDString == null) {
            this.hostID = null;
            return;
        }
        this.hostID = new UUID(hostIDString);
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * Return only task runs on this host. Ignored when a hostID is set, or when the provided host name is null
     *
     * @param hostName the name of the host to return runs for
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * This is used for security purposes. Task Runs will only be returned
     * from hosts that the specified user has the right to view. Optional.
     *
     * @return the user that will be used for security checks
     */
    public User getUser() {
        return user;
    }

    /**
     * This is used for security purposes. Task Runs will only be returned
     * from hosts that the specified user has the right to view. Optional.
     *
     * @param user The user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The user who initiated the task runs to filter by. Optional.
     *
     * @return the runBy value to filter by
     */
    public String getRunBy() {
        return runBy;
    }

    /**
     * Sets the user we want to filter by. This user is only tied to a task run - there is no security.
     *
     * @param runBy The runBy to set
     */
    public void setRunBy(String runBy) {
        this.runBy = runBy;
    }

    /**
     * Return only task runs that run between the from and to dates for this period type - EXCEPT when
     * this type is {@link TaskRunFilter#NO_PERIOD_TYPE}, in which case all period types will be returned.<br>
     * Recognized values: {@link TaskRunFilter#LAST_HOUR}, {@link TaskRunFilter#LAST_12_HOURS}, {@link TaskRunFilter#LAST_24_HOURS},
     * {@link TaskRunFilter#LAST_48_HOURS}, {@link TaskRunFilter#LAST_7_DAYS}, {@link TaskRunFilter#LAST_30_DAYS}, {@link TaskRunFilter#DATE_RANGE}
     *
     * @return the period type to return tasks for, defaults to {@link TaskRunFilter#NO_PERIOD_TYPE}
     */
    public int getPeriodType() {
        return periodType;
    }

    /**
     * Return only task runs that run between the from and to dates for this period type - EXCEPT when
     * this type is {@link TaskRunFilter#NO_PERIOD_TYPE}, in which case all period types will be returned.<br>
     * Recognized values: {@link TaskRunFilter#LAST_HOUR}, {@link TaskRunFilter#LAST_12_HOURS}, {@link TaskRunFilter#LAST_24_HOURS},
     * {@link TaskRunFilter#LAST_48_HOURS}, {@link TaskRunFilter#LAST_7_DAYS}, {@link TaskRunFilter#LAST_30_DAYS}, {@link TaskRunFilter#DATE_RANGE}
     *
     * @param periodType one of the above listed valid period types
     */
    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    /**
     * Defaults to {@link TaskRunFilter#NO_TASK_RUN_PROGRESS}.
     *
     * @return the task run progress value
     */
    public int getTaskRunProgress() {
        return taskRunProgress;
    }

    /**
     * Sets the task run progress value.
     *
     * @param taskRunProgress the task run progress value
     */
    public void setTaskRunProgress(int taskRunProgress) {
        this.taskRunProgress = taskRunProgress;
    }

    /**
     * Only return task runs with the specified integer states - EXCEPT when there is only one integer
     * specified and that integer is {@link TaskRunFilter#NO_RUN_STATE},
     * in which case this condition will be ignored. The default is null.
     *
     * @return the list of task states to filter by
     */
    public int[] getTaskRunStates() {
        return taskRunStates;
    }

    /**
     * Only return task runs with the specified integer states - EXCEPT when there is only one integer
     * specified and that integer is the {@link TaskRunFilter#NO_RUN_STATE},
     * in which case this condition will be ignored.
     *
     * @param taskRunStates the list of task states to filter by
     */
    public void setTaskRunStates(int[] taskRunStates) {
        this.taskRunStates = taskRunStates;
    }

    /**
     * Only return task runs that are of the specified types - EXCEPT when
     * this is an array with one element that is {@link TaskRunFilter#NO_TASK_TYPE},
     * in which case this condition will be ignored. The default is null.
     *
     * @return the list of task types to filter by
     */
    public String[] getTaskTypes() {
        return taskTypes;
    }

    /**
     * Only return task runs that are of the specified types - EXCEPT when
     * this is an array with one element that is {@link TaskRunFilter#NO_TASK_TYPE},
     * in which case this condition will be ignored.
     */
    public void setTaskTypes(String[] taskTypes) {
        this.taskTypes = taskTypes;
    }

    public UUID getScheduledTaskID() {
        return scheduledTaskID;
    }

    /**
     * Sets a filter to only return task runs that were run because of a specific scheduled task.
     *
     * @param scheduledTaskID the scheduled task to filter task runs by
     */
    public void setScheduledTaskID(UUID scheduledTaskID) {
        this.scheduledTaskID = scheduledTaskID;
    }

    public void setScheduledTaskID(String scheduledTaskIDString) {
        if (scheduledTaskIDString == null) {
            this.scheduledTaskID = null;
            return;
        }
        this.scheduledTaskID = new UUID(scheduledTaskIDString);
    }

    public boolean useScheduledTaskIDFilter() {
        return (this.scheduledTaskID != null);
    }

    public String getScheduledTaskIDFilterString() {
        StringBuffer sb = new StringBuffer(" ");
        if (this.useScheduledTaskIDFilter()) {
            // Scheduled Task Most
            sb.append(TaskRunPeer.SCHEDULED_TASK_ID_MOST);
            sb.append(strings[8]);
            sb.append(this.scheduledTaskID.getMostSignificantBits());
            sb.append(strings[5]);
            // Scheduled Task Least
            sb.append(TaskRunPeer.SCHEDULED_TASK_ID_LEAST);
            sb.append(strings[8]);
            sb.append(this.scheduledTaskID.getLeastSignificantBits());
        } else {
            sb.append(DUMMY_CONDITION);
        }
        sb.append(" ");
        return sb.toString();
    }

    public UUID getClusterNodeID() {
        return clusterNodeID;
    }

    /**
     * Sets a filter to only return task runs that were run locally on this cluster node.
     *
     * @param clusterNodeID the cluster node to filter task runs by
     */
    public void setClusterNodeID(UUID clusterNodeID) {
        this.clusterNodeID = clusterNodeID;
    }

    public void setClusterNodeID(String clusterNodeIDString) {
        if (clusterNodeIDString == null) {
            this.clusterNodeID = null;
            return;
        }
        this.clusterNodeID = new UUID(clusterNodeIDString);
    }

    public boolean useClusterNodeIDFilter() {
        return (this.clusterNodeID != null);
    }

    public String getClusterNodeIDFilterString() {
        StringBuffer sb = new StringBuffer(" ");
        if (this.useClusterNodeIDFilter()) {
            // Cluster Node Most
            sb.append(TaskRunPeer.CLUSTER_NODE_ID_MOST);
            sb.append(strings[8]);
            sb.append(this.clusterNodeID.getMostSignificantBits());
            sb.append(strings[5]);
            // Cluster Node Least
            sb.append(TaskRunPeer.CLUSTER_NODE_ID_LEAST);
            sb.append(strings[8]);
            sb.append(this.clusterNodeID.getLeastSignificantBits());
        } else {
            sb.append(DUMMY_CONDITION);
        }
        sb.append(" ");
        return sb.toString();
    }

    public boolean useUserFilter() {
        if (this.user == null) {
            return false;
        } else {
            return !this.user.isSuperUser();
        }
    }

    /**
     * This is used to restrict search to hosts that the current user
     * is allowed to view.
     *
     * @return a filter on all servers that the user is allowed to see task runs for
     */
    private String getUserFilterString() {
        StringBuffer sb = new StringBuffer(" ");
        if (this.useUserFilter()) {
            // User ID Most
            sb.append(UserHostPermissionsPeer.USER_ID_MOST);
            sb.append(strings[8]);
            sb.append(this.user.getUserID().getMostSignificantBits());
            sb.append(strings[5]);
            // User ID Least
            sb.append(UserHostPermissionsPeer.USER_ID_LEAST);
            sb.append(strings[8]);
            sb.append(this.user.getUserID().getLeastSignificantBits());
            sb.append(strings[5]);
            // Host Id
            sb.append(UserHostPermissionsPeer.HOST_ID_MOST);
            sb.append(strings[8]);
            sb.append(TaskRunPeer.HOST_ID_MOST);
            sb.append(strings[5]);
            // Host Id
            sb.append(UserHostPermissionsPeer.HOST_ID_LEAST);
            sb.append(strings[8]);
            sb.append(TaskRunPeer.HOST_ID_LEAST);
        } else {
            sb.append(DUMMY_CONDITION);
        }
        sb.append(" ");
        return sb.toString();
    }

    public boolean useRunByFilter() {
        return (this.runBy != null);
    }

    private String getRunByFilterString() {
        StringBuffer sb = new StringBuffer(" ");
        if (useRunByFilter()) {
            if (this.useExactRunBy) {
                sb.append(TaskRunPeer.RUN_BY);
                sb.append(strings[27]);
                sb.append(StringEscapeUtils.escapeSql(this.runBy));
                sb.append("");
            } else {
                sb.append(strings[24]);
                sb.append(TaskRunPeer.RUN_BY);
                sb.append("");
                sb.append(strings[26]);
                sb.append(StringEscapeUtils.escapeSql(this.runBy).toUpperCase());
                sb.append(strings[25]);
            }
        } else {
            sb.append(DUMMY_CONDITION);
        }
        sb.append(" ");
        return sb.toString();
    }

    private String getHostIDFilterString() {
        StringBuffer sb = new StringBuffer(" ");
        if (this.useHostIDFilter()) {
            sb.append(TaskRunPeer.HOST_ID_MOST);
            sb.append(strings[8]);
            sb.append(this.hostID.getMostSignificantBits());
            sb.append(strings[5]);
            sb.append(TaskRunPeer.HOST_ID_LEAST);
            sb.append(strings[8]);
            sb.append(this.hostID.getLeastSignificantBits());
            sb.append(" ");
        } else {
            sb.append(DUMMY_CONDITION);
        }
        return sb.toString();
    }

    public boolean useHostIDFilter() {
        return (this.hostID != null);
    }

    /**
     * Searches on the host name and ALL id's that match the host name
     *
     * @return the host name condition, or {@link #DUMMY_CONDITION} when a host ID
     *         filter is defined or no host name is set
     */
    private String getHostNameFilterString() {
        StringBuffer sb = new StringBuffer(" ");
        if (this.useHostNameFilter()) {
            sb.append(strings[24]);
            sb.append(HostPeer.HOST_NAME);
            sb.append(strings[3]);
            sb.append(strings[23]);
            sb.append(StringEscapeUtils.escapeSql(this.hostName).toUpperCase());
            sb.append(strings[22]);
            sb.append(strings[5]);
            sb.append(TaskRunPeer.HOST_ID_MOST);
            sb.append(strings[8]);
            sb.append(HostPeer.HOST_ID_MOST);
            sb.append(strings[5]);
            sb.append(TaskRunPeer.HOST_ID_LEAST);
            sb.append(strings[8]);
            sb.append(HostPeer.HOST_ID_LEAST);
        } else {
            sb.append(DUMMY_CONDITION);
        }
        sb.append(" ");
        return sb.toString();
    }

    public boolean useHostNameFilter() {
        return (!this.useHostIDFilter() && this.hostName != null);
    }

    public boolean usePeriodTypeFilter() {
        return (this.periodType != NO_PERIOD_TYPE);
    }

    /**
     * Sets the to and from calendars to the values specified by this filter
     *
     * @return the set of conditions relating to the period type in select string form
     */
    private String getPeriodTypeFilterString() {
        StringBuffer buff = new StringBuffer(" ");
        if (this.usePeriodTypeFilter()) {
            buff.append("");
            from = Calendar.getInstance();
            to = Calendar.getInstance();

            // Check if they provided date range
            if (periodType == DATE_RANGE) {
                // ONLY use the supplied date range if both dates are set
                if (fromDate == null || toDate == null) {
                    return DUMMY_CONDITION;
                }
                from.setTime(fromDate);
                if (!useExactDateRange) {
                    from.set(Calendar.SECOND, from.getMinimum(Calendar.SECOND));
                    from.set(Calendar.MILLISECOND, from.getMinimum(Calendar.MILLISECOND));
                }

                to.setTime(toDate);
                if (!useExactDateRange) {
                    to.set(Calendar.SECOND, to.getMinimum(Calendar.SECOND));
                    to.set(Calendar.MILLISECOND, to.getMinimum(Calendar.MILLISECOND));
                }
                // Condition branch 1
                buff.append(TaskRunPeer.TIME_STARTED);
                buff.append(strings[4]);
                buff.append(strings[6]).append(new Timestamp(from.getTimeInMillis())).append(strings[7]);
                buff.append(strings[5]);
                buff.append(strings[6]).append(new Timestamp(to.getTimeInMillis())).append(strings[7]);
                buff.append(strings[0]);
                // Condition branch 2
                buff.append(TaskRunPeer.TIME_ENDED);
                buff.append(strings[4]);
                buff.append(strings[6]).append(new Timestamp(from.getTimeInMillis())).append(strings[7]);
                buff.append(strings[5]);
                buff.append(strings[6]).append(new Timestamp(to.getTimeInMillis())).append(strings[7]);
                buff.append(strings[3]);
                return buff.toString();
            }


            // Relative periods
            switch (periodType) {
                case LAST_HOUR:
                    from.add(Calendar.HOUR, -1);
                    break;
                case LAST_12_HOURS:
                    from.add(Calendar.HOUR, -12);
                    break;
                case LAST_24_HOURS:
                    from.add(Calendar.HOUR, -24);
                    break;
                case LAST_48_HOURS:
                    from.add(Calendar.HOUR, -48);
                    break;
                case LAST_7_DAYS:
                    from.add(Calendar.DATE, -7);
                    break;
                case LAST_30_DAYS:
                    from.add(Calendar.DATE, -30);
                    break;
                default:
                    return DUMMY_CONDITION;
            }
            // Condition branch 1
            buff.append(TaskRunPeer.TIME_ENDED);
            buff.append(strings[2]);
            // Condition branch 2
            buff.append(strings[0]);
            buff.append(TaskRunPeer.TIME_STARTED);
            buff.append(strings[1]);
            buff.append(strings[6]).append(new Timestamp(from.getTimeInMillis())).append(strings[7]);
            // Condition branch 3
            buff.append(strings[0]);
            buff.append(TaskRunPeer.TIME_ENDED);
            buff.append(strings[1]);
            buff.append(strings[6]).append(new Timestamp(from.getTimeInMillis())).append(strings[7]);
            buff.append(strings[3]);
        } else {
            return DUMMY_CONDITION;
        }
        return buff.toString();
    }


    /**
     * Only return task runs that have an integer state that is included
     * in the {@link #taskRunStates} array. When the array is null or it contains
     * an array with nothing but {@link TaskRunFilter#NO_RUN_STATE},
     * it will return false.
     *
     * @return true if there are integer task run state conditions to be matched
     */
    public boolean useTaskRunStateFilter() {
        return !((taskRunStates == null) || (taskRunStates.length == 1 && taskRunStates[0] == NO_RUN_STATE));
    }

    /**
     * Only return task runs with the specified integer states - EXCEPT when there is only one integer
     * specified and that integer is the {@link TaskRunFilter#NO_RUN_STATE},
     * in which case this condition will be ignored.
     *
     * @return the task run state condition, {@link #DUMMY_CONDITION} if all states are to be used
     */
    private String getTaskRunStateFilterString() {
        StringBuffer sb = new StringBuffer(" ");
        if (this.useTaskRunStateFilter()) {
            sb.append(strings[31]);
            boolean firstEntry = true;
            for (int i : this.taskRunStates) {
                if (firstEntry) {
                    firstEntry = false;
                } else {
                    sb.append(strings[0]);
                }
                sb.append(TaskRunPeer.RUN_STATE);
                sb.append(strings[8]);
                sb.append(i);
                sb.append(" ");
            }
            sb.append(strings[30]);
        } else {
            sb.append(DUMMY_CONDITION);
        }
        return sb.toString();
    }

    /**
     * Only return task runs with the specified task types - EXCEPT when
     * this is an array with one element that is {@link TaskRunFilter#NO_TASK_TYPE},
     * in which case this condition will be ignored.
     *
     * @return true if there are task type conditions to be matched
     */
    public boolean useTaskTypeFilter() {
        return !((taskTypes == null) || (taskTypes.length == 1 && taskTypes[0].equals(NO_TASK_TYPE)));
    }

    /**
     * Only return task runs with the specified task types - EXCEPT when
     * this is an array with one element that is {@link TaskRunFilter#NO_TASK_TYPE},
     * in which case this condition will be ignored.
     *
     * @return the task type condition, {@link #DUMMY_CONDITION} if all types are to be used
     */
    private String getTaskTypeFilterString() {
        StringBuffer sb = new StringBuffer(" ");
        if (this.useTaskTypeFilter()) {
            sb.append(strings[31]);
            boolean firstEntry = true;
            for (String s : taskTypes) {
                if (firstEntry) {
                    firstEntry = false;
                } else {
                    sb.append(strings[0]);
                }
                sb.append(TaskRunPeer.TASK_NAME);
                sb.append(strings[8]);
                sb.append("").append(StringEscapeUtils.escapeSql(s)).append("");
                sb.append(" ");
            }
            sb.append(strings[30]);
        } else {
            sb.append(DUMMY_CONDITION);
        }
        return sb.toString();
    }

    /**
     * Used as a subclause in the query.
     *
     * @return the restriction portion of the query
     */
    private String getConditions() {
        StringBuffer sb = new StringBuffer();
        sb.append(getPeriodTypeFilterString());
        sb.append(strings[5]);
        sb.append(getUserFilterString());
        sb.append(strings[5]);
        sb.append(getHostIDFilterString());
        sb.append(strings[5]);
        sb.append(getHostNameFilterString());
        sb.append(strings[5]);
        sb.append(getTaskRunStateFilterString());
        sb.append(strings[5]);
        sb.append(getTaskTypeFilterString());
        sb.append(strings[5]);
        sb.append(getRunByFilterString());
        sb.append(strings[5]);
        sb.append(getScheduledTaskIDFilterString());
        sb.append(strings[5]);
        sb.append(getClusterNodeIDFilterString());
        return sb.toString();
    }

    /**
     * Returns the filter conditions on task runs expressed as an SQL-query fragment.
     *
     * @return an SQL query
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String conditions = this.getConditions();
        if (conditions.trim().length() > 0) {
            if (this.useUserFilter()) {
                sb.append(strings[33]).append(UserHostPermissionsPeer.TABLE_NAME).append(" ");
            }
            if (this.useHostNameFilter()) {
                sb.append(strings[33]).append(HostPeer.TABLE_NAME).append(" ");
            }
            sb.append(strings[32]);
            sb.append(conditions).append(" ");
            sb.append(strings[3]);
        }
        return sb.toString();
    }


    protected String getOrderByClause() {
        String orderByCol = null;
        String orderByDir = null;
        switch (this.orderByCol) {
            case ORDER_BY_TIME_STARTED:
                orderByCol = TaskRunPeer.TIME_STARTED;
                break;
            case ORDER_BY_TIME_ENDED:
                orderByCol = TaskRunPeer.TIME_ENDED;
                break;
            case ORDER_BY_RUN_BY:
                orderByCol = TaskRunPeer.RUN_BY;
                break;
            case ORDER_BY_RUN_STATE:
                orderByCol = TaskRunPeer.RUN_STATE;
                break;
            case ORDER_BY_TASK_TYPE:
                orderByCol = TaskRunPeer.TASK_NAME;
                break;
            case ORDER_BY_PROGRESS:
                orderByCol = TaskRunPeer.PROGRESS;
                break;
            default:
                orderByCol = TaskRunPeer.TIME_ENDED;
                break;
        }
        orderByDir = (this.orderByDir == ORDER_ASC ? strings[20] : strings[19]);
        return strings[21] + orderByCol + orderByDir;
    }

    public Date getFromDate() {
        return this.fromDate;
    }

    /**
     * This only takes effect when the {@link #periodType} equals {@link #DATE_RANGE}.
     * A {@link #toDate} must also be specified. If either of these dates are null,
     * they will be ignored.
     *
     * @param fromDate the start of the date range
     * @see #fromDate
     */
    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = this.dateFromString(fromDate);
    }

    public Date getToDate() {
        return this.toDate;
    }

    /**
     * This only takes effect when the {@link #periodType} equals {@link #DATE_RANGE}.
     * A {@link #fromDate} must also be specified. If either of these dates are null,
     * they will be ignored.
     *
     * @param toDate the end of the date range
     * @see #toDate
     */
    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = this.dateFromString(toDate);
    }

    private Date dateFromString(String dateString) {
        try {
            return this.dateRangeDateFormat.parse(dateString);
        } catch (ParseException pe) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[18] + dateString);
            }
            return null;
        } catch (NullPointerException npe) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[17]);
            }
            return null;
        }
    }

    /**
     * Checks that a date range has both dates set, valid years and is in order
     */
    public void validateDateRange() throws InvalidDateRangeException {

        if (this.periodType == DATE_RANGE) {
            if ((fromDate == null) || (toDate == null) || !hasValidYear(fromDate) || !hasValidYear(toDate)) {
                throw new InvalidDateRangeException(strings[29]);
            }
            if (fromDate.after(toDate)) {
                throw new InvalidDateRangeException(strings[28]);
            }
        }
    }

    /**
     * Determines if the year of the specified date is at least {@link #MIN_YEAR}
     *
     * @param date the date to check
     * @return true if the year is at least {@link #MIN_YEAR}, else false
     */
    private boolean hasValidYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return (calendar.get(Calendar.YEAR) >= MIN_YEAR);
    }

    /**
     * Effects when a date range is properly constructed. If true, the date range
     * will be used so that the times are EXACTLY the specified time, NOT ROUNDED DOWN
     * TO THE MINUTE
     * For example, when true, "3:45:30 pm" will be preserved correctly and not turn into
     * "3:45:00 pm"
     *
     * @param useExactDateRange when set to true, the exact times are preserved; else they are rounded down to the minute
     */
    public void setUseExactDateRange(boolean useExactDateRange) {
        this.useExactDateRange = useExactDateRange;
    }

    /**
     * Effects the comparison that occurs to see if a runBy string matches a task run.
     *
     * @return true when the {@link #runBy} tag is compared as given, else false
     */
    public boolean isUseExactRunBy() {
        return useExactRunBy;
    }

    /**
     * Effects the comparison that occurs to see if a runBy string matches a task run.
     *
     * @param useExactRunBy when set to true, the {@link #runBy} tag is compared as given
     */
    public void setUseExactRunBy(boolean useExactRunBy) {
        this.useExactRunBy = useExactRunBy;
    }

    /**
     * Provides text that summarizes all the filters that currently on this object
     *
     * @return a textual description of all filters that are currently being enforced
     */
    public String getDescriptionString() {
        SimpleDateFormat formatter = new SimpleDateFormat(strings[11]);
        StringBuffer buff = new StringBuffer();
        if (this.usePeriodTypeFilter()) {
            // Populate from and to!
            this.getPeriodTypeFilterString();
            buff.append(formatter.format(from.getTime())).append("");
            buff.append(formatter.format(to.getTime())).append("");
        }
        if (this.useUserFilter()) {
            buff.append(strings[10]).append(user.getUsername());
            buff.append("");
        }
        if (this.useHostIDFilter()) {
            buff.append(strings[12]).append(hostID);
            buff.append("");
        }
        if (this.useHostNameFilter()) {
            buff.append(strings[9]).append(hostName);
            buff.append("");
        }
        if (this.useTaskRunStateFilter()) {
            buff.append(strings[15]);
            for (int i : taskRunStates) {
                buff.append("");
                buff.append(TaskRun.runStateToString(i));
            }
            buff.append("");
        }
        if (this.useTaskTypeFilter()) {
            buff.append(strings[16]);
            for (String taskType : taskTypes) {
                buff.append("").append(taskType.replaceAll(strings[14], ""));
            }
            buff.append("");
        }
        if (this.useRunByFilter()) {
            buff.append(strings[13]).append(this.runBy);
            buff.append("");
        }
        return buff.toString();
    }

    public int getOrderByCol() {
        return orderByCol;
    }

    public void setOrderByCol(int orderByCol) {
        switch (orderByCol) {
            case ORDER_BY_TIME_ENDED:
            case ORDER_BY_TIME_STARTED:
            case ORDER_BY_RUN_STATE:
            case ORDER_BY_TASK_TYPE:
            case ORDER_BY_RUN_BY:
            case ORDER_BY_PROGRESS:
                break;
            default:
                orderByCol = ORDER_BY_TIME_ENDED;
                break;
        }
        this.orderByCol = orderByCol;
    }

    public int getOrderByDir() {
        return orderByDir;
    }

    public void setOrderByDir(int orderByDir) {
        if (orderByDir != ORDER_ASC) {
            orderByDir = ORDER_DESC;
        }
        this.orderByDir = orderByDir;
    }

    /**
     * Reverses the XOR cipher applied to the string literals of this class.
     */
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] strings = {
            decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            decrypt(""), decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            decrypt(""), decrypt(""), decrypt(""), decrypt("")
    };
}
