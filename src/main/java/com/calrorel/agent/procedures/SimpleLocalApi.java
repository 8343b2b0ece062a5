/*
 * Lets outside processes control the agent by creating trigger files in a work directory. Each run
 * makes sure the directory exists, picks the first trigger file found and executes its action, or
 * a no-op when none is present. An action deletes its trigger first and then writes its reply
 * file, .pid or .stopped, in the same directory. The bee factory and the work directory must be
 * set before run is called.
 */
package com.calrorel.agent.procedures;

import com.calrorel.CalrorelException;
import com.calrorel.agent.Agent;
import com.calrorel.agent.ScheduledTask;
import com.calrorel.agent.context.ContextProperties;
import com.calrorel.agent.injecto.BeeFactory;
import com.calrorel.commons.helper.Helper;
import com.calrorel.commons.io.FileService;
import com.calrorel.commons.nanolog.NanoLog;

import java.io.File;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;

public class SimpleLocalApi implements ScheduledTask {

    private ContextProperties context;
    private String agentDotWorkDir;
    private BeeFactory beeFactory;
    private int frequency;
    private int delay;
    /**
     * Keys are trigger file names resolved against agentDotWorkDir. HashMap iteration order is
     * unspecified, so when both triggers exist, which one a run handles is not fixed, and the
     * other stays until a later run.
     */
    HashMap<String, ApiAction> actionsMap = new HashMap<String, ApiAction>()
    {{
        put(".stop", new StopAction());
        put(".get_pid", new GetPidAction());

    }};

    @Override
    public void run(){

        try {

            FileService fileService = beeFactory.getBee(FileService.class);
            fileService.createDirIfNotExists(agentDotWorkDir);

            // lookup for the action to perform
            ApiAction apiAction = fileLookup();
            apiAction.exec();
        } catch (Exception e) {
            NanoLog.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    private ApiAction fileLookup() throws CalrorelException{
        FileService fileService  = beeFactory.getBee(FileService.class);
        Set<String> files = actionsMap.keySet();
        for(String apiFile : files) {
            File _file = new File(agentDotWorkDir, apiFile);
            if (fileService.exist(_file.getPath())) {
                return actionsMap.get(apiFile);
            }
        }
        // Returning a no-op instead of null lets run call exec without a null check.
        return new ApiAction() {
            @Override
            public void exec() throws Exception {} // do nothing
        };
    }

    private class GetPidAction implements ApiAction {

        @Override
        public void exec() throws Exception {

            FileService fileService = beeFactory.getBee(FileService.class);

            File _file = new File(agentDotWorkDir, ".get_pid");

            // The trigger is deleted before replying; if it stayed, every later run would write
            // .pid again.
            if (fileService != null && fileService.safeDelete(_file.getPath(),15)) {
                File pidFile = new File(agentDotWorkDir, ".pid");
                String pid = Helper.getCurrentAgentProcessId();

                fileService.createAndWrite(pidFile.getPath(), pid);

            } else {
                throw new Exception("failed to delete get pid file.");
            }
        }
    }

    private class StopAction implements ApiAction {

        @Override
        public void exec() throws Exception{

            FileService fileService  = beeFactory.getBee(FileService.class);

            File _file = new File(agentDotWorkDir, ".stop");

            // If .stop were left in place, each later run would try to stop the agent again. When
            // the delete fails, the agent is not stopped and run logs the error.
            if (fileService != null && fileService.safeDelete(_file.getPath(),15)) {
                File stoppedFile = new File(agentDotWorkDir, ".stopped");
                // The .stopped marker is written before Agent.stop is called, and the result of
                // creating it is only logged.
                boolean created = fileService.create(stoppedFile.getPath());
                NanoLog.getLogger().log(Level.FINE, String.format("stop file %s created: %s", stoppedFile, created));

                Agent.stop();

            } else {
                throw new Exception("failed to delete stop file. agent will not stop.");
            }
        }
    }

    private interface ApiAction {
        void exec() throws Exception;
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

    public void setAgentDotWorkDir(String agentDotWorkDir) {
        this.agentDotWorkDir = agentDotWorkDir;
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
