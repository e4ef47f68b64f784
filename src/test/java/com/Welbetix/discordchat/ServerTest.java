/*
 * Base for the plug-in tests: stdout goes to an in-memory buffer for each test and is restored
 * after it, once any running server is stopped. start writes an optional config.yml and boots a
 * server in the temporary folder. run sends console lines, and await polls for work finished on
 * other threads.
 */
package com.Welbetix.discordchat;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

// Runs the plug-in in the stand-in server, in a folder of its own, and reads what it prints.
abstract class ServerTest {

    @TempDir
    File folder;
    Server server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;

    @BeforeEach
    void captureOutput() {
        original = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopServer() throws Exception {
        // Tests that stop the server themselves set it to null so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
        System.setOut(original);
    }

    void start(String configYml) throws Exception {
        if (configYml != null) {
            write("config.yml", configYml);
        }
        server = new Server(folder);
        server.start();
    }

    void write(String name, String text) throws Exception {
        File file = new File(folder, "plugins/DiscordChat/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    // What one console line prints
    String run(String line) throws Exception {
        // After this reset, later output() calls and await failures see only text printed since
        // this line.
        out.reset();
        server.console(line);
        return output();
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 300 times, about 15 seconds, then checks once more before
        // failing.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            fail("timed out; output:\n" + output());
        }
    }
}
