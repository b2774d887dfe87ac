/*
 * Exposes plugin settings as typed getters that read the plugin's current configuration on every
 * call and fall back to a hard-coded default when a key is absent. API URL and key come from
 * Constants instead of the file. set writes one value back, coercing it to the type of the value
 * already stored, then saves the file. reload rereads the file, and because nothing is cached
 * here, getters called afterwards see the new values.
 */
package com.quabevan.config;

import com.quabevan.Constants;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wraps FileConfiguration and exposes typed accessors for all MCSL settings.
 * API values come from Constants and are read-only.
 */
public class MCSLConfig {

    /**
     * Only the plugin is kept, not its FileConfiguration, so each lookup goes through getConfig
     * and picks up whatever configuration object the last reload produced.
     */
    private final JavaPlugin plugin;

    public MCSLConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // ── API ──────────────────────────────────────────────────────────────

    public String getApiUrl()  { return Constants.apiUrl(); }
    public String getApiKey()  { return Constants.apiKey(); }
    /**
     * Unlike the URL and key, the timeout is read from the file, defaulting to 10000 ms.
     */
    public int    getApiTimeoutMs() { return cfg().getInt("api.timeout-ms", 10_000); }

    // ── Redaction ────────────────────────────────────────────────────────

    public boolean      isRedactionEnabled()      { return cfg().getBoolean("redaction.enabled", true); }
    public boolean      isRedactPlayerIps()       { return cfg().getBoolean("redaction.redact-player-ips", true); }
    public boolean      isRedactServerIp()        { return cfg().getBoolean("redaction.redact-server-ip", false); }
    public boolean      isRedactApiKeys()         { return cfg().getBoolean("redaction.redact-api-keys", true); }
    public List<String> getCustomRedactPatterns() {
        // Bukkit returns an empty list when the key is missing, so callers get no custom patterns
        // rather than null.
        return cfg().getStringList("redaction.custom-patterns");
    }

    // ── Upload ───────────────────────────────────────────────────────────

    public int     getDefaultUploadLines()        { return cfg().getInt("upload.default-lines", 500); }
    public boolean isIncludeServerInfoHeader()    { return cfg().getBoolean("upload.include-server-info-header", true); }
    public boolean isIncludePluginList()          { return cfg().getBoolean("upload.include-plugin-list", true); }
    public boolean isIncludeModList()             { return cfg().getBoolean("upload.include-mod-list", true); }
    public boolean isUploadAsync()                { return cfg().getBoolean("upload.async", true); }

    // ── Auto-upload ──────────────────────────────────────────────────────

    public boolean isUploadOnCrash()            { return cfg().getBoolean("auto.upload-on-crash", true); }
    public boolean isUploadOnStart()            { return cfg().getBoolean("auto.upload-on-start", false); }
    public boolean isNotifyOpsOnCrash()         { return cfg().getBoolean("auto.notify-ops-on-crash-upload", true); }

    // ── Share ────────────────────────────────────────────────────────────

    public boolean isShareIncludeServerIp()        { return cfg().getBoolean("share.include-server-ip", false); }
    public boolean isShareIncludePort()            { return cfg().getBoolean("share.include-port", true); }
    public boolean isShareIncludePlayerCount()     { return cfg().getBoolean("share.include-player-count", true); }
    public boolean isShareIncludePerformance()     { return cfg().getBoolean("share.include-performance", true); }

    // ── Messages ─────────────────────────────────────────────────────────

    public String getPrefix() {
        // The default prefix is returned as written, with its ampersand colour codes untranslated.
        return cfg().getString("messages.prefix", "&8[&bMCSL&8]&r ");
    }

    // ── Reload ────────────────────────────────────────────────────────────

    public void reload() {
        // No extra refresh is needed after this, since every getter fetches the configuration
        // afresh.
        plugin.reloadConfig();
    }

    /**
     * Sets a configuration value by dot-notation key.
     * Returns false for unknown keys, API keys, or unparsable integers.
     */
    public boolean set(String key, String value) {
        // Checked before the existence test and case-insensitively, so "API.KEY" is refused too.
        if (key.equalsIgnoreCase("api.url") || key.equalsIgnoreCase("api.key")) {
            // API settings come from Constants and cannot be changed here.
            return false;
        }
        FileConfiguration cfg = cfg();
        // Only keys already present can be set; a misspelled key returns false and nothing is
        // created or saved.
        if (!cfg.contains(key)) return false;

        Object existing = cfg.get(key);
        // The stored value's type picks the parser: parseBoolean gives true only for "true" in any
        // case, so "yes" is stored as false and the method still returns true.
        if (existing instanceof Boolean) {
            cfg.set(key, Boolean.parseBoolean(value));
        } else if (existing instanceof Integer) {
            // "500" is stored as the integer 500; "5x0" returns false and leaves the file
            // unchanged.
            try { cfg.set(key, Integer.parseInt(value)); }
            catch (NumberFormatException e) { return false; }
        } else {
            // Values of any other type, such as strings, doubles or lists, are replaced by the raw
            // string.
            cfg.set(key, value);
        }
        // Saving runs only after a successful write, so rejected input never touches the file.
        plugin.saveConfig();
        return true;
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }
}
