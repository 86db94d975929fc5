/*
 * Turns the archive-task web form into an ArchiveFilesTask that packs files chosen from a backup
 * set into an archive and sends it to a destination. validateTask reads the request parameters
 * into the fields: the recovery-point choices, the archive and destination types, and each type's
 * input options. It records problems in errors and, when asked to check files, resolves the
 * checked file list into full directories, partial directories and single files. getTask then
 * copies those fields into a cached task, so validation has to run before it. initTemplateForTask
 * and putTaskOptionsForTask work the other way, filling page attributes and params from the type
 * lists or from an existing task for the options template.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.archive.ArchiveTypeFactory;
import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.ArchiveFilesTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.WebTaskBinding.PageData;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIInputOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveFilesTaskUtil extends CheckedFileListTaskUtil {
    public static final String OPTIONS_TEMPLATE_NAME;
    protected String localFSPath;
    /**
     * Set only by validatePassphrase, from whether the loaded set uses encryption; getTask copies
     * the passphrase only when this is true.
     */
    protected Boolean isEncrypted;
    /**
     * When true the task carries no set or recovery point and works from the host's active set;
     * several validation and loading branches key off this value.
     */
    protected Boolean useLatestRecoveryPoint;
    protected Boolean useRecoveryPointDate;
    protected String passphrase;
    protected FileArchiveType archiveType;
    protected DestinationType destinationType;
    /**
     * These three lists are filled only by convertCheckedFileList, so they stay null until
     * validateTask runs with checkFiles set.
     */
    protected List archiveFullDirs;
    protected List archiveSomeDirs;
    protected List archiveFiles;
    /**
     * Both option maps are keyed by each option's parameter name and hold the value that the
     * option's validate method returned, not the raw request string.
     */
    protected Map archiveInputOptions;
    protected Map destinationInputOptions;
    private static final String examplePattern1;
    private static final String examplePattern2;
    private static final String examplePattern3;
    // Decoded string table used for parameter keys and messages
    private static final String streamEncodedConstants2[] = new String[30];
    /**
     * Built lazily by getTask or supplied through setTask; once present, getTask reuses it and
     * only refreshes its option fields.
     */
    protected ArchiveFilesTask task;

    protected ArchiveFilesTaskUtil(String name, User user, Host host, com.dalralin.backup.server.web.WebTaskBinding.PageData data, 
            WebRequestContext context) {
        super(name, user, host, data, context);
    }

    protected ArchiveFilesTask newTask() {
        return new ArchiveFilesTask();
    }

    @Override
    public Task getTask() throws WebException, WebDisplayErrorException {
        // The file lists, state and set are loaded only when the task is first built, so a task
        // set through setTask keeps its file selection and only takes new option values.
        if(task == null) {
            loadStateIDs();
            loadStateDirs();
            loadCheckedFileList();
            loadSet();
            task = new ArchiveFilesTask();
            task.setArchiveFiles(archiveFiles);
            task.setArchiveFullDirs(archiveFullDirs);
            task.setArchiveSomeDirs(archiveSomeDirs);
            // A specific recovery point needs the set and incremental pinned on the task; with the
            // latest point they are left unset.
            if(!useLatestRecoveryPoint.booleanValue()) {
                task.setDiskSafe(super.set);
                task.setRecoveryPoint(incremental);
            }
        }
        task.setEncrypted(isEncrypted);
        task.setUseLatestRecoveryPoint(useLatestRecoveryPoint);
        task.setUseRecoveryPointDate(useRecoveryPointDate);
        task.setArchiveType(archiveType);
        task.setArchiveOptions(archiveInputOptions);
        task.setDestinationType(destinationType);
        task.setDestinationOptions(destinationInputOptions);
        // When unencrypted the passphrase is not written, so a reused task keeps whatever
        // passphrase it already held.
        if(isEncrypted.booleanValue()) {
            task.setPassphrase(passphrase);
        }
        return task;
    }

    @Override
    public String getTaskOptionTemplateName() {
        return OPTIONS_TEMPLATE_NAME;
    }

    @Override
    public void initTemplateForTask() throws WebException {
        putArchiveTypes();
        putArchiveTypeSelectBox();
        putDestinationTypes();
        putDestinationTypeSelectBox();
        putExamplePatterns();
        // -1 is the default for an absent set ID, and then no encryption attributes are put on the
        // page.
        long setID = params.getLong(streamEncodedConstants2[6], -1L);
        if(setID != -1L) {
            putEncryption(setID);
        }
    }

    @Override
    public void putTaskOptionsForTask(Task task) throws WebException {
        boolean flag = TaskUtil.controlFlag;
        ArchiveFilesTask archiveFilesTask = (ArchiveFilesTask)task;
        params.setString(streamEncodedConstants2[25], streamEncodedConstants2[9]);
        params.setString(streamEncodedConstants2[24], "" + archiveFilesTask.getEncrypted());
        params.setInt(streamEncodedConstants2[14], archiveFilesTask.getArchiveType().ordinal());
        params.setInt(streamEncodedConstants2[12], archiveFilesTask.getDestinationType().ordinal());
        params.setObject(streamEncodedConstants2[16], archiveFilesTask.getUseLatestRecoveryPoint());
        params.setObject(streamEncodedConstants2[23], archiveFilesTask.getUseRecoveryPointDate());
        for(UIInputOption uiInputOption : (List<UIInputOption>)archiveFilesTask.getArchiveType().getInputOptions()) {
            putUIOptionValue(uiInputOption, archiveFilesTask.getArchiveOptions());
            if(flag) {
                break;
            }
        }

        for(UIInputOption uiInputOption : (List<UIInputOption>)archiveFilesTask.getDestinationType().getInputOptions()) {
            putUIOptionValue(uiInputOption, archiveFilesTask.getDestinationOptions());
            if(flag) {
                break;
            }
        }

        // Must be assigned before getSet, which chooses between the active set and a set ID
        // parameter based on this field.
        useLatestRecoveryPoint = archiveFilesTask.getUseLatestRecoveryPoint();
        getSet();
        long setID = -1L;
        // A task without a set was created with the latest recovery point, so the host's current
        // active set decides the encryption flags.
        if(archiveFilesTask.getDiskSafe() == null) {
            try {
                setID = host.getActiveSet().getSetID();
            } catch(OMException e) {
                throw new WebException(streamEncodedConstants2[7] + host.getHostName() + "", e);
            } catch(OMNotFoundException e) {
                throw new WebException(streamEncodedConstants2[7] + host.getHostName() + "", e);
            }
        } else {
            setID = archiveFilesTask.getDiskSafe().getSetID();
        }
        putEncryption(setID);
    }

    protected void putUIOptionValue(UIInputOption option, Map map) {
        // Integer-valued options keep their Integer type in params; every other option is stored
        // as the string form of its value. A missing map entry makes toString throw a
        // NullPointerException, so the map must hold a value for each of the type's options.
        if(option instanceof IntegerUIInputOption || (option instanceof IntegerUISelectOption)) {
            params.setInteger(option.getParamName(), (Integer)map.get(option.getParamName()));
            if(!TaskUtil.controlFlag) {
                return;
            }
        }
        params.setString(option.getParamName(), map.get(option.getParamName()).toString());
    }

    @Override
    public void validateTask(boolean checkFiles) throws WebException, WebDisplayErrorException {
        validateUseLatestRecoveryPoint();
        validateUseRecoveryPointDate();
        // File and set checks run when files are being checked or a fixed recovery point is
        // chosen; otherwise only the host's active set ID is validated.
        if(checkFiles || !useLatestRecoveryPoint.booleanValue()) {
            validatePartitionDevicePath(false);
            validateIncremental(false);
            validateSet(false);
            if(TaskUtil.controlFlag) {
                webOM.validateSetID(host.getActiveSetID());
            }
        } else {
            webOM.validateSetID(host.getActiveSetID());
        }
        validateArchiveType();
        validateArchiveOptions();
        validateDestinationType();
        validateDestinationOptions();
        // Stops before loading the set, because loadSet and the passphrase check rely on the
        // choices validated above.
        if(!errors.isEmpty())
            throw new WebDisplayErrorException(streamEncodedConstants2[28]);
        // A WebException from loading the set or checking the passphrase is not rethrown here, so
        // validation carries on to the file checks.
        try {
            loadSet();
            validatePassphrase();
        } catch(WebException webException) { }
        // The loads run in this order because convertCheckedFileList passes the set, partition,
        // incremental, passphrase and checked list to the worker client, and each of them must
        // already be loaded.
        if(checkFiles) {
            validateCheckedFileList();
            validateStateLists();
            try {
                loadSet();
                loadPartition();
                loadIncremental();
                loadStateIDs();
                loadStateDirs();
                loadCheckedFileList();
                convertCheckedFileList();
            } catch(ServerException e) {
                // ServerException from loading or converting is wrapped so callers see only
                // WebException or WebDisplayErrorException.
                throw new WebException(e);
            }
        }
    }

    @Override
    public void validateTaskIsPossible() throws WebException {
        // Each failed precondition adds its own message under the same error key instead of
        // throwing, so the page can list the reasons.
        if(!host.isArchivingModuleEnabled()) {
            errors.addError(streamEncodedConstants2[1], streamEncodedConstants2[2]);
            if(!TaskUtil.controlFlag) {
                return;
            }
        }
        if(user.isCPUser()) {
            errors.addError(streamEncodedConstants2[1], streamEncodedConstants2[3]);
        }
    }

    @Override
    public void setTask(Task task) {
        // Class.cast throws ClassCastException if the given task is not an ArchiveFilesTask.
        this.task = ArchiveFilesTask.class.cast(task);
    }

    @Override
    protected int[] getRequiredPermissions() {
        return ArchiveFilesTask.REQUIRED_PERMISSIONS;
    }

    @Override
    protected boolean isDefaultSave() {
        return true;
    }

    protected void getSet() throws WebException {
        // With the latest recovery point the host's active set is used, and its ID is put on the
        // page under the same attribute key as the parameter-driven branch.
        if(useLatestRecoveryPoint.booleanValue()) {
            try {
                set = host.getActiveSet();
                data.getAttributes().put(streamEncodedConstants2[6], set.getSetID());
                return;
            } catch(OMException e) {
                throw new WebException(streamEncodedConstants2[7] + host.getHostName() + "");
            } catch(OMNotFoundException e) {
                if(!TaskUtil.controlFlag)
                    return;
            }
        }
        // Otherwise the set ID comes from the request and is fetched by primary key through the
        // peer client. An unknown ID becomes a form error rather than an exception, and a lookup
        // failure becomes a WebException naming the host.
        setID = params.getLong(streamEncodedConstants2[6]);
        try {
            set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
            data.getAttributes().put(streamEncodedConstants2[6], setID);
        } catch(OMException e) {
            throw new WebException(streamEncodedConstants2[7] + host.getHostName() + "");
        } catch(OMNotFoundException e) {
            errors.addError(streamEncodedConstants2[4], streamEncodedConstants2[5]);
        }
    }

    protected void putArchiveTypeSelectBox() {
        // The select box is stored under its own name, so the template finds it by that name.
        SelectBox selectBox = ArchiveTypeFactory.fileArchiveTypeSelectBox();
        data.getAttributes().put(selectBox.getName(), selectBox);
    }

    protected void putDestinationTypeSelectBox() {
        // The destination choices depend on the current user, unlike the archive type box above.
        SelectBox selectBox = ArchiveTypeFactory.destinationTypeSelectBox(super.user);
        data.getAttributes().put(selectBox.getName(), selectBox);
    }

    protected void putArchiveTypes() {
        data.getAttributes().put(streamEncodedConstants2[15], FileArchiveType.values());
    }

    protected void putDestinationTypes() {
        boolean flag = TaskUtil.controlFlag;
        List list = new ArrayList<>();
        DestinationType[] types = DestinationType.values();
        for(int i = 0; i < types.length; i++) {
            DestinationType type = types[i];
            // Local destinations are only offered to super users
            if(type != DestinationType.LOCAL || super.user.isSuperUser())
                list.add(type);
            if(flag) {
                break;
            }
        }

        // Stored as an array; validateDestinationType enforces the same LOCAL rule, so a
        // hand-built request cannot pick a destination this list hides.
        data.getAttributes().put(streamEncodedConstants2[29], list.toArray());
    }

    protected void putExamplePatterns() {
        // Formats the three example filename patterns against the current time, so the page shows
        // each raw pattern beside a sample name under separate attribute keys.
        Date date = Calendar.getInstance().getTime();
        data.getAttributes().put(streamEncodedConstants2[18], examplePattern1);
        data.getAttributes().put(streamEncodedConstants2[22], FilenameTemplateUtil.format(examplePattern1, date));
        data.getAttributes().put(streamEncodedConstants2[19], examplePattern2);
        data.getAttributes().put(streamEncodedConstants2[21], FilenameTemplateUtil.format(examplePattern2, date));
        data.getAttributes().put(streamEncodedConstants2[20], examplePattern3);
        data.getAttributes().put(streamEncodedConstants2[17], FilenameTemplateUtil.format(examplePattern3, date));
    }

    protected void validateUseLatestRecoveryPoint() throws WebException {
        useLatestRecoveryPoint = params.getBoolean(streamEncodedConstants2[16]);
    }

    protected void validateUseRecoveryPointDate() throws WebException {
        useRecoveryPointDate = params.getBoolean(streamEncodedConstants2[23]);
    }

    protected void validateArchiveType() throws WebException {
        // An unknown type index makes fileArchiveTypeOf throw, and the error is recorded on the
        // same parameter. archiveType keeps its previous value, which is null on a fresh instance,
        // so validateArchiveOptions then skips the options.
        Integer type = params.getInteger(streamEncodedConstants2[14]);
        try {
            archiveType = ArchiveTypeFactory.fileArchiveTypeOf(type);
        } catch(ServerException e) {
            errors.addError(streamEncodedConstants2[14], streamEncodedConstants2[13]);
        }
    }

    protected void validateArchiveOptions() {
        // A new map on each call drops options left over from an earlier archive type.
        archiveInputOptions = new HashMap<>();
        if(archiveType != null)
            validateInputOptions(archiveType.getInputOptions(), archiveInputOptions);
    }

    protected void validateDestinationOptions() {
        destinationInputOptions = new HashMap<>();
        if(destinationType != null)
            validateInputOptions(destinationType.getInputOptions(), destinationInputOptions);
    }

    /**
     * Each option validates its raw string, or null when the parameter is absent, and the
     * converted value is stored under its parameter name. A failure is recorded under that name so
     * the message appears next to its field, and the other options are still checked.
     */
    protected void validateInputOptions(List options, Map map) {
        boolean flag = TaskUtil.controlFlag;
        for(UIInputOption o : (List<UIInputOption>)options) {
            try {
                Object value = o.validate(params.getString(o.getParamName(), null));
                map.put(o.getParamName(), value);
            } catch(UIInputValidationException e) {
                errors.addError(o.getParamName(), e.getLocalizedMessage());
            }
            if(flag) {
                break;
            }
        }
    }

    protected void validateDestinationType() throws WebException {
        // An unknown type and a LOCAL destination chosen by a non-super user both give the same
        // error. In the second case destinationType is still assigned, and the non-empty errors
        // stop validateTask before anything is loaded.
        Integer type = params.getInteger(streamEncodedConstants2[12]);
        try {
            destinationType = ArchiveTypeFactory.destinationTypeOf(type);
            // Local destinations are only offered to super users
            if(destinationType == DestinationType.LOCAL && !super.user.isSuperUser()) {
                errors.addError(streamEncodedConstants2[12], streamEncodedConstants2[11]);
            }
        } catch(ServerException e) {
            errors.addError(streamEncodedConstants2[12], streamEncodedConstants2[11]);
        }
    }

    protected void validatePassphrase() {
        // Only an encrypted set needs a passphrase. A null or whitespace-only value, for example "
        // ", which trims to length 0, adds an error, and isEncrypted stays true.
        if(set.isUsingEncryption()) {
            isEncrypted = true;
            passphrase = params.getString(streamEncodedConstants2[26], null);
            if(passphrase != null && passphrase.trim().length() >= 1) {
                return;
            }
            errors.addError(streamEncodedConstants2[26], streamEncodedConstants2[27]);
            if(!TaskUtil.controlFlag) {
                return;
            }
        }
        // An unencrypted set clears the flag, so getTask sends no passphrase.
        isEncrypted = false;
    }

    protected void convertCheckedFileList() throws ServerException {
        // The worker server splits the checked selection into whole directories, partly selected
        // directories and single files.
        CheckedFileListPaths paths = getWorkerServerClient().getCheckedFileListPaths(host, set, partition, incremental, passphrase, checkedFileList);
        archiveFullDirs = paths.getArchiveFullDirs();
        archiveSomeDirs = paths.getArchiveSomeDirs();
        archiveFiles = paths.getArchiveFiles();
    }

    /**
     * Looks up the set by ID and, if it uses encryption, sets two page attributes to the same
     * value. A set that is not found is ignored and leaves the flags off, while other lookup
     * failures become a WebException naming the host.
     */
    private void putEncryption(long setID) throws WebException {
        try {
            boolean encrypted = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host).isUsingEncryption();
            if(encrypted) {
                data.getAttributes().put(streamEncodedConstants2[8], streamEncodedConstants2[9]);
                data.getAttributes().put(streamEncodedConstants2[10], streamEncodedConstants2[9]);
            }
        } catch(OMException e) {
            throw new WebException(streamEncodedConstants2[7] + host.getHostName() + "");
        } catch(OMNotFoundException e) { }
    }

    // Reverses the XOR encoding of the string table, cycling through five key values
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static  {
        examplePattern3 = decode("");
        OPTIONS_TEMPLATE_NAME = decode("");
        examplePattern1 = decode("");
        examplePattern2 = decode("");
        streamEncodedConstants2[0] = decode("");
        streamEncodedConstants2[1] = decode("");
        streamEncodedConstants2[2] = decode("");
        streamEncodedConstants2[3] = decode("");
        streamEncodedConstants2[4] = decode("");
        streamEncodedConstants2[5] = decode("");
        streamEncodedConstants2[6] = decode("");
        streamEncodedConstants2[7] = decode("");
        streamEncodedConstants2[8] = decode("");
        streamEncodedConstants2[9] = decode("");
        streamEncodedConstants2[10] = decode("");
        streamEncodedConstants2[11] = decode("");
        streamEncodedConstants2[12] = decode("");
        streamEncodedConstants2[13] = decode("");
        streamEncodedConstants2[14] = decode("");
        streamEncodedConstants2[15] = decode("");
        streamEncodedConstants2[16] = decode("");
        streamEncodedConstants2[17] = decode("");
        streamEncodedConstants2[18] = decode("");
        streamEncodedConstants2[19] = decode("");
        streamEncodedConstants2[20] = decode("");
        streamEncodedConstants2[21] = decode("");
        streamEncodedConstants2[22] = decode("");
        streamEncodedConstants2[23] = decode("");
        streamEncodedConstants2[24] = decode("");
        streamEncodedConstants2[25] = decode("");
        streamEncodedConstants2[26] = decode("");
        streamEncodedConstants2[27] = decode("");
        streamEncodedConstants2[28] = decode("");
        streamEncodedConstants2[29] = decode("");
    }
}
