/*
 * Receives the process data fetched for this agent: a list of queued processes, a list of
 * terminated processes, or a map of all processes.
 */
package com.calrorel.agent.assembly;

import com.calrorel.client.entity.process.Process;

import java.util.HashMap;
import java.util.List;

public interface Master {

    void handleInqueueProcesses(List<Process> processes);

    void handleTerminatedProcesses(List<Process> processes);

    void handleAllProcesses(HashMap<String, Object> allProcesses);

}
