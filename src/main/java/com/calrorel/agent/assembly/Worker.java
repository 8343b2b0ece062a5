/*
 * A unit of work bound to one process, set before doWork runs.
 */
package com.calrorel.agent.assembly;

import com.calrorel.CalrorelException;
import com.calrorel.client.entity.process.Process;

public interface Worker {

     void doWork() throws CalrorelException;
     void setProcess(Process process);
}
