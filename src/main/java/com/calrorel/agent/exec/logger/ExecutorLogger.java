/*
 * Captures a running process's standard output and error and forwards them to the process's
 * console log. Each line from the PumpStreamHandler reaches LoggerServiceImpl, which queues a
 * LinesBuffer task on lineQctor to append it to the log. Separately, FlushScheduler periodically
 * queues StreamToProcessLog on loggerQctor, which uploads any buffered entries through the log
 * API. The setters must be called before onStart, because onStart and the queued tasks read
 * qctorFactory, process, calrorelApiFactory and callbackTask.
 */
package com.calrorel.agent.exec.logger;

import com.calrorel.CalrorelException;
import com.calrorel.agent.Schedulable;
import com.calrorel.agent.Task;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.client.entity.process.Process;
import com.calrorel.qctor.AsyncQctor;
import com.calrorel.qctor.QctorFactory;
import com.calrorel.qctor.ScheduledQctor;

import org.apache.commons.exec.PumpStreamHandler;

public class ExecutorLogger {

    private AsyncQctor loggerQctor;

    private AsyncQctor lineQctor;

    private PumpStreamHandler pumpStreamHandler;

    private Process process;

    private Task callbackTask;

    private OutputAndErrorMonitor outputAndErrorMonitor;

    private QctorFactory qctorFactory;

    private FlushScheduler flushScheduler;

    private CalrorelApiFactory calrorelApiFactory;

    /**
     * The monitor is built before the handler because the handler is given its output and error
     * listeners. Line appends and periodic uploads each get their own async qctor.
     */
    public void onStart(){
        flushScheduler = new FlushScheduler();
        outputAndErrorMonitor = new OutputAndErrorMonitor(new LoggerServiceImpl(),qctorFactory);
        loggerQctor = qctorFactory.getAsyncTaskQctor();
        lineQctor = qctorFactory.getAsyncTaskQctor();
        pumpStreamHandler = new PumpStreamHandler(outputAndErrorMonitor.getOutputListener(), outputAndErrorMonitor.getErrorListener());
        flushScheduler.start();
    }

    /**
     * Only the stream pumping stops here; the queues and the scheduler keep running until EndLog
     * executes.
     */
    public void onKill(){
        pumpStreamHandler.stop();
    }

    /**
     * The queues are not closed here; they are ended only when an EndLog task runs.
     */
    public void onEnd(){
        outputAndErrorMonitor.endLog("EOF", -1);
    }

    public PumpStreamHandler getLoggerHandler() {
        return pumpStreamHandler;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public void setCallbackTask(Task callbackTask) {
        this.callbackTask = callbackTask;
    }

    public void setQctorFactory(QctorFactory qctorFactory) {
        this.qctorFactory = qctorFactory;
    }

    public void setCalrorelApiFactory(CalrorelApiFactory calrorelApiFactory) {
        this.calrorelApiFactory = calrorelApiFactory;
    }

    protected final class LoggerServiceImpl implements LoggerService {

        @Override
        public void sendEnd(LogLine logLine) throws CalrorelException {
            // These are queued on lineQctor after any LinesBuffer tasks already sent, so the last
            // upload follows the buffered lines and comes before shutdown.
            try {
                lineQctor.send(new StreamToProcessLog());
                lineQctor.send( new EndLog());
            } catch (Exception e) {
                throw new CalrorelException(e);
            }
        }

        @Override
        public void sendError(LogLine logLine) throws CalrorelException {
            // Error and output lines take the same path; only the level carried in the LogLine
            // tells them apart.
            lineQctor.send(new LinesBuffer(logLine));
        }

        @Override
        public void sendOutput(LogLine logLine) throws CalrorelException {
            lineQctor.send(new LinesBuffer(logLine));
        }

        private final class LinesBuffer implements Task {

            private LogLine logLine;

            public LinesBuffer(LogLine logLine) {
                this.logLine = logLine;
            }

            @Override
            public void doTask() throws CalrorelException {
                try {
                    // Entries build up in the console log until a StreamToProcessLog task uploads
                    // them.
                    process.getConsoleLog().addEntry(logLine.getLevel(),logLine.getLine());
                } catch (Exception e) {
                    throw new CalrorelException(e);
                }
            }
        }
    }

    private final class FlushScheduler implements Schedulable {

        private ScheduledQctor scheduleQctor;

        private void start(){
            scheduleQctor = qctorFactory.getScheduledQctor();
            scheduleQctor.start(this, 5, 0);
        }

        private void stop() {
            scheduleQctor.stop();
        }

        @Override
        public void run() {
            // The scheduler thread only enqueues the upload, so the work itself runs on
            // loggerQctor.
            loggerQctor.send(new StreamToProcessLog());
        }
    }

    private final class EndLog implements Task{

        @Override
        public void doTask() throws CalrorelException {
            // Both queues are ended before the callback, and the finally block stops the scheduler
            // even if the callback throws.
            lineQctor.end();
            loggerQctor.end();
            try {
                callbackTask.doTask();
            } finally {
                flushScheduler.stop();
            }
        }
    }

    private final class StreamToProcessLog implements Task{

        @Override
        public void doTask() throws CalrorelException {
            try {
                // An empty log is skipped, so no update is sent when there is nothing to upload.
                if(process.getConsoleLog().size() > 0) {
                    calrorelApiFactory.log().update(process, process.getConsoleLog().flush());
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new CalrorelException(e);
            }
        }
    }
}
