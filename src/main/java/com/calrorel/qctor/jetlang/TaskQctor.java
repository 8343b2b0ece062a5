/*
 * Runs each received Task through doTask and ignores any other message; exceptions from doTask
 * propagate to the caller.
 */
package com.calrorel.qctor.jetlang;

import com.calrorel.agent.Task;

public class TaskQctor implements QctorType {

	@Override
	public void onReceive(Object message) throws Exception{
	    if(message instanceof Task){
            Task task = (Task) message;
            task.doTask();
        }
	}
}
