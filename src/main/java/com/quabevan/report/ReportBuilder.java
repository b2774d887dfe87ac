/*
 * Builds plain-text diagnostic reports for upload from log lines, parsed log results and live
 * server data. Each public build method starts its own StringBuilder and returns its text. Each
 * one adds a banner through appendHeader, titles each section with appendSection, and passes every
 * log-derived line through the redactor before appending it. Config flags read on every call
 * decide which optional sections appear. The three fields are set once in the constructor and
 * never reassigned, so there is no mutable state between calls.
 */
package com.quabevan.report;

import com.quabevan.config.MCSLConfig;
import com.quabevan.log.LogParser;
import com.quabevan.log.LogRedactor;
import com.quabevan.server.ServerInfoCollector;
import com.quabevan.util.VersionUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Assembles the structured diagnostic report from all collected data.
 * Section order: header, server information, plugins, mods, (optional)
 * performance, errors, warnings, player events, (optional) full log.
 */
public class ReportBuilder {

    /**
     * Sets both the length of the divider rules and the width used to centre banner titles, so
     * changing it resizes every header and section rule together.
     */
    private static final int LINE_WIDTH = 60;
    private static final String DIVIDER  = repeat("─", LINE_WIDTH);
    private static final String HEAVY    = repeat("═", LINE_WIDTH);

    private final MCSLConfig      config;
    private final ServerInfoCollector serverInfo;
    private final LogRedactor     redactor;

    public ReportBuilder(MCSLConfig config, ServerInfoCollector serverInfo,
                         LogRedactor redactor) {
        this.config     = config;
        this.serverInfo = serverInfo;
        this.redactor   = redactor;
    }

    // ── Public build methods ──────────────────────────────────────

    /** Full structured report. */
    public String buildFullReport(List<String> logLines, LogParser.ParseResult parsed,
                                   boolean includeFullLog) {
        // Sections are appended in a fixed order. Performance data appears only when its share
        // flag is set, and the plugin and mod helpers check their own flags.
        StringBuilder sb = new StringBuilder();

        appendHeader(sb, "MCSL — Server Diagnostic Report");
        sb.append("Generated : ").append(utcNow()).append('\n');
        sb.append("Generator : MCSL v1.0.13 (https://logs.example)\n");
        sb.append('\n');

        appendServerInfo(sb);
        appendPluginList(sb);
        appendModList(sb);

        if (config.isShareIncludePerformance()) {
            appendPerformance(sb);
        }

        // Errors
        appendSection(sb, "ERRORS & EXCEPTIONS (" + parsed.errorCount() + " found)");
        // The count in the section title comes from errorCount(), while the lines come from the
        // errors list. Each error line is indented two spaces and redacted one at a time.
        if (parsed.errors.isEmpty()) {
            sb.append("  No errors found in the provided log window.\n");
        } else {
            for (String line : parsed.errors) {
                sb.append("  ").append(redactor.redact(line)).append('\n');
            }
        }
        sb.append('\n');

        // Warnings
        appendSection(sb, "WARNINGS (" + parsed.warningCount() + " found)");
        if (parsed.warnings.isEmpty()) {
            sb.append("  No warnings found in the provided log window.\n");
        } else {
            for (String line : parsed.warnings) {
                sb.append("  ").append(redactor.redact(line)).append('\n');
            }
        }
        sb.append('\n');

        // Player events
        appendSection(sb, "PLAYER EVENTS (" + parsed.playerEvents.size() + " events)");
        // Player events are redacted like errors because they are log lines and may carry the same
        // kind of data.
        if (parsed.playerEvents.isEmpty()) {
            sb.append("  No player events found.\n");
        } else {
            for (String line : parsed.playerEvents) {
                sb.append("  ").append(redactor.redact(line)).append('\n');
            }
        }
        sb.append('\n');

        // Full log (optional)
        if (includeFullLog) {
            appendSection(sb, "FULL LOG (" + logLines.size() + " lines)");
            // The whole list is redacted in one redactAll call, and the lines are appended without
            // indentation so the log keeps its raw layout. The title counts the unredacted input
            // list.
            for (String line : redactor.redactAll(logLines)) {
                sb.append(line).append('\n');
            }
        }

        return sb.toString();
    }

    /** Compact report: just the log with a brief header. */
    public String buildLogUpload(List<String> logLines, String label) {
        StringBuilder sb = new StringBuilder();

        // When the header flag is off, the output starts directly with the plugin line or the LOG
        // section. A null label would be appended as the text "null".
        if (config.isIncludeServerInfoHeader()) {
            appendHeader(sb, "MCSL — Log Upload");
            sb.append("Generated  : ").append(utcNow()).append('\n');
            sb.append("Server     : ").append(VersionUtil.getServerSoftware())
              .append(' ').append(VersionUtil.getMinecraftVersion()).append('\n');
            sb.append("Label      : ").append(label).append('\n');
            sb.append('\n');
        }

        if (config.isIncludePluginList()) {
            // The helper checks the plugin-list flag again itself, so this outer check only
            // repeats that condition.
            appendCompactPluginList(sb);
        }

        appendSection(sb, "LOG (" + logLines.size() + " lines)");
        for (String line : redactor.redactAll(logLines)) {
            sb.append(line).append('\n');
        }

        return sb.toString();
    }

    /** Compact header + errors/warnings only. */
    public String buildErrorUpload(List<String> errorLines) {
        // Unlike the log upload, this header has no config check and always appears. The lines are
        // taken as given, with no filtering here.
        StringBuilder sb = new StringBuilder();
        appendHeader(sb, "MCSL — Errors & Warnings");
        sb.append("Generated : ").append(utcNow()).append('\n');
        sb.append("Server    : ").append(VersionUtil.getServerSoftware())
          .append(' ').append(VersionUtil.getMinecraftVersion()).append('\n');
        sb.append('\n');

        appendSection(sb, "ERRORS & WARNINGS (" + errorLines.size() + " lines)");
        for (String line : redactor.redactAll(errorLines)) {
            sb.append(line).append('\n');
        }

        return sb.toString();
    }

    /** Report for the lines of a crash report. */
    public String buildCrashUpload(List<String> crashLines) {
        StringBuilder sb = new StringBuilder();
        appendHeader(sb, "MCSL — Crash Report");
        sb.append("Generated : ").append(utcNow()).append('\n');
        sb.append("Server    : ").append(VersionUtil.getServerSoftware())
          .append(' ').append(VersionUtil.getMinecraftVersion()).append('\n');
        sb.append('\n');

        // The crash upload does not check the flag before this call, but the helper itself returns
        // early when the plugin-list flag is off.
        appendCompactPluginList(sb);
        appendSection(sb, "CRASH REPORT");
        for (String line : redactor.redactAll(crashLines)) {
            sb.append(line).append('\n');
        }

        return sb.toString();
    }

    // ── Section helpers ───────────────────────────────────────────

    private void appendHeader(StringBuilder sb, String title) {
        sb.append(HEAVY).append('\n');
        // Centre the title within LINE_WIDTH
        int pad = Math.max(0, (LINE_WIDTH - title.length()) / 2);
        // The padding is half the spare width, rounded down by integer division. For the
        // 31-character full-report title this is (60 - 31) / 2 = 14 spaces. A title longer than 60
        // characters gets no padding rather than a negative count.
        sb.append(repeat(" ", pad)).append(title).append('\n');
        sb.append(HEAVY).append('\n');
        sb.append('\n');
    }

    private void appendSection(StringBuilder sb, String title) {
        sb.append(title).append('\n');
        sb.append(DIVIDER).append('\n');
    }

    /**
     * Optional fields are added only when their share flags are set. Player count, port and IP
     * each have their own flag, so any mix of them may be shown.
     */
    private void appendServerInfo(StringBuilder sb) {
        appendSection(sb, "SERVER INFORMATION");
        sb.append("  Name         : ").append(serverInfo.getServerName()).append('\n');
        sb.append("  Software     : ").append(VersionUtil.getServerSoftware())
          .append(' ').append(VersionUtil.getMinecraftVersion()).append('\n');
        sb.append("  Full Version : ").append(VersionUtil.getFullVersionString()).append('\n');
        // The MOTD may hold colour codes, so it is stripped first. A null MOTD becomes an empty
        // string.
        sb.append("  MOTD         : ").append(stripColors(serverInfo.getMotd())).append('\n');
        sb.append("  Online Mode  : ").append(serverInfo.isOnlineMode()).append('\n');
        sb.append("  Game Mode    : ").append(serverInfo.getGameMode()).append('\n');
        sb.append("  Difficulty   : ").append(serverInfo.getDifficulty()).append('\n');
        sb.append("  Max Players  : ").append(serverInfo.getMaxPlayers()).append('\n');

        if (config.isShareIncludePlayerCount()) {
            sb.append("  Online Now   : ").append(serverInfo.getOnlinePlayerCount())
              .append(" / ").append(serverInfo.getMaxPlayers()).append('\n');
        }

        if (config.isShareIncludePort()) {
            sb.append("  Port         : ").append(serverInfo.getServerPort()).append('\n');
        }

        // IP is omitted unless explicitly shared
        if (config.isShareIncludeServerIp()) {
            sb.append("  Server IP    : ").append(serverInfo.getServerIp()).append('\n');
        }

        sb.append('\n');
    }

    private void appendPluginList(StringBuilder sb) {
        if (!config.isIncludePluginList()) return;
        List<ServerInfoCollector.PluginInfo> plugins = serverInfo.getPlugins();
        int enabled = serverInfo.getEnabledPluginCount();
        // The heading shows both counts, so disabled plugins are still listed. Each entry gets the
        // icon from statusIcon().
        appendSection(sb, "PLUGINS (" + enabled + " enabled / " + plugins.size() + " total)");
        for (ServerInfoCollector.PluginInfo p : plugins) {
            // %-30s left-justifies the name in 30 columns and does not cut longer names. %n writes
            // the platform line separator, while the other lines in the report use '\n'.
            sb.append(String.format("  %s %-30s v%s%n",
                p.statusIcon(), p.name, p.version));
        }
        sb.append('\n');
    }

    private void appendCompactPluginList(StringBuilder sb) {
        if (!config.isIncludePluginList()) return;
        List<ServerInfoCollector.PluginInfo> plugins = serverInfo.getPlugins();
        // Plugins are written on one comma-separated line as "name version". The first flag stops
        // a comma from being placed before the first entry.
        sb.append("Plugins (").append(serverInfo.getEnabledPluginCount())
          .append('/').append(plugins.size()).append("): ");
        boolean first = true;
        for (ServerInfoCollector.PluginInfo p : plugins) {
            if (!first) sb.append(", ");
            sb.append(p.name).append(' ').append(p.version);
            first = false;
        }
        sb.append("\n\n");
    }

    private void appendModList(StringBuilder sb) {
        if (!config.isIncludeModList()) return;
        List<ServerInfoCollector.ModInfo> mods = serverInfo.getMods();
        // An empty mod list leaves out the whole section, heading included. An empty plugin list
        // still prints its heading.
        if (mods.isEmpty()) return;
        appendSection(sb, "MODS (" + mods.size() + " loaded)");
        for (ServerInfoCollector.ModInfo m : mods) {
            sb.append(String.format("  %-30s %-20s  id: %s%n",
                m.name, m.version, m.id));
        }
        sb.append('\n');
    }

    private void appendPerformance(StringBuilder sb) {
        appendSection(sb, "PERFORMANCE");
        sb.append("  Memory       : ").append(serverInfo.getMemoryUsage()).append('\n');
        sb.append("  Uptime       : ").append(serverInfo.getUptimeString()).append('\n');
        // TPS arrays: index 0 = last minute, 1 = 5 min, 2 = 15 min
        double[] tps = serverInfo.getTickRate();
        // If fewer than three values are returned, the TPS line is left out, which avoids an index
        // error.
        if (tps.length >= 3) {
            sb.append(String.format("  TPS (1m/5m/15m): %.2f / %.2f / %.2f%n",
                tps[0], tps[1], tps[2]));
        }
        sb.append('\n');
    }

    // ── Utilities ─────────────────────────────────────────────────

    private static String utcNow() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, so one
        // shared instance could give wrong output under concurrent builds. The time zone is forced
        // to UTC so the stamp does not depend on the host's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * This helper is static because the static initialisers for DIVIDER and HEAVY call it. A count
     * of zero or less returns an empty string.
     */
    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    /** Strip & and § colour codes for plain-text report output. */
    private static String stripColors(String s) {
        if (s == null) return "";
        // Each match is an & or § followed by exactly one code character: 0-9, a-f, k-o or r, in
        // either case. For example, "&aHi§r" becomes "Hi", but "&z" stays because z is not a code.
        return s.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
    }
}
