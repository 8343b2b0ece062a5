/*
 * Reports this agent as online to the remote API on each scheduled run, sending its name and its
 * version from the context. The outcome is recorded as a boolean in the shared cache under the
 * agent-online key. The setters inject the context, the API factory and the cache, and all three
 * must be set before run is first called.
 */
package com.calrorel.agent.procedures;

import com.calrorel.CalrorelException;
import com.calrorel.agent.ScheduledTask;
import com.calrorel.agent.SimpleCache;
import com.calrorel.agent.context.ContextProperties;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.commons.nanolog.NanoLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class OnlineProcedure implements ScheduledTask {

    private int frequency;
    private int delay;
    private CalrorelApiFactory calrorelApiFactory;
    private ContextProperties context;
    private SimpleCache cacheService;

    @Override
    public void run() {
        try {
            Map<String, Object> agentVersion = new HashMap<String, Object>() {{
               put("calrorel_agent_version", context.get("agent.version"));
            }};
            calrorelApiFactory.agent().online(context.get("name"), agentVersion);
            // The flag becomes true only after online returns without throwing.
            cacheService.put(ContextProperties.AGENT_ONLINE_KEY, true);
        }catch (CalrorelException e){
            cacheService.put(ContextProperties.AGENT_ONLINE_KEY, false);
            NanoLog.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    public void setContext(ContextProperties context) {
        this.context = context;
    }

    public void setCalrorelApiFactory(CalrorelApiFactory calrorelApiFactory) {
        this.calrorelApiFactory = calrorelApiFactory;
    }

    public void setCacheService(SimpleCache cacheService) {
        this.cacheService = cacheService;
    }

}
