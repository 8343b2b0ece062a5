/*
 * Runs a Schedulable at a fixed rate on a Jetlang Fiber; the fiber starts in the constructor, and
 * stop disposes it, ending further runs.
 */
package com.calrorel.qctor.jetlang;

import com.calrorel.agent.Schedulable;
import com.calrorel.qctor.ScheduledQctor;

import java.util.concurrent.TimeUnit;

import org.jetlang.fibers.Fiber;

public class ScheduleQctorImpl implements ScheduledQctor {

	private Fiber fiber;
	
	public ScheduleQctorImpl(Fiber fiber){
		this.fiber=fiber;
		this.fiber.start();
	}
	
	@Override
	public void start(Schedulable executor, int frequency, int delay) {
		// Jetlang takes the delay before the period, so the interface's frequency-then-delay order
		// is swapped here; both are in seconds.
		fiber.scheduleAtFixedRate(executor, delay, frequency, TimeUnit.SECONDS);
	}

	@Override
	public void stop() {
		fiber.dispose();
	}

}
