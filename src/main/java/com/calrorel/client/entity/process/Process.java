/*
 * Holds one job received as a map and turns it into a command line for an executor. setProcessMap
 * merges the incoming map and copies its "item_properties" entries into a separate properties map,
 * which then feeds placeholder substitution in shell commands and exit-code lists. getCommandLine
 * reads the "cmd" entry and branches on its type: "shell" picks an OS-specific command and wraps
 * it in a bash script on non-Windows hosts, "python-venv" resolves a virtual environment folder
 * and wraps the command in an activate/deactivate script, and any other type returns the list
 * given to setCommandLine. The work directory must be set before building a wrapped command, since
 * the helper scripts are copied there. The result, console log, executor and start time travel
 * with the job for the caller to fill in and read.
 */
package com.calrorel.client.entity.process;

import com.calrorel.CalrorelException;
import com.calrorel.agent.exec.Executor;
import com.calrorel.commons.constants.Constants;
import com.calrorel.commons.helper.Helper;
import com.calrorel.commons.helper.OSValidator;
import com.calrorel.commons.helper.Strings;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.restclient.Requestable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Process implements Requestable {
    private static final Logger logger = NanoLog.getLogger();

    /**
     * Raw job fields. setProcessMap merges into this map, so a later call overwrites matching keys
     * and keeps the rest, and toMap hands out this same map rather than a copy.
     */
    private Map<String, Object> processMap = new HashMap<String, Object>();

    private ConsoleLog consoleLog = new ConsoleLog();

    private Result result = new Result();

    /**
     * Target folder for the helper scripts; if it is null, string concatenation builds script
     * paths that begin with the text "null".
     */
    private String workDir;

    private Executor executor;

    private long startTimestamp;

    /**
     * getStatus matches the stored "exec_status" text against these names exactly, case included;
     * unmatched text, or the text "null" from a missing key, makes valueOf throw
     * IllegalArgumentException.
     */
    public enum Status {
        inqueue,
        inprocess,
        timeout,
        terminate_pending,
        success,
        warning,
        error,
        failure,
        status,
        terminated
    }
    /**
     * Returned as-is by getCommandLine when the cmd type is empty or is neither "shell" nor
     * "python-venv".
     */
    private List<String> commandLine;

    /**
     * Properties are copied after the merge and the properties map is never cleared, so keys from
     * an earlier call remain unless item_properties overwrites them.
     */
    public Process setProcessMap(Map<String, Object> processMap) {
        this.processMap.putAll(processMap);
        copyProperties();
        return this;
    }

    public String getWorkDir(){
        return workDir;
    }

    public void setWorkDir(String workDir){
        this.workDir = workDir;
    }

    /**
     * String.valueOf turns a missing key into the text "null" rather than a null reference; the
     * same holds for getActionCmd and getService.
     */
    public String getId(){
        return String.valueOf(processMap.get("id"));
    }



    public String getActionCmd(){
        return String.valueOf(processMap.get("cmd"));
    }

    public String getService(){
        return String.valueOf(processMap.get("service_id"));
    }

    /**
     * These optional fields read as an empty string when absent, which getPathToVenvScripts relies
     * on when it tests the service version.
     */
    public String getSourceUser(){
        return (processMap.get("s_user") != null? processMap.get("s_user").toString():"");
    }

    public String getSourceFlowId(){
        return (processMap.get("source_flow_id") != null? processMap.get("source_flow_id").toString():"");
    }

    public String getParentFlowId(){
        return (processMap.get("parent_flow_id") != null? processMap.get("parent_flow_id").toString():"");
    }

    public String getSourceUserEmail(){
        return (processMap.get("s_user_email") != null? processMap.get("s_user_email").toString():"");
    }

    public String getSourceUserMobile(){
        return (processMap.get("s_user_mobile") != null? processMap.get("s_user_mobile").toString():"");
    }

    /**
     * A missing mode counts as production, so only an explicit development mode selects the
     * per-user virtual environment.
     */
    public String getOperationMode(){
        return (processMap.get("mode") != null? processMap.get("mode").toString():Constants.PRODUCTION_OPERATION_MODE);
    }

    public String getServiceVersion(){
        return (processMap.get("s_version") != null? processMap.get("s_version").toString():"");
    }

    public String getProductId(){
        return (processMap.get("product_id") != null? processMap.get("product_id").toString():"");
    }
     /**
     * Use this method to get action valid exit code properties
     * @return list of valid exit code or exception
     * @throws Exception
     */
    public ArrayList<String> getValidExitCodesProperties() throws Exception {
        // A list value is returned as that same list object; a string is first filled from
        // properties and then split on commas with optional spaces around them, so "0, 1 ,2" gives
        // ["0","1","2"]; any other type, or no value, gives an empty list.
        Object validExitCodes = getPropertyOfCmd("valid_exit_codes");
        ArrayList<String> exitCodesArray = new ArrayList<>();
        if (validExitCodes != null) {
            if (validExitCodes instanceof ArrayList) {
                exitCodesArray = (ArrayList<String>) validExitCodes;
            } else if (validExitCodes instanceof String) {
                //Convert String to array of String
                String validExitCodeString = Helper.formatNamedPlaceholders((String) validExitCodes, getProperties());
                exitCodesArray = new ArrayList<String>(Arrays.asList(validExitCodeString.split("[ ]*,[ ]*")));
            }
        }
        return exitCodesArray;
    }

    public Object getPropertyOfCmd(String propertyName) {
        // Returns null when cmd is absent, when the key is absent, or when the key maps to null,
        // so callers cannot tell these cases apart.
        HashMap<String, Object> cmd =   (HashMap<String, Object>) processMap.get("cmd");
        if (cmd != null) {
            if(cmd.containsKey(propertyName)) {
                return cmd.get(propertyName);
            }
        }
        return null;
    }

    public String getActionMd5(){
        // Requires "action_md5" to be present; a missing key makes toString throw
        // NullPointerException.
        return processMap.get("action_md5").toString();
    }

    public Status getStatus(){
        return Status.valueOf(String.valueOf(processMap.get("exec_status")));
    }

    public Map<String, Object> toMap() {
        return processMap;
    }

    public Map<String, Object> getProperties(){
        return properties;
    }

    /**
     * Values filled from item_properties and addProperty; they are the substitution source for
     * named placeholders in shell commands and exit codes.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Builds a new map holding each value passed through Strings.trimNull; the underlying
     * properties map is left unchanged.
     */
    public Map<String, String> getStrValuesProperties() {
        Map<String, Object> oProperties = getProperties();
        Map<String, String> sProperties = new HashMap<String, String>();
        for (String key : oProperties.keySet()){
            sProperties.put(key, Strings.trimNull(oProperties.get(key)));
        }
        return sProperties;
    }

    public Process addProperty(String key, Object value){
        getProperties().put(key, value);
        return  this;
    }

    public int getTimeout(){
        // A "timeout" of "30" gives 30; a missing key parses the text "null", fails, is logged as
        // a warning and falls back to 600.
        try{
            return Integer.parseInt(String.valueOf(processMap.get("timeout")));
        }catch (Exception ex){
            logger.log(Level.WARNING, ex.getMessage(), ex);
        }
        return 600;
    }

    public Result getResult(){
        return result;
    }

    public boolean isShutdownHook(){
        // Defaults to enabled: only the text "false" in any case, for example "FALSE", disables
        // it, while "no" or "0" still return true.
        Object shutdownhook = getProperties().get("shutdownhook");
        if(shutdownhook == null){
            return true;
        }
        return !"false".equalsIgnoreCase(shutdownhook.toString());
    }

    public Executor getExecutor(){
        return executor;
    }

    public void setExecutor(Executor executor){
        this.executor = executor;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public ConsoleLog getConsoleLog(){
        return consoleLog;
    }

    public List<String> getCommandLine() throws CalrorelException, Exception {
        // Requires cmd to be present; its "command" entry is only needed for the shell and
        // python-venv types.
        HashMap<String, Object> cmd =   (HashMap<String, Object>) processMap.get("cmd");
        HashMap<String, String> commandHashMap =  (HashMap<String, String>) cmd.get("command");
        String cmdType = cmd.get("type")!=null?cmd.get("type").toString():"";
        List<String> command = commandLine;
        if (!cmdType.isEmpty()) {
            if (cmdType.equals("shell")) {
                command = getShellCommandLine(commandHashMap);

            } else if (cmdType.equals("python-venv")) {
                command = getPythonVenvCommandLine(cmd, commandHashMap);
            }
        }

        logger.log(Level.FINE, "Command: " + command);
        return command;
    }

    private List<String> getPythonVenvCommandLine(HashMap<String, Object> cmd, HashMap<String, String> commandHashMap) throws CalrorelException {

        // The wrapper script is copied before the command string refers to it, so it exists by the
        // time the executor runs the command.
        copyVenvScripts();
        String pathToScripts = getPathToVenvScripts(cmd);
        String commandToExecute = commandHashMap.get("default")!=null?commandHashMap.get("default"):"";

        List<String> commandList = new ArrayList<>();
        String vEnvCommand;
        if (OSValidator.isWindows()) {

            // On Windows the command text is joined onto the Scripts folder path, so it names a
            // file inside the environment rather than a free-form command line.
            vEnvCommand = getWorkDir() + "\\" + Constants.WINDOWS_VENV_SCRIPT + " " + Paths.get(pathToScripts, commandToExecute).toString();

        } else {
            String activateCommand = Paths.get(pathToScripts, "activate").toString();
            String deactivateCommand = "deactivate";
            // On other systems the wrapper receives the quoted activate path, the word deactivate
            // and the command, in that order.
            vEnvCommand = "/bin/bash " + Constants.LINUX_VENV_SCRIPT + " \"" + activateCommand + "\" " + deactivateCommand +  " " + commandToExecute ;
        }

        // The whole wrapped command is one string in a one-element list, so the executor receives
        // a single command string rather than separate arguments.
        commandList.add(vEnvCommand);

        logger.log(Level.FINE, "venv command: " + vEnvCommand);

        return commandList;
    }

    private String getPathToVenvScripts(HashMap<String, Object> cmd) throws CalrorelException {
        String pathToScripts;
        HashMap<String, String> pathHashMap = (HashMap<String, String>) cmd.get("path");
        String venvPath = pathHashMap.get("default");
        // A leading "~" is swapped for the home path from Helper.getUserHome, so "~/envs" becomes
        // that home path followed by "/envs".
        if (venvPath.startsWith("~")) {
            //Replace ~ with the complete home path of operating system
            venvPath = venvPath.replaceFirst("~", "");
            venvPath = Helper.getUserHome("~")+venvPath;
        }

        logger.log(Level.FINE, venvPath);
        File vEnvPath = new File(venvPath);

        // A missing base folder is written to the console log and sets exit value 1 before the
        // exception is thrown, so the result records the failure either way.
        if (!vEnvPath.exists()) {
            getConsoleLog().addEntry(ConsoleLog.Level.error, "Virtual environment as defined in the path, \"" + venvPath+"\" does not exists");
            getResult().setExitValue(1);
            throw new CalrorelException("Virtual environment as defined in the path, \"" + venvPath+"\" does not exists");
        }

        String serviceVersion = this.getServiceVersion();
        String operationMode = this.getOperationMode();
        //If mode is development, then virtual environment path will be create as <venv>/<ims-user>
        if (operationMode.equals(Constants.DEVELOPMENT_OPERATION_MODE)) {
            pathToScripts = Paths.get(venvPath, this.getSourceUser(), "venv").toString();
            File sandboxDir = new File(pathToScripts);
            //If sandbox directory does not exists, use default virtual environment
            if (!sandboxDir.exists()) {
                pathToScripts = Paths.get(venvPath, "default", "venv").toString();
            }
        } else if (!serviceVersion.equals("")) {
            pathToScripts = Paths.get(venvPath, serviceVersion, "venv").toString();
        } else {
            //Else, use default virtual environment path
            pathToScripts = Paths.get(venvPath, "default", "venv").toString();
        }
        //Get the path depending of Operation System
        if (OSValidator.isWindows()) {
            pathToScripts = Paths.get(pathToScripts, "Scripts").toString();
        } else {
            pathToScripts = Paths.get(pathToScripts, "bin").toString();
        }
        return pathToScripts;
    }

    /**
     * The script is copied from bundled resources only when no file of that name exists yet, so an
     * existing copy in the work directory is kept as it is; IOException is wrapped in
     * CalrorelException.
     */
    private void copyVenvScripts() throws CalrorelException {
        try {
            if (OSValidator.isWindows()) {
                File windowsVenvScript = new File(getWorkDir() + "/" + Constants.WINDOWS_VENV_SCRIPT);
                if (!windowsVenvScript.exists()) {
                    InputStream sourceStream = Helper.loadResourceFileStream("/Scripts/" + Constants.WINDOWS_VENV_SCRIPT);
                    Helper.copyFileUsingStream(sourceStream, windowsVenvScript);
                }
            } else {
                File linuxVenvScript = new File(getWorkDir() + "/" + Constants.LINUX_VENV_SCRIPT);
                if (!linuxVenvScript.exists()) {
                    InputStream sourceStream = Helper.loadResourceFileStream("/Scripts/" + Constants.LINUX_VENV_SCRIPT);
                    Helper.copyFileUsingStream(sourceStream, linuxVenvScript);
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CalrorelException(e);
        }
    }

    /**
     * Same copy-if-missing rule as copyVenvScripts, applied to the shell wrapper scripts.
     */
    private void copyShellExecutionScripts() throws CalrorelException {
        try {
            if (OSValidator.isWindows()) {
                File windowsShellScript = new File(getWorkDir() + "/" + Constants.WINDOWS_SHELL_SCRIPT);
                if (!windowsShellScript.exists()) {
                    InputStream sourceStream = Helper.loadResourceFileStream("/Scripts/" + Constants.WINDOWS_SHELL_SCRIPT);
                    Helper.copyFileUsingStream(sourceStream, windowsShellScript);
                }
            }
            else {
                File linuxShellScript = new File(getWorkDir() + "/" + Constants.LINUX_SHELL_SCRIPT);
                if (!linuxShellScript.exists()) {
                    InputStream sourceStream = Helper.loadResourceFileStream("/Scripts/" + Constants.LINUX_SHELL_SCRIPT);
                    Helper.copyFileUsingStream(sourceStream, linuxShellScript);
                }
            }
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CalrorelException(e);
        }

    }


    /**
     * Copies the scripts, picks the OS-specific command, fills its named placeholders from
     * properties and then wraps it. On Linux with work directory "/w" the result is /bin/bash
     * "/w/<Linux shell script>" followed by the filled command. Both catch blocks log the error
     * and rethrow it unchanged.
     */
    private List<String> getShellCommandLine(HashMap<String, String> commandHashMap) throws CalrorelException, Exception {
        try {
            List<String> commandList = new ArrayList<>();
            String wrappedShellCommandToExecute;

            copyShellExecutionScripts();

            String shellCommand = getShellCommand(commandHashMap);

            String formattedShellCommand = Helper.formatNamedPlaceholders(shellCommand, this.getProperties());


            if (OSValidator.isWindows()) {
                wrappedShellCommandToExecute = formattedShellCommand;
            } else {
                wrappedShellCommandToExecute = Paths.get("/bin", "bash") + " \""  + Paths.get(this.getWorkDir(), Constants.LINUX_SHELL_SCRIPT) + "\" " + formattedShellCommand;
            }

            commandList.add(wrappedShellCommandToExecute);

            logger.log(Level.INFO, "wrapped shell command: " + wrappedShellCommandToExecute);
            return commandList;
        } catch (CalrorelException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Obtain shell command to execute based on OS
     * @param commandHash
     * @return shell command
     */
    private String getShellCommand(HashMap<String, String> commandHash){
        // An OS-specific entry wins only when it is non-empty; otherwise the "default" entry is
        // used, and if that is also missing the result is an empty string. A host that is neither
        // Windows nor Unix only ever uses "default".
        if (OSValidator.isWindows()){
            String windows = commandHash.get("windows")!=null?commandHash.get("windows"):"";
            if (!windows.isEmpty()){
                return windows;
            }

        }else if(OSValidator.isUnix()){
            String linux = commandHash.get("linux")!=null?commandHash.get("linux"):"";
            if (!linux.isEmpty()){
                return linux;
            }
        }

        return commandHash.get("default")!=null?commandHash.get("default"):"";
    }

    public void setCommandLine(List<String> commandLine){
        this.commandLine = commandLine;
    }

    /**
     * Stored only; the caller sets it and reads it back.
     */
    private boolean wasKilledNatively;
    public void setWasKilledNatively(boolean wasKilledNatively) {
        this.wasKilledNatively = wasKilledNatively;
    }

    public boolean wasKilledNatively(){
        return wasKilledNatively;
    }

    private void copyProperties(){
        // With no item_properties nothing is copied; each entry that is present overwrites any
        // property with the same key.
        Map<String, Object> properties = (Map<String, Object>) processMap.get("item_properties");
        if(properties == null){
            return;
        }
        for (String key : properties.keySet()) {
            addProperty(key, properties.get(key));
        }
    }

}
