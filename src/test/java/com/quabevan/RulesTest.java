package com.quabevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevan.api.HasteLogClient;
import com.quabevan.config.MCSLConfig;
import com.quabevan.log.LogParser;
import com.quabevan.log.LogReader;
import com.quabevan.log.LogRedactor;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on. */
class RulesTest extends ServerFixture {

    @Test
    void logParserSortsErrorsWarningsTracesAndPlayers() {
        // Parses the eleven lines of the fixture log without starting a server.
        LogParser.ParseResult r = new LogParser().parse(LOG.lines().toList());
        assertEquals(2, r.errorCount());
        assertEquals(List.of("[12:00:02] [WARN] Can't keep up! Is the server overloaded?"), r.warnings);
        // The tab-indented stack frame after the exception is kept among the crash lines.
        assertTrue(r.crashLines.contains("\tat com.example.Foo.onJoin(Foo.java:10)"));
        assertEquals(3, r.playerEvents.size());
    }

    @Test
    void logReaderLastLinesFallbackNewestCrashAndGz() throws Exception {
        LogReader reader = new LogReader(dir.toFile());
        // Asking for one line gives the last line of logs/latest.log.
        assertEquals(List.of("[12:00:09] [INFO] Steve left the game"), reader.readLatestLog(1));

        // With latest.log moved from logs to the server folder, the full read still finds all
        // eleven lines there; the move also leaves logs holding only the gz written below.
        Files.move(dir.resolve("logs/latest.log"), dir.resolve("latest.log"));
        assertEquals(11, reader.readLatestLogFull().size());

        // Setting the older report's modified time to 1000 ms after the epoch keeps the two
        // reports apart even if both were written in the same second, so the file written next is
        // newest by time as well as by name.
        dir.resolve("crash-reports/crash-2026-12-01_10.00.00-server.txt").toFile().setLastModified(1000);
        write("crash-reports/crash-2026-12-02_10.00.00-server.txt", "newest\n");
        // Asking for ten lines of a one-line file gives that one line.
        assertEquals(List.of("newest"), reader.readLatestCrashReport(10));

        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(dir.resolve("logs/2026-12-01-1.log.gz")))) {
            gz.write("first\nlast\n".getBytes());
        }
        assertEquals(List.of("2026-12-01-1.log.gz"), reader.listRotatedLogs());
        // The rotated log is read through gzip, and a count of one gives its last line.
        assertEquals(List.of("last"), reader.readRotatedLog("2026-12-01-1.log.gz", 1));
    }

    @Test
    void redactorFlagsCustomPatternsAndOff() throws Exception {
        // The redactor is taken from a started plugin because it reads MCSLConfig and the plugin's
        // Bukkit config.
        start();
        MCSLConfig config = plugin.getMcslConfig();
        LogRedactor redactor = plugin.getLogRedactor();
        String serverIp = "Starting Minecraft server on 203.0.113.9:25565";
        String playerIp = "Steve[/203.0.113.5:51234] logged in";
        String secrets  = "token: abc123 and secret=xyz";

        // By default the server's own address stays, the player's address and port inside the
        // brackets are replaced, and the values after "token:" and "secret=" are replaced.
        assertEquals(serverIp, redactor.redact(serverIp));
        assertEquals("Steve[/[REDACTED]] logged in", redactor.redact(playerIp));
        assertEquals("token: [REDACTED] and secret=[REDACTED]", redactor.redact(secrets));

        // These set calls change the redactor's output at once, with no reload.
        config.set("redaction.redact-server-ip", "true");
        config.set("redaction.redact-player-ips", "false");
        config.set("redaction.redact-api-keys", "false");
        assertEquals("Starting Minecraft server on [REDACTED]", redactor.redact(serverIp));
        assertEquals(playerIp, redactor.redact(playerIp));
        assertEquals(secrets, redactor.redact(secrets));

        // Custom patterns are regular expressions, here matching Steve, and take effect only after
        // reloadPatterns; player IPs are still off, so the address stays.
        plugin.getConfig().set("redaction.custom-patterns", List.of("Ste+ve"));
        redactor.reloadPatterns();
        assertEquals("[REDACTED][/203.0.113.5:51234] logged in", redactor.redact(playerIp));

        // With redaction disabled the line comes back unchanged, even though the custom pattern is
        // loaded.
        config.set("redaction.enabled", "false");
        assertEquals(playerIp, redactor.redact(playerIp));
    }

    @Test
    void configSetParsesOrRefuses() throws Exception {
        start();
        MCSLConfig config = plugin.getMcslConfig();
        // set returns whether the value was accepted.
        assertTrue(config.set("upload.async", "false"));
        assertFalse(config.isUploadAsync());
        // A non-number for an integer key is refused, and the default of 500 stays.
        assertFalse(config.set("upload.default-lines", "many"));
        assertEquals(500, config.getDefaultUploadLines());
        // api.url is refused, and the URL stays the one the fixture put in mcsl.api-url.
        assertFalse(config.set("api.url", "http://elsewhere.example"));
        assertEquals(System.getProperty("mcsl.api-url"), config.getApiUrl());
    }

    @Test
    void hasteLogClientFailures() throws Exception {
        HasteLogClient.UploadResult notFound =
                new HasteLogClient("http://127.0.0.1:" + haste.port() + "/nowhere", "", 2000).upload("x");
        assertFalse(notFound.success);
        assertEquals("HTTP 404", notFound.errorMessage);

        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the upload cannot connect; only a non-null message is checked.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HasteLogClient.UploadResult refused =
                new HasteLogClient("http://127.0.0.1:" + closedPort, "", 2000).upload("x");
        assertFalse(refused.success);
        assertNotNull(refused.errorMessage);
    }
}
