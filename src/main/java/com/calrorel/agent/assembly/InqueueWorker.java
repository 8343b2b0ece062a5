/*
 * Drives one queued process through a chain of asynchronous phases: caching on inqueueCacheQctor,
 * action extraction on repositoryQctor, then argument creation and running on fresh task qctors
 * from qctorFactory, and finally cleanup and end. Each stage is started from the callback of the
 * previous one, which checks the earlier result first. On a failed result the exception is stored
 * on the process result and the chain jumps straight to the end stage. All stages share the
 * process field, so setProcess and every setter must be called before doWork.
 */
package com.calrorel.agent.assembly;

import com.calrorel.CalrorelException;
import com.calrorel.agent.Task;
import com.calrorel.agent.assembly.phases.AssemblyPhase;
import com.calrorel.agent.assembly.phases.CacheProcessPhase;
import com.calrorel.agent.assembly.phases.CleanupPhase;
import com.calrorel.agent.assembly.phases.CreateArgumentsPhase;
import com.calrorel.agent.assembly.phases.EndProcessPhase;
import com.calrorel.agent.assembly.phases.ExtractActionPhase;
import com.calrorel.agent.assembly.phases.RunActionPhase;
import com.calrorel.agent.injecto.BeeFactory;
import com.calrorel.client.entity.process.Process;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.qctor.AsyncQctor;
import com.calrorel.qctor.Callback;
import com.calrorel.qctor.QctorFactory;
import com.calrorel.qctor.QctorResult;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InqueueWorker implements Worker {

    private static final Logger logger = NanoLog.getLogger();

    private Process process;
    private QctorFactory qctorFactory;
    private String agentWorkDir;
    private AsyncQctor repositoryQctor;
    private AsyncQctor inqueueCacheQctor;
    private BeeFactory beeFactory;

    @Override
    public void doWork() throws CalrorelException {
        logger.log(Level.FINE, "start process execution - " + process.getId());

        try {
            // The work dir is agentWorkDir joined with the process id, so "/work" and id "42" give
            // "/work/42". It is set before the first phase is sent so that every later phase sees
            // it.
            process.setWorkDir(String.format("%s/%s", agentWorkDir, process.getId()));
            // Only this first send runs inside doWork; the later stages run in callbacks. Errors
            // thrown while sending are logged and wrapped, while failures inside a phase come back
            // as a failed result.
            inqueueCacheQctor.send(getTask(CacheProcessPhase.class), new DoExtractAction());
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CalrorelException(e);
        }

    }

    /**
     * Runs after the cache phase and either ends the process or sends action extraction to the
     * repository qctor.
     */
    private final class DoExtractAction implements Callback {


        @Override
        public void setResult(QctorResult result) throws CalrorelException {
            try {
                if (result.isFailed()) {
                    new DoEndProcess().onFailure(result);

                } else {
                    repositoryQctor.send(getTask(ExtractActionPhase.class), new DoActionParameters());
                }
            } catch (Exception e) {
                throw new CalrorelException(e);
            }
        }
    }


    /**
     * Runs after action extraction and sends argument creation to a new task qctor, which is ended
     * once its one task is sent.
     */
    private final class DoActionParameters implements Callback {


        @Override
        public void setResult(QctorResult result) throws CalrorelException {
            try {
                if (result.isFailed()) {
                    new DoEndProcess().onFailure(result);
                } else {
                    AsyncQctor qctor = qctorFactory.getAsyncTaskQctor();
                    qctor.send(getTask(CreateArgumentsPhase.class),
                            new DoRunAction());
                    qctor.end();
                }
            } catch (Exception e) {
                throw new CalrorelException(e);
            }
        }
    }

    private final class DoRunAction implements Callback {


        @Override
        public void setResult(QctorResult result) throws CalrorelException {
            // Unlike the other callbacks, this one has no try block, so exceptions thrown here
            // propagate unwrapped.
            if (result.isFailed()) {
                new DoEndProcess().onFailure(result);
            } else {
                AsyncQctor qctor = qctorFactory.getAsyncTaskQctor();
                qctor.send(getTask(RunActionPhase.class), new DoEndProcess());
                qctor.end();
            }
        }
    }

    /**
     * Serves both as the callback for the run phase and as a Task, so the failure path can queue
     * it and reach doEnd through doTask.
     */
    private final class DoEndProcess implements Callback, Task {

        /**
         * Records the failed stage's exception on the process result before queuing this object,
         * so cleanup and end both see it.
         */
        void onFailure(QctorResult result) {
            AsyncQctor qctor = qctorFactory.getAsyncTaskQctor();
            process.getResult().setException(result.getException());
            qctor.send(this);
            qctor.end();
        }

        @Override
        public void setResult(QctorResult result) throws CalrorelException {
            // A failed run still reaches doEnd; only the exception is recorded.
            if (result.isFailed()) {
                process.getResult().setException(result.getException());
            }
            doEnd();
        }

        @Override
        public void doTask() throws CalrorelException {
            doEnd();
        }

        /**
         * Cleanup, end and a task that clears the process field are sent in this order on one
         * qctor. The phases are already bound to the process by getTask, so clearing the field
         * does not affect them.
         */
        private void doEnd() throws CalrorelException {
            AsyncQctor qctor = qctorFactory.getAsyncTaskQctor();
            qctor.send(getTask(CleanupPhase.class));
            qctor.send(getTask(EndProcessPhase.class));
            qctor.send(new Task() {
                @Override
                public void doTask() throws CalrorelException {
                    process = null;
                }
            });
            qctor.end();
        }
    }

    /**
     * Reads the process field at call time, so it must still be non-null when a callback builds
     * the next phase.
     */
    private AssemblyPhase getTask(Class<? extends AssemblyPhase> type) throws CalrorelException {
        return beeFactory.getBee(type).setProcess(process);
    }

    @Override
    public void setProcess(Process process) {
        this.process = process;
    }

    public void setQctorFactory(QctorFactory qctorFactory) {
        this.qctorFactory = qctorFactory;
    }

    public void setAgentWorkDir(String agentWorkDir) {
        this.agentWorkDir = agentWorkDir;
    }

    public void setRepositoryQctor(AsyncQctor repositoryQctor) {
        this.repositoryQctor = repositoryQctor;
    }

    public void setInqueueCacheQctor(AsyncQctor inqueueCacheQctor) {
        this.inqueueCacheQctor = inqueueCacheQctor;
    }

    public void setBeeFactory(BeeFactory beeFactory) {
        this.beeFactory = beeFactory;
    }

}
