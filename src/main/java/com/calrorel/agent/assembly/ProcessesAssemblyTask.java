/*
 * A scheduled task that fetches processes for this agent's name from the API and passes them to
 * the ProcessesMaster. The executors map holds one fetch-and-handle pair per STATUS, and
 * execStatus chooses which pair each run uses. The scheduler reads frequency and delay through the
 * getters. All setters must be called before run, and any exception from a run is logged and not
 * rethrown.
 */
package com.calrorel.agent.assembly;

import com.calrorel.CalrorelException;
import com.calrorel.agent.ScheduledTask;
import com.calrorel.agent.SimpleCache;
import com.calrorel.agent.context.ContextProperties;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.client.entity.process.Process;
import com.calrorel.commons.nanolog.NanoLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessesAssemblyTask implements ScheduledTask {

    private CalrorelApiFactory calrorelApiFactory;
    private int frequency;
    private int delay;
    private ProcessesMaster processesMaster;
    private ContextProperties context;
    /**
     * If execStatus is null, executors.get returns null and run hits a NullPointerException, which
     * its catch block logs.
     */
    private STATUS execStatus;
    private static final Logger logger = NanoLog.getLogger();
    private SimpleCache cacheService;


    interface ExecRequest {
        void handleProcesses() throws CalrorelException;

    }

    public enum STATUS {
        INQUEUE, TERMINATED, ALL
    }

    /**
     * This anonymous HashMap subclass is filled at construction. The entries read
     * calrorelApiFactory, context and processesMaster only when they run, so values set later
     * through the setters are the ones used.
     */
    Map<STATUS, ExecRequest> executors = new HashMap<STATUS, ExecRequest>() {{
        put(STATUS.INQUEUE, new ExecRequest() {
            public void handleProcesses() throws CalrorelException {
                // The "name" context property is the agent identity used in every query.
                List<Process> processes = calrorelApiFactory.processes().getInqueue(context.get("name"));
                processesMaster.handleInqueueProcesses(processes);
            }
        });
        put(STATUS.TERMINATED, new ExecRequest() {
            public void handleProcesses() throws CalrorelException {
                List<Process> processes = calrorelApiFactory.processes().getTerminated(context.get("name"));
                processesMaster.handleTerminatedProcesses(processes);
            }
        });

        put(STATUS.ALL, new ExecRequest() {
            public void handleProcesses() throws CalrorelException {
                // The ALL query returns a map keyed by string rather than a list.
                HashMap<String, Object> processes = calrorelApiFactory.processes().getAllProcesses(context.get("name"));
                processesMaster.handleAllProcesses(processes);

            }
        });
    }};


    @Override
    public void run() {
        try {
            // Exactly one executor runs per call, chosen by the current execStatus.
            executors.get(execStatus).handleProcesses();

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public int getDelay() {
        return delay;
    }


    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setProcessesMaster(ProcessesMaster processesMaster) {
        this.processesMaster = processesMaster;
    }

    public void setCalrorelApiFactory(CalrorelApiFactory calrorelApiFactory) {
        this.calrorelApiFactory = calrorelApiFactory;
    }

    public void setExecStatus(STATUS execStatus) {
        this.execStatus = execStatus;
    }

    public void setCacheService(SimpleCache cacheService) {
        this.cacheService = cacheService;
    }

    public void setContext(ContextProperties context) {
        this.context = context;
    }
}
