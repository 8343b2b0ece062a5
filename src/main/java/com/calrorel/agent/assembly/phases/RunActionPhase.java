/*
 * Runs a prepared process through an ExecutorService taken from the BeeFactory, after checking
 * that the work directory is not empty. On failure, an executor that was obtained is asked to kill
 * the process. The exception is then stored on the process result and rethrown as a
 * CalrorelException.
 */
package com.calrorel.agent.assembly.phases;

import com.calrorel.CalrorelException;
import com.calrorel.agent.exec.ExecutorService;
import com.calrorel.agent.injecto.BeeFactory;
import com.calrorel.commons.io.FileService;
import com.calrorel.commons.nanolog.NanoLog;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class RunActionPhase extends AssemblyPhase {

    private static final Logger logger = NanoLog.getLogger();

    private FileService fileService;
    private BeeFactory beeFactory;

    @Override
    public void doTask() throws CalrorelException {
        ExecutorService executorService = null;
        try {
            // An empty work directory means no action files were unpacked, so there is nothing to
            // run.
            if (fileService.countFiles(process.getWorkDir()) == 0) {
                throw new CalrorelException(String.format("work directory for process %s from service: %s is empty", process.getId(), process.getService()));
            }
            executorService = beeFactory.getBee(ExecutorService.class);
            executorService.run(process);
            executorService = null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            killExecProcess(executorService);
            // Storing the exception lets EndProcessPhase add its message to the console log and
            // pick the error handler when the exit value has no handler.
            process.getResult().setException(e);
            throw new CalrorelException(e);
        }
    }

    private void killExecProcess(ExecutorService executorService) {
        // nothing to kill when the executor was never obtained
        if (executorService == null) {
            return;
        }
        try {
            executorService.kill(process);
        } catch (CalrorelException e) {
            // A failed kill is only logged, so the original exception still reaches the caller.
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }


    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }

    public void setBeeFactory(BeeFactory beeFactory) {
        this.beeFactory = beeFactory;
    }
}
