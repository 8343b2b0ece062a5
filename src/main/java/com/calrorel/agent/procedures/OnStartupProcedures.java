/*
 * Startup sequence for the agent, called through run in a fixed order. It first binds a loopback
 * server socket on the configured lock port, so a second instance fails fast. It then wipes the
 * dot work directory, logs the agent in, and pushes system properties. A lock failure throws
 * before the wipe, so a second instance does not wipe the directory. A wipe or properties failure
 * is only logged. A login failure propagates and skips the properties update.
 */
package com.calrorel.agent.procedures;

import com.calrorel.CalrorelException;
import com.calrorel.agent.context.ContextProperties;
import com.calrorel.agent.injecto.BeeFactory;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.commons.io.FileService;
import com.calrorel.commons.nanolog.NanoLog;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.logging.Level;

public class OnStartupProcedures {

    private ContextProperties context;

    private String agentDotWorkDir;

    private BeeFactory beekeeper;

    /**
     * Static, so the bound socket stays referenced after run returns; nothing here closes it.
     */
    private static ServerSocket locker;

    public void run() throws CalrorelException {

        // applying agent singleton
        isAnotherInstanceOfAgentIsRunning();

        wipeDotWorkDirectory();

        loginAgent();
        updateProperties();
    }

    private void updateProperties(){
        try {
            beekeeper.getBee(UpdatePropertiesProcedure.class).run();
        }catch (CalrorelException e){
            NanoLog.getLogger().log(Level.SEVERE, e.getMessage(),e);
        }
    }

    private void loginAgent() throws CalrorelException {

        CalrorelApiFactory apiFactory = beekeeper.getBee(CalrorelApiFactory.class);
        apiFactory.agent().login();
    }

    private void isAnotherInstanceOfAgentIsRunning() throws CalrorelException {

        try {
            try {
                // A non-numeric port value throws NumberFormatException, which the outer catch
                // wraps into CalrorelException.
                int port = Integer.parseInt(context.get("agent.lock.port"));
                locker = new ServerSocket(port,0, InetAddress.getByAddress(new byte[] {127,0,0,1}) );
            } catch (BindException e) {
                // another instance of agent is running
                NanoLog.getLogger().log(Level.WARNING, "another instance of agent is running", e);
                // Rethrown into the outer catch, so it is logged a second time as SEVERE and
                // wrapped.
                throw e;
            }
        }catch (Exception e) {
            NanoLog.getLogger().log(Level.SEVERE, e.getMessage(),e);
            throw new CalrorelException(e);
        }
    }

    private void  wipeDotWorkDirectory(){

        try {
            FileService fileService = beekeeper.getBee(FileService.class);
            fileService.wipeDir(agentDotWorkDir);
        } catch (Exception e) {
            NanoLog.getLogger().log(Level.WARNING, "failed to wipe dot work dir", e);
        }
    }

    public void setAgentDotWorkDir(String agentDotWorkDir) {
        this.agentDotWorkDir = agentDotWorkDir;
    }

    public void setBeeFactory(BeeFactory beekeeper) {
        this.beekeeper = beekeeper;
    }

    public void setContext(ContextProperties context) {
        this.context = context;
    }
}
