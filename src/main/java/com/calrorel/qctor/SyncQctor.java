/*
 * Message-driven qctor whose caller blocks in await until completion or a failure.
 */
package com.calrorel.qctor;

public interface SyncQctor {

	void send(Object value);

	void completed();

	void completed(Object result);

	void end();

	QctorResult await() throws Exception;
}
