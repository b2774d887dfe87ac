/*
 * Dispatches the /mcsl subcommands. Every call first needs mcsl.use, and several subcommands check
 * a further permission node. Subcommands that read the log or upload hand their work to runAsync.
 * runAsync either queues it on the Bukkit async scheduler or runs it inline, depending on the
 * upload-async setting. The work itself follows read, parse, build report, then doUpload, which
 * posts through the shared HasteLog client and reports the link or error back to the sender. The
 * info, plugins, mods, config and reload subcommands run directly on the calling thread.
 */
package com.quabevan.command;

import com.quabevan.MCSL;
import com.quabevan.api.HasteLogClient;
import com.quabevan.log.LogParser;
import com.quabevan.server.ServerInfoCollector;
import com.quabevan.util.ChatUtil;
import com.quabevan.util.VersionUtil;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles all /mcsl subcommands.
 */
public class MCSLCommand implements CommandExecutor {

    /**
     * The sole source of every service used here; each handler fetches services through its
     * getters at call time rather than caching them.
     */
    private final MCSL plugin;

    public MCSLCommand(MCSL plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This gate applies before anything else, including help, so a sender without mcsl.use
        // sees only the denial.
        if (!sender.hasPermission("mcsl.use")) {
            send(sender, "&cYou do not have permission to use MCSL.");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            showHelp(sender, label);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive. The method always returns true, so
        // Bukkit never falls back to printing the plugin.yml usage text.
        switch (args[0].toLowerCase()) {
            case "upload":   handleUpload(sender, args);       break;
            case "info":     handleInfo(sender);               break;
            case "errors":   handleErrors(sender, args);       break;
            case "players":  handlePlayers(sender, args);      break;
            case "plugins":  handlePlugins(sender);            break;
            case "mods":     handleMods(sender);               break;
            case "share":    handleShare(sender);              break;
            case "crash":    handleCrash(sender);              break;
            case "config":   handleConfig(sender, args);       break;
            case "reload":   handleReload(sender);             break;
            default:
                send(sender, "&cUnknown subcommand. Use &b/" + label + " help");
                break;
        }
        return true;
    }

    // ---------------------------------------------------------------------------
    // /mcsl help
    // ---------------------------------------------------------------------------

    private void showHelp(CommandSender sender, String label) {
        ChatUtil.newLine(sender);
        sender.sendMessage(ChatUtil.color("&8" + ChatUtil.repeat("─", 50)));
        sender.sendMessage(ChatUtil.color("  &b&lMCSL &7— MineCraftServerLogs v1.0.0"));
        sender.sendMessage(ChatUtil.color("  &7Powered by &b" + "https://logs.service.example"));
        sender.sendMessage(ChatUtil.color("&8" + ChatUtil.repeat("─", 50)));

        cmd(sender, label, "upload [lines|all|errors]", "Upload latest.log to HasteLog");
        cmd(sender, label, "info",                       "Print server info summary");
        cmd(sender, label, "errors [lines]",             "Show recent errors in chat");
        cmd(sender, label, "players",                    "Show player events from log");
        cmd(sender, label, "plugins",                    "List all plugins & status");
        cmd(sender, label, "mods",                       "List loaded mods (Forge/Fabric)");
        cmd(sender, label, "share",                      "Upload full diagnostic report");
        cmd(sender, label, "crash",                      "Upload latest crash report");
        cmd(sender, label, "config <key> <value>",       "Change a config setting");
        cmd(sender, label, "reload",                     "Reload config.yml");

        sender.sendMessage(ChatUtil.color("&8" + ChatUtil.repeat("─", 50)));
        ChatUtil.newLine(sender);
    }

    /**
     * Formats one help entry as the alias actually typed, the subcommand syntax and a grey
     * description.
     */
    private void cmd(CommandSender s, String label, String sub, String desc) {
        s.sendMessage(ChatUtil.color(
                "  &b/" + label + " " + sub + " &8- &7" +
                desc));
    }

    // ---------------------------------------------------------------------------
    // /mcsl upload
    // ---------------------------------------------------------------------------

    private void handleUpload(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mcsl.upload")) {
            send(sender, "&cYou don't have permission to upload logs.");
            return;
        }

        // /mcsl upload errors
        if (args.length >= 2 && args[1].equalsIgnoreCase("errors")) {
            send(sender, "&7Fetching and uploading errors only...");
            runAsync(sender, () -> {
                List<String> logLines = plugin.getLogReader().readLatestLogFull();
                List<String> errors   = plugin.getLogParser().filterErrorsAndWarnings(logLines);

                // An empty filter result ends the task with a success message instead of uploading
                // an empty report.
                if (errors.isEmpty()) {
                    sendSync(sender, "&aNo errors or warnings found in latest.log!");
                    return;
                }
                String content = plugin.getReportBuilder().buildErrorUpload(errors);
                doUpload(sender, content, "errors-only");
            });
            return;
        }

        // /mcsl upload [lines|all]
        int lineCount = plugin.getMcslConfig().getDefaultUploadLines();
        if (args.length >= 2) {
            if (args[1].equalsIgnoreCase("all")) {
                // Integer.MAX_VALUE serves as the marker for "all", and the label below checks for
                // that same value. Without an argument the configured default count is used.
                lineCount = Integer.MAX_VALUE;
            } else {
                try {
                    lineCount = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    send(sender, "&cInvalid line count. Use a number, 'all', or 'errors'.");
                    return;
                }
            }
        }

        // The lambda can only capture an effectively final variable, hence this copy of the
        // reassigned lineCount.
        final int lines = lineCount;
        // For example, "/mcsl upload 500" yields "last 500 lines", while "all" yields "full log";
        // the label appears in the progress message, the report and the success message.
        final String label = (lines == Integer.MAX_VALUE) ? "full log" : "last " + lines + " lines";
        send(sender, "&7Uploading " + label + " to HasteLog...");

        runAsync(sender, () -> {
            List<String> logLines = plugin.getLogReader().readLatestLog(lines);
            // An empty read is reported as a missing file.
            if (logLines.isEmpty()) {
                sendSync(sender, "&cCould not read latest.log — file not found.");
                return;
            }
            String content = plugin.getReportBuilder().buildLogUpload(logLines, label);
            doUpload(sender, content, label);
        });
    }

    // ---------------------------------------------------------------------------
    // /mcsl info
    // ---------------------------------------------------------------------------

    private void handleInfo(CommandSender sender) {
        if (!sender.hasPermission("mcsl.info")) {
            send(sender, "&cNo permission."); return;
        }

        ServerInfoCollector info = plugin.getServerInfoCollector();

        ChatUtil.newLine(sender);
        separator(sender);
        sender.sendMessage(ChatUtil.color("  &b&lServer Information"));
        separator(sender);

        row(sender, "Name",         info.getServerName());
        row(sender, "Software",     VersionUtil.getServerSoftware() + " " + VersionUtil.getMinecraftVersion());
        row(sender, "Version",      VersionUtil.getFullVersionString());
        row(sender, "Port",         info.getServerPort());
        row(sender, "Online Mode",  String.valueOf(info.isOnlineMode()));
        row(sender, "Gamemode",     info.getGameMode());
        row(sender, "Difficulty",   info.getDifficulty());
        row(sender, "Max Players",  info.getMaxPlayers());
        row(sender, "Online",       info.getOnlinePlayerCount() + " / " + info.getMaxPlayers());
        row(sender, "Memory",       info.getMemoryUsage());
        row(sender, "Uptime",       info.getUptimeString());

        // The TPS row is printed only when at least three averages come back, which keeps the
        // three-value format below from failing on a shorter array.
        double[] tps = info.getTickRate();
        if (tps.length >= 3) {
            row(sender, "TPS (1m/5m/15m)", String.format("%.2f / %.2f / %.2f", tps[0], tps[1], tps[2]));
        }

        int enabled = info.getEnabledPluginCount();
        // The enabled count comes from the collector, while the total is read straight from the
        // plugin manager.
        int total   = plugin.getServer().getPluginManager().getPlugins().length;
        row(sender, "Plugins", enabled + " enabled / " + total + " total");

        List<ServerInfoCollector.ModInfo> mods = info.getMods();
        if (!mods.isEmpty()) {
            row(sender, "Mods", mods.size() + " loaded");
        }

        separator(sender);
        ChatUtil.newLine(sender);
    }

    // ---------------------------------------------------------------------------
    // /mcsl errors
    // ---------------------------------------------------------------------------

    private void handleErrors(CommandSender sender, String[] args) {
        // No permission beyond mcsl.use is checked here. A non-numeric argument is silently
        // ignored, leaving the configured default in place.
        int lines = plugin.getMcslConfig().getDefaultUploadLines();
        if (args.length >= 2) {
            try { lines = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
        }

        final int finalLines = lines;
        send(sender, "&7Scanning last &b" + lines + "&7 lines for errors...");

        runAsync(sender, () -> {
            List<String> logLines = plugin.getLogReader().readLatestLog(finalLines);
            LogParser.ParseResult parsed = plugin.getLogParser().parse(logLines);

            // The command stops only when both lists are empty. With warnings but no errors it
            // still prints a "Last 0 errors" header with nothing under it.
            if (parsed.errors.isEmpty() && parsed.warnings.isEmpty()) {
                sendSync(sender, "&aNo errors or warnings found in the last " + finalLines + " lines.");
                return;
            }

            sendSync(sender, "&7Found &c" + parsed.errorCount() + " errors&7 and " +
                    "&e" + parsed.warningCount() + " warnings&7.");

            // Show at most the last 10 errors
            sendSync(sender, "&7Last " + Math.min(10, parsed.errors.size()) + " errors:");
            List<String> toShow = parsed.errors;
            // subList gives a view of the tail. For example, 25 errors yield indices 15 to 24, the
            // 10 most recent.
            if (toShow.size() > 10) toShow = toShow.subList(toShow.size() - 10, toShow.size());
            for (String line : toShow) {
                // Each line is cut to 120 characters and then passed through the redactor. It is
                // sent without the configured prefix, unlike the surrounding messages.
                sender.sendMessage(ChatUtil.color("" +
                        plugin.getLogRedactor().redact(truncate(line, 120))));
            }
            sendSync(sender, "&7Use &b/mcsl upload errors&7 to upload the full error log.");
        });
    }

    // ---------------------------------------------------------------------------
    // /mcsl players
    // ---------------------------------------------------------------------------

    private void handlePlayers(CommandSender sender, String[] args) {
        // The args parameter is unused; the scan window is always the configured default line
        // count.
        int lines = plugin.getMcslConfig().getDefaultUploadLines();
        send(sender, "&7Scanning last &b" + lines + "&7 lines for player events...");

        runAsync(sender, () -> {
            List<String> logLines = plugin.getLogReader().readLatestLog(lines);
            LogParser.ParseResult parsed = plugin.getLogParser().parse(logLines);
            List<String> events = parsed.playerEvents;

            if (events.isEmpty()) {
                sendSync(sender, "&7No player events found in the last " + lines + " lines.");
                return;
            }

            sendSync(sender, "&7Found &b" + events.size() + "&7 player events (showing last 15):");
            List<String> toShow = events;
            // As with errors, 40 events would show indices 25 to 39, the last 15.
            if (toShow.size() > 15) toShow = toShow.subList(toShow.size() - 15, toShow.size());
            for (String line : toShow) {
                sender.sendMessage(ChatUtil.color("  &7" +
                        plugin.getLogRedactor().redact(truncate(line, 120))));
            }
        });
    }

    // ---------------------------------------------------------------------------
    // /mcsl plugins
    // ---------------------------------------------------------------------------

    private void handlePlugins(CommandSender sender) {
        // Runs on the calling thread; the header total is the size of the collector's list, unlike
        // /mcsl info, which counts the plugin manager's array.
        List<ServerInfoCollector.PluginInfo> plugins =
                plugin.getServerInfoCollector().getPlugins();
        int enabled = plugin.getServerInfoCollector().getEnabledPluginCount();

        ChatUtil.newLine(sender);
        separator(sender);
        sender.sendMessage(ChatUtil.color(
                "  &b&lPlugins &8— &7" + enabled + " enabled / " + plugins.size() + " total"));
        separator(sender);

        for (ServerInfoCollector.PluginInfo p : plugins) {
            // A green [+] marks an enabled plugin and a red [-] a disabled one.
            String status = p.enabled ? "&a[+]" : "&c[-]";
            sender.sendMessage(ChatUtil.color("  " + status + " &f" + p.name + " &7v" +
                    p.version + " &8- &7" +
                    p.authors));
        }

        separator(sender);
        ChatUtil.newLine(sender);
    }

    // ---------------------------------------------------------------------------
    // /mcsl mods
    // ---------------------------------------------------------------------------

    private void handleMods(CommandSender sender) {
        List<ServerInfoCollector.ModInfo> mods = plugin.getServerInfoCollector().getMods();

        // An empty list is taken to mean that neither Forge nor Fabric is present, and nothing
        // else is printed.
        if (mods.isEmpty()) {
            send(sender, "&7No mods detected. This server is not running Forge or Fabric.");
            return;
        }

        separator(sender);
        sender.sendMessage(ChatUtil.color("  &b&lMods &8— &7" + mods.size() + " loaded"));
        separator(sender);

        for (ServerInfoCollector.ModInfo m : mods) {
            sender.sendMessage(ChatUtil.color("  &f" + m.name + " &7v" +
                    m.version + " &8- &7" + m.id));
        }

        separator(sender);
    }

    // ---------------------------------------------------------------------------
    // /mcsl share — full diagnostic report
    // ---------------------------------------------------------------------------

    private void handleShare(CommandSender sender) {
        if (!sender.hasPermission("mcsl.share")) {
            send(sender, "&cNo permission."); return;
        }

        send(sender, "&7Generating full diagnostic report...");
        runAsync(sender, () -> {
            // The default line count is read inside the task. Unlike upload, an empty read is not
            // checked, so the report is built and uploaded even with no log lines.
            int lines = plugin.getMcslConfig().getDefaultUploadLines();
            List<String> logLines = plugin.getLogReader().readLatestLog(lines);
            LogParser.ParseResult parsed = plugin.getLogParser().parse(logLines);
            String content = plugin.getReportBuilder().buildFullReport(logLines, parsed, true);
            doUpload(sender, content, "full diagnostic");
        });
    }

    // ---------------------------------------------------------------------------
    // /mcsl crash
    // ---------------------------------------------------------------------------

    private void handleCrash(CommandSender sender) {
        // Reuses the mcsl.upload node, so anyone allowed to upload logs can also upload crash
        // reports.
        if (!sender.hasPermission("mcsl.upload")) {
            send(sender, "&cNo permission."); return;
        }

        send(sender, "&7Looking for crash reports...");
        runAsync(sender, () -> {
            // Integer.MAX_VALUE asks for the entire latest crash report; an empty result means no
            // report was found.
            List<String> crash = plugin.getLogReader().readLatestCrashReport(Integer.MAX_VALUE);
            if (crash.isEmpty()) {
                sendSync(sender, "&7No crash reports found in the crash-reports/ directory.");
                return;
            }
            String content = plugin.getReportBuilder().buildCrashUpload(crash);
            doUpload(sender, content, "crash report");
        });
    }

    // ---------------------------------------------------------------------------
    // /mcsl config <key> <value>
    // ---------------------------------------------------------------------------

    private void handleConfig(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mcsl.config")) {
            send(sender, "&cNo permission."); return;
        }
        // Only args[1] and args[2] are used, so a value containing spaces keeps just its first
        // word.
        if (args.length < 3) {
            send(sender, "&cUsage: /mcsl config <key> <value>");
            send(sender, "&7Example: &b/mcsl config redaction.enabled true");
            return;
        }

        String key   = args[1];
        String value = args[2];
        // set reports false for a key it does not know, which drives the "Key not found" reply.
        boolean ok   = plugin.getMcslConfig().set(key, value);

        if (ok) {
            send(sender, "&aConfig updated: &b" + key + " &7= &f" + value);
        } else {
            send(sender, "&cKey not found: &f" + key + "\n" +
                    "&7Check config.yml for valid keys.");
        }
    }

    // ---------------------------------------------------------------------------
    // /mcsl reload
    // ---------------------------------------------------------------------------

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("mcsl.config")) {
            send(sender, "&cNo permission."); return;
        }

        // The redaction patterns are refreshed right after the config reload; the HasteLog client
        // built at enable is left as it was.
        plugin.getMcslConfig().reload();
        plugin.getLogRedactor().reloadPatterns();
        send(sender, "&aconfig.yml reloaded.");
    }

    // ---------------------------------------------------------------------------
    // Upload helper (uploads and reports the result in chat)
    // ---------------------------------------------------------------------------

    private void doUpload(CommandSender sender, String content, String label) {
        HasteLogClient client = plugin.getHasteLogClient();
        // Runs on whichever thread runAsync chose, so a slow upload blocks the server thread when
        // async uploads are turned off.
        HasteLogClient.UploadResult result = client.upload(content);

        if (result.success) {
            sendSync(sender, "&aUploaded &7(" + label + ")&a successfully!");
            // The returned URL is passed as both the shown text and the link target.
            ChatUtil.sendWithLink(sender, plugin.getMcslConfig().getPrefix(), "&7View report:", result.url, result.url);
        } else {
            sendSync(sender, "&cUpload failed: &f" + result.errorMessage);
            sendSync(sender, "&7Check your API settings in config.yml.");
        }
    }

    // ---------------------------------------------------------------------------
    // Async / sync runners
    // ---------------------------------------------------------------------------

    private void runAsync(CommandSender sender, Runnable task) {
        // The upload-async setting is read on every call. In the async branch an exception is both
        // sent to the sender and logged at SEVERE level.
        if (plugin.getMcslConfig().isUploadAsync()) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    task.run();
                } catch (Exception e) {
                    sendSync(sender, "&cAn internal error occurred: " + e.getMessage());
                    plugin.getLogger().severe("MCSL async error: " + e.getMessage());
                }
            });
        } else {
            // In the inline branch a failure reaches only the sender and is not written to the
            // server log.
            try {
                task.run();
            } catch (Exception e) {
                send(sender, "&cAn internal error occurred: " + e.getMessage());
            }
        }
    }

    /** Send with the configured prefix */
    private void sendSync(CommandSender sender, String message) {
        // Prepends the configured prefix before colour translation, so colour codes in the prefix
        // also apply.
        sender.sendMessage(ChatUtil.color(plugin.getMcslConfig().getPrefix() + message));
    }

    /** Send with prefix */
    private void send(CommandSender sender, String message) {
        // Identical to sendSync; both paths produce the same prefixed message.
        sendSync(sender, message);
    }

    // ---------------------------------------------------------------------------
    // Formatting helpers
    // ---------------------------------------------------------------------------

    private void row(CommandSender sender, String label, String value) {
        // %-14s pads "label:" to 14 characters, so "Port:" gains 9 spaces. Longer labels such as
        // "TPS (1m/5m/15m):" (16 characters) are not cut and only push the value right.
        sender.sendMessage(ChatUtil.color(
                String.format("  &7%-14s &f%s", label + ":", value)));
    }

    private void separator(CommandSender sender) {
        sender.sendMessage(ChatUtil.color("&8" + ChatUtil.repeat("─", 50)));
    }

    private static String truncate(String s, int max) {
        // A 130-character line becomes its first 120 characters plus "...", 123 in all; lines of
        // 120 or fewer are returned unchanged.
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }
}
