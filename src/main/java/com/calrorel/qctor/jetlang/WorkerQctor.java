/*
 * Runs a Worker received as a message by calling its doWork method.
 */
package com.calrorel.qctor.jetlang;

import com.calrorel.agent.assembly.Worker;

public class WorkerQctor implements QctorType {

	@Override
	public void onReceive(Object message) throws Exception{
        Worker worker = (Worker) message;
        worker.doWork();
	}
}
