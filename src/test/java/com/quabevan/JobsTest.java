package com.quabevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** One test a job, typed at the stand-in server's console. */
class JobsTest extends ServerFixture {

    @Test
    void enableRegistersCommandAndSavesConfig() throws Exception {
        // One unknown subcommand is enough here: the reply proves the command reached MCSL, and
        // because run() covers startup and shutdown, the same output also holds the redaction
        // status line and the default config is already saved.
        String out = run("mcsl nosuch");
        assertTrue(out.contains("Redaction: ENABLED"));
        assertTrue(out.contains("Unknown subcommand. Use /mcsl help"));
        assertTrue(Files.readString(dir.resolve("plugins/MCSL/config.yml")).contains("default-lines: 500"));
    }

    @Test
    void help() throws Exception {
        // With no subcommand the reply is the help text.
        assertTrue(run("mcsl").contains("/mcsl upload [lines|all|errors] - Upload latest.log to HasteLog"));
    }

    @Test
    void uploadLastLinesRedacted() throws Exception {
        // The last three lines of the fixture log are the login, join and leave lines, so the
        // report holds the login line with its address and port replaced, and neither the UUID
        // line nor the raw player address may appear.
        String out = run("mcsl upload 3");
        String doc = document();
        assertTrue(out.contains("View report: http://127.0.0.1:" + haste.port() + "/"));
        assertTrue(doc.contains("LOG (3 lines)\n"));
        assertTrue(doc.contains("Steve[/[REDACTED]] logged in"));
        assertFalse(doc.contains("203.0.113.5") || doc.contains("UUID of player"));
    }

    @Test
    void uploadErrors() throws Exception {
        run("mcsl upload errors");
        String doc = document();
        // The three lines match the two errors and one warning that RulesTest's parser test counts
        // in the same log.
        assertTrue(doc.contains("ERRORS & WARNINGS (3 lines)") && doc.contains("NullPointerException: boom"));
        // Only error and warning lines are sent, so an ordinary INFO line such as the join message
        // is absent.
        assertFalse(doc.contains("joined the game"));
    }

    @Test
    void info() throws Exception {
        // Name and max players come from the server.properties the fixture writes.
        String out = run("mcsl info");
        assertTrue(out.contains("  Name:          Test Server"));
        assertTrue(out.contains("  Max Players:   42"));
        assertTrue(out.contains("TPS (1m/5m/15m): 20.00 / 20.00 / 20.00"));
    }

    @Test
    void errors() throws Exception {
        String out = run("mcsl errors 50");
        // These are the same counts the parser test in RulesTest checks.
        assertTrue(out.contains("Found 2 errors and 1 warnings."));
        assertTrue(out.contains("java.lang.NullPointerException: boom"));
    }

    @Test
    void players() throws Exception {
        String out = run("mcsl players");
        assertTrue(out.contains("Found 3 player events"));
        assertTrue(out.contains("Steve left the game"));
    }

    @Test
    void plugins() throws Exception {
        assertTrue(run("mcsl plugins").contains("[+] MCSL v1.0.13 - quabevan"));
    }

    @Test
    void modsFromFabricOrNone() throws Exception {
        start();
        server.line("mcsl mods");
        for (String id : new String[]{"sodium", "lithium"}) {
            Path jar = dir.resolve("mods/" + id + ".jar");
            Files.createDirectories(jar.getParent());
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
                zip.putNextEntry(new ZipEntry("fabric.mod.json"));
                zip.write(("{\"id\": \"" + id + "\", \"name\": \"Mod " + id + "\", \"version\": \"1.2\"}").getBytes());
            }
        }
        String out = run("mcsl mods");
        assertTrue(out.contains("No mods detected."));
        assertTrue(out.contains("Mods — 2 loaded"));
        // The listing line gives the name, then the version after v, then the id: "Mod sodium",
        // v1.2, "sodium".
        assertTrue(out.contains("Mod sodium v1.2 - sodium"));
    }

    @Test
    void share() throws Exception {
        run("mcsl share");
        String doc = document();
        // FULL LOG counts all eleven fixture lines, and the password line must arrive with its
        // value replaced.
        for (String part : new String[]{"SERVER INFORMATION", "Test Server", "PERFORMANCE", "WARNINGS (1 found)",
                "PLAYER EVENTS (3 events)", "FULL LOG (11 lines)", "password=[REDACTED]"}) {
            // Passing the part as the message names the missing section when the check fails.
            assertTrue(doc.contains(part), part);
        }
    }

    @Test
    void crash() throws Exception {
        run("mcsl crash");
        // The section header is followed by a rule of 60 box-drawing characters and then the first
        // line of the fixture crash report.
        assertTrue(document().contains("CRASH REPORT\n" + "─".repeat(60) + "\n---- Minecraft Crash Report ----"));
    }

    @Test
    void configSetsAndSavesOrRefuses() throws Exception {
        // Both commands run in one server session; the second uses a key MCSL does not know and
        // must be refused without spoiling the saved file.
        String out = run("mcsl config upload.default-lines 200", "mcsl config no.such 1");
        assertTrue(out.contains("Config updated: upload.default-lines = 200"));
        assertTrue(out.contains("Key not found: no.such"));
        assertTrue(Files.readString(dir.resolve("plugins/MCSL/config.yml")).contains("default-lines: 200"));
    }

    @Test
    void reloadReadsConfigAndPatterns() throws Exception {
        // Starting first makes the plugin write its config.yml, which holds the empty
        // "custom-patterns: []" that the next line replaces; if that text differs, replace does
        // nothing and the assertion fails.
        start();
        Path config = dir.resolve("plugins/MCSL/config.yml");
        Files.writeString(config, Files.readString(config).replace("custom-patterns: []", "custom-patterns: [Steve]"));
        String out = run("mcsl reload", "mcsl players");
        // After reload the new pattern Steve applies, so the players listing shows the name
        // replaced.
        assertTrue(out.contains("[REDACTED] left the game"));
    }

    @Test
    void tabCompletion() throws Exception {
        // A trailing tab asks for completions, printed space-separated on one line: "mcsl up"
        // gives upload, an empty argument after upload gives line counts plus all and errors, and
        // the value of upload.async gives true and false.
        String out = run("mcsl up\t", "mcsl upload \t", "mcsl config upload.async \t");
        assertTrue(out.contains("\nupload\n100 200 500 1000 all errors\ntrue false\n"));
    }

    @Test
    void uploadOnStart() throws Exception {
        // The config is written before the server starts so the plugin reads the flag on enable;
        // run() with no lines only starts and stops the server.
        write("plugins/MCSL/config.yml", "auto:\n  upload-on-start: true\n");
        assertTrue(run().contains("Startup diagnostic uploaded: http://127.0.0.1:"));
        assertTrue(document().contains("MCSL — Server Diagnostic Report"));
    }

    @Test
    void crashHookUploadsAtShutdown() throws Exception {
        // Runs stubs.StandInServer's main in its own JVM with the fixture folder as working
        // directory, passing the same HasteLog URL and the folder of compiled plugin classes;
        // redirecting stderr folds both streams into out.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dmcsl.api-url=" + System.getProperty("mcsl.api-url"), "-Dbstats.relocatecheck=false",
                "stubs.StandInServer", new File("target/classes").getAbsolutePath())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin after stop ends the console input.
        try (OutputStream in = process.getOutputStream()) {
            in.write("stop\n".getBytes());
        }
        // readAllBytes returns only once the process closes its output, so out holds everything
        // printed during shutdown.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        assertTrue(out.contains("Crash log auto-uploaded: http://127.0.0.1:"), out);
        // Two errors, as the parser finds in the fixture log; this test writes no config, so the
        // shutdown upload happens with the settings the plugin saves on first start.
        assertTrue(document().contains("ERRORS & EXCEPTIONS (2 found)"));
    }
}
