/*
 * Holds the outcome of one process run (exit value, termination and timeout flags, any exception,
 * and a status), all set and read through plain accessors.
 */
package com.calrorel.client.entity.process;

public class Result {
    /**
     * Stays -999 until setExitValue is called, marking a result whose exit value was never
     * recorded.
     */
    private int exitValue = -999;
    private boolean terminated;
    /**
     * Null unless setException has been called.
     */
    private Exception exception;
    private boolean timeoutOccured;
    /**
     * Null until setStatus is called.
     */
    private Process.Status status;

    public int getExitValue() {
        return exitValue;
    }
    public void setExitValue(int exitValue) {
        this.exitValue = exitValue;
    }
    public Exception getException() {
        return exception;
    }
    public void setException(Exception exception) {
        this.exception = exception;
    }
    public boolean isTerminated() {
        return terminated;
    }
    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }
    public boolean isTimeoutOccured() {
        return timeoutOccured;
    }
    public void setTimeoutOccured(boolean timeoutOccured) {
        this.timeoutOccured = timeoutOccured;
    }
    public Process.Status getStatus() {
        return status;
    }
    public void setStatus(Process.Status status) {
        this.status = status;
    }
}
