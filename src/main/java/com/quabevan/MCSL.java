/*
 * Acts as the plugin's entry point. On enable it loads the config, builds the log, redaction,
 * server-info, report and upload services, and registers the /mcsl executor, which reaches those
 * services through the getters below. Two automatic uploads reuse one pipeline: read the latest
 * log, parse it, build a report and upload it. One is an optional shutdown hook that sends only
 * when errors are found, and the other is an optional one-off upload after startup. Every service
 * field stays null until onEnable has run.
 */
package com.quabevan;

import com.quabevan.api.HasteLogClient;
import com.quabevan.command.MCSLCommand;
import com.quabevan.command.MCSLTabCompleter;
import com.quabevan.config.MCSLConfig;
import com.quabevan.log.LogParser;
import com.quabevan.log.LogReader;
import com.quabevan.log.LogRedactor;
import org.bstats.bukkit.Metrics;
import com.quabevan.report.ReportBuilder;
import com.quabevan.server.ServerInfoCollector;
import com.quabevan.util.ChatUtil;
import com.quabevan.util.VersionUtil;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MCSL extends JavaPlugin {

    // ---------------------------------------------------------------------------
    // Services (initialized in onEnable)
    // ---------------------------------------------------------------------------
    private MCSLConfig       mcslConfig;
    private HasteLogClient   hasteLogClient;
    private LogReader        logReader;
    private LogParser        logParser;
    private LogRedactor      logRedactor;
    private ServerInfoCollector serverInfoCollector;
    private ReportBuilder    reportBuilder;

    // ---------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------

    @Override
    public void onEnable() {
        // 1. Config
        saveDefaultConfig();
        // The config wrapper has to exist before the services below, because buildClient reads the
        // API settings from it and the redactor, collector and report builder are each handed it.
        mcslConfig = new MCSLConfig(this);

        // 2. Core services
        hasteLogClient    = buildClient();
        // The data folder is plugins/<plugin name>, so two getParentFile steps climb through
        // plugins to the server root directory. That root is the base directory given to both the
        // reader and the collector.
        logReader         = new LogReader(getDataFolder().getParentFile().getParentFile());
        logParser         = new LogParser();
        logRedactor       = new LogRedactor(mcslConfig);
        serverInfoCollector = new ServerInfoCollector(mcslConfig,
                getDataFolder().getParentFile().getParentFile());
        // Built last because it takes the collector and redactor created just above.
        reportBuilder     = new ReportBuilder(mcslConfig, serverInfoCollector, logRedactor);

        // 3. Register command
        PluginCommand cmd = getCommand("mcsl");
        // getCommand returns null when plugin.yml declares no mcsl command; the plugin then stays
        // enabled, only without the command.
        if (cmd != null) {
            MCSLCommand executor = new MCSLCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(new MCSLTabCompleter());
        } else {
            getLogger().severe("Could not register /mcsl command — is plugin.yml correct?");
        }

        // 4. Crash hook
        if (mcslConfig.isUploadOnCrash()) {
            // The setting is read only here, so toggling upload-on-crash later has no effect until
            // the plugin is enabled again.
            registerCrashHook();
        }

        // 5. Auto-upload on startup (if enabled)
        if (mcslConfig.isUploadOnStart()) {
            // Scheduled asynchronously so that reading the log and the HTTP upload do not stall
            // the server thread during startup.
            getServer().getScheduler().runTaskAsynchronously(this, this::doStartupUpload);
        }

        // 6. bStats metrics
        int BSTATS_PLUGIN_ID = 30872;
        new Metrics(this, BSTATS_PLUGIN_ID);

        // 7. Done
        getLogger().info("");
        getLogger().info("║   MCSL — MineCraftServerLogs      ║");
        getLogger().info("" + getDescription().getVersion()
                + " | " + VersionUtil.getServerSoftware() + " " + VersionUtil.getMinecraftVersion() + "");
        getLogger().info("");

        getLogger().info("HasteLog endpoint: " + mcslConfig.getApiUrl());
        getLogger().info("Redaction: " + (mcslConfig.isRedactionEnabled() ? "ENABLED" : "DISABLED"));
    }

    @Override
    public void onDisable() {
        getLogger().info("MCSL disabled.");
    }

    // ---------------------------------------------------------------------------
    // Accessors (used by command classes)
    // ---------------------------------------------------------------------------

    public MCSLConfig         getMcslConfig()          { return mcslConfig; }
    public HasteLogClient     getHasteLogClient()      { return hasteLogClient; }
    public LogReader          getLogReader()           { return logReader; }
    public LogParser          getLogParser()           { return logParser; }
    public LogRedactor        getLogRedactor()         { return logRedactor; }
    public ServerInfoCollector getServerInfoCollector(){ return serverInfoCollector; }
    public ReportBuilder      getReportBuilder()       { return reportBuilder; }

    // ---------------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------------

    private HasteLogClient buildClient() {
        // The URL, key and timeout are captured once at enable; /mcsl reload refreshes the config
        // and redaction patterns but does not rebuild this client.
        return new HasteLogClient(
                mcslConfig.getApiUrl(),
                mcslConfig.getApiKey(),
                mcslConfig.getApiTimeoutMs()
        );
    }

    /**
     * Registers a JVM shutdown hook that uploads the latest log when
     * the server process terminates and the log contains errors.
     */
    private void registerCrashHook() {
        // The hook runs on every JVM shutdown, not just on crashes. The error-count check inside
        // is what limits uploads to shutdowns whose recent log contains errors.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // Scans the last 1000 lines, a wider window than the 200 used by the startup
                // upload.
                List<String> lines = logReader.readLatestLog(1000);
                if (lines.isEmpty()) return;

                LogParser.ParseResult parsed = logParser.parse(lines);
                if (parsed.errorCount() == 0) return; // Nothing to report

                String content = reportBuilder.buildFullReport(lines, parsed, true);
                HasteLogClient.UploadResult r = hasteLogClient.upload(content);

                if (r.success) {
                    getLogger().info("[MCSL] Crash log auto-uploaded: " + r.url);
                    if (mcslConfig.isNotifyOpsOnCrash()) {
                        for (Player op : Bukkit.getOnlinePlayers()) {
                            if (op.isOp()) {
                                op.sendMessage(ChatUtil.color(mcslConfig.getPrefix()
                                        + "&cCrash detected! Log uploaded: &b" + r.url));
                            }
                        }
                    }
                } else {
                    getLogger().warning("[MCSL] Crash upload failed: " + r.errorMessage);
                }
            } catch (Exception e) {
                System.err.println("[MCSL] Shutdown hook error: " + e.getMessage());
            }
        }, "MCSL-CrashHook"));
    }

    /**
     * Triggered once on plugin enable if upload-on-start is enabled.
     * Reads the latest log and uploads a diagnostic report to HasteLog.
     */
    private void doStartupUpload() {
        try {
            // Uploads no matter how many errors these 200 lines contain; the parse result only
            // feeds the report, and the report flag is false where the crash hook passes true.
            List<String> lines = logReader.readLatestLog(200);
            if (lines.isEmpty()) return;

            LogParser.ParseResult parsed = logParser.parse(lines);
            String content = reportBuilder.buildFullReport(lines, parsed, false);
            HasteLogClient.UploadResult r = hasteLogClient.upload(content);

            if (r.success) {
                getLogger().info("[MCSL] Startup diagnostic uploaded: " + r.url);
            } else {
                getLogger().warning("[MCSL] Startup upload failed: " + r.errorMessage);
            }
        } catch (Exception e) {
            // Catching here logs the failure with its stack trace, so nothing escapes into the
            // scheduler task.
            getLogger().log(Level.WARNING, "[MCSL] Startup upload error", e);
        }
    }
}
