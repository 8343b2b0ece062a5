package com.calrorel.agent.assembly;

import com.calrorel.CalrorelException;

public interface Worker {

     void doWork() throws CalrorelException;
     void setProcess(com.calrorel.client.entity.process.Process process);
}
