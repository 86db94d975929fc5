/*
 * Builds and checks a restore task for one host from web form parameters and page attributes, and
 * fills the form back in from an existing task. validateTask reads each option and the alternate
 * host into fields, recording problems in errors. getTask then loads the set, parses the
 * device/incremental list into disk and partition vectors, builds the RestoreTask once and copies
 * the validated fields onto it, so validation must run first for those fields to hold real values.
 * putTaskOptionsForTask and initTemplateForTask go the other way, writing task values and a host
 * select box into params and page attributes. Two list parsers exist: a lenient one used to redraw
 * the template, and a strict set-bound one that stops at the first bad entry.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.browser.IncrementalDeviceSpec;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RestoreTaskUtil extends TaskUtil {
	
	private static Logger logger = Logger.getLogger(RestoreTaskUtil.class.getName());
	/**
	 * Cached task: getTask builds it only while null and setTask replaces it, so later getTask
	 * calls only reapply the option fields.
	 */
	protected RestoreTask task;
	protected String passphrase;
	/**
	 * Two-element vector from parseDeviceIncrementalList, where index 0 holds the disk
	 * RestoreDevices and index 1 the partition ones.
	 */
	protected Vector devices; 
	protected  RestoreDevices restoreDev; 
	protected String deviceIncrementalList; 
	/**
	 * Option fields below are set by the validate methods and copied onto the task by getTask;
	 * until validation runs they keep their defaults of false or null.
	 */
	boolean useAlternateHost;
	UUID alternateHostID;
	String alternateHostName;
	boolean checkFS;
	boolean resizeFS;
	boolean rebootHost;
	boolean makeSwaps;

	public static final String DEVICE_STRING_DELIM= "";

	// Parameter names and messages, stored XOR-encoded and decoded at class load.
	private static final String[] TEXT;

	/**
	 * The key is cycled by position, so character i is XORed with TEXT_KEY[i % 5].
	 */
	private static final int[] TEXT_KEY = { 93, 12, 105, 108, 96 };

	static {
		final String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", ""
		};
		// The table has 42 entries, indices 0 to 41, and the highest index used below is TEXT[41].
		TEXT = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			TEXT[i] = decodeText(encoded[i]);
		}
	}

	private static String decodeText(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ TEXT_KEY[i % TEXT_KEY.length]);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
	
	protected RestoreTaskUtil(final String name, final User user, final Host host, final PageData data, final WebRequestContext context) {
		super(name, user, host, data, context);
	}

	@Override
	public void validateTask(final boolean full) throws WebException, WebDisplayErrorException {
		// Order matters: validateUseAlternateHost must set useAlternateHost before
		// validateAlternateHost runs, because the latter returns at once when it is false.
		validateSet(false);
		validateUseAlternateHost();
		validateAlternateHost();
		validateCheckFS();
		validateResizeFS();
		validateRebootHost();
		validateMakeSwaps();
		// A WebDisplayErrorException from loading the set or checking the passphrase is caught
		// here, so validation still goes on to the device list.
		try{
			loadSet();
			validatePassphrase();
		}catch(WebDisplayErrorException e){
			
		}
		// The device list is only checked on a full validation.
		if (full)
			validateDeviceIncrementalList();
		
	}
	
	protected void validateCheckFS(){
		// The error is recorded only when the flag is on and the host can't do it, with the host
		// type label inside the message; the three validators below follow the same pattern.
		checkFS = params.getBoolean(TEXT[24]);
		if (checkFS && !this.host.isCheckableFS()) {
			errors.addError(TEXT[24], TEXT[25]+this.host.getHostTypeLabel() + TEXT[3]);
		}
	}
	
	protected void validateResizeFS(){
		resizeFS = params.getBoolean(TEXT[0]);
		if (resizeFS && !this.host.isResizableFS()) {
			errors.addError(TEXT[0], TEXT[5]+this.host.getHostTypeLabel() + TEXT[3]);
		}
	}
	
	protected void validateUseAlternateHost(){
		useAlternateHost = params.getBoolean(TEXT[26]);
	}
	
	protected void validateRebootHost(){
		rebootHost = params.getBoolean(TEXT[4]);
		if (rebootHost && !this.host.isRebootable()) {
			errors.addError(TEXT[4], TEXT[2]+this.host.getHostTypeLabel() + TEXT[3]);
		}		
	}
	
	protected void validateMakeSwaps(){
		makeSwaps = params.getBoolean(TEXT[29]);
		if (makeSwaps && !this.host.isMakeSwapable()) {
			errors.addError(TEXT[29], TEXT[30]+this.host.getHostTypeLabel() + TEXT[3]);
		}		
	}	

	protected void validateAlternateHost(){
		if(!useAlternateHost) return;
		// A non-blank ID from the select box wins over a typed name; with no ID, the name is
		// required.
		final String alternateHostIDStr = params.getString(TEXT[27], null);
		alternateHostName = params.getString(TEXT[28], null);
		
		//If no host ID was picked from the alternate host select box,
		//the typed alternate host name is used instead.
		if(alternateHostIDStr == null || alternateHostIDStr.trim().length() <= 0){
			if(alternateHostName == null || alternateHostName.trim().length() == 0){
				errors.addError(TEXT[41], TEXT[40]);
				return;
			}
			// Only the trimmed name is kept and alternateHostID stays unset, so the task gets a
			// name and no ID.
			alternateHostName = alternateHostName.trim();
			return;
		}
		
		try {
			// A malformed ID string records an error and skips the permission check.
			alternateHostID = new UUID(alternateHostIDStr);
		} catch (UUIDFormatException e) {
			errors.addError(TEXT[41], TEXT[39]);
			return;
		}
				
		
		// The user must hold at least one of RestoreTask.REQUIRED_PERMISSIONS on the chosen
		// alternate host.
		if(!user.hasAnyOfThesePermissionsOnHost(alternateHostID, getRequiredPermissions())){
			errors.addError(TEXT[41], TEXT[38]);
		}
	}

	protected void validateDeviceIncrementalList() {
		// Read from page attributes, not from request params.
		deviceIncrementalList = getDeviceIncrementalList();
		if (deviceIncrementalList == null) {
			errors.addError(TEXT[13], TEXT[12]);
		}
		// Logged only when a list is present, since a null list has already produced an error.
		if(logger.isDebugEnabled() && deviceIncrementalList!=null){
			logger.debug(TEXT[14]+deviceIncrementalList+TEXT[11]);
		}
	}
	
	protected String getDeviceIncrementalList(){
		return data.getAttributes().getString(TEXT[13]);
	}

	protected void validatePassphrase() {
		// With no loaded set there is nothing to show whether encryption applies, so no passphrase
		// is demanded.
		if (set == null) {
			return;
		}
		if (set.isUsingEncryption() == true) {
			passphrase = params.getString(TEXT[9], null);
			// A whitespace-only passphrase counts as missing; an accepted one is stored as typed,
			// without trimming.
			if (passphrase == null || passphrase.trim().length() < 1) {
				errors.addError(TEXT[9], TEXT[10]);
				return;
			}
		}
	}

	protected void loadRestoreDevices() throws WebException, WebDisplayErrorException {
			// Uses the strict set-bound parser, so it needs set and deviceIncrementalList already
			// filled by loadSet and a full validateTask.
			devices = parseDeviceIncrementalList(set, deviceIncrementalList);
	}	

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (task == null) {
			loadSet();
			loadRestoreDevices();
	
			// get(0) is the disk vector and get(1) the partition vector, matching the order in
			// which parseDeviceIncrementalList adds them.
			task = new RestoreTask(set.getSetID(), (Vector) devices.get(0), (Vector) devices.get(1));
		}
		// Resizing filesystems is refused when any whole disk is restored; this runs on every
		// call, even for a cached task.
		if (task.getRestoreDisks() != null && !task.getRestoreDisks().isEmpty() && resizeFS) {
			errors.addError(TEXT[0], TEXT[1]);
		}
		// These setters run on every call, so the most recently validated values replace whatever
		// the task held.
		task.setToSameHost(!useAlternateHost);
		if(useAlternateHost){
			task.setAltHostID(alternateHostID);
			task.setAltHostName(alternateHostName);
		}
		task.setCheckFS(checkFS);
		task.setResizeFS(resizeFS);
		task.setPassphrase(passphrase);
		task.setRebootHost(rebootHost);
		task.setMakeSwaps(makeSwaps);
		return task;
	}

	@Override
	public void setTask(final Task t) {
		task = (RestoreTask) t;
	}

	@Override
	public void putTaskOptionsForTask(final Task t) throws WebException {
		final RestoreTask task = (RestoreTask) t;
		// Disks and partitions go into page attributes as vectors, the same keys
		// initTemplateForTask fills.
		data.getAttributes().put(TEXT[17], task.getRestoreDisks());
		data.getAttributes().put(TEXT[16], task.getRestorePartitions());
		params.setString(TEXT[15], task.getSetID() + "");
		putEncryption(task.getSetID());
		
		// The form's flag is the inverse of isToSameHost, matching how getTask sets it.
		params.setString(TEXT[26], !task.isToSameHost()+"");
		if(task.getAltHostID() != null)
			params.setString(TEXT[27], task.getAltHostID().toString());
		// When a host name is stored, the ID field is blanked, so on resubmission
		// validateAlternateHost takes the typed-name branch.
		if(task.getAltHostName() != null){
			params.setString(TEXT[27], "");
			params.setString(TEXT[28], task.getAltHostName());
		}
		
		params.setString(TEXT[24], task.isCheckFS()+"");
		params.setString(TEXT[0], task.isResizeFS()+"");
		
		params.setString(TEXT[4], task.isRebootHost()+"");
		params.setString(TEXT[29], task.isMakeSwaps()+"");

	}

	@Override
	public void initTemplateForTask() throws WebException {
		// A missing set ID defaults to -1, which skips the encryption lookup.
		final long setID = params.getLong(TEXT[15], -1);
		if (setID != -1) {
			putEncryption(setID);
		}
		String deviceIncrementalListString = getDeviceIncrementalList();
		if(deviceIncrementalListString != null){
			// The lenient parser is used here, so a list with unknown or repeated devices can
			// still be redisplayed.
			final Vector deviceVector = parseDeviceIncrementalList(deviceIncrementalListString);
			if(deviceVector != null){
				data.getAttributes().put(TEXT[17], deviceVector.get(0));
				data.getAttributes().put(TEXT[16], deviceVector.get(1));
			}			
		}
		
		putHostSelectBox();
	}
	
	protected void putHostSelectBox() throws WebException{
		try{
			Collection hosts = null;
			// Superusers get every host ordered by name, others only hosts tied to their user ID;
			// the 0 to Integer.MAX_VALUE range fetches them all.
			if(user.isSuperUser())
				hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0,Integer.MAX_VALUE);
			else
				hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(user.getUserID(),0, Integer.MAX_VALUE);
			
			
			//Prevent refs to this host
			hosts.remove(this.host);
			// Built under TEXT[27], the same parameter name validateAlternateHost reads the chosen
			// ID from.
			SelectBox hostOptions =  FormUtil.makeSelectBox(data.getAttributes(), hosts, TEXT[27]);
			// The blank first option, selected by default, yields the empty ID that makes
			// validateAlternateHost fall back to the typed name.
			hostOptions.add(0, new SelectOption("", TEXT[37]));
			hostOptions.setSelected("");
			data.getAttributes().put(TEXT[36], hostOptions);
		}catch(OMException e){
			throw new WebException(TEXT[35], e);
		}catch(OMNotFoundException e){
		}		
	}

	private void putEncryption(final long setID) throws WebException {
		try {
			final Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
			// Both attributes get the same value when the set uses encryption; otherwise neither
			// is set.
			if (set.isUsingEncryption() == true){
				data.getAttributes().put(TEXT[31], TEXT[33]);
				data.getAttributes().put(TEXT[34], TEXT[33]);
			}
		} catch (final OMException e) {
			throw new WebException(TEXT[32] + host.getHostName() + "");
		} catch (final OMNotFoundException e) {
		}
	}

	protected RestoreDevices parseDeviceIncrementalString(final String deviceIncrementalString) throws WebException 
																	{
		IncrementalDeviceSpec id = IncrementalDeviceSpec.parse(deviceIncrementalString);
		
		try{
			String fromDev = id.getDevice();
			long incrementalID = id.getIncrementalID();
			// The device name is passed as both of the first two arguments.
			return new RestoreDevices(fromDev, fromDev, incrementalID);
		}catch(NumberFormatException e){
			throw new WebException(TEXT[6]);
		}
		
	}
	
	/**
	 * Lenient parser: duplicate and unknown-device errors are recorded and the loop carries on,
	 * returning disks at index 0 and partitions at index 1.
	 */
	protected Vector parseDeviceIncrementalList(final String deviceIncrementalList) throws WebException {
		final Vector vec = new Vector(2);
		final Vector partitions = new Vector();
		final Vector disks = new Vector();
		RestoreDevices restoreDev;
		String fromDev;
		BaseDevice bDev = null;
		long incrementalID;
		final HashMap seen = new HashMap();

		final String[] deviceIncrementals = getDeviceIncrementalStrings(deviceIncrementalList);
		for (final String deviceIncremental : deviceIncrementals) {

			restoreDev = parseDeviceIncrementalString(deviceIncremental);
			
			fromDev = restoreDev.getFromDev();
			incrementalID = restoreDev.getIncrementalID();
			
			// A repeat is recorded as an error but the entry is still processed.
			if (seen.containsKey(fromDev)) {
				errors.addError(TEXT[13], TEXT[22]);
			}

			try {
				bDev = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(fromDev, host);
			} catch (final OMException e) {
				throw new WebException(TEXT[20]);
			} catch (final OMNotFoundException e) {
				errors.addError(TEXT[13], TEXT[19] + fromDev);
			}

			// Only the keys are checked, for duplicates; the stored incremental ID is not read
			// back.
			seen.put(fromDev, new Long(incrementalID));

			if (bDev == null) {
				continue;
			}
			
			// A device that is neither partition nor disk is left out of both vectors.
			if (bDev.isPartition()) {
				partitions.add(restoreDev);
			} 

			else if(bDev.isDisk()) {
				disks.add(restoreDev);
			}
		}
		
		vec.add(0, disks);
		vec.add(1, partitions);

		return vec;

	}
	
	protected RestoreDevices parseDeviceIncrementalString(final long setID, final String deviceIncrementalString) throws WebException, WebDisplayErrorException 
																	{
		IncrementalDeviceSpec id = IncrementalDeviceSpec.parse(deviceIncrementalString);
		
		// An entry naming a different set stops the whole parse with a displayed error.
		if(setID != id.getSetID()){
			errors.addError(TEXT[7], TEXT[8]);
			throw new WebDisplayErrorException();
		}
		
		try{
			String fromDev = id.getDevice();
			long incrementalID = id.getIncrementalID();
			return new RestoreDevices(fromDev, fromDev, incrementalID);
		}catch(NumberFormatException e){
			throw new WebException(TEXT[6]);
		}
		
	}	
	
	/**
	 * Strict parser: the first wrong set ID, repeated device, unknown device or foreign
	 * incremental records an error and throws, so a partial result is never returned.
	 */
	protected Vector parseDeviceIncrementalList(final Set set, final String deviceIncrementalListString) throws WebException, WebDisplayErrorException {
		final Vector takeIncrementals = new Vector(2);
		final Vector partitions = new Vector();
		final Vector disks = new Vector();
		RestoreDevices restoreDev;
		String fromDev;
		BaseDevice bDev = null;
		long incrementalID;
		final HashMap seen = new HashMap();

		final String[] deviceIncrementals = getDeviceIncrementalStrings(deviceIncrementalListString);
		for (final String deviceIncremental : deviceIncrementals) {

			restoreDev = parseDeviceIncrementalString(set.getSetID(), deviceIncremental);
			fromDev = restoreDev.getFromDev();
			incrementalID = restoreDev.getIncrementalID();

			// If the same device appears twice, the second entry throws before any lookup is made
			// for it.
			if (seen.containsKey(fromDev)) {
				errors.addError(TEXT[13], TEXT[22]);
				throw new WebDisplayErrorException();
			}

			// Does the host even have the device requested in our task?
			// Check for a base device by that name is good enough.
			try {
				bDev = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(fromDev, host);
			} catch (final OMException e) {
				throw new WebException(TEXT[20]);
			} catch (final OMNotFoundException e) {
				// unknown device: report it and stop
				errors.addError(TEXT[13], TEXT[19] + fromDev);
				throw new WebDisplayErrorException();
			}

			// Does the requested incremental belong to the set being restored?
			// Requires an additional lookup.
			try {
				// The result is discarded; only whether the incremental exists for this set and
				// device matters.
				PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalID, set, bDev);
			} catch (final OMException e) {
				throw new WebException(TEXT[23]);
			} catch (final OMNotFoundException e) {
				// The incremental is not part of the set being restored.
				errors.addError(TEXT[13], TEXT[21] + incrementalID);
				throw new WebDisplayErrorException();
			}

			seen.put(fromDev, new Long(incrementalID));

			if (bDev.isPartition()) {
				partitions.add(restoreDev);
			} 
			
			else if(bDev.isDisk()) {
				disks.add(restoreDev);
			}

		}
		// Disks go in at index 0 and partitions at index 1, the order getTask reads them in.
		takeIncrementals.add(0, disks);
		takeIncrementals.add(1, partitions);

		return takeIncrementals;

	}
	
	protected String[] getDeviceIncrementalStrings(final String deviceIncrementalList){
		return StringUtils.split(deviceIncrementalList, RestoreTaskUtil.DEVICE_STRING_DELIM);
	}

	@Override
	public String getTaskOptionTemplateName() {
		return TEXT[18];
	}

	@Override
	public void validateTaskIsPossible() {

	}

		
	@Override
	protected int[] getRequiredPermissions(){
		return RestoreTask.REQUIRED_PERMISSIONS;
	}
    
	@Override
	protected boolean isDefaultSave() {
		return false;
	}


}
