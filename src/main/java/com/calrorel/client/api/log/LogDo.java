/*
 * Sends a process's collected log lines to the REST service, posting them under that process's log
 * path with its source flow, parent flow and agent identifiers.
 */
package com.calrorel.client.api.log;

import com.calrorel.CalrorelException;
import com.calrorel.client.entity.process.Process;
import com.calrorel.restclient.RestClient;
import com.calrorel.restclient.RestRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LogDo implements LogFactory {

    private RestClient restClient;

    public LogDo(RestClient restClient){
        this.restClient = restClient;
    }

    @Override
    public void update(Process process, ArrayList<Map<String, String>> outputLog) throws CalrorelException {
        try {
            String url = "/processes/"
                    .concat(process.getId())
                    .concat("/log");
            HashMap<String, Object> logBuffer = new HashMap<String, Object>();
            logBuffer.put("data", outputLog);
            logBuffer.put("sflow_id", process.getSourceFlowId());
            logBuffer.put("pflow_id", process.getParentFlowId());
            logBuffer.put("agent_id", process.getProperties().get("calrorel_agent"));
            // Nothing is posted for an empty list, so a call with no new lines makes no request; a
            // null list throws here instead.
            if (!outputLog.isEmpty()){
                restClient.post(url,new RestRequest().set(logBuffer));
            }
        } catch (Exception e) {
            // Every failure in building or posting, including a null process, reaches callers as
            // CalrorelException.
            throw new CalrorelException(e);
        }
    }

}
