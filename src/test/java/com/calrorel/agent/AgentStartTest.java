/*
 * Starts the agent's main class in a child JVM against a StubServer serving the repository's
 * stubs/services folder, queues a "hello" shell process and waits for it to succeed. It then
 * checks the online postings and the disk-space properties, asks the agent to stop by creating a
 * .stop file, and expects exit code 0, a .stopped file and one logout.
 */
package com.calrorel.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's own start, as a child JVM, against the stub and its example service
 */
class AgentStartTest {

    @TempDir
    File tmp;

    @Test
    void runsTheHelloProcessAndStopsThroughTheLocalApi() throws Exception {
        File home = new File(tmp, "home");
        // The services folder path is relative, so the test must run from the project root.
        try (StubServer stub = new StubServer(new File("stubs/services"))) {
            // user.home is pointed under the temp folder so the agent's home lands there, and a
            // free lock port keeps it apart from other agents; the merged output goes to agent.out
            // for inspection.
            Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home.getPath(),
                    "-cp", System.getProperty("java.class.path"), "com.calrorel.agent.Agent",
                    "--name", "starter", "--host", stub.host(), "-u", "u", "--p=p", "--log", "console",
                    "--agent.lock.port", String.valueOf(StubServer.freePort()))
                    .redirectErrorStream(true).redirectOutput(new File(tmp, "agent.out")).start();
            try {
                Map<String, Object> hello = new HashMap<>();
                hello.put("agent", "starter");
                hello.put("service_id", "hello");
                // The {greeting} placeholder is filled from item_properties, making the command
                // "bash run.sh hello".
                hello.put("cmd", Map.of("type", "shell", "command", Map.of("default", "bash run.sh {greeting}")));
                hello.put("item_properties", Map.of("greeting", "hello"));
                String id = stub.queue(hello);
                // Up to 60 seconds for the child JVM to start, poll and run the process.
                StubServer.await("the hello process", 60, () -> "success".equals(stub.process(id).get("state")));
                assertFalse(((List<?>) stub.agent("starter").get("online")).isEmpty());
                Map<?, ?> properties = (Map<?, ?>) stub.agent("starter").get("properties");
                assertTrue(((Number) properties.get("free.space")).longValue() > 0, properties.toString());
                assertTrue(((Number) properties.get("total.space")).longValue() > 0, properties.toString());

                // mkdirs covers the case where the agent has not made .work yet; the .stop file is
                // what asks the running agent to stop.
                File dotWork = new File(home, ".calrorel/.work");
                dotWork.mkdirs();
                assertTrue(new File(dotWork, ".stop").createNewFile());
                // Gives the agent 40 seconds to shut down; a false result fails the test.
                assertTrue(agent.waitFor(40, TimeUnit.SECONDS), "the agent did not stop");
                assertEquals(0, agent.exitValue());
                assertTrue(new File(dotWork, ".stopped").exists());
                assertEquals(1, ((Number) stub.agent("starter").get("logouts")).intValue());
            } finally {
                // Forcible destroy in finally keeps a failed assertion from leaving the child JVM
                // running; after a normal exit it has no effect.
                agent.destroyForcibly();
            }
        }
    }
}
