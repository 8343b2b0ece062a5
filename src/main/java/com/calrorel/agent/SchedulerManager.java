/*
 * Starts one ScheduledQctor for each queued ScheduledTask, using that task's frequency and delay,
 * and keeps the started ones so stop can stop them in the same order. The task queue and the
 * factory are injected through setters and must both be set before start is called.
 */
package com.calrorel.agent;

import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.qctor.QctorFactory;
import com.calrorel.qctor.ScheduledQctor;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerManager {
    private Queue<ScheduledTask> scheduledTasks;
    private QctorFactory qctorFactory;
    private List<ScheduledQctor> scheduleQctors = new ArrayList<ScheduledQctor>();
    private static final Logger logger = NanoLog.getLogger();


    public void start() {

        // Iterating does not remove tasks from the queue, so calling start again restarts every
        // task and adds more entries to the list.
        for (ScheduledTask scheduledTask : scheduledTasks) {
            ScheduledQctor scheduleQctor = qctorFactory.getScheduledQctor();
            scheduleQctor.start(scheduledTask, scheduledTask.getFrequency(), scheduledTask.getDelay());
            scheduleQctors.add(scheduleQctor);
        }
    }

    public void stop() {
        for (ScheduledQctor scheduleQctor : scheduleQctors) {
            logger.log(Level.INFO, "try to kill scheduled qctor: " + scheduleQctor.toString());
            scheduleQctor.stop();
        }
    }

    public void setQctorFactory(QctorFactory qctorFactory) {
        this.qctorFactory = qctorFactory;
    }

    public void setScheduledTasks(Queue<ScheduledTask> scheduledTasks) {
        this.scheduledTasks = scheduledTasks;
    }
}
