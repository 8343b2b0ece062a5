/*
 * Scheduled task that reports host and agent facts to the server. Each run refills one map with
 * OS, user, disk, host, processor, architecture and network details plus the agent version. It
 * then sends the map through agent().properties, keyed by the context's "name". Failures are
 * logged rather than thrown, so a caller's run never sees them.
 */
package com.calrorel.agent.procedures;

import com.calrorel.CalrorelException;
import com.calrorel.agent.ScheduledTask;
import com.calrorel.agent.SimpleCache;
import com.calrorel.agent.context.ContextProperties;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.commons.helper.Helper;
import com.calrorel.commons.helper.SystemInfo;
import com.calrorel.commons.nanolog.NanoLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class UpdatePropertiesProcedure implements ScheduledTask {

    private int frequency;
    private int delay;
    private CalrorelApiFactory calrorelApiFactory;
    private ContextProperties context;
    /**
     * Reused across runs; each run overwrites the same keys rather than building a fresh map.
     */
    private Map<String, Object> systemProperties = new HashMap<String, Object>();
    private SimpleCache cacheService;

    @Override
    public void run() {
        try {
            updateSystemProperties();
            calrorelApiFactory.agent().properties(context.get("name"), systemProperties);
        }catch (CalrorelException e){
            NanoLog.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Values keep whatever types the helpers return, except processors and network, which are
     * turned into strings here.
     */
    private void updateSystemProperties(){
        systemProperties.put("os.name", Helper.OS.OS);
        systemProperties.put("agent.home",Helper.getCurrentDir());
        systemProperties.put("agent.user", Helper.getUserName());
        systemProperties.put("agent.user.home", Helper.getUserHome("."));
        systemProperties.put("free.space", SystemInfo.getFileSystemFreeSpace());
        systemProperties.put("total.space", SystemInfo.getFileSystemTotalSpace());
        systemProperties.put("hostname", SystemInfo.getHostName());
        systemProperties.put("available.processors", String.valueOf(SystemInfo.getAvailableProcessors()));
        systemProperties.put("system.arch", SystemInfo.getSystemArch());
        systemProperties.put("system.version", SystemInfo.getSystemVersion());
        systemProperties.put("network", SystemInfo.getNetwork().toString());
        // Read from context key "agent.version" but reported under "calrorel_agent_version".
        systemProperties.put("calrorel_agent_version", context.get("agent.version"));
    }

    @Override
    public int getFrequency() {
        // Zero unless setFrequency was called, since the field is an unset int.
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public int getDelay() {
        // Zero unless setDelay was called.
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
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
