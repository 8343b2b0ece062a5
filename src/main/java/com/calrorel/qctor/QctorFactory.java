/*
 * Supplies sync, async and scheduled qctors, either built by default or by caller-given factories,
 * plus an async master qctor over processes and a kill method.
 */
package com.calrorel.qctor;

import com.calrorel.client.entity.process.Process;

import java.util.List;

public interface QctorFactory {

	public SyncQctor getSyncTaskQctor();

	public AsyncQctor getAsyncTaskQctor();

	public SyncQctor getSyncTaskQctor(SyncQctorFactory factory);

	public AsyncQctor getAsyncTaskQctor(AsyncQctorFactory factory);


	public ScheduledQctor getScheduledQctor();

	public AsyncQctor getAsyncMasterQctor(List<Process> processes);

	public void kill();
}
