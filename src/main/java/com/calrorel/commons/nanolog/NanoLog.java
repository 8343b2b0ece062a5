/*
 * Configures one shared java.util.logging logger named "calrorel-agent" and builds handlers for
 * it. Callers build a file or console handler with a threshold and pass it to init; other classes
 * then fetch the same logger through getLogger. Both handlers use the nested formatter, which
 * writes each record as one line: timestamp, level, source class and method, message, then any
 * stack trace.
 */
package com.calrorel.commons.nanolog;

import com.calrorel.commons.io.FileService;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class NanoLog {

    private final static Logger logger = Logger.getLogger("calrorel-agent");

    private NanoLog() {
    }

    /**
     * Each call adds one more handler and never removes earlier ones, and it resets the logger
     * level to this handler's level, so the last init decides what reaches every handler. Parent
     * handlers are turned off so records are not also printed by the root logger's handlers.
     */
    public static void init(Handler handler) {
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        logger.setLevel(handler.getLevel());
    }

    public static Logger getLogger() {
        return logger;
    }

    private static final Map<String, Level> levels = new HashMap<String, Level>() {{
        put("info", Level.INFO);
        put("debug", Level.FINE);
        put("warn", Level.WARNING);
        put("error", Level.SEVERE);
    }};

    /**
     * The lookup is exact after trimming, so " debug " gives FINE, while "DEBUG" or "trace" fall
     * back to INFO; a null argument throws NullPointerException from trim.
     */
    public static Level getLevel(String level) {
        Level _level = levels.get(level.trim());
        if (_level == null) {
            _level = Level.INFO;
        }
        return _level;
    }

    public static Handler getFileHandler(FileService fileService, String file, Level threshold) throws Exception {

        // The parent directory is made first so that FileHandler can open its file inside it.
        fileService.createParentIfNotExists(file);

        // %u is a unique number that avoids clashes with other processes and %g is the rotation
        // generation. Each file holds up to 50 MiB, two files rotate, and appending keeps earlier
        // content, so "agent.log" becomes "agent.log.0.0" and then "agent.log.0.1".
        FileHandler handler = new FileHandler(file + ".%u.%g", 50 * 1024 * 1024, 2, true);
        handler.setFormatter(new AgentLogFormatter());
        handler.setLevel(threshold);
        return handler;
    }

    public static Handler getConsoleHandler(Level threshold) {
        ConsoleHandler handler = new StdoutConsoleHandler();
        AgentLogFormatter agentLogFormatter = new AgentLogFormatter();
        handler.setFormatter(agentLogFormatter);
        handler.setLevel(threshold);
        return handler;
    }


    /**
     * ConsoleHandler's constructor calls setOutputStream with System.err; this override swaps in
     * System.out whatever stream is passed.
     */
    static class StdoutConsoleHandler extends ConsoleHandler {

        @Override
        protected void setOutputStream(OutputStream out) throws SecurityException {
            super.setOutputStream(System.out);
        }
    }

    static class StderrConsoleHandler extends ConsoleHandler {

        @Override
        protected void setOutputStream(OutputStream out) throws SecurityException {
            super.setOutputStream(System.err);
        }
    }

    static class AgentLogFormatter extends Formatter {


        String millisToDate(long milliSeconds) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliSeconds);

            // A new SimpleDateFormat per call shares no formatter state between threads; the
            // output uses day, month, two-digit year and a 24-hour clock in the default time zone.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy-HH:mm:ss");
            return dateFormat.format(calendar.getTime());
        }

        String print(Throwable throwable) {
            if (throwable == null) {
                return "";
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            return sw.toString();
        }

        @Override
        public String format(LogRecord logRecord) {

            // formatMessage fills in the record's parameters; with no throwable, print returns ""
            // and the line ends with a space and newline.
            return millisToDate(logRecord.getMillis()) + " [" + logRecord.getLevel() + "] " + logRecord.getSourceClassName() + "." + logRecord.getSourceMethodName() + "() : " + formatMessage(logRecord) + " " + print(logRecord.getThrown()) + "\n";

        }
    }
}
