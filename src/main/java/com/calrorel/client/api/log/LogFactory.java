/*
 * Contract for sending a batch of log entry maps for a process, such as the list that
 * ConsoleLog.flush returns.
 */
package com.calrorel.client.api.log;

import com.calrorel.CalrorelException;
import com.calrorel.client.entity.process.Process;

import java.util.ArrayList;
import java.util.Map;

public interface LogFactory {
    void update(Process process, ArrayList<Map<String, String>> outputLog) throws CalrorelException;
}
