/*
 * Binds the shrink-task form to a ShrinkTask that acts on one set. Validation checks and loads the
 * set through inherited helpers. getTask builds the task from that set's ID once, and
 * putTaskOptionsForTask writes the ID back into the parameters. There are no extra template
 * options and no feasibility checks.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.ShrinkTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public class ShrinkTaskUtil extends TaskUtil {
	
	private ShrinkTask task;

	public ShrinkTaskUtil(String name, User user, Host host, PageData data, WebRequestContext context) {
		super(name, user, host, data, context);
	}
	

	@Override
	protected boolean isDefaultSave() {
		return false;
	}

	@SuppressWarnings("static-access")
	@Override
	protected int[] getRequiredPermissions() {
		return ShrinkTask.REQUIRED_PERMISSIONS;
	}

	/**
	 * The full flag is not used. A WebDisplayErrorException from loadSet is swallowed, so a set
	 * that fails to load does not abort validation here.
	 */
	@Override
	public void validateTask(boolean full) throws WebException,
			WebDisplayErrorException {
		this.validateSet(false);
		try {
			this.loadSet();
		} catch (WebDisplayErrorException e) {}
	}

	/**
	 * Once a task exists, from an earlier call or from setTask, it is returned unchanged, so a
	 * later change of set does not reach it.
	 */
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if(task == null) {
			task = new ShrinkTask(set.getSetID());
		}
		return task;
	}
	
	

	@Override
	public void setTask(Task task) {
		this.task = (ShrinkTask)task;
	}

	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		ShrinkTask shrinkTask = (ShrinkTask)task;
		// The set ID is stored as its decimal string, the form validateSet reads back.
		this.params.setString(strings[0], shrinkTask.getSetID()+"");
	}

	@Override
	public void initTemplateForTask() throws WebException {
	}

	@Override
	public String getTaskOptionTemplateName() {
		return strings[1];
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
	}
	
	private static final String[] strings;
	
	// Decodes the string table
	static {
		String[] encoded = { "", "" };
		String[] tmp$strings = new String[encoded.length];
		for (int x = 0; x < encoded.length; x++) {
			char[] cipher = encoded[x].toCharArray();
			for (int i = 0; i < cipher.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 77;
						break;
					case 1:
						key = 100;
						break;
					case 2:
						key = 122;
						break;
					case 3:
						key = 33;
						break;
					default:
						key = 75;
						break;
				}
				cipher[i] = (char) (cipher[i] ^ key);
			}
			tmp$strings[x] = new String(cipher).intern();
		}
		strings = tmp$strings;
	}
}
