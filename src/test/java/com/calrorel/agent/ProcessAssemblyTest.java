/*
 * Writes small run.sh services into a temp folder, starts a StubServer on them and drives the
 * AllProcessesAssemblyTask of one Beekeeper whose agent "runner" has a home with a space in its
 * path. Each test queues process maps built by process and shell, runs the task once as a
 * scheduler tick would, then polls the stub for end states, log lines, outputs and download
 * counts. The stub, Beekeeper and home are static and shared, so repository folders and downloaded
 * actions carry over between tests.
 */
package com.calrorel.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrorel.agent.injecto.Beekeeper;
import com.calrorel.agent.injecto.Keys;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Processes handed out by the stub, run through the ALL assembly task as the scheduler runs it
 */
class ProcessAssemblyTest {

    @TempDir
    static File tmp;

    static StubServer stub;
    static Beekeeper beekeeper;
    static File home;

    @BeforeAll
    static void start() throws Exception {
        File services = new File(tmp, "services");
        // Prints its first argument and the greeting environment variable, so the test sees both
        // the placeholder argument and the exported item properties.
        service(services, "echo", "echo \"first argument: $1\"\necho \"from the environment: $greeting\"\n");
        service(services, "exit", "exit $1\n");
        // The unusual sleep length lets the terminate test find the child process by its command
        // line.
        service(services, "sleeper", "echo started\nsleep 6174\n");
        service(services, "lines", "for i in $(seq 1 $1); do echo \"line $i\"; done\n");
        service(services, "venv", "echo \"venv: $VENV_ACTIVE\"\n");
        stub = new StubServer(services);
        // The space in the home folder's name makes every run go through paths that contain
        // spaces.
        home = new File(tmp, "calrorel home");
        beekeeper = new Beekeeper(stub.context(home, "runner"));
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    static void service(File services, String name, String runSh) throws Exception {
        File folder = new File(services, name);
        folder.mkdirs();
        Files.writeString(new File(folder, "run.sh").toPath(), runSh);
    }

    static Map<String, Object> process(String service, Map<String, Object> cmd, Map<String, Object> properties) {
        Map<String, Object> process = new HashMap<>();
        process.put("agent", "runner");
        process.put("service_id", service);
        // Default 60-second timeout, which exitCodesMapToEndStatuses lowers to 1 for the sleeper.
        process.put("timeout", 60);
        process.put("cmd", cmd);
        process.put("item_properties", properties);
        return process;
    }

    static Map<String, Object> shell(String command) {
        Map<String, Object> cmd = new HashMap<>();
        cmd.put("type", "shell");
        // Commands are given as a map keyed "default".
        cmd.put("command", Map.of("default", command));
        return cmd;
    }

    /** queues the processes, polls once as the scheduler does, and waits for their end statuses */
    @SafeVarargs
    static List<String> run(Map<String, Object>... processes) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> process : processes) {
            ids.add(stub.queue(process));
        }
        // A single run must pick up every process queued above.
        beekeeper.getBee(Keys.AllProcessesAssemblyTask.class).run();
        List<String> states = new ArrayList<>();
        for (String id : ids) {
            states.add(awaitEnd(id));
        }
        return states;
    }

    static String awaitEnd(String id) throws Exception {
        // inqueue, inprocess and terminate_pending count as not ended; any other state is returned
        // as the end state, waiting up to 30 seconds.
        StubServer.await("the end of " + id, 30, () -> !List.of("inqueue", "inprocess", "terminate_pending").contains(state(id)));
        return state(id);
    }

    static String state(String id) throws Exception {
        return (String) stub.process(id).get("state");
    }

    @SuppressWarnings("unchecked")
    static List<String> log(String id) throws Exception {
        List<String> lines = new ArrayList<>();
        // Each log entry is a map, and only its "text" field is kept.
        for (Map<String, Object> entry : (List<Map<String, Object>>) stub.process(id).get("log")) {
            lines.add((String) entry.get("text"));
        }
        return lines;
    }

    static int downloads(String id) throws Exception {
        return ((Number) stub.process(id).get("downloads")).intValue();
    }

    @Test
    void runsAShellProcessAndDownloadsItsActionOnce() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("greeting", "hello world");
        // HashMap because Map.of rejects null values; the null property must not break the run.
        properties.put("optional", null);
        // Names the output key, "rc", that the exit code is expected under.
        properties.put("exitcode_property", "rc");
        String first = stub.queue(process("echo", shell("bash run.sh \"{greeting}\""), properties));
        beekeeper.getBee(Keys.AllProcessesAssemblyTask.class).run();

        assertEquals("success", awaitEnd(first));
        assertTrue(log(first).contains("first argument: hello world"), log(first).toString());
        assertTrue(log(first).contains("from the environment: hello world"), log(first).toString());
        assertEquals(0, ((Number) ((Map<?, ?>) stub.process(first).get("output")).get("rc")).intValue());
        // The action is downloaded once and the work folder is gone after the end.
        assertEquals(1, downloads(first));
        assertFalse(new File(home, "work/" + first).exists());

        // the arguments hold the agent's password: readable by the agent's user only
        String second = stub.queue(process("echo", shell("stat -c %a arguments.json arguments.yaml"), Map.of()));
        beekeeper.getBee(Keys.AllProcessesAssemblyTask.class).run();
        assertEquals("success", awaitEnd(second));
        assertEquals(List.of("600", "600"), log(second));
        assertEquals(0, downloads(second));
    }

    @Test
    void postsEveryLineBeforeTheEnd() throws Exception {
        // Four processes of 3000 lines each, all expected in the log once the state reads success.
        Map<String, Object> lines = process("lines", shell("bash run.sh 3000"), Map.of());
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ids.add(stub.queue(lines));
        }
        beekeeper.getBee(Keys.AllProcessesAssemblyTask.class).run();
        for (String id : ids) {
            assertEquals("success", awaitEnd(id));
            assertEquals(3000, log(id).size());
        }
    }

    @Test
    void exitCodesMapToEndStatuses() throws Exception {
        // The expected ends are exit 1 error, 2 failure and 3 warning; with valid_exit_codes "0,
        // 1" exit 3 becomes error, and the sleeper with a 1-second timeout ends as timeout.
        Map<String, Object> onlyZeroAndOne = shell("bash run.sh 3");
        onlyZeroAndOne.put("valid_exit_codes", "0, 1");
        Map<String, Object> tooLong = process("sleeper", shell("bash run.sh"), Map.of());
        tooLong.put("timeout", 1);
        assertEquals(List.of("error", "failure", "warning", "error", "timeout"), run(
                process("exit", shell("bash run.sh 1"), Map.of()),
                process("exit", shell("bash run.sh 2"), Map.of()),
                process("exit", shell("bash run.sh 3"), Map.of()),
                process("exit", onlyZeroAndOne, Map.of()),
                tooLong));
    }

    @Test
    void picksTheRepositoryFolderAndRefusesBadActions() throws Exception {
        Map<String, Object> versioned = process("echo", shell("bash run.sh"), Map.of());
        // s_version "7" should place the action under repository/7/echo, and development mode with
        // s_user "bob" under repository/bob/echo.
        versioned.put("s_version", "7");
        Map<String, Object> development = process("echo", shell("bash run.sh"), Map.of());
        development.put("mode", "development");
        development.put("s_user", "bob");
        // A service id climbing out with "../" must end in error without creating a services
        // folder in the home.
        Map<String, Object> outside = process("../services/echo", shell("bash run.sh"), Map.of());
        Map<String, Object> corrupt = process("exit", shell("bash run.sh 0"), Map.of());
        // A declared action_md5 that the test expects to be refused, ending the process in error.
        corrupt.put("action_md5", "0123456789abcdef0123456789abcdef");

        assertEquals(List.of("success", "success", "error", "error"), run(versioned, development, outside, corrupt));
        assertTrue(new File(home, "repository/7/echo/.md5").exists());
        assertTrue(new File(home, "repository/bob/echo/.md5").exists());
        assertFalse(new File(home, "services").exists());
    }

    @Test
    void terminatesARunningProcessAndOneThatNeverRan() throws Exception {
        String running = stub.queue(process("sleeper", shell("bash run.sh"), Map.of()));
        beekeeper.getBee(Keys.AllProcessesAssemblyTask.class).run();
        // Waits until the script has printed, so that the terminate request hits a process that is
        // really running.
        StubServer.await("the sleeper to start", 30, () -> log(running).contains("started"));

        stub.terminate(running);
        // A second task run is what lets the agent see the stub's terminate request.
        beekeeper.getBee(Keys.AllProcessesAssemblyTask.class).run();
        assertEquals("terminated", awaitEnd(running));
        // The sleep child must also be gone within 5 seconds, found by its command line.
        StubServer.await("the sleep to end", 5, () -> ProcessHandle.allProcesses()
                .noneMatch(p -> p.info().commandLine().orElse("").contains("sleep 6174")));

        String queued = stub.queue(process("sleeper", shell("bash run.sh"), Map.of()));
        // Terminated before any task run, so it must end as terminated with no download.
        stub.terminate(queued);
        beekeeper.getBee(Keys.AllProcessesAssemblyTask.class).run();
        assertEquals("terminated", awaitEnd(queued));
        assertEquals(0, downloads(queued));
    }

    @Test
    void runsAPythonVenvProcessInItsEnvironment() throws Exception {
        // The venv layout under the "python venvs" root, whose activate script exports
        // VENV_ACTIVE, which the venv service then prints.
        File bin = new File(tmp, "python venvs/default/venv/bin");
        bin.mkdirs();
        Files.writeString(new File(bin, "activate").toPath(), "export VENV_ACTIVE=yes\ndeactivate () { unset VENV_ACTIVE; }\n");
        Map<String, Object> cmd = new HashMap<>();
        cmd.put("type", "python-venv");
        cmd.put("command", Map.of("default", "bash run.sh"));
        cmd.put("path", Map.of("default", new File(tmp, "python venvs").getPath()));
        String id = stub.queue(process("venv", cmd, Map.of()));
        beekeeper.getBee(Keys.AllProcessesAssemblyTask.class).run();

        assertEquals("success", awaitEnd(id));
        assertTrue(log(id).contains("venv: yes"), log(id).toString());
    }
}
