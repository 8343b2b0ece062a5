/*
 * Runs and stops processes for the agent. run builds a fresh logger, result handler and executor
 * from the bee factory around one Process, sends a Start task to a synchronous qctor and calls
 * await; the Complete task handed to the logger calls completed on that same qctor. kill sends
 * SIGTERM through pkill, using the id read from the work directory, first for each cached child
 * process and then for the process itself. It falls back to the executor's own kill on Windows,
 * when no id is recorded, or when pkill fails.
 */
package com.calrorel.agent.exec.impl;

import com.calrorel.CalrorelException;
import com.calrorel.agent.SimpleCache;
import com.calrorel.agent.Task;
import com.calrorel.agent.exec.Executor;
import com.calrorel.agent.exec.ExecutorResultHandler;
import com.calrorel.agent.exec.ExecutorService;
import com.calrorel.agent.exec.logger.ExecutorLogger;
import com.calrorel.agent.injecto.BeeFactory;
import com.calrorel.client.entity.process.Process;
import com.calrorel.commons.constants.Constants;
import com.calrorel.commons.helper.OSValidator;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.qctor.QctorFactory;
import com.calrorel.qctor.SyncQctor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecutorServiceImpl implements ExecutorService {

    private static final Logger logger = NanoLog.getLogger();

    private BeeFactory beeFactory;

    private SimpleCache<Process> cacheService;

    @Override
    public void run(Process process) throws CalrorelException {

        QctorFactory qctorFactory = beeFactory.getBee(QctorFactory.class);
        // A new qctor is used per run; the same instance goes into Complete and is ended in
        // finally.
        SyncQctor qctor = qctorFactory.getSyncTaskQctor();
        try {
            logger.log(Level.FINE, String.format("start action : process - %s", process.getId()));

            ExecutorLogger executorLogger = beeFactory.getBee(ExecutorLogger.class);
            executorLogger.setCallbackTask(new Complete(qctor));
            executorLogger.setProcess(process);

            ExecutorResultHandler executorResultHandler = beeFactory.getBee(ExecutorResultHandler.class);
            executorResultHandler.setProcess(process);
            executorResultHandler.setExecutorLogger(executorLogger);

            Executor executor = beeFactory.getBee(Executor.class);
            executor.setExecutorLogger(executorLogger);
            executor.setExecutorResultHandler(executorResultHandler);
            executor.setShutdownHook(process.isShutdownHook());
            // The process timeout is in seconds and the watchdog expects milliseconds, so 30
            // becomes 30000.
            executor.setWatchdog(new ActionExecuteWatchdog(process.getTimeout() * 1000));

             // Storing the executor on the process is what later lets kill find it.
             process.setExecutor(executor);
             executorLogger.onStart();
             qctor.send(new Start(process, executor));
             qctor.await();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CalrorelException(e);
        } finally {
            // end is called on every path, including when send or await throws.
            qctor.end();
        }
    }

    @Override
    public void kill(Process process) throws CalrorelException {

        // A null process, or one never passed to run, has no executor, so nothing happens.
        if(process != null && process.getExecutor() != null) {
            String nativeProcessId = getNativeProcessId(process);
            logger.log(Level.FINE, "Process ID to kill: " + nativeProcessId);

            // The native path needs a non-empty id and a non-Windows host because it runs
            // /usr/bin/pkill; otherwise the watchdog-based kill is used.
            if (nativeProcessId != null && !nativeProcessId.isEmpty() && !OSValidator.isWindows()) {
                killProcessesNatively(process, nativeProcessId);
            } else {
               logger.log(Level.FINE,"Killing regularly");
                process.getExecutor().kill();
            }
        }
    }

    private void killProcessesNatively(Process process, String nativeProcessId)
    {

        // Children are found by parent id in a shared static map; a parent with no entry gives an
        // empty list, and children no longer in the cache are skipped.
        for(String childId: Constants.childProcessesByParent.getOrDefault(process.getId(), new ArrayList<>()))
        {
            Process childProcess = cacheService.get(childId);
            if(childProcess != null)
            {
               String childNativeProcessId = getNativeProcessId(childProcess);
               killProcessNatively(childProcess,childNativeProcessId);
            }
        }

        // The parent is handled only after all of its listed children.
        killProcessNatively(process, nativeProcessId);
    }

    private void killProcessNatively(Process process, String processId){
        try {
            logger.log(Level.INFO, "Starting killProcessNatively " + processId);
            logger.log(Level.INFO, "Killing Process " + processId);
            List<String> commands = new ArrayList<>();
            // pkill -P signals the processes whose parent has the given id, so this terminates the
            // children of the recorded process.
            commands.add("/usr/bin/pkill");
            commands.add("-TERM");
            commands.add("-P");
            commands.add(processId);

            ProcessBuilder builder = new ProcessBuilder().command(commands);
            // waitFor blocks until pkill exits, so the flag and the map are updated only
            // afterwards.
            builder.start().waitFor();
            process.setWasKilledNatively(true);

            // Removing the entry keeps a later kill from visiting the same children again.
            Constants.childProcessesByParent.remove(process.getId());
            logger.log(Level.INFO, "Process " + processId + " killed");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            // Any failure to start or wait for pkill falls back to destroying through the
            // executor's watchdog.
            process.getExecutor().kill();
        }
    }

    /**
     * Reads the first line of the id file in the work directory. It returns an empty string when
     * the file is absent or reading fails, and null when the file is empty.
     */
    public String getNativeProcessId(Process process)
    {
        BufferedReader br = null;
        FileReader fr = null;
        String fileProcessName = Paths.get(process.getWorkDir(), Constants.PROCESS_ID_FILE_NAME).toString();
        File processIdFile = new File(fileProcessName);
        if(!processIdFile.exists()) return "";

        String processId="";
        try
        {
            fr = new FileReader(fileProcessName);
            br = new BufferedReader(fr);
            processId=br.readLine();
            logger.log(Level.INFO, "Process to remove: " + processId);
        }
        catch(IOException e)
        {
            logger.log(Level.SEVERE, e.getMessage());
        }
        finally{
            try {
                if(br!=null) br.close();
                if(fr!=null) fr.close();
            }
            catch (IOException ex)
            {
                logger.log(Level.SEVERE, ex.getStackTrace().toString());
            }
        }
        return processId;
    }

    public void setBeeFactory(BeeFactory beeFactory) {
        this.beeFactory = beeFactory;
    }

    public void setCacheService(SimpleCache cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * Feeds the process's work directory, command line and string properties to the executor;
     * since execute does not block, doTask returns once the process is started.
     */
    private final class Start implements Task {

        private Executor executor;

        private Process process;


        public Start(Process process, Executor executor) {
            this.process = process;
            this.executor = executor;
        }

        @Override
        public void doTask() throws CalrorelException {
            try {
                executor.execute(process.getWorkDir(), process.getCommandLine(), process.getStrValuesProperties());
            } catch (Exception e) {
                throw new CalrorelException(e);
            }
        }
    }

    /**
     * Given to the logger as its callback; its only job is to mark this run's qctor as completed.
     */
    private final class Complete implements Task {

        private SyncQctor qctor;

        public Complete(SyncQctor qctor) {
            this.qctor = qctor;
        }


        @Override
        public void doTask() throws CalrorelException {
            qctor.completed();
        }


    }
}
