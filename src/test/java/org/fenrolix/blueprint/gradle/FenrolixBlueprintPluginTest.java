/*
 * Runs Gradle as a separate process on a fresh copy of the example project for each test, with
 * DOCKER_HOST pointing at a stub Docker engine that is started once per class on a free port. A
 * daemon thread collects every line the engine prints after its first into the shared engineLines
 * list, and copyExample clears that list before each test, so a test sees only its own builds and
 * pushes. Each test checks Gradle's merged output, the files Gradle wrote into the copy, or those
 * engine lines.
 */
package org.fenrolix.blueprint.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the real Gradle on a copy of example/ against the Docker engine stand-in in stubs/.
 */
public class FenrolixBlueprintPluginTest {

    /**
     * Repository part of every tag the engine is expected to report, as IMAGE:latest and
     * IMAGE:1.0.0.
     */
    private static final String IMAGE = "fenrolix/example-app";
    /**
     * Synchronized because the reader thread appends while the test thread reads its size and
     * copies it.
     */
    private static final List<String> engineLines = Collections.synchronizedList(new ArrayList<>());
    private static Process engine;
    private static int port;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startEngine() throws IOException {
        // Binding port 0 makes the OS choose a free port; the socket is closed so the engine can
        // bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The relative path needs the working directory to be the project root; stderr is merged
        // so a startup failure still produces lines.
        engine = new ProcessBuilder("java", "stubs/DockerEngine.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(engine.getInputStream(), StandardCharsets.UTF_8));
        // the first line tells that it listens
        reader.readLine();
        // Daemon, so a reader blocked on the engine's output never keeps the test JVM alive.
        Thread thread = new Thread(() -> reader.lines().forEach(engineLines::add));
        thread.setDaemon(true);
        thread.start();
    }

    @AfterClass
    public static void stopEngine() {
        engine.destroy();
    }

    @Before
    public void copyExample() throws IOException {
        Path example = Paths.get("example");
        try (Stream<Path> paths = Files.walk(example)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                Path target = folder.getRoot().toPath().resolve(example.relativize(source).toString());
                // Skips generated, cache and .gradle entries and their contents at any depth, e.g.
                // example/app/generated/docker; the pattern assumes '/' separators. Files.walk
                // visits parents first, so directories exist before their files are copied.
                if (source.toString().matches(".*/(generated|cache|\\.gradle)(/.*)?")) {
                    continue;
                }
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }
        // Lines left by an earlier test would otherwise count toward engineLines(count).
        engineLines.clear();
    }

    @Test
    public void appliedFromSettingsCreatesTasksForDockerBndrunsOnly() throws Exception {
        // \R splits on any line ending, so task names compare whole.
        List<String> lines = Arrays.asList(gradle("tasks", "--all").split("\\R"));

        assertTrue(lines.containsAll(Arrays.asList("app:docker.app", "app:dockerPush.app", "docker", "dockerPush")));
        assertFalse(lines.stream().anyMatch(line -> line.startsWith("app:docker") && line.endsWith(".plain")));
    }

    @Test
    public void dockerWritesContextAndBuildsImageWithAllTags() throws Exception {
        gradle("docker");

        File context = new File(folder.getRoot(), "app/generated/docker/app");
        assertEquals(Arrays.asList(
                "FROM openjdk:8-jre-slim",
                "MAINTAINER Fenrolix <dev@fenrolix.org>",
                "EXPOSE 8080 8443",
                "COPY app.jar app.jar",
                "COPY conf conf",
                "COPY static static",
                "COPY logging.properties logging.properties",
                "ENV JAVA_MEMORY -XX:+UnlockExperimentalVMOptions -XX:+UseCGroupMemoryLimitForHeap -XX:MaxRAMFraction=2",
                "ENTRYPOINT exec java $JAVA_MEMORY $JAVA_OPTS -jar app.jar"), Files.readAllLines(new File(context, "Dockerfile").toPath()));
        for (String file : Arrays.asList("app.jar", "conf/app.properties", "static/index.html", "logging.properties")) {
            assertTrue(file, new File(context, file).isFile());
        }
        List<String> lines = engineLines(1);
        // Compared as sets because only the words of the single "built" line matter, not the order
        // of its tags.
        assertEquals(new HashSet<>(Arrays.asList("built", IMAGE + ":latest", IMAGE + ":1.0.0")), new HashSet<>(Arrays.asList(lines.get(0).split(" "))));
    }

    @Test
    public void dockerPushTakesCredentialsFromEnvironment() throws Exception {
        gradle("dockerPush", "DOCKER_USER=alice", "DOCKER_PASSWORD=secret");

        assertBuiltThenPushedBy("alice");
    }

    @Test
    public void dockerPushTakesCredentialsFromGradleProperties() throws Exception {
        gradle("dockerPush", "-Pdocker.user=bob", "-Pdocker.password=secret");

        assertBuiltThenPushedBy("bob");
    }

    @Test
    public void resourceWithTwoEqualSignsFailsTheBuild() throws Exception {
        Path bndrun = folder.getRoot().toPath().resolve("app/app.bndrun");
        // Turns the resource into one with two '=' signs, which the build must reject with that
        // message in its output.
        Files.write(bndrun, new String(Files.readAllBytes(bndrun), StandardCharsets.UTF_8).replace("conf=config", "conf=config=more").getBytes(StandardCharsets.UTF_8));

        assertTrue(gradle("docker").contains("Invalid docker-resource 'conf=config=more'"));
    }

    @Test
    public void workspaceWithoutBndFailsTheBuild() throws Exception {
        Path settings = folder.getRoot().toPath().resolve("settings.gradle");
        // Drops every settings line that mentions the bnd workspace plugin.
        Files.write(settings, Files.readAllLines(settings).stream().filter(line -> !line.contains("biz.aQute.bnd.workspace")).collect(Collectors.toList()));

        assertTrue(gradle("tasks").contains("Bnd workspace not available!"));
    }

    private void assertBuiltThenPushedBy(String user) throws InterruptedException {
        // Exactly one build line followed by two push lines; the pushes are compared as a set
        // because their order is not checked.
        List<String> lines = engineLines(3);
        assertTrue(lines.get(0).startsWith("built "));
        assertEquals(new HashSet<>(Arrays.asList("pushed " + IMAGE + ":latest as " + user, "pushed " + IMAGE + ":1.0.0 as " + user)),
                new HashSet<>(lines.subList(1, 3)));
    }

    /**
     * Runs Gradle on the copy; arguments of the form NAME=value go into its environment, which holds no
     * Docker credentials otherwise.
     */
    private String gradle(String... arguments) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("gradle", "--no-daemon", "-p", folder.getRoot().toString()).redirectErrorStream(true);
        // Inherited credentials are removed so only the ones a test passes can reach the build.
        builder.environment().keySet().removeAll(Arrays.asList("DOCKER_USER", "DOCKER_PASSWORD", "DOCKER_EMAIL"));
        builder.environment().put("DOCKER_HOST", "tcp://localhost:" + port);
        for (String argument : arguments) {
            // Only arguments starting with capitals and underscores before '=' become variables,
            // so -P options go to the command; the limit of 2 keeps any later '=' in the value.
            if (argument.matches("[A-Z_]+=.*")) {
                String[] variable = argument.split("=", 2);
                builder.environment().put(variable[0], variable[1]);
            } else {
                builder.command().add(argument);
            }
        }
        Process process = builder.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // All output is read before waitFor so Gradle cannot block on a full pipe; the exit
            // code is not checked, so failure tests rely on the text.
            String output = reader.lines().collect(Collectors.joining("\n"));
            process.waitFor();
            return output;
        }
    }

    /**
     * The stand-in prints before it answers; its lines may reach the reader thread a moment after Gradle ends.
     */
    private List<String> engineLines(int count) throws InterruptedException {
        // Polls at most 50 times at 100 ms, about five seconds, then asserts the exact count.
        for (int i = 0; i < 50 && engineLines.size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, engineLines.size());
        return new ArrayList<>(engineLines);
    }
}
