/*
 * Handles the termination of one process by queuing a StartTermination task on a fresh async
 * qctor. That task looks the process up in SimpleCache by id. If the cached copy has an executor,
 * ExecutorService is asked to kill it. Otherwise the result is marked terminated, and
 * EndProcessPhase and then CleanupPhase run synchronously. setProcess and both factories must be
 * set before doWork.
 */
package com.calrorel.agent.assembly;

import com.calrorel.CalrorelException;
import com.calrorel.agent.SimpleCache;
import com.calrorel.agent.Task;
import com.calrorel.agent.assembly.phases.CleanupPhase;
import com.calrorel.agent.assembly.phases.EndProcessPhase;
import com.calrorel.agent.exec.ExecutorService;
import com.calrorel.agent.injecto.BeeFactory;
import com.calrorel.client.entity.process.Process;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.qctor.AsyncQctor;
import com.calrorel.qctor.QctorFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TerminatedWorker implements Worker {

    private static final Logger logger = NanoLog.getLogger();

    private Process process;
    private QctorFactory qctorFactory;
    private BeeFactory beeFactory;

    @Override
    public void doWork() throws CalrorelException {
        try {
            AsyncQctor qctor = qctorFactory.getAsyncTaskQctor();
            qctor.send(new StartTermination());
            qctor.end();
        } catch (Exception e) {
            throw new CalrorelException(e);
        }

    }

    private final class StartTermination implements Task {
        @Override
        public void doTask() throws CalrorelException {
            try {
                // The cached object may differ from the process field; only the cached one is
                // checked for an executor and passed to kill.
                Process cachedProcess = (Process) beeFactory.getBee(SimpleCache.class).get(process.getId());
                if (cachedProcess != null && cachedProcess.getExecutor() != null) {
                    ExecutorService executorService = beeFactory.getBee(ExecutorService.class);
                    executorService.kill(cachedProcess);
                } else {
                    // The process has no running executor to kill, so it is finished here: end
                    // runs before cleanup, the opposite of the order used for queued processes.
                    process.getResult().setTerminated(true);
                    beeFactory.getBee(EndProcessPhase.class).setProcess(process).doTask();
                    beeFactory.getBee(CleanupPhase.class).setProcess(process).doTask();
                }
            } catch (Exception e) {
                // Errors are logged here and rethrown wrapped, so the qctor running this task
                // receives a CalrorelException.
                logger.log(Level.SEVERE, e.getMessage(), e);
                throw new CalrorelException(e);
            }


        }
    }

    @Override
    public void setProcess(Process process) {
        this.process = process;
    }


    public void setBeeFactory(BeeFactory beeFactory) {
        this.beeFactory = beeFactory;
    }

    public void setQctorFactory(QctorFactory qctorFactory) {
        this.qctorFactory = qctorFactory;
    }

}
