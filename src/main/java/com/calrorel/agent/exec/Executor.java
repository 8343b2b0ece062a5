/*
 * Contract for running a command in a working directory with arguments and properties, reporting
 * through a pluggable logger and result handler, with support for killing, kill notification, a
 * shutdown-hook flag and a watchdog.
 */
package com.calrorel.agent.exec;

import com.calrorel.CalrorelException;
import com.calrorel.agent.exec.impl.ActionExecuteWatchdog;
import com.calrorel.agent.exec.logger.ExecutorLogger;

import java.util.List;
import java.util.Map;

public interface Executor {

    void execute(String workDir, List<String> args, Map<String, String> properties) throws CalrorelException;

    void setExecutorLogger(ExecutorLogger executorLogger);

    void setExecutorResultHandler(ExecutorResultHandler execResultHandler);

    void setShutdownHook(boolean shutdownHook);

    void kill();

    void onKill();

    boolean isKilledProcess();

    void setWatchdog(ActionExecuteWatchdog watchdog);
}
