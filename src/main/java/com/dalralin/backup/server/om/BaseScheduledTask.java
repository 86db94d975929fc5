/*
 * Persistent scheduled task that keeps its Task in two forms: the live object, which is transient,
 * and taskData, its Java-serialized bytes. setTask clears the bytes and setTaskData clears the
 * object, so whichever form is asked for next is rebuilt from the other by serialize or
 * deserialize. The recurrence type follows the recurrence's frequency, or -1 without one. The
 * SYSTEM_TASK bit is copied from the task whenever one is set.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

import edu.columbia.cpl.Recurrence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A task run on a recurrence, optionally for a host. The task and its recurrence are kept in the
 * database as serialized objects; the task is read back when it is first asked for.
 */
public class BaseScheduledTask extends BaseObject {
	private static final long serialVersionUID = 1L;

	public static final int ENABLED = 1;
	public static final int SYSTEM_TASK = 2;

	public ScheduledTaskPeer peer;
	protected UUID scheduledTaskID;
	protected String scheduledTaskName;
	protected Host host;
	/**
	 * Transient, so Java serialization of this object carries only taskData.
	 */
	protected transient Task task;
	protected byte[] taskData;
	protected Recurrence recurrence;
	protected int recurrenceType;
	protected String taskType;
	protected int flags;
	protected String createdBy;
	protected String lastEditedBy;

	protected BaseScheduledTask(UUID scheduledTaskID) {
		this.peer = new ScheduledTaskPeer();
		this.scheduledTaskID = scheduledTaskID;
		// -1 is the recurrence type used when there is no recurrence.
		this.recurrenceType = -1;
	}

	public BaseScheduledTask(String name, Host host, Task task, Recurrence recurrence, boolean enabled) {
		// The recurrence type comes from the frequency, or -1 for a null recurrence; setEnabled
		// then overrides the ENABLED bit that the other constructor set.
		this(name, host, task, recurrence, recurrence == null ? -1 : recurrence.getFrequency());
		setEnabled(enabled);
	}

	public BaseScheduledTask(String name, Host host, Task task, Recurrence recurrence, int recurrenceType) {
		this(new UUIDGenerator().generate());
		this.scheduledTaskName = name;
		this.host = host;
		this.recurrence = recurrence;
		this.recurrenceType = recurrenceType;
		// Assigned before setTask so the SYSTEM_TASK bit that setTask adds is not overwritten.
		this.flags = ENABLED;
		setTask(task);
	}

	@Override
	protected Peer getPeer() {
		return this.peer;
	}

	@Override
	public String toString() {
		return scheduledTaskName + " (" + scheduledTaskID + ")";
	}

	public UUID getScheduledTaskID() {
		return scheduledTaskID;
	}

	public String getScheduledTaskName() {
		return scheduledTaskName;
	}

	public void setScheduledTaskName(String name) {
		this.scheduledTaskName = name;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}

	/** The task, read from its stored form when first asked for. */
	public Task getTask() throws OMException {
		if (task == null && taskData != null) {
			task = (Task) deserialize(taskData);
		}
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
		if (task != null) {
			this.taskType = task.getTaskName();
			// Sets or clears SYSTEM_TASK from the task's own answer.
			this.flags = Util.setBits(flags, task.isSystemTask(), SYSTEM_TASK);
			// Drops the stored bytes so getTaskData serializes this task instead of returning the
			// previous one.
			this.taskData = null;
		}
		setModified(true);
	}

	/** The stored form of the task. */
	protected byte[] getTaskData() throws OMException {
		if (taskData == null && task != null) {
			taskData = serialize(task);
		}
		return taskData;
	}

	protected void setTaskData(byte[] taskData) {
		this.taskData = taskData;
		// Clearing the object makes the next getTask read it back from these bytes.
		this.task = null;
	}

	public Recurrence getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(Recurrence recurrence) {
		this.recurrence = recurrence;
		// Keeps recurrenceType in step with the frequency; setRecurrenceType changes it alone.
		this.recurrenceType = recurrence == null ? -1 : recurrence.getFrequency();
		setModified(true);
	}

	public int getRecurrenceType() {
		return recurrenceType;
	}

	public void setRecurrenceType(int recurrenceType) {
		this.recurrenceType = recurrenceType;
		setModified(true);
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
		setModified(true);
	}

	public boolean isEnabled() {
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean enabled) {
		this.flags = Util.setBits(flags, enabled, ENABLED);
		setModified(true);
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		setModified(true);
	}

	public String getLastEditedBy() {
		return lastEditedBy;
	}

	public void setLastEditedBy(String lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
		setModified(true);
	}

	public static byte[] serialize(Object object) throws OMException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the object stream into the byte buffer before its bytes are read.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new OMException("Cannot store " + object.getClass().getName(), e);
		}
	}

	/** A class that can no longer be loaded is reported with its ClassNotFoundException as cause. */
	public static Object deserialize(byte[] data) throws OMException {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return in.readObject();
			} finally {
				// Closed in finally so the stream is released whether readObject returns or
				// throws.
				in.close();
			}
		} catch (ClassNotFoundException e) {
			throw new OMException("Stored object of an unknown class", e);
		} catch (IOException e) {
			throw new OMException("Cannot read stored object", e);
		}
	}
}
