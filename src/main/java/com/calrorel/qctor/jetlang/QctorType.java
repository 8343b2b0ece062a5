/*
 * Handler that a qctor calls for each ordinary message, on the qctor's fiber.
 */
package com.calrorel.qctor.jetlang;

public interface QctorType {
	public void onReceive(Object message) throws Exception;
}
