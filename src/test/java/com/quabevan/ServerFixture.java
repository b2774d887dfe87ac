package com.quabevan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import stubs.HasteLogStandIn;
import stubs.StandInServer;

/** A server folder, the stand-in server with MCSL from target/classes, and a HasteLog stand-in. */
abstract class ServerFixture {

    /**
     * Eleven lines: a warning, an error with its exception and one stack frame, a password, the
     * server's address, and a player's UUID, address, login, join and leave. Counts in both test
     * classes rest on this text.
     */
    static final String LOG = """
            [12:00:00] [INFO] Starting minecraft server version 1.20.4
            [12:00:01] [INFO] Starting Minecraft server on 203.0.113.9:25565
            [12:00:02] [WARN] Can't keep up! Is the server overloaded?
            [12:00:03] [ERROR] Could not pass event PlayerJoinEvent to Foo v1.0
            java.lang.NullPointerException: boom
            \tat com.example.Foo.onJoin(Foo.java:10)
            [12:00:04] [INFO] database password=hunter2
            [12:00:05] [INFO] UUID of player Steve is 069a79f4-44e9-4726-a5be-fca90e38aaf5
            [12:00:05] [INFO] Steve[/203.0.113.5:51234] logged in with entity id 1 at (0.5, 64.0, 0.5)
            [12:00:05] [INFO] Steve joined the game
            [12:00:09] [INFO] Steve left the game
            """;

    static HasteLogStandIn haste;

    @TempDir Path dir;
    StandInServer server;
    MCSL plugin;
    /**
     * JUnit makes a new instance for each test, so this buffer starts empty per test and collects
     * the output of start and run together.
     */
    final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeAll
    static void startHaste() throws IOException {
        // Port 0 lets the system pick a free port, which port() then reports.
        haste = new HasteLogStandIn(0);
        System.setProperty("mcsl.api-url", "http://127.0.0.1:" + haste.port());
    }

    @AfterAll
    static void stopHaste() {
        haste.stop();
    }

    @BeforeEach
    void serverFolder() throws IOException {
        haste.documents.clear();
        write("logs/latest.log", LOG);
        write("crash-reports/crash-2026-12-01_10.00.00-server.txt",
                "---- Minecraft Crash Report ----\nDescription: Ticking entity\n");
        write("server.properties", "server-name=Test Server\nmax-players=42\n");
        write("plugins/bStats/config.yml", "enabled: false\n");
    }

    void write(String path, String text) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    void start() throws Exception {
        // Autoflush, and UTF-8 on both sides, keep non-ASCII characters such as the dashes in
        // report headers intact when run() decodes the buffer.
        server = new StandInServer(dir.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
        // Needs the plugin compiled into target/classes.
        plugin = (MCSL) server.load(new File("target/classes"));
    }

    /** Runs console lines (starting the server if needed), stops it, and gives what the console received. */
    String run(String... lines) throws Exception {
        if (server == null) start();
        for (String line : lines) server.line(line);
        server.stop();
        return console.toString(StandardCharsets.UTF_8);
    }

    /** The one document that reached HasteLog. */
    static String document() {
        assertEquals(1, haste.documents.size());
        return haste.documents.values().iterator().next();
    }
}
