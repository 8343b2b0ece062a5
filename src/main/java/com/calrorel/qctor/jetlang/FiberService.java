/*
 * Supplies Jetlang Fibers for qctors to run on.
 */
package com.calrorel.qctor.jetlang;

import org.jetlang.fibers.Fiber;

public interface FiberService {
     public Fiber get();
}
