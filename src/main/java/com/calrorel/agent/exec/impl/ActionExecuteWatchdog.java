/*
 * Extends the Commons Exec watchdog to remember whether its timer fired, so a failure handler can
 * tell a timeout from other process failures.
 */
package com.calrorel.agent.exec.impl;

import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Watchdog;

public class ActionExecuteWatchdog extends ExecuteWatchdog {

    private boolean isTimeoutOccured = false;

    public ActionExecuteWatchdog(long timeout){
        super(timeout);
    }

    @Override
    public synchronized void timeoutOccured(Watchdog w) {
        super.timeoutOccured(w);
        // Stores true only when a non-null watchdog is passed, after the parent has handled the
        // timeout.
        isTimeoutOccured = w != null;
    }

    public boolean isTimeoutOccured() {
        return isTimeoutOccured;
    }
}
