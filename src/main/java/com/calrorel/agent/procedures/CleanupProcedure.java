/*
 * Periodic task that deletes working folders of processes the server no longer lists as in process
 * for this agent. run asks the API for this agent's in-process processes (by the context "name")
 * and collects their ids. It then passes a CleanupRepo task to send on the
 * Keys.ActionsRepositoryQctor bee. When doTask runs, it lists the subdirectories of agentWorkDir
 * and deletes each one whose name is not among those ids. The setters must be called before run.
 */
package com.calrorel.agent.procedures;

import com.calrorel.CalrorelException;
import com.calrorel.agent.ScheduledTask;
import com.calrorel.agent.Task;
import com.calrorel.agent.context.ContextProperties;
import com.calrorel.agent.injecto.BeeFactory;
import com.calrorel.agent.injecto.Keys;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.client.entity.process.Process;
import com.calrorel.commons.io.FileService;
import com.calrorel.commons.nanolog.NanoLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

public class CleanupProcedure implements ScheduledTask {

    private ContextProperties context;
    private String agentWorkDir;
    private BeeFactory beeFactory;
    private int frequency;
    private int delay;

    @Override
    public void run(){

        try {
            Keys.ActionsRepositoryQctor repositoryQctor = beeFactory.getBee(Keys.ActionsRepositoryQctor.class);
            CalrorelApiFactory calrorelApiFactory = beeFactory.getBee(CalrorelApiFactory.class);

            // A null result is treated like an empty list, so the CleanupRepo that is sent deletes
            // every subdirectory of the work dir.
            List<Process> processes = calrorelApiFactory.processes().getInprocess(context.get("name"));
            List<String> pids = new ArrayList<>();
            if (processes != null){
                for(Process process : processes){
                    pids.add(process.getId());
                }
            }
            repositoryQctor.send(new CleanupRepo(pids));
        }catch (CalrorelException e) {
            NanoLog.getLogger().log(Level.SEVERE, e.getMessage(), e);
        } finally {
            System.gc();
        }
    }

    /**
     * Inner (non-static) class, so beeFactory and agentWorkDir are read from the enclosing
     * instance when doTask runs, not when the task is created.
     */
    private class CleanupRepo implements Task{

        List<String> pids;

        CleanupRepo(List<String> pids){
            this.pids = pids;
        }

        @Override
        public void doTask() throws CalrorelException {
            FileService fileService = beeFactory.getBee(FileService.class);

            Collection<String> subDirectories = fileService.getSubDirectories(agentWorkDir);

            // A null listing means nothing is deleted.
            if (subDirectories != null) {

                for (String subDirectory : subDirectories) {
                    // The folder name must equal a process id exactly. With pids ["42"] and
                    // folders "42" and "17", only agentWorkDir/17 is deleted.
                    if (!pids.contains(subDirectory)) {
                        try {
                            fileService.delete(String.format("%s/%s", agentWorkDir, subDirectory));
                            NanoLog.getLogger().log(Level.INFO, "Working folder of process: " + subDirectory + "was removed");
                        } catch (Exception e) {
                            NanoLog.getLogger().log(Level.WARNING, e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setBeeFactory(BeeFactory beeFactory) {
        this.beeFactory = beeFactory;
    }

    public void setAgentWorkDir(String agentWorkDir) {
        this.agentWorkDir = agentWorkDir;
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
}
