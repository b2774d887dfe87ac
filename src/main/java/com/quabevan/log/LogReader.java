package com.quabevan.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Handles reading of the Minecraft server log files.
 * Supports latest.log, rotated .gz logs, and crash reports.
 */
public class LogReader {

    private final File serverRoot;

    public LogReader(File serverRoot) {
        this.serverRoot = serverRoot;
    }

    // ── Public read methods ──────────────────────────────────────────────

    /**
     * Reads up to {@code maxLines} lines from the latest log file.
     *
     * @param maxLines maximum number of lines to return
     * @return a list of log lines, never {@code null}
     */
    public List<String> readLatestLog(int maxLines) {
        File logFile = getLatestLogFile();
        if (logFile == null || !logFile.exists()) {
            return Collections.emptyList();
        }
        return readLastLines(logFile, maxLines, false);
    }

    /**
     * Reads the entire latest log file.
     *
     * @return all log lines
     */
    public List<String> readLatestLogFull() {
        return readLatestLog(Integer.MAX_VALUE);
    }

    /**
     * Reads the most recent crash report from the crash-reports directory.
     *
     * @param maxLines maximum lines to return
     * @return crash report lines, or empty list
     */
    public List<String> readLatestCrashReport(int maxLines) {
        File crashDir = new File(serverRoot, "crash-reports");
        if (!crashDir.exists() || !crashDir.isDirectory()) {
            return Collections.emptyList();
        }

        File[] reports = crashDir.listFiles((dir, name) -> name.endsWith(".txt"));
        if (reports == null || reports.length == 0) {
            return Collections.emptyList();
        }

        // Pick newest file
        File latest = null;
        for (File f : reports) {
            if (latest == null || f.lastModified() > latest.lastModified()) {
                latest = f;
            }
        }
        return latest != null ? readLastLines(latest, maxLines, false) : Collections.emptyList();
    }

    /**
     * Lists all rotated .gz log files in the logs directory.
     *
     * @return list of file names (without paths)
     */
    public List<String> listRotatedLogs() {
        File logsDir = new File(serverRoot, "logs");
        if (!logsDir.exists()) return Collections.emptyList();

        List<String> names = new ArrayList<>();
        File[] files = logsDir.listFiles((dir, name) -> name.endsWith(".log.gz"));
        if (files != null) {
            for (File f : files) names.add(f.getName());
            Collections.sort(names, Collections.reverseOrder());
        }
        return names;
    }

    /**
     * Reads a rotated log file, decompressing it if the name ends in .gz.
     *
     * @param filename  the file name (just the name, not full path)
     * @param maxLines  max lines
     * @return log lines
     */
    public List<String> readRotatedLog(String filename, int maxLines) {
        File f = new File(new File(serverRoot, "logs"), filename);
        if (!f.exists()) {
            return Collections.emptyList();
        }
        return readLastLines(f, maxLines, filename.endsWith(".gz"));
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    File getLatestLogFile() {
        // Standard location under logs/
        File f = new File(serverRoot, "logs/latest.log");
        if (f.exists()) return f;

        // Fallback location in the server root
        f = new File(serverRoot, "latest.log");
        if (f.exists()) return f;

        return null;
    }

    private List<String> readLastLines(File file, int maxLines, boolean gzipped) {
        List<String> lines = new ArrayList<>();
        try {
            InputStream raw = new FileInputStream(file);
            if (gzipped) raw = new GZIPInputStream(raw);

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(raw, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // Return whatever was collected so far
        }

        // Return only the last N lines if needed
        if (maxLines != Integer.MAX_VALUE && lines.size() > maxLines) {
            return lines.subList(lines.size() - maxLines, lines.size());
        }
        return lines;
    }
}
