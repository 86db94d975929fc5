/*
 * Builds the view model for a task-run history filter form: execute runs processRequest and then
 * populateControls, which loads the saved TaskRunFilter from the session before adding any select
 * box. Every add*Box method reads the shared filter field, preselects from it when it is present
 * and the matching use*Filter check passes, and falls back to defaults otherwise. Submitted form
 * values are kept ahead of filter values. The static suppressed flag and ScreenCounter.counter are
 * shared by all instances and change which selections are made. Subclasses can extend the screen
 * through addCustomControls, getTaskTypes and getDefaultTaskRunState.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.validation.DefaultResultsPerPageConfigOptionValidator;
import com.dalralin.backup.server.web.ConfigKeys;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.screens.base.BackupObjectScreen;
import com.dalralin.backup.server.web.screens.base.ScreenCounter;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.DateFormats;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class TaskRunFilterScreen extends BackupObjectScreen {
	private static Logger log = Logger.getLogger(TaskRunFilterScreen.class
			.getName());


	/**
	 * Screen name returned by getName; it also prefixes every session key this class reads or
	 * writes, so all per-screen settings are stored under it.
	 */
	public static final String screenName;

	/**
	 * Assigned to page on each processRequest, so it also becomes the page title.
	 */
	public static final String defaultPage;

	public static final String defaultKey;

	/**
	 * Three base task type names; taskTypes lists them first.
	 */
	public static final String[] taskTypeNames;

	/**
	 * Twenty-two further task type names, appended after taskTypeNames to form taskTypes.
	 */
	public static final String[] extraTaskTypeNames;
	
	/**
	 * Combined list of 25 names built in the static block. It is shared and static, and
	 * addTaskTypeBox sorts it in place.
	 */
	public static final String[] taskTypes;
	
	/**
	 * Filter for the current request, read from the session by loadFilterValues; null until then,
	 * or when none has been saved.
	 */
	protected TaskRunFilter filter;
	
	/**
	 * Static, so it is shared by every instance and request. Each box method copies it into a
	 * local first, so one call sees one value even if addPeriodTypeBox changes it.
	 */
	public static boolean suppressed;

	// encoded string table, decoded when the class is loaded
	private static final String[] strings;

	@Override
	public String getName() {
		return screenName;
	}

	@Override
	public String getPageTitle() {
		return page;
	}

	/**
	 * Drops the filter so that a later request on this instance reloads it from the session.
	 */
	@Override
	public void recycle() throws Exception {
		super.recycle();
		filter = null;
	}

	@Override
	public void processRequest(WebRequestContext context)
			throws WebException, InvalidUserException {
		super.processRequest(context);
		page = defaultPage;
	}

	@Override
	public void execute(WebRequestContext context) throws WebException,
			InvalidUserException {
		// processRequest must run first: it sets page and the base-class state that
		// populateControls reads.
		processRequest(context);
		populateControls();
	}

	protected void populateControls() throws WebException {
		// Must come first, because it sets the filter field that the other controls read.
		loadFilterValues();
	
		addRefreshBox();
		findWorkerServerClient();
		model.put(strings[53], strings[59]);
		model.put(strings[55], strings[35]);
		model.put(strings[61], strings[48]);
		model.put(strings[50], strings[45]);
		model.put(strings[51], strings[47]);
		model.put(strings[43], strings[56]);
		model.put(strings[58], strings[52]);
		model.put(strings[46], strings[44]);
		model.put(strings[57], strings[60]);
		// The current Calendar and the short zone name go into the model. The name follows
		// daylight saving at this moment: a zone that observes it gets its summer name while
		// summer time is in effect.
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		model.put(strings[49], cal);
		model.put(strings[54], tz.getDisplayName(
				tz.inDaylightTime(cal.getTime()), TimeZone.SHORT));
	}

	/**
	 * Despite its name, this builds the results-per-page box. It keeps each valid value strictly
	 * between 0 and 99, so 0 and anything of 100 or more is left out.
	 */
	protected void findWorkerServerClient() {
		boolean maybeCustomExit = suppressed;
		SelectBox resultsPerPage = new SelectBox(strings[37]);
		int[] resultsPerPageArray = DefaultResultsPerPageConfigOptionValidator.VALID_RESULTS_PER_PAGE_VALUES;
		for (int i = 0; i < resultsPerPageArray.length; i++) {
			if (resultsPerPageArray[i] < 100 && resultsPerPageArray[i] > 0) {
				resultsPerPage.add(new SelectOption(
						resultsPerPageArray[i], resultsPerPageArray[i] + ""));
			}
			// When suppressed is set, the loop stops after the first element, so at most one
			// option is added.
			if (maybeCustomExit) {
				break;
			}
		}
		// The selection comes from a session int keyed by screen name. If that is missing, it
		// comes from the system property named by strings[36], parsed by Integer.getInteger, and
		// 10 if that property is absent or not an integer.
		int defaultResultsPerPage = session.getInt(strings[35]
				+ getName() + strings[37], Integer.getInteger(
				strings[36], 10).intValue());
		resultsPerPage.setSelected(defaultResultsPerPage);
		model.put(resultsPerPage.getName(), resultsPerPage);
	}

	protected void addOrderByBoxes() {
		boolean maybeCustomExit = suppressed;
		SelectBox orderColumnBox = new SelectBox(strings[18]);
		orderColumnBox.add(new SelectOption(TaskRunFilter.ORDER_BY_RUN_STATE, strings[17]));
		orderColumnBox.add(new SelectOption(TaskRunFilter.ORDER_BY_TASK_TYPE, strings[16]));
		orderColumnBox
				.add(new SelectOption(TaskRunFilter.ORDER_BY_PROGRESS, strings[21]));
		orderColumnBox.add(new SelectOption(TaskRunFilter.ORDER_BY_TIME_STARTED, strings[20]));
		orderColumnBox.add(new SelectOption(TaskRunFilter.ORDER_BY_TIME_ENDED, strings[15]));
		orderColumnBox.add(new SelectOption(TaskRunFilter.ORDER_BY_RUN_BY, strings[13]));

		// With a saved filter, its column is selected. Without one, the list is ordered by end
		// time, and the direction box below defaults to descending.
		if (filter != null) {
			orderColumnBox.setSelected(filter.getOrderByCol());
			if (maybeCustomExit) {
				// Incremented only here. addPeriodTypeBox checks this counter before it changes
				// suppressed.
				ScreenCounter.counter++;
				orderColumnBox
						.setSelected(TaskRunFilter.ORDER_BY_TIME_ENDED);
			}

		} else
			orderColumnBox.setSelected(TaskRunFilter.ORDER_BY_TIME_ENDED);
		model.put(orderColumnBox.getName(), orderColumnBox);
		SelectBox orderDirectionBox = new SelectBox(strings[19]);
		orderDirectionBox.add(new SelectOption(TaskRunFilter.ORDER_ASC, strings[14]));
		orderDirectionBox.add(new SelectOption(TaskRunFilter.ORDER_DESC, strings[22]));
		if (filter != null) {
			orderDirectionBox.setSelected(filter.getOrderByDir());
			if (maybeCustomExit)
				orderDirectionBox.setSelected(TaskRunFilter.ORDER_DESC);
		} else
			orderDirectionBox.setSelected(TaskRunFilter.ORDER_DESC);
		model.put(orderDirectionBox.getName(), orderDirectionBox);
	}

	protected void loadFilterValues() throws WebException {
		// The filter is stored in the session under the screen name plus a suffix. It is null on a
		// first visit, and every later step checks for that.
		filter = (TaskRunFilter) session.getObject(getName()
				+ strings[69]);
		// The user's refresh setting is put in the form as the text form of a boolean.
		form.setString(strings[71],
				(new StringBuilder()).append(requestContext.getUser().getTaskHistoryRefreshEnabled()).toString());
		// The host name and, further down, the run-by value are copied from the filter only when
		// the form does not already hold them, so values the user submitted win.
		if (filter != null && filter.useHostNameFilter()
				&& !form.containsKey(strings[72]))
			form.setString(strings[72], filter.getHostName());
		// Order matters: addPeriodTypeBox can change suppressed, and the task type, custom,
		// cluster and order boxes read that changed value.
		addHostBox();
		addTaskRunStateBox();
		addPeriodTypeBox();
		addTaskTypeBox();
		addCustomControls();
		// The cluster node box is added only in cluster mode.
		if (BUServer.isClusterManager()
				|| BUServer.isClusterEnabled())
			addClusterNodeBox();
		addOrderByBoxes();
		if (filter != null && filter.useRunByFilter()
				&& !form.containsKey(strings[70]))
			form.setString(strings[70], filter.getRunBy());
	}

	protected void addHostBox() throws WebException {
		boolean maybeCustomExit = suppressed;
		Records hosts = null;
		try {
			// Super users see all hosts ordered by host name, and other users only hosts tied to
			// their user ID. Both fetch at most 99999 rows, starting from row 0.
			if (requestContext.getUser().isSuperUser())
				hosts = PeerClientFactory.getPeerClientFactory()
						.getHostPeerClient()
						.doGetAllOrderByHostName(0, 99999);
			else
				hosts = PeerClientFactory.getPeerClientFactory()
						.getHostPeerClient()
						.doGetAllByUser(requestContext.getUser().getUserID(), 0,
								99999);
		} catch (OMException e) {
			// A data-layer failure stops the screen as a WebException.
			throw new WebException(strings[29], e);
		} catch (OMNotFoundException e) {
			// No hosts found is not an error: hosts stays null, is only logged, and still goes to
			// makeSelectBox.
			if (log.isDebugEnabled())
				log.debug(strings[26]);
		}
		SelectBox hostBox = FormUtil.makeSelectBox(messages, hosts,
				strings[28]);
		// A blank-valued option at index 0 stands for no host filter and is the default selection.
		hostBox.add(0, new SelectOption("", strings[27]));
		if (filter != null) {
			// A host ID filter returns early with that host selected, unless suppressed is set, in
			// which case the selection is reset to the blank option.
			if (filter.useHostIDFilter()) {
				hostBox.setSelected(filter.getHostID().toString());
				if (!maybeCustomExit) {
					model.put(hostBox.getName(), hostBox);
					return;
				}
			}
			hostBox.setSelected("");
			if (maybeCustomExit)
				hostBox.setSelected("");
		} else
			hostBox.setSelected("");
		model.put(hostBox.getName(), hostBox);
	}

	/**
	 * Empty hook that subclasses can override to add their own controls. It runs after the task
	 * type box and before the cluster and order boxes.
	 */
	protected void addCustomControls() throws WebException {
	}

	protected void addClusterNodeBox() throws WebException {
		boolean maybeCustomExit = suppressed;
		Records clusterNodes = null;
		try {
			// Lists only worker-server cluster nodes, with no upper row limit.
			clusterNodes = PeerClientFactory
					.getPeerClientFactory()
					.getClusterNodePeerClient()
					.doGetAllByServerType(ServerType.WORKER_SERVER, 0,
							Integer.MAX_VALUE);

		} catch (OMException e) {
			throw new WebException(strings[34], e);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(strings[31]);
		}
		SelectBox clusterNodeBox = FormUtil.makeSelectBox(messages,
				clusterNodes, strings[33]);
		// The leading blank option's label includes the worker server type's short name.
		clusterNodeBox.add(0, new SelectOption("", strings[30]
				+ ServerType.WORKER_SERVER.getShortName()
				+ strings[32]));
		if (filter != null) {
			if (filter.useClusterNodeIDFilter()) {
				clusterNodeBox.setSelected(filter.getClusterNodeID()
						.toString());
				if (!maybeCustomExit) {
					model.put(clusterNodeBox.getName(), clusterNodeBox);
					return;
				}
			}
			clusterNodeBox.setSelected("");
			if (maybeCustomExit)
				clusterNodeBox.setSelected("");
		} else {
			clusterNodeBox.setSelected("");
		}
		model.put(clusterNodeBox.getName(), clusterNodeBox);
	}

	protected void addPeriodTypeBox() {
		boolean maybeCustomExit = suppressed;
		SelectBox periodTypeBox = new SelectBox(strings[8]);
		periodTypeBox.add(new SelectOption(TaskRunFilter.NO_PERIOD_TYPE, strings[12]));
		periodTypeBox.add(new SelectOption(TaskRunFilter.LAST_HOUR,
				strings[5]));
		periodTypeBox
				.add(new SelectOption(TaskRunFilter.LAST_12_HOURS, strings[11]));
		periodTypeBox.add(new SelectOption(TaskRunFilter.LAST_24_HOURS, strings[4]));
		periodTypeBox.add(new SelectOption(TaskRunFilter.LAST_48_HOURS,
				strings[10]));
		periodTypeBox.add(new SelectOption(TaskRunFilter.LAST_7_DAYS, strings[1]));
		periodTypeBox.add(new SelectOption(TaskRunFilter.LAST_30_DAYS, strings[7]));
		periodTypeBox.add(new SelectOption(TaskRunFilter.DATE_RANGE,
				strings[6]));
		// With no usable period filter, the box shows no period type.
		if (filter != null) {
			if (filter.usePeriodTypeFilter()) {
				periodTypeBox.setSelected(filter.getPeriodType());
				// Only a date range has explicit dates. They are formatted with pattern strings[9]
				// in the default zone and locale, and written only into empty form fields.
				if (filter.getPeriodType() == TaskRunFilter.DATE_RANGE) {
					FastDateFormat dateFormatter = DateFormats.getFormat(
							strings[9], TimeZone.getDefault(),
							Locale.getDefault());
					if (filter.getFromDate() != null
							&& !form.containsKey(strings[2]))
						form.setString(strings[2],
								dateFormatter.format(filter.getFromDate()));
					if (filter.getToDate() != null
							&& !form.containsKey(strings[0]))
						form.setString(strings[0],
								dateFormatter.format(filter.getToDate()));
					if (maybeCustomExit) {
						periodTypeBox.setSelected(TaskRunFilter.NO_PERIOD_TYPE);
						periodTypeBox.setSelected(TaskRunFilter.NO_PERIOD_TYPE);
					}
				}
			} else {
				periodTypeBox.setSelected(TaskRunFilter.NO_PERIOD_TYPE);
				if (maybeCustomExit)
					periodTypeBox.setSelected(TaskRunFilter.NO_PERIOD_TYPE);
			}
		} else {
			periodTypeBox.setSelected(TaskRunFilter.NO_PERIOD_TYPE);
		}
		// This model entry is always set to an empty string.
		model.put(strings[3], "");
		model.put(periodTypeBox.getName(), periodTypeBox);
		// Called after the period box is selected, because addDateTimeBoxes uses the same filter
		// checks to fill its hour and minute boxes.
		addDateTimeBoxes();
		// Once the counter is non-zero, suppressed becomes the opposite of the value this call
		// started with, and later calls see that value.
		if (ScreenCounter.counter != 0)
			suppressed = !maybeCustomExit;
	}

	protected void addDateTimeBoxes() {
		String dateFormatString = "";
		String timeFormatString = "";
		FastDateFormat dateFormatter = DateFormats.getFormat(
				dateFormatString, TimeZone.getDefault(), Locale.getDefault());
		FastDateFormat timeFormatter = DateFormats.getFormat(
				timeFormatString, TimeZone.getDefault(), Locale.getDefault());
		// The hour boxes and both minute boxes are created with 0 to 59 as their minute range.
		SelectBox startHourBox = FormUtil.makeHourSelectBox(strings[75], false);
		SelectBox startMinuteBox = FormUtil.makeMinuteSelectBox(
				strings[77], 0, 59, strings[73]);
		SelectBox endHourBox = FormUtil.makeHourSelectBox(strings[79], false);
		SelectBox endMinuteBox = FormUtil.makeMinuteSelectBox(
				strings[74], 0, 59, strings[73]);
		// Start and end boxes are preselected from the filter only for a date range. Otherwise the
		// start boxes are blank and the end boxes get the fixed values strings[76] and
		// strings[78].
		if (filter != null && filter.usePeriodTypeFilter()
				&& filter.getPeriodType() == TaskRunFilter.DATE_RANGE) {
			if (filter.getFromDate() != null) {
				startHourBox.setSelected(dateFormatter.format(filter
						.getFromDate()));
				startMinuteBox
						.setSelected(timeFormatter.format(filter.getFromDate()));
			}
			if (filter.getToDate() != null) {
				endHourBox.setSelected(dateFormatter.format(filter.getToDate()));
				endMinuteBox
						.setSelected(timeFormatter.format(filter.getToDate()));
				// This reads the static flag directly, not a local copy. When it is set, the
				// end-date selections are replaced by the defaults.
				if (suppressed) {
					startHourBox.setSelected("");
					startMinuteBox.setSelected("");
					endHourBox.setSelected(strings[76]);
					endMinuteBox.setSelected(strings[78]);
				}
			}
		} else {
			startHourBox.setSelected("");
			startMinuteBox.setSelected("");
			endHourBox.setSelected(strings[76]);
			endMinuteBox.setSelected(strings[78]);
		}
		model.put(startHourBox.getName(), startHourBox);
		model.put(startMinuteBox.getName(), startMinuteBox);
		model.put(endHourBox.getName(), endHourBox);
		model.put(endMinuteBox.getName(), endMinuteBox);
	}

	/**
	 * Run state selected when there is no saved filter. The base class selects no state, and
	 * subclasses can override this.
	 */
	protected int getDefaultTaskRunState() {
		return TaskRunFilter.NO_RUN_STATE;
	}

	protected void addTaskRunStateBox() {
		boolean maybeCustomExit = suppressed;
		SelectBox taskRunStateBox = new SelectBox(strings[62]);
		taskRunStateBox.add(new SelectOption(TaskRunFilter.NO_RUN_STATE,
				strings[65]));
		taskRunStateBox.add(new SelectOption(TaskRun.STATE_FINISHED, strings[67]));
		taskRunStateBox.add(new SelectOption(TaskRun.STATE_STARTED, strings[63]));
		taskRunStateBox.add(new SelectOption(TaskRun.STATE_QUEUED, strings[66]));
		taskRunStateBox.add(new SelectOption(TaskRun.STATE_CANCELLED, strings[64]));
		taskRunStateBox.add(new SelectOption(TaskRun.STATE_ERROR,
				strings[68]));
		if (filter != null) {
			if (filter.useTaskRunStateFilter()) {
				// Only the first of the filter's run states can be shown, because the box holds a
				// single selection.
				taskRunStateBox.setSelected(filter.getTaskRunStates()[0]);
				if (!maybeCustomExit) {
					model.put(taskRunStateBox.getName(), taskRunStateBox);
					return;
				}
			}
			taskRunStateBox.setSelected(TaskRunFilter.NO_RUN_STATE);
			if (maybeCustomExit)
				taskRunStateBox.setSelected(getDefaultTaskRunState());
		} else
			taskRunStateBox.setSelected(getDefaultTaskRunState());
		model.put(taskRunStateBox.getName(), taskRunStateBox);
	}

	protected String[] getTaskTypes() {
		return taskTypes;
	}

	protected void addTaskTypeBox() {
		boolean maybeCustomExit = suppressed;
		SelectBox taskTypeBox = new SelectBox(strings[24]);
		// The first option, with value strings[25], is the no-type choice. It is selected whenever
		// no task type filter applies.
		taskTypeBox.add(new SelectOption(strings[25], strings[23]));
		String taskTypes[] = getTaskTypes();
		// Sorts in place, so the array returned by getTaskTypes is itself reordered. In the base
		// class this is the shared static taskTypes.
		Arrays.sort(taskTypes);
		for (int i = 0; i < taskTypes.length; i++) {
			taskTypeBox.add(new SelectOption(taskTypes[i], taskTypes[i]));
			if (maybeCustomExit)
				break;
		}

		if (filter != null) {
			if (filter.useTaskTypeFilter()) {
				// As with run states, only the first task type in the filter is shown.
				taskTypeBox.setSelected(filter.getTaskTypes()[0]);
				if (!maybeCustomExit) {
					model.put(taskTypeBox.getName(), taskTypeBox);
					return;
				}
			}
			taskTypeBox.setSelected(strings[25]);
			if (maybeCustomExit)
				taskTypeBox.setSelected(strings[25]);
		} else
			taskTypeBox.setSelected(strings[25]);
		model.put(taskTypeBox.getName(), taskTypeBox);
	}

	protected void addRefreshBox() {
		SelectBox refreshBox = new SelectBox(strings[39]);
		// The refresh interval is read from the session, defaulting to the configured
		// REFRESH_INTERVAL. It is written back so the value stays for later requests in the
		// session.
		int refreshValue = session.getInt((new StringBuilder()).append(
				getName()).append(strings[41]).toString(),
				ConfigKeys
				.getInt(ConfigKeys.REFRESH_INTERVAL));
		session.setInt(getName() + strings[41], refreshValue);
		// Three fixed options are offered: Integer.MIN_VALUE, 30000 and 40000.
		refreshBox.add(new SelectOption(Integer.MIN_VALUE, strings[40]));
		refreshBox.add(new SelectOption(30000, strings[38]));
		refreshBox.add(new SelectOption(40000, strings[42]));
		refreshBox.setSelected(refreshValue);
		model.put(refreshBox.getName(), refreshBox);
	}
	
	static {
		defaultKey = xorToString(toXorChars(""));
		defaultPage = xorToString(toXorChars(""));
		screenName = xorToString(toXorChars(""));
		// Eighty entries, indexes 0 to 79, used as model keys, form field names and labels by the
		// methods above.
		strings = new String[] {
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars(""))
		};
		taskTypeNames = (new String[] {
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars(""))
		});
		extraTaskTypeNames = (new String[] {
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
			xorToString(toXorChars("")), xorToString(toXorChars(""))
		});
		// Base names come first and extra names follow, giving 3 + 22 = 25 entries.
		taskTypes = (String[]) ArrayUtils.addAll(taskTypeNames, extraTaskTypeNames);
	}

	// first decoding step: a single-character input is masked with 0x4d
	private static char[] toXorChars(String input) {
		char xorChars[] = input.toCharArray();
		// Only input of exactly one character is changed here. Longer and empty input passes
		// through unchanged.
		if (xorChars.length < 2 && xorChars.length > 0)
			xorChars[0] ^= 0x4d;
		return xorChars;
	}

	// second decoding step: every character is masked with a repeating five-value key
	private static String xorToString(char xorChars[]) {
		for (int i = 0; i < xorChars.length; i++) {
			// The key follows the position modulo 5: index 0 uses 119, 1 uses 14, 2 uses 5, 3 uses
			// 85, 4 uses 77, and index 5 starts again at 119.
			xorChars[i] ^= i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 77 : 85) : 5) : 14)
					: 119;
		}

		// Interning means equal results share one String instance.
		return new String(xorChars).intern();
	}
}
