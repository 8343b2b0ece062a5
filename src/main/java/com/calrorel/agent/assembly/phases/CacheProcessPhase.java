/*
 * Registers a process in a shared cache before it runs and refuses a second run of the same id. It
 * stamps the start time and caches the process. When the process's work directory holds the shell
 * script named in Constants, it also records the process in the static parent-to-children map.
 */
package com.calrorel.agent.assembly.phases;

import com.calrorel.CalrorelException;
import com.calrorel.agent.SimpleCache;
import com.calrorel.agent.injecto.BeeFactory;
import com.calrorel.client.entity.process.Process;
import com.calrorel.commons.constants.Constants;
import com.calrorel.commons.nanolog.NanoLog;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CacheProcessPhase extends AssemblyPhase {

    private static final Logger logger = NanoLog.getLogger();

    private SimpleCache<Process> cacheService;

    private BeeFactory beeFactory;

    @Override
    public void doTask() throws CalrorelException {

        // The lookup by id is the only guard against running the same process twice. The start
        // time is set before the put so that a later duplicate can report it.
        if (cacheService.get(process.getId()) == null) {
            process.setStartTimestamp(System.currentTimeMillis());
            cacheService.put(process.getId(), process);
            if (process.getWorkDir() != null && !process.getWorkDir().isEmpty()){
                // shell service processes are tracked as children of their parent flow
                String path = Paths.get(process.getWorkDir(), Constants.LINUX_SHELL_SCRIPT).toString();
                File f = new File(path);
                if (f.exists() && !f.isDirectory()) {
                    // Each script process gets its own list, empty at first, so that later
                    // processes naming it as their parent can be added to it.
                    if (!Constants.childProcessesByParent.containsKey(process.getId())) {
                        Constants.childProcessesByParent.put(process.getId(), new ArrayList<String>());
                    }
                    if (process.getParentFlowId()!=null && !process.getParentFlowId().isEmpty()){
                        // A child is recorded only if its parent already registered a list. For
                        // example, if parent P is registered and child C names P as its parent
                        // flow, P's list becomes [C]; otherwise nothing is added.
                        if (Constants.childProcessesByParent.containsKey(process.getParentFlowId())){
                            List<String> children = Constants.childProcessesByParent.get(process.getParentFlowId());
                            children.add(process.getId());
                        }
                    }
                }
            }
        } else {
            // The message shows the start timestamp of the cached process, not of this attempt;
            // the warning is logged and the same exception is thrown so the caller stops.
            CalrorelException e = new CalrorelException(String.format("process %s is already running since: %s",
                    process.getId(), cacheService.get(process.getId()).getStartTimestamp()));
            logger.log(Level.WARNING, e.getMessage(), e);
            throw e;
        }
    }

    public void setCacheService(SimpleCache cacheService) {
        this.cacheService = cacheService;
    }

    public void setBeeFactory(BeeFactory beeFactory) {
        this.beeFactory = beeFactory;
    }
}
