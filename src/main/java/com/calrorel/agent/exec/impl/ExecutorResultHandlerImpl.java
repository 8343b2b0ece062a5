/*
 * Writes an executed process's outcome onto the Result of the Process given to setProcess, then
 * tells the ExecutorLogger given to setExecutorLogger that execution has ended. Both setters
 * should run before either callback, because each callback reads both fields.
 */
package com.calrorel.agent.exec.impl;

import com.calrorel.agent.exec.ExecutorResultHandler;
import com.calrorel.agent.exec.logger.ExecutorLogger;
import com.calrorel.client.entity.process.Process;
import com.calrorel.client.entity.process.Result;
import com.calrorel.commons.nanolog.NanoLog;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.ExecuteException;

public class ExecutorResultHandlerImpl implements ExecutorResultHandler {

    private static final Logger logger = NanoLog.getLogger();

    private ExecutorLogger executorLogger;

    private Process process;

    @Override
    public void onSuccess(int exitValue) {
        try {
            process.getResult().setExitValue(exitValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // The finally block runs onEnd even when recording the exit value throws, so the
            // logger is told the run is over in every case.
            executorLogger.onEnd();
        }
    }

    @Override
    public void onFailure(int exitValue, ExecuteException exception, boolean killed, boolean timeoutOccured) {
        try {
            Result result = process.getResult();
            result.setExitValue(exitValue);
            // Branches are checked in order: a timeout wins over a kill, and a kill wins over a
            // native kill. For example, timeoutOccured=true with killed=true records a
            // TimeoutException, not the passed exception.
            if(timeoutOccured){
                result.setTimeoutOccured(true);
                result.setException(new TimeoutException());
            }else if(killed){
                result.setTerminated(true);
                result.setException(exception);
            } else if(process.wasKilledNatively()) {
                // A native kill marks the result terminated but stores no exception.
                result.setTerminated(true);
            } else{
                result.setException(exception);
            }
            logger.log(Level.FINE, exception.getMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // As in onSuccess, onEnd runs even if updating the result fails.
            executorLogger.onEnd();
        }
    }

    @Override
    public void setProcess(Process process) {
        this.process = process;
    }

    @Override
    public void setExecutorLogger(ExecutorLogger executorLogger) {
        this.executorLogger = executorLogger;
    }


}
