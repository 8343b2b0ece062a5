/*
 * Turns a process's output and error streams into LoggerService calls. Each commons-exec
 * LogOutputStream listener receives whole lines in processLine, wraps each line in a task and
 * sends it to an asynchronous actor, whose doTask builds a LogLine and calls the matching
 * LoggerService method. Callers attach the two exposed listeners to the process streams and call
 * endLog last. endLog sends an eof task through the private EndListener, and that task ends the
 * actor after delivering the line.
 */
package com.calrorel.agent.exec.logger;

import com.calrorel.CalrorelException;
import com.calrorel.agent.Task;
import com.calrorel.client.entity.process.ConsoleLog;
import com.calrorel.qctor.AsyncQctor;
import com.calrorel.qctor.QctorFactory;

import org.apache.commons.exec.LogOutputStream;

public class OutputAndErrorMonitor{

    /**
     * Shared by all three listeners, so LoggerService is called from the actor's tasks rather than
     * inside processLine on the stream thread.
     */
    private AsyncQctor loggerActor;

    private OutputListener outputListener;
    private ErrorListener errorListener;
    private EndListener endListener;

    private LoggerService loggerService;

    public OutputAndErrorMonitor(LoggerService loggerService, QctorFactory qctorFactory) {

        this.errorListener = new ErrorListener();
        this.outputListener = new OutputListener();
        endListener = new EndListener();
        this.loggerService = loggerService;
        this.loggerActor = qctorFactory.getAsyncTaskQctor();
    }

    final class ErrorListener extends LogOutputStream {
        protected void processLine(String line, int lineLevel) {
            // Lines containing this marker are dropped from the error channel only; output lines
            // are never filtered.
            if (!line.contains("shell_service_linux")) {
                loggerActor.send(new ErrorTask(ConsoleLog.Level.error, line, lineLevel));
            }
        }

        @Override
        protected void processBuffer() {
            super.processBuffer();
        }
    }

    final class OutputListener extends LogOutputStream {
        protected void processLine(String line, int lineLevel) {
            loggerActor.send(new OutputTask(ConsoleLog.Level.info,line,lineLevel));
        }
    }

    /**
     * Private and not exposed, so it receives lines only through endLog, never from a stream
     * write.
     */
    private final class EndListener extends LogOutputStream {
        @Override
        protected void processLine(String line, int lineLevel) {
            loggerActor.send(new EndTask(ConsoleLog.Level.eof, line, lineLevel));
        }
    }

    private final class ErrorTask extends LogTask {
        public ErrorTask(ConsoleLog.Level level, String line, int lineLevel) {
            super(level, line, lineLevel);
        }

        @Override
        public void doTask() throws CalrorelException {
            try {
                loggerService.sendError(new LogLine(line, level, lineLevel));
            } catch (Exception e) {
                // Any exception is wrapped, so a CalrorelException thrown by the service is
                // wrapped a second time.
                throw new CalrorelException(e);
            }
        }
    }

    private final class OutputTask extends LogTask{
        public OutputTask(ConsoleLog.Level level, String line, int lineLevel) {
            super(level, line, lineLevel);
        }

        @Override
        public void doTask() throws CalrorelException {
            try {
                loggerService.sendOutput(new LogLine(line, level, lineLevel));
            } catch (Exception e) {
                throw new CalrorelException(e);
            }
        }
    }

    private final class EndTask extends LogTask {
        public EndTask(ConsoleLog.Level level, String line, int lineLevel) {
            super(level, line, lineLevel);
        }

        @Override
        public void doTask() throws CalrorelException {
            try {
                loggerService.sendEnd( new LogLine(line, level, lineLevel));
            } catch (Exception e) {
                throw new CalrorelException(e);
            } finally {
                // Runs even when sendEnd fails, so the actor is always ended once the end line has
                // been handled.
                loggerActor.end();
            }
        }
    }

    /**
     * Holds the values captured when a line arrives; as an inner class, each task uses the
     * enclosing monitor's loggerService and loggerActor when it runs.
     */
    private abstract class LogTask implements Task {
        protected ConsoleLog.Level level;
        protected String line;
        protected int lineLevel;

        public LogTask( ConsoleLog.Level level, String line, int lineLevel) {
            this.level = level;
            this.line = line;
            this.lineLevel = lineLevel;
        }
    }

    /**
     * Calls processLine directly, skipping the stream's buffering and line splitting, so the given
     * text becomes exactly one eof task.
     */
    public void endLog( String line, int lineLevel){
        endListener.processLine(line,lineLevel);
    }

    /**
     * Returns the same instance on every call; attach it to the process's error stream.
     */
    public ErrorListener getErrorListener(){
        return errorListener;
    }

    public OutputListener getOutputListener(){
        return outputListener;
    }
}
