/*
 * Entry point of the agent. main turns the arguments into context properties, builds a Beekeeper
 * from them, and then calls start, which runs the startup procedures before starting the
 * scheduler. stop shuts down the HTTP client, stops the scheduler, logs the agent out through the
 * API factory, and ends the process with status 0, or 1 if any step throws.
 */
package com.calrorel.agent;

import com.calrorel.agent.context.ContextProperties;
import com.calrorel.agent.injecto.Beekeeper;
import com.calrorel.agent.procedures.OnStartupProcedures;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.restclient.HttpCommonClient;

import java.util.logging.Level;

public class Agent {

    /**
     * Set only by main, so start and stop depend on main having run first.
     */
    private static Beekeeper beekeeper;
    private static ContextProperties properties;

    /**
     * Exceptions are logged and not rethrown, so if a startup procedure fails, the scheduler is
     * never started.
     */
    public static void start() {

        try {
            OnStartupProcedures startupProcedures = beekeeper.getBee(OnStartupProcedures.class);
            startupProcedures.run();

            SchedulerManager manager = beekeeper.getBee(SchedulerManager.class);
            manager.start();

            NanoLog.getLogger().log(Level.INFO, "***agent started***");

        } catch (Exception e) {
            NanoLog.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }


    public static void stop() {
        try {
            HttpCommonClient httpCommonClient = beekeeper.getBee(HttpCommonClient.class);
            httpCommonClient.shutdown();

            SchedulerManager manager = beekeeper.getBee(SchedulerManager.class);
            manager.stop();
            CalrorelApiFactory apiFactory = beekeeper.getBee(CalrorelApiFactory.class);
            apiFactory.agent().logout();
            NanoLog.getLogger().log(Level.INFO, "***agent stopped***");
            // The process ends inside stop, so no code after a call to stop runs.
            System.exit(0);
        } catch (Exception e) {
            NanoLog.getLogger().log(Level.SEVERE, e.getMessage(), e);
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        properties  = new ContextProperties(args);
        beekeeper = new Beekeeper(properties);
        start();
    }
}
