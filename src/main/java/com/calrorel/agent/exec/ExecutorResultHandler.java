/*
 * Callback contract for a finished process: onSuccess receives the exit value, and onFailure
 * receives the exit value, the exception and whether the process was killed or timed out.
 */
package com.calrorel.agent.exec;

import com.calrorel.agent.exec.logger.ExecutorLogger;
import com.calrorel.client.entity.process.Process;

import org.apache.commons.exec.ExecuteException;

public interface ExecutorResultHandler {

    void onSuccess(int exitValue);

    void onFailure(int exitValue, ExecuteException exception, boolean killed, boolean timeoutOccured);

    void setProcess(Process process);

    void setExecutorLogger(ExecutorLogger executorLogger);
}
