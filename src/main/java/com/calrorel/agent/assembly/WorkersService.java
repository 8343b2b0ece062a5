package com.calrorel.agent.assembly;

import com.calrorel.CalrorelException;

public interface WorkersService {
    Worker getWorker(com.calrorel.client.entity.process.Process process) throws CalrorelException;
}
