/*
 * Queries an agent's processes. Three methods each return parsed Process lists for one state. The
 * fourth returns the raw map that the server sends for the "all" path.
 */
package com.calrorel.client.api.process;

import com.calrorel.CalrorelException;
import com.calrorel.client.entity.process.Process;

import java.util.HashMap;
import java.util.List;

public interface ProcessFactory {
    List<Process> getInqueue(String agentName) throws CalrorelException;
    List<Process> getTerminated(String agentName) throws CalrorelException;
    List<Process> getInprocess(String agentName) throws CalrorelException;
    HashMap<String,Object> getAllProcesses(String agentName) throws CalrorelException;
}
