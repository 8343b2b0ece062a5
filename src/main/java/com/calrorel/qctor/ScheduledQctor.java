/*
 * Runs a Schedulable repeatedly after an initial delay until stop is called.
 */
package com.calrorel.qctor;

import com.calrorel.agent.Schedulable;

public interface ScheduledQctor {

	public void start(Schedulable executor, int frequencyInSeconds, int delayInSeconds);
	
	public void stop();
}
