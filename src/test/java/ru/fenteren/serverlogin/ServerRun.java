/*
 * Runs the server jar from target as a separate Java process inside the given folder, after
 * copying the built mod jar into its mods folder and, when a config is given, writing that config.
 * A daemon thread moves every output line into a queue. await takes lines from that queue until
 * one matches, and send writes console lines to the process's input. start returns only once
 * "[server] Done" has been read. close sends stop, waits up to 30 s and then kills the process.
 */
package ru.fenteren.serverlogin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The stand-in server started as the README does, in its own server folder, with the built mod. */
final class ServerRun implements AutoCloseable {
    /**
     * Each await call gets one 60-second deadline, counted from when it starts, not from each
     * line.
     */
    private static final long TIME_LIMIT_MILLIS = 60_000L;
    private final Process process;
    private final Writer input;
    /**
     * The reader thread fills this queue and await drains it, so the test thread can block for the
     * next line without busy-waiting.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Holds every line consumed by any await call, across calls, so a timeout message shows the
     * whole history. Only await, on the test thread, appends to it.
     */
    private final StringBuilder seen = new StringBuilder();

    private ServerRun(Process process) {
        this.process = process;
        this.input = process.outputWriter(StandardCharsets.UTF_8);
        // start merges stderr into stdout, so this one thread sees all output. The loop ends when
        // the stream closes as the process exits.
        Thread reader = new Thread(() -> {
            try (BufferedReader output = process.inputReader(StandardCharsets.UTF_8)) {
                output.lines().forEach(this.lines::add);
            } catch (IOException ignored) {
                // The server is gone.
            }
        });
        // A daemon thread cannot keep the test JVM alive if the server never closes its output.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts in {@code folder} with {@code config} as config/serverlogin-common.toml (null: none). */
    static ServerRun start(Path folder, String config, String... jvmArguments) throws Exception {
        Files.createDirectories(folder.resolve("mods"));
        // REPLACE_EXISTING lets a reused folder pick up the freshly built jar instead of failing
        // on the old copy.
        Files.copy(Path.of("target/serverlogin.jar"), folder.resolve("mods/serverlogin.jar"), StandardCopyOption.REPLACE_EXISTING);
        if (config != null) {
            Files.createDirectories(folder.resolve("config"));
            Files.writeString(folder.resolve("config/serverlogin-common.toml"), config);
        }
        // Runs the same Java installation as the tests. jvmArguments go before -jar, so they act
        // as JVM options, not as program arguments.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmArguments));
        command.addAll(List.of("-jar", Path.of("target/serverlogin-standin.jar").toAbsolutePath().toString()));
        ServerRun run = new ServerRun(new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start());
        // Blocks until startup finishes; if no "[server] Done" line arrives within 60 s, the test
        // fails here.
        run.await("[server] Done");
        return run;
    }

    void send(String... consoleLines) throws IOException {
        for (String line : consoleLines) {
            // Each console line ends with a newline; the flush below makes the process receive
            // them now rather than when the buffer fills.
            this.input.write(line + "\n");
        }
        this.input.flush();
    }

    /** Reads printed lines up to the first that contains {@code text} and returns them. */
    String await(String text) throws InterruptedException {
        StringBuilder read = new StringBuilder();
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MILLIS;
        while (true) {
            // Once the deadline has passed, the timeout is zero or negative, so poll no longer
            // waits and returns null as soon as the queue is empty.
            String line = this.lines.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line == null) {
                // fail throws, so the loop does not go on after a timeout.
                fail("no line with \"" + text + "\" after:\n" + this.seen);
            }
            // read holds only this call's lines and is returned; seen keeps them for later failure
            // messages and for seen().
            read.append(line).append('\n');
            this.seen.append(line).append('\n');
            if (line.contains(text)) {
                return read.toString();
            }
        }
    }

    /** Everything read so far. */
    String seen() {
        // Lines that the reader thread has queued but no await has taken yet are not included.
        return this.seen.toString();
    }

    /** Joins a new player and registers it with the password secret1. */
    void register(String name) throws Exception {
        // Sends a join for the name, then a line starting with that name and carrying /login with
        // the password twice. It then waits for the registration reply tagged with the same name.
        this.send("join " + name, name + " /login secret1 secret1");
        this.await("[" + name + "] Registration complete.");
    }

    @Override
    public void close() throws InterruptedException {
        try {
            // If the process has already exited, the write can throw IOException, which is ignored
            // so that the wait below still runs.
            this.send("stop");
        } catch (IOException alreadyStopped) {
            // Nothing to stop.
        }
        // Gives the server 30 s to shut down after stop, then kills it so that a hung server
        // cannot block the test run.
        if (!this.process.waitFor(30L, TimeUnit.SECONDS)) {
            this.process.destroyForcibly();
        }
    }
}
