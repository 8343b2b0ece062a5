/*
 * Starts stubs/calrorel_server.py with python3 as a child process, learns its port from the first
 * stdout line and builds an http or https host from it. Tests then queue and terminate processes
 * and read process and agent records through its /stub/ endpoints with the JDK HttpClient,
 * unwrapping each answer's "data" field with FlexJsonService. Paths are relative, so the working
 * directory must be the project root; close ends the server.
 */
package com.calrorel.agent;

import com.calrorel.agent.context.ContextProperties;
import com.calrorel.commons.json.FlexJsonService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The stand-in server of stubs/, started for a test and asked through its /stub/ endpoints
 */
public class StubServer implements AutoCloseable {

    private final Process server;
    private final String host;
    private final FlexJsonService json = new FlexJsonService();
    private final HttpClient client = HttpClient.newHttpClient();

    public StubServer(File services, String... options) throws Exception {
        // Port 0 lets the server choose its own port, and the u/p credentials match those in
        // context and agentGet.
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/calrorel_server.py", "--port", "0",
                "--u", "u", "--p", "p", "--services", services.getPath()));
        command.addAll(Arrays.asList(options));
        // Errors go to the test's output while stdout stays piped, so the port line can be read.
        server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String first = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // The scheme follows from the --cert option passed in.
        host = (command.contains("--cert") ? "https" : "http") + "://127.0.0.1:" + first.replace("listening on ", "");
    }

    public String host() {
        return host;
    }

    /** the agent's context: its folder at home, a free lock port, this server as its host */
    public ContextProperties context(File home, String name) throws Exception {
        Map<String, String> arguments = new HashMap<>();
        arguments.put("name", name);
        arguments.put("host", host);
        arguments.put("u", "u");
        arguments.put("p", "p");
        arguments.put("log", "console");
        arguments.put("home", home.getPath());
        // Each context gets its own free port, so several agents in one run don't share a lock
        // port.
        arguments.put("agent.lock.port", String.valueOf(freePort()));
        return new ContextProperties(arguments);
    }

    public static int freePort() throws Exception {
        // Port 0 asks the OS for a free port, which is released again when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public String queue(Map<String, Object> process) throws Exception {
        // Returns the id the stub assigned, used by every later lookup of this process.
        return (String) data(post("/stub/processes", json.toJson(process))).get("id");
    }

    public void terminate(String id) throws Exception {
        post("/stub/processes/" + id + "/terminate", "{}");
    }

    public Map<String, Object> process(String id) throws Exception {
        return data(get("/stub/processes/" + id, null));
    }

    public Map<String, Object> agent(String name) throws Exception {
        return data(get("/stub/agents/" + name, null));
    }

    /** asks an agent's endpoint, as the agent does */
    public Object agentGet(String path) throws Exception {
        // Basic authentication with u:p, the credentials the server was started with.
        String auth = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8));
        return json.toMap(get(path, auth)).get("data");
    }

    private String get(String path, String auth) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host + path));
        // The /stub/ calls pass null and go out without an Authorization header.
        if (auth != null) {
            request.header("Authorization", auth);
        }
        // The body is returned whatever the HTTP status.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private String post(String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> data(String answer) throws Exception {
        return (Map<String, Object>) json.toMap(answer).get("data");
    }

    /** polls the condition until it holds, or fails after the deadline */
    public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // Deadline in milliseconds; with 10 seconds and 200 ms sleeps the condition is checked
        // about 50 times, and exceptions from the condition propagate.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            // The condition is checked before the deadline, so one that turns true at the last
            // poll still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    @Override
    public void close() {
        // destroy asks for a normal termination, not a forcible one.
        server.destroy();
    }
}
