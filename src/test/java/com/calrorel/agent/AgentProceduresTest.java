/*
 * Runs the agent's procedures against a StubServer through one Beekeeper whose agent "keeper"
 * lives under a shared temp home, so the stub and home persist across all tests. Order annotations
 * make startup run first and the refused second start run next, which relies on the first start
 * still holding the context's lock port; tests without @Order run after those.
 */
package com.calrorel.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrorel.CalrorelException;
import com.calrorel.agent.injecto.Beekeeper;
import com.calrorel.agent.procedures.CleanupProcedure;
import com.calrorel.agent.procedures.OnStartupProcedures;
import com.calrorel.agent.procedures.OnlineProcedure;
import com.calrorel.agent.procedures.SimpleLocalApi;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentProceduresTest {

    @TempDir
    static File tmp;

    static StubServer stub;
    static Beekeeper beekeeper;
    static File home;

    @BeforeAll
    static void start() throws Exception {
        // The temp folder also serves as the stub's services folder.
        stub = new StubServer(tmp);
        home = new File(tmp, ".calrorel");
        // Every assertion reads the stub's record of the agent named "keeper", which is the name
        // given here.
        beekeeper = new Beekeeper(stub.context(home, "keeper"));
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    @Test
    @Order(1)
    void startupWipesDotWorkLogsInAndPostsTheHostProperties() throws Exception {
        // A file left in .work from an earlier run, which startup is expected to remove.
        File leftover = new File(home, ".work/.stopped");
        leftover.getParentFile().mkdirs();
        leftover.createNewFile();

        beekeeper.getBee(OnStartupProcedures.class).run();

        assertFalse(leftover.exists());
        Map<String, Object> agent = stub.agent("keeper");
        // Exactly one login, so no other test may log "keeper" in before this one.
        assertEquals(1, ((Number) agent.get("logins")).intValue());
        Map<?, ?> properties = (Map<?, ?>) agent.get("properties");
        assertEquals(System.getProperty("os.name"), properties.get("os.name"));
        assertEquals("1.1.43", properties.get("calrorel_agent_version"));
        assertTrue(properties.containsKey("hostname"), properties.toString());
    }

    @Test
    @Order(2)
    void aSecondStartOnTheSameLockPortIsRefused() {
        // Same Beekeeper and therefore the same lock port as test 1, so the second run must throw
        // CalrorelException.
        assertThrows(CalrorelException.class, () -> beekeeper.getBee(OnStartupProcedures.class).run());
    }

    @Test
    void onlinePostsTheAgentVersion() throws Exception {
        beekeeper.getBee(OnlineProcedure.class).run();
        // The online list must hold exactly one posting with the version, so only this test may
        // run OnlineProcedure for "keeper".
        assertEquals(List.of(Map.of("calrorel_agent_version", "1.1.43")), stub.agent("keeper").get("online"));
    }

    @Test
    void cleanupDeletesTheWorkFoldersOfProcessesNotInProcess() throws Exception {
        // Queues a process and fetches the agent's in-queue list as the agent would; the folder
        // named by that id must survive cleanup while "stale" goes.
        String id = stub.queue(Map.of("agent", "keeper", "service_id", "none"));
        stub.agentGet("/processes/inqueue/keeper");
        File inProcess = new File(home, "work/" + id);
        File stale = new File(home, "work/stale");
        inProcess.mkdirs();
        stale.mkdirs();

        beekeeper.getBee(CleanupProcedure.class).run();

        // Deletion is polled for up to 10 seconds instead of being asserted right after run
        // returns.
        StubServer.await("the stale folder to go", 10, () -> !stale.exists());
        assertTrue(inProcess.exists());
    }

    @Test
    void localApiWritesTheAgentsPid() throws Exception {
        // The .get_pid file is consumed and replaced by .pid holding this JVM's pid, since the
        // procedure runs inside the test's own process.
        File getPid = new File(home, ".work/.get_pid");
        getPid.getParentFile().mkdirs();
        getPid.createNewFile();

        beekeeper.getBee(SimpleLocalApi.class).run();

        assertFalse(getPid.exists());
        assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(new File(home, ".work/.pid").toPath()));
    }
}
