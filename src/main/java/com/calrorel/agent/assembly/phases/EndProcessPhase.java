/*
 * Closes a finished process in three steps, run in this order because the status call reads the
 * status the handler set. First it picks a handler from the process result, and the handler writes
 * a console message and sets the result status. Next it publishes the exit code as an output
 * property when asked. Last it reports the final status through the API. Handlers are inner
 * classes keyed by exit code in a map that is rebuilt on each call, and they share the enclosing
 * process. Each failure is logged, sent to the console log where possible, and rethrown as a
 * CalrorelException.
 */
package com.calrorel.agent.assembly.phases;

import com.calrorel.CalrorelException;
import com.calrorel.agent.Task;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.client.entity.process.ConsoleLog;
import com.calrorel.client.entity.process.Process;
import com.calrorel.client.entity.process.Result;
import com.calrorel.commons.nanolog.NanoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EndProcessPhase extends AssemblyPhase {

    /**
     * Negative keys are internal markers for outcomes an exit value cannot express; getResultTask
     * uses them to find the timeout, terminated and not-recognized handlers.
     */
    private static final int TERMINATED_EXIT_CODE = -1;
    private static final int TIMEOUT_ERROR_EXIT_CODE = -2;
    private static final int NOT_RECOGNIZED_EXIT_CODE = -3;
    private static final int SUCCESS_EXIT_CODE = 0;
    private static final int ERROR_EXIT_CODE = 1;
    private static final int FAILURE_EXIT_CODE = 2;
    private static final int WARNING_EXIT_CODE = 3;
    /**
     * Exit value 137 has its own handler, which reports the process as terminated but sets a
     * warning status.
     */
    private static final int KILLED_EXIT_CODE = 137;

    private static final Logger logger = NanoLog.getLogger();
    private CalrorelApiFactory calrorelApiFactory;

    @Override
    public void doTask() throws CalrorelException {
        try {
            getResultTask().doTask();
            updateExitCodeProperty();
            updateStatus();
        } catch(Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // Sending the error to the console log is best effort: a failure there is only logged,
            // so the original exception is the one rethrown.
            try {
                updateLog(ConsoleLog.Level.error, e.getMessage());
            } catch (Exception e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
            throw new CalrorelException(e);
        }
    }

    private void updateStatus() throws CalrorelException {
        try {
            // Sends the status that the chosen handler stored in the result, which is why this
            // runs after the handler.
            calrorelApiFactory.status().end(process.getId(), process.getResult().getStatus());
        } catch(Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            try {
                updateLog(ConsoleLog.Level.error, e.getMessage());
            } catch (Exception e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
            throw new CalrorelException(e);
        }
    }

    private void updateExitCodeProperty() throws CalrorelException {
        try {
            // The property's value names the output property that receives the exit code. For
            // example, with exitcode_property set to rc and exit value 3, the API receives {rc: 3}
            // for this process id. Without the key, nothing is sent.
            if(process.getProperties().containsKey("exitcode_property")){
                int exitCode = process.getResult().getExitValue();
                String exitCodeProperty = (String)process.getProperties().get("exitcode_property");
                HashMap<String, Object> processOutputProperties = new HashMap<String, Object>();
                processOutputProperties.put(exitCodeProperty, exitCode);
                calrorelApiFactory.property().updateProperties(process.getId(), processOutputProperties);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            try {
                updateLog(ConsoleLog.Level.error, e.getMessage());
            } catch (Exception e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
            throw new CalrorelException(e);
        }
    }

    /**
     * The checks run in a fixed order: a missing result, then timeout, then termination, then the
     * exit value, then an exception on the result. A process that both timed out and was
     * terminated is reported as a timeout. One that exited with 5 and carries an exception gets
     * the generic error handler, while 5 with no exception gets the not-recognized handler.
     */
    private Task getResultTask() throws Exception {
        Map<Integer, Task> exitCodeMap = initExitCodeMap();
        Result result = process.getResult();
        if (result == null) {
            return new CalrorelError();
        }
        int exitCode = result.getExitValue();
        if (result.isTimeoutOccured()) {
            return exitCodeMap.get(TIMEOUT_ERROR_EXIT_CODE);
        }
        if (result.isTerminated()) {
            return exitCodeMap.get(TERMINATED_EXIT_CODE);
        }
        if (exitCodeMap.get(exitCode) != null) {
            return handleExitCodes(exitCodeMap, exitCode);
        } else if (result.getException() != null) {
            return exitCodeMap.get(ERROR_EXIT_CODE);
        }
        return exitCodeMap.get(NOT_RECOGNIZED_EXIT_CODE);
    }

    private Task handleExitCodes(Map<Integer, Task> exitCodeMap, int exitCode) throws Exception {
        String exitCodeString = Integer.toString(exitCode);
        ArrayList<String> validExitCodes = process.getValidExitCodesProperties();
        // An empty list accepts any mapped code, and codes are compared as strings. With valid
        // codes 0 and 3, exit value 2 goes to the error handler instead of the failure handler,
        // while 3 keeps the warning handler.
        if(validExitCodes.size() > 0) {
            if(!validExitCodes.contains(exitCodeString)) {
                // exit code is not valid
                return exitCodeMap.get(ERROR_EXIT_CODE);
            } else {
                // exit code is valid
                return exitCodeMap.get(exitCode);
            }
        } else {
            // valid exit codes not set
            return exitCodeMap.get(exitCode);
        }

    }

    /**
     * This is an inner, non-static base: setResult writes into the enclosing phase's process
     * result, so a handler acts only on the process of the phase that created it.
     */
    private abstract class ExecutorResult implements Task {

        protected void setResult(Process.Status status) {
            process.getResult().setStatus(status);
        }

    }

    private final class ExecutorResultTimeOutError extends ExecutorResult {

        @Override
        public void doTask() throws CalrorelException {
            try {
                updateLog(ConsoleLog.Level.error, "Process ended with timeout.");
                setResult(Process.Status.timeout);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                throw new CalrorelException(e);
            }
        }
    }

    private final class CalrorelError extends ExecutorResult {

        @Override
        public void doTask() throws CalrorelException {
            try {
                updateLog(ConsoleLog.Level.fatal, "Process ended with error.");
                setResult(Process.Status.error);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                throw new CalrorelException(e);
            }
        }
    }

    private final class ExecutorResultError extends ExecutorResult {

        @Override
        public void doTask() throws CalrorelException {
            try {
                updateLog(ConsoleLog.Level.error, "Error.");
                setResult(Process.Status.error);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                throw new CalrorelException(e);
            }
        }
    }

    private final class ExecutorResultTerminated extends ExecutorResult {

        @Override
        public void doTask() throws CalrorelException {
            try {
                updateLog(ConsoleLog.Level.error, "Process was terminated.");
                setResult(Process.Status.terminated);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                throw new CalrorelException(e);
            }
        }
    }

    /**
     * Logs at warning level and sets a warning status, unlike ExecutorResultTerminated, which sets
     * the terminated status.
     */
    private final class ExecutorResultKilled extends ExecutorResult {

        @Override
        public void doTask() throws CalrorelException {
            try {
                updateLog(ConsoleLog.Level.warning, "Process was terminated.");
                setResult(Process.Status.warning);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                throw new CalrorelException(e);
            }
        }
    }

    /**
     * This is the fallback for exit values that have no handler and no exception; its message
     * includes the raw exit value.
     */
    private final class ExecutorResultNotRecognizedError extends ExecutorResult {

        @Override
        public void doTask() throws CalrorelException {
            try {
                int exitValue = process.getResult().getExitValue();
                updateLog(ConsoleLog.Level.fatal, String.format("Exit value [%s] not recognized", exitValue));
                setResult(Process.Status.error);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                throw new CalrorelException(e);
            }
        }
    }

    /**
     * The success and warning handlers set the status without writing anything to the console log.
     */
    private final class ExecutorResultSuccess extends ExecutorResult {

        @Override
        public void doTask() throws CalrorelException {
            setResult(Process.Status.success);
        }
    }

    private final class ExecutorResultFailure extends ExecutorResult {

        @Override
        public void doTask() throws CalrorelException {
            try {
                updateLog(ConsoleLog.Level.error, "Process ended with failure.");
                setResult(Process.Status.failure);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                throw new CalrorelException(e);
            }
        }
    }

    private final class ExecutorResultWarning extends ExecutorResult {

        @Override
        public void doTask() throws CalrorelException {
            setResult(Process.Status.warning);
        }
    }


    /**
     * Builds a fresh map with eight handlers on every call; the handlers hold no state besides the
     * outer phase.
     */
    private Map<Integer, Task> initExitCodeMap() {
        Map<Integer, Task> executorResultMap = new HashMap<Integer, Task>();
        executorResultMap.put(SUCCESS_EXIT_CODE, new ExecutorResultSuccess());
        executorResultMap.put(ERROR_EXIT_CODE, new ExecutorResultError());
        executorResultMap.put(FAILURE_EXIT_CODE, new ExecutorResultFailure());
        executorResultMap.put(WARNING_EXIT_CODE, new ExecutorResultWarning());
        executorResultMap.put(TERMINATED_EXIT_CODE, new ExecutorResultTerminated());
        executorResultMap.put(TIMEOUT_ERROR_EXIT_CODE, new ExecutorResultTimeOutError());
        executorResultMap.put(NOT_RECOGNIZED_EXIT_CODE, new ExecutorResultNotRecognizedError());
        executorResultMap.put(KILLED_EXIT_CODE, new ExecutorResultKilled());

        return executorResultMap;
    }

    private void updateLog(ConsoleLog.Level level, String message) throws Exception {
        ConsoleLog consoleLog = process.getConsoleLog();
        // The handler's message is added first, then the message of any exception stored on the
        // result, such as the one RunActionPhase records when execution fails.
        consoleLog.addEntry(level, message);

        Result result = process.getResult();
        if (result != null && result.getException() != null) {
            consoleLog.addEntry(level, result.getException().getMessage());
        }

        // Both entries go out in a single API update with the flushed console log.
        calrorelApiFactory.log().update(process, consoleLog.flush());

    }


    public void setCalrorelApiFactory(CalrorelApiFactory calrorelApiFactory) {
        this.calrorelApiFactory = calrorelApiFactory;
    }
}
