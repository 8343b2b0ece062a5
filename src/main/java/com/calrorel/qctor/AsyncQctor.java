/*
 * Declares sending messages, optionally with a Callback for the QctorResult, and ending the qctor.
 */
package com.calrorel.qctor;

public interface AsyncQctor {

	void send(Object value);

	void send(Object content, Callback callback);
	
	void end();
}
