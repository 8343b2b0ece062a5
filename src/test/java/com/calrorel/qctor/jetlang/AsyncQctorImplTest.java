/*
 * Checks that when a task sent to AsyncQctorImpl without a callback throws, the exception reaches
 * NanoLog's logger. A temporary handler collects each log record's throwable, and the test waits
 * for the fiber's thread before it asserts.
 */
package com.calrorel.qctor.jetlang;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrorel.CalrorelException;
import com.calrorel.agent.Task;
import com.calrorel.commons.nanolog.NanoLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.jetlang.fibers.ThreadFiber;
import org.junit.jupiter.api.Test;

class AsyncQctorImplTest {

    @Test
    void logsTheFailureOfATaskSentWithoutCallback() throws Exception {
        // Copy-on-write because the handler may add from the fiber's thread while the test thread
        // reads the list.
        List<Throwable> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        NanoLog.getLogger().addHandler(handler);
        try {
            CalrorelException failure = new CalrorelException("the task failed");
            ThreadFiber fiber = new ThreadFiber();
            AsyncQctorImpl qctor = new AsyncQctorImpl(new TaskQctor(), fiber);
            // The cast gives the lambda its Task type, and no callback is passed with it.
            qctor.send((Task) () -> {
                throw failure;
            });
            qctor.end();
            // Joining waits for the fiber's thread to finish, so the failure is logged before the
            // list is checked.
            fiber.join();
            assertTrue(logged.contains(failure), logged.toString());
        } finally {
            // Removed in finally so the handler does not outlive this test, even when the
            // assertion fails.
            NanoLog.getLogger().removeHandler(handler);
        }
    }
}
