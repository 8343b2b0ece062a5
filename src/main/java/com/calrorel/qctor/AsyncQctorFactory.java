/*
 * Builds an AsyncQctor that runs on the given Jetlang Fiber.
 */
package com.calrorel.qctor;

import org.jetlang.fibers.Fiber;

public interface AsyncQctorFactory {

	public AsyncQctor getQctor(Fiber fiber);
}
