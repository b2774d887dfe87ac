/*
 * Gathers a snapshot of a running Bukkit-based server for reporting: server.properties values,
 * heap memory, tick rates, uptime, and plugin and mod lists. Each property getter rereads
 * server.properties from the server root through readServerProperty and falls back to a fixed
 * default when the file, the key or the read is missing. Memory and uptime come from the JVM
 * management beans, while players and plugins come from the static Bukkit API. Tick rates and
 * Forge or Fabric mods are reached by reflection, so absent classes or members give defaults or
 * empty lists instead of exceptions.
 */
package com.quabevan.server;

import com.quabevan.config.MCSLConfig;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Collects server metadata: plugin list, server properties, memory usage,
 * TPS (Spigot/Paper), and uptime.
 */
public class ServerInfoCollector {

    /**
     * Only getServerIp reads this, to check the two redaction flags.
     */
    private final MCSLConfig config;
    /**
     * Directory where server.properties is looked for.
     */
    private final File       serverRoot;

    public ServerInfoCollector(MCSLConfig config, File serverRoot) {
        this.config     = config;
        this.serverRoot = serverRoot;
    }

    // ── Server properties ─────────────────────────────────────────

    public String getServerName() {
        return readServerProperty("server-name", "Minecraft Server");
    }

    public String getServerIp() {
        // Redaction needs both flags to be true; if either is off, the real value is returned.
        if (config.isRedactServerIp() && config.isRedactionEnabled()) return "[REDACTED]";
        String raw = readServerProperty("server-ip", "");
        // An empty value, from a missing key or a blank "server-ip=", means the server binds every
        // interface, so descriptive text replaces it.
        return raw.isEmpty() ? "0.0.0.0 (all interfaces)" : raw;
    }

    public String getServerPort() {
        return readServerProperty("server-port", "25565");
    }

    public String getMotd() {
        return readServerProperty("motd", "A Minecraft Server");
    }

    public boolean isOnlineMode() {
        // Only a case-insensitive "true" counts, so "TRUE" gives true and "yes" gives false; a
        // missing key defaults to true.
        return "true".equalsIgnoreCase(readServerProperty("online-mode", "true"));
    }

    public String getMaxPlayers() {
        return readServerProperty("max-players", "20");
    }

    public String getGameMode() {
        return readServerProperty("gamemode", "survival");
    }

    public String getDifficulty() {
        return readServerProperty("difficulty", "easy");
    }

    // ── Player count ──────────────────────────────────────────────

    public int getOnlinePlayerCount() {
        return Bukkit.getOnlinePlayers().size();
    }

    // ── Memory ────────────────────────────────────────────────────

    public String getMemoryUsage() {
        // Each getHeapMemoryUsage call takes its own sample, so the three figures may come from
        // slightly different moments.
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        // Integer division by 1_048_576 (2^20) truncates to whole MiB, so 1,572,864 bytes shows as
        // 1. An undefined max of -1 becomes 0.
        long used  = mem.getHeapMemoryUsage().getUsed()  / 1_048_576;
        long max   = mem.getHeapMemoryUsage().getMax()   / 1_048_576;
        long commit = mem.getHeapMemoryUsage().getCommitted() / 1_048_576;
        return used + "MB used / " + max + "MB max (committed: " + commit + "MB)";
    }

    // ── TPS (Spigot / Paper) ──────────────────────────────────────

    /**
     * Returns a 3-element array [1-min, 5-min, 15-min] tick rates.
     * Uses reflection so we don't hard-depend on a specific server API version.
     */
    public double[] getTickRate() {
        try {
            // The underlying server instance exposes a recentTps field
            Object server = Bukkit.getServer().getClass()
                    .getMethod("getServer").invoke(Bukkit.getServer());
            return (double[]) server.getClass()
                    .getField("recentTps").get(server);
        } catch (Exception ignored) {
            // Any failure, such as a missing method or field or a failed cast, lands here. Callers
            // cannot distinguish this assumed value from a measured one.
            return new double[]{20.0, 20.0, 20.0}; // Assume ideal if unavailable
        }
    }

    // ── Uptime ────────────────────────────────────────────────────

    public String getUptimeString() {
        long uptimeMs = ManagementFactory
                .getRuntimeMXBean().getUptime();
        // Worked example: 3,723,500 ms gives 1 hour. The remainder of 123,500 gives 2 minutes, and
        // 3,500 % 60,000 / 1,000 gives 3 seconds, so the result is "1h 2m 3s". Hours are never
        // rolled into days.
        long hours   = uptimeMs / 3_600_000;
        long minutes = (uptimeMs % 3_600_000) / 60_000;
        long seconds = (uptimeMs %    60_000) / 1_000;
        return String.format("%dh %dm %ds", hours, minutes, seconds);
    }

    // ── Plugin list ───────────────────────────────────────────────

    /** Immutable snapshot of a single plugin. */
    public static final class PluginInfo {
        public final String name;
        public final String version;
        public final boolean enabled;
        public final String authors;

        /**
         * Copies the values at construction, so later enable or disable changes are not reflected.
         * A null or empty author list becomes "Unknown", and several authors are joined with ", ".
         */
        PluginInfo(Plugin p) {
            this.name    = p.getName();
            this.version = p.getDescription().getVersion();
            this.enabled = p.isEnabled();
            List<String> a = p.getDescription().getAuthors();
            this.authors = (a == null || a.isEmpty()) ? "Unknown"
                    : String.join(", ", a);
        }

        public String statusIcon() { return enabled ? "[+]" : "[-]"; }
    }

    public List<PluginInfo> getPlugins() {
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        List<PluginInfo> list = new ArrayList<>(plugins.length);
        for (Plugin p : plugins) list.add(new PluginInfo(p));
        // Sort: enabled first, then alphabetical
        list.sort((a, b) -> {
            // Enabled plugins come before disabled ones, then names are compared
            // case-insensitively. For example, disabled "Alpha", enabled "zeta" and enabled "Beta"
            // sort as Beta, zeta, Alpha.
            if (a.enabled != b.enabled) return a.enabled ? -1 : 1;
            return a.name.compareToIgnoreCase(b.name);
        });
        return list;
    }

    public int getEnabledPluginCount() {
        // Counts straight from the plugin manager without building PluginInfo objects.
        int count = 0;
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            if (p.isEnabled()) count++;
        }
        return count;
    }

    // ── Mod list (Forge / Fabric via reflection) ──────────────────

    public static final class ModInfo {
        public final String id;
        public final String name;
        public final String version;

        ModInfo(String id, String name, String version) {
            this.id      = id;
            this.name    = name;
            this.version = version;
        }
    }

    /**
     * Attempts to collect mod information for Forge and Fabric servers.
     * Returns an empty list if neither is detected.
     * Uses reflection to avoid hard compile-time dependencies on loader APIs.
     */
    public List<ModInfo> getMods() {
        List<ModInfo> mods = new ArrayList<>();
        // Forge entries come first, then Fabric entries, with no de-duplication between them.
        mods.addAll(getForgeMods());
        mods.addAll(getFabricMods());
        return mods;
    }

    private List<ModInfo> getForgeMods() {
        List<ModInfo> mods = new ArrayList<>();

        // Older Forge exposes Loader.instance().getModList()
        try {
            // An exception at any step abandons the rest of this block. Mods added before the
            // failure stay in the list.
            Class<?> loaderClass = Class.forName("net.minecraftforge.fml.common.Loader");
            Object   loader      = loaderClass.getMethod("instance").invoke(null);
            List<?>  modList     = (List<?>) loaderClass.getMethod("getModList").invoke(loader);
            for (Object mod : modList) {
                String id   = (String) mod.getClass().getMethod("getModId").invoke(mod);
                String name = (String) mod.getClass().getMethod("getName").invoke(mod);
                String ver  = (String) mod.getClass().getMethod("getVersion").invoke(mod);
                mods.add(new ModInfo(id, name, ver));
            }
        } catch (Exception ignored) {}

        // Newer Forge uses ModList.get().getMods()
        try {
            // Runs whether or not the older path succeeded, so if both paths succeed the same mod
            // can appear twice.
            Class<?> modListClass = Class.forName("net.minecraftforge.fml.ModList");
            Object   modList      = modListClass.getMethod("get").invoke(null);
            List<?>  modInfos     = (List<?>) modListClass.getMethod("getMods").invoke(modList);
            for (Object mod : modInfos) {
                String id   = (String) mod.getClass().getMethod("getModId").invoke(mod);
                String name = (String) mod.getClass().getMethod("getDisplayName").invoke(mod);
                // The version is not cast to String, so it is converted with toString.
                String ver  = mod.getClass().getMethod("getVersion").invoke(mod).toString();
                mods.add(new ModInfo(id, name, ver));
            }
        } catch (Exception ignored) {}

        return mods;
    }

    private List<ModInfo> getFabricMods() {
        List<ModInfo> mods = new ArrayList<>();
        try {
            Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object   loader      = loaderClass.getMethod("getInstance").invoke(null);
            Collection<?> containers = (Collection<?>) loaderClass
                    .getMethod("getAllMods").invoke(loader);
            for (Object container : containers) {
                // Fabric keeps id, name and version on a metadata object, not on the container
                // itself.
                Object meta  = container.getClass().getMethod("getMetadata").invoke(container);
                String id    = (String) meta.getClass().getMethod("getId").invoke(meta);
                String name  = (String) meta.getClass().getMethod("getName").invoke(meta);
                // The version comes from toString for the same reason as the newer Forge path.
                String ver   = meta.getClass().getMethod("getVersion").invoke(meta).toString();
                mods.add(new ModInfo(id, name, ver));
            }
        } catch (Exception ignored) {}
        return mods;
    }

    // ── Private helpers ───────────────────────────────────────────

    private String readServerProperty(String key, String defaultValue) {
        // No caching: the file is opened and parsed again on every call.
        File props = new File(serverRoot, "server.properties");
        if (!props.exists()) return defaultValue;
        Properties p = new Properties();
        try (FileInputStream fis = new FileInputStream(props)) {
            p.load(fis);
            // The default applies only when the key is absent. A present but empty entry such as
            // "server-port=" returns "" rather than "25565".
            return p.getProperty(key, defaultValue);
        } catch (Exception ignored) {
            // Failures while opening or parsing the file give the default, not an exception.
            return defaultValue;
        }
    }
}
