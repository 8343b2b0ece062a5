/*
 * Fans work out per process: on receiving a WorkersService it looks up a worker for each process
 * and gives it to a new asynchronous WorkerQctor on its own fiber. It sends the worker and then
 * the end marker, so each fiber is disposed after its one job.
 */
package com.calrorel.qctor.jetlang;

import com.calrorel.CalrorelException;
import com.calrorel.agent.assembly.Worker;
import com.calrorel.agent.assembly.WorkersService;
import com.calrorel.client.entity.process.Process;
import com.calrorel.qctor.AsyncQctor;

import java.util.List;

import org.jetlang.fibers.Fiber;

public class MasterQctor implements QctorType {

    private List<Process> processes;

    private FiberService fiberService;

    public MasterQctor(List<Process> processes, FiberService fiberService){
        this.processes = processes;
        this.fiberService = fiberService;
    }

    @Override
    public void onReceive(Object message) throws CalrorelException {
        // Any message other than a WorkersService throws ClassCastException here, outside the try.
        WorkersService workersService = (WorkersService) message;

        for(Process process : processes){
            try {
                Worker worker = workersService.getWorker(process);

                Fiber fiber = fiberService.get();
                AsyncQctor workerQctor = new AsyncQctorImpl(new WorkerQctor(), fiber);
                workerQctor.send(worker);
                workerQctor.end();
            } catch (Exception e) {
                // The first failure wraps the cause and stops the loop; workers already dispatched
                // keep running, and their own errors are handled on their fibers, not here.
                throw new CalrorelException(e);
            }
        }
    }
}
