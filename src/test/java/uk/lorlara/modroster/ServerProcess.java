/*
 * Runs the server in its own JVM, on the test class path with the game directory as working
 * directory, and drives it through its console. A daemon thread copies each stdout line into a
 * queue. run types a command, and await drains that queue until a line contains the expected text,
 * failing after 20 seconds without output. Stderr goes to server.log, and close types stop and
 * waits for the process to exit.
 */
package uk.lorlara.modroster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/** Runs the stand-in server from stubs/ with ModRoster in a game directory, as a user starts it. */
final class ServerProcess implements AutoCloseable {
    private final Process process;
    private final Writer console;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    /** Writes the given lines as config/modroster-common.toml first, when there are any. */
    ServerProcess(Path gameDir, String... config) throws IOException {
        // With no config lines nothing is written, and the server starts with whatever config it
        // creates itself.
        if (config.length > 0) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.write(gameDir.resolve("config/modroster-common.toml"), java.util.List.of(config));
        }
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "net.minecraftforge.standin.StandInServer", ModRoster.class.getName())
                .directory(gameDir.toFile())
                .redirectError(gameDir.resolve("server.log").toFile())
                .start();
        console = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Every line is queued, including lines no await is waiting for; the next await
                // reads them first.
                r.lines().forEach(lines::add);
            } catch (IOException ignored) {
                // the server has stopped
            }
        });
        // Daemon, so a reader still blocked on the stream cannot keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
        // Blocks until startup prints Done, so the first run talks to a ready server.
        await("Done");
    }

    /** Types a console line and returns what the server printed up to the line that contains {@code until}. */
    String run(String line, String until) throws IOException {
        console.write(line + "\n");
        console.flush();
        return await(until);
    }

    private String await(String until) {
        StringBuilder out = new StringBuilder();
        try {
            // Each poll waits up to 20 seconds, so the limit applies to the gap between lines, not
            // to the total time.
            for (String l; (l = lines.poll(20, TimeUnit.SECONDS)) != null; ) {
                out.append(l).append('\n');
                if (l.contains(until)) {
                    return out.toString();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // fail always throws; the return only satisfies the method's String result type.
        return fail("no line with \"" + until + "\" in:\n" + out);
    }

    @Override
    public void close() throws Exception {
        console.write("stop\n");
        console.flush();
        // A server that ignores stop for 20 seconds is killed, and the test fails.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("the server did not stop");
        }
    }
}
