/*
 * Supplies the Worker that handles a given process, or throws CalrorelException.
 */
package com.calrorel.agent.assembly;

import com.calrorel.CalrorelException;
import com.calrorel.client.entity.process.Process;

public interface WorkersService {
    Worker getWorker(Process process) throws CalrorelException;
}
