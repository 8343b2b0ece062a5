/*
 * Entry point for starting or killing a client Process; either call may fail with
 * CalrorelException.
 */
package com.calrorel.agent.exec;

import com.calrorel.CalrorelException;
import com.calrorel.client.entity.process.Process;

public interface ExecutorService {

    void run(Process process) throws CalrorelException;

    void kill(Process process) throws CalrorelException;
}
