package com.calrorel.agent.assembly;

import java.util.HashMap;
import java.util.List;

public interface Master {

    void handleInqueueProcesses(List<com.calrorel.client.entity.process.Process> processes);

    void handleTerminatedProcesses(List<com.calrorel.client.entity.process.Process> processes);

    void handleAllProcesses(HashMap<String, Object> allProcesses);

}
