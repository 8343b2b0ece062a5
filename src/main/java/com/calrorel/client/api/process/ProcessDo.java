/*
 * Reads an agent's process lists from the server with GET requests on /processes/{status}/{agent}.
 * The three status getters all go through getProcesses, which turns each returned map into a
 * Process. getAllProcesses uses the literal status "all" and hands back the server's map
 * unchanged. A failure response or any exception, including a failed cast, surfaces as
 * CalrorelException.
 */
package com.calrorel.client.api.process;

import com.calrorel.CalrorelException;
import com.calrorel.client.entity.process.Process;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.restclient.RestClient;
import com.calrorel.restclient.RestResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class ProcessDo implements ProcessFactory {

    private RestClient restClient;
    private static final Logger logger = NanoLog.getLogger();

    public ProcessDo(RestClient restClient) {
        this.restClient = restClient;
    }


    @Override
    public List<Process> getInqueue(String agentName) throws CalrorelException {

        return getProcesses(agentName,  "inqueue");
    }

    @Override
    public List<Process> getTerminated(String agentName) throws CalrorelException {
        return getProcesses(agentName,  "terminated");
    }

    @Override
    public List<Process> getInprocess(String agentName ) throws CalrorelException {
        return getProcesses(agentName,  "inprocess");
    }



    /**
     * This method is public but not part of ProcessFactory, so it can be reached only through a
     * ProcessDo reference. The status goes into the path without a check: agent "a1" with
     * "inqueue" gives /processes/inqueue/a1.
     */
    public List<Process> getProcesses(String agentName, String status) throws CalrorelException  {

        try {
            String url = "/processes/"
                    .concat(status)
                    .concat("/").concat(agentName);
            RestResponse restResponse = restClient.get(url);

            if (!restResponse.isSuccess()) {
                // The catch below also catches this exception and wraps it in a second
                // CalrorelException.
                throw new CalrorelException(restResponse.getMessage());
            }
            // This is a raw cast. Data that is not a List fails here, and elements that are not
            // maps fail in the loop. Both failures land in the catch.
            List<Map<String, Object>> listOfMaps= (List)restResponse.getData();
            // Null data yields null rather than an empty list, so callers must check for null.
            if(listOfMaps==null){
                return null;
            }
            List<Process> processes=new ArrayList<Process>();
            for(Map<String,Object> processMap:listOfMaps){
                // Each raw map becomes one Process through setProcessMap, keeping the server's
                // order.
                processes.add(new Process().setProcessMap(processMap));
            }
            return processes;
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }

    @Override
    public HashMap<String,Object> getAllProcesses(String agentName) throws CalrorelException {
        try {
            String url = "/processes/"
                    .concat("all")
                    .concat("/").concat(agentName);
            RestResponse restResponse = restClient.get(url);

            if (!restResponse.isSuccess()) {
                throw new CalrorelException(restResponse.getMessage());
            }
            // The data must already be a HashMap. Any other Map type fails the cast and is wrapped
            // below.
            HashMap<String,Object> listOfProcessStatuses= (HashMap<String,Object>)restResponse.getData();
            if(listOfProcessStatuses!=null){
               return listOfProcessStatuses;
            }
        }catch (Exception e) {
            throw new CalrorelException(e);
        }
        // Reached only when the server's data is null.
        return null;
    }
}
