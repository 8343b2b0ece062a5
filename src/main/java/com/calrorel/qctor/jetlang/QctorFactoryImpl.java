/*
 * Creates qctors backed by fibers from one PoolFiberFactory over a cached thread pool, so all of
 * them share its threads. Each getter creates a fresh fiber; kill disposes the fiber factory and
 * stops the pool.
 */
package com.calrorel.qctor.jetlang;

import com.calrorel.client.entity.process.Process;
import com.calrorel.qctor.AsyncQctor;
import com.calrorel.qctor.AsyncQctorFactory;
import com.calrorel.qctor.QctorFactory;
import com.calrorel.qctor.ScheduledQctor;
import com.calrorel.qctor.SyncQctor;
import com.calrorel.qctor.SyncQctorFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetlang.fibers.Fiber;
import org.jetlang.fibers.PoolFiberFactory;

public class QctorFactoryImpl implements QctorFactory {


    private ExecutorService executorService = Executors.newCachedThreadPool();
    private PoolFiberFactory factory = new PoolFiberFactory(executorService);

    @Override
    public AsyncQctorImpl getAsyncTaskQctor() {
        Fiber fiber = factory.create();
        return new AsyncQctorImpl(new TaskQctor(), fiber);
    }

    @Override
    public ScheduledQctor getScheduledQctor() {
        Fiber fiber = factory.create();
        return new ScheduleQctorImpl(fiber);
    }

    @Override
    public SyncQctor getSyncTaskQctor() {
        Fiber fiber = factory.create();
        return new SyncQctorImpl(new TaskQctor(), fiber);
    }

    /**
     * The parameter shadows the field, so this.factory is the fiber pool and the given factory
     * only wraps the new fiber.
     */
    @Override
    public SyncQctor getSyncTaskQctor(SyncQctorFactory factory) {
        Fiber fiber = this.factory.create();

        return factory.getQctor(fiber);
    }

    @Override
    public AsyncQctor getAsyncTaskQctor(AsyncQctorFactory factory) {

        Fiber fiber = this.factory.create();
        return factory.getQctor(fiber);
    }

    /**
     * Disposes the fibers first, then shutdownNow interrupts running tasks; any exception is
     * dropped, so kill never throws.
     */
    @Override
    public void kill() {
        try{
            factory.dispose();
            executorService.shutdownNow();
        } catch (Exception e){

        }
    }

    @Override
    public AsyncQctorImpl getAsyncMasterQctor(List<Process> processes) {
        Fiber fiber = factory.create();

        // The FiberService reads the same field, so worker fibers come from this pool and are also
        // stopped by kill.
        MasterQctor masterQctor = new MasterQctor(processes, new FiberService() {
            @Override
            public Fiber get() {
                return factory.create();
            }
        });

        return new AsyncQctorImpl(masterQctor, fiber);
    }
}
