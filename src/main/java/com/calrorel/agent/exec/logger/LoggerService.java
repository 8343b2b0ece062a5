/*
 * Receives log lines on three channels (normal output, error output and the final end line); each
 * call may fail with CalrorelException.
 */
package com.calrorel.agent.exec.logger;

import com.calrorel.CalrorelException;

public interface LoggerService {

    void sendOutput(LogLine line) throws CalrorelException;

    void sendError(LogLine line) throws CalrorelException;

    void sendEnd(LogLine line) throws CalrorelException;
}
