/*
 * Builds a SyncQctor that runs on the given Jetlang Fiber.
 */
package com.calrorel.qctor;

import org.jetlang.fibers.Fiber;

public interface SyncQctorFactory {

	public SyncQctor getQctor(Fiber fiber);
}
