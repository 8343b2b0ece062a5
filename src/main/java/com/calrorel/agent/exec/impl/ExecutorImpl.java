/*
 * Runs a command line as an external process through Commons Exec without blocking. execute builds
 * the command, the executor and the environment, then returns while the process runs. The inner
 * ResultHandler forwards the outcome to the ExecutorResultHandler. The logger, watchdog, result
 * handler and shutdown-hook flag come from setters and must be set before execute, because
 * buildExecutor and ResultHandler read them. kill and isKilledProcess act through that same
 * watchdog.
 */
package com.calrorel.agent.exec.impl;

import com.calrorel.CalrorelException;
import com.calrorel.agent.exec.Executor;
import com.calrorel.agent.exec.ExecutorResultHandler;
import com.calrorel.agent.exec.logger.ExecutorLogger;
import com.calrorel.commons.constants.Constants;
import com.calrorel.commons.nanolog.NanoLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.exec.environment.EnvironmentUtils;

public class ExecutorImpl implements Executor {


    private static final Logger logger = NanoLog.getLogger();

    private ExecutorLogger executorLogger;

    private ActionExecuteWatchdog watchdog;

    private ExecutorResultHandler executorResultHandler;

    private boolean shutdownHook;

    @Override
    public void execute(String workDir, List<String> args, Map<String, String> properties) throws CalrorelException {
        CommandLine cmdLine = getCommandLine(args, workDir);

        try {
            DefaultExecutor executor = buildExecutor(workDir);

            Map<String, String> envVars = buildEnvVars(properties);

            // Passing a result handler makes Commons Exec start the process on its own thread and
            // return at once; the exit is reported later through ResultHandler.
            executor.execute(cmdLine, envVars, new ResultHandler());

        } catch (Exception e) {
            // Only setup or start failures land here, such as reading the process environment; the
            // command line is logged as the message.
            logger.log(Level.SEVERE, cmdLine.toString(), e);
            throw new CalrorelException(e);
        }
    }

    /**
     * Joins the arguments with spaces and picks one of two builds depending on whether the joined
     * text begins with the Windows venv script name.
     */
    private CommandLine getCommandLine(List<String> args, String workDir) {
        CommandLine cmdLine = null;
        StringBuilder cmd = new StringBuilder();
        for (String arg : args) {
            cmd.append(arg).append(" ");
        }

        if(cmd.toString().startsWith(Constants.WINDOWS_VENV_SCRIPT))
        {

            // run the batch file from the working directory, passing the remaining arguments
            cmdLine= new CommandLine(workDir + "/" + Constants.WINDOWS_VENV_SCRIPT);
            // Every argument equal to the script name is dropped, so the script appears only as
            // the executable.
            for (String arg : args) {
                if(!Constants.WINDOWS_VENV_SCRIPT.equals(arg))
                   cmdLine.addArgument(arg);
            }
        }
        else
        {
            // split as a shell does, quotes grouping an argument; each argument goes on as it is, with no quotes added
            String[] parts = new CommandLine("parts").addArguments(cmd.toString().trim(), false).getArguments();
            // The first piece becomes the executable and the rest its arguments. For example, args
            // ["python", "run.py 'a b'"] join to python run.py 'a b' and give executable python
            // with arguments run.py and a b.
            cmdLine = new CommandLine(parts[0]).addArguments(Arrays.copyOfRange(parts, 1, parts.length), false);
        }
        return cmdLine;
    }

    /**
     * Starts from the agent's own environment and lays the process properties over it, so a
     * property named like an inherited variable replaces that variable.
     */
    private Map<String, String> buildEnvVars(Map<String, String> properties) throws IOException {
        Map<String, String> envVars = new HashMap<>();
        envVars.putAll(EnvironmentUtils.getProcEnvironment());
        envVars.putAll(properties);
        return envVars;
    }

    private DefaultExecutor buildExecutor(String workDir) {
        DefaultExecutor executor = new DefaultExecutor();
        executor.setWorkingDirectory(new File(workDir));
        // Zero is the only success code; any other exit is reported through onProcessFailed.
        executor.setExitValue(0);
        executor.setWatchdog(watchdog);
        executor.setStreamHandler(executorLogger.getLoggerHandler());
        executor.setProcessDestroyer(getShutdownHookProcessDestroyer());
        return executor;
    }

    /**
     * With the hook flag off no destroyer is set, so the child is not destroyed when the JVM shuts
     * down.
     */
    private ShutdownHookProcessDestroyer getShutdownHookProcessDestroyer() {
        if(shutdownHook){
            return new ShutdownHookProcessDestroyer();
        }
        return null;
    }

    @Override
    public void kill() {
        // The watchdog holds the running process, so destroying through it ends the process
        // started by execute; the logger is notified afterwards.
        watchdog.destroyProcess();
        onKill();
    }

    @Override
    public void onKill() {
        executorLogger.onKill();
    }

    @Override
    public boolean isKilledProcess() {
        // True when the watchdog destroyed the process, whether through kill or through a timeout.
        return watchdog.killedProcess();
    }

    @Override
    public void setExecutorResultHandler(ExecutorResultHandler executorResultHandler) {
        this.executorResultHandler = executorResultHandler;
    }

    @Override
    public void setExecutorLogger(ExecutorLogger executorLogger) {
        this.executorLogger = executorLogger;
    }

    @Override
    public void setWatchdog(ActionExecuteWatchdog watchdog) {
        this.watchdog = watchdog;
    }

    @Override
    public void setShutdownHook(boolean shutdownHook) {
        this.shutdownHook = shutdownHook;
    }



    /**
     * Calls super first so the default handler records the exit value and exception before the
     * ExecutorResultHandler is told.
     */
    private final class ResultHandler extends DefaultExecuteResultHandler {

        @Override
        public void onProcessComplete(int exitValue) {
            super.onProcessComplete(exitValue);
            executorResultHandler.onSuccess(exitValue);
        }

        @Override
        public void onProcessFailed(ExecuteException e) {
            super.onProcessFailed(e);
            // The two flags separate the cases: a manual kill gives killed true and timeout false,
            // a timeout gives both true, and a plain non-zero exit gives both false.
            executorResultHandler.onFailure(getExitValue(), e, isKilledProcess(), watchdog.isTimeoutOccured());
        }
    }
}
