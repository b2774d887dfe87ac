/*
 * Reads the server's name and version strings from Bukkit; only getMinecraftVersion changes them,
 * keeping the Bukkit version up to its first dash, or all of it when there is none.
 */
package com.quabevan.util;

import org.bukkit.Bukkit;

/**
 * Server software and version strings.
 */
public final class VersionUtil {

    private VersionUtil() {}

    public static String getServerSoftware() {
        return Bukkit.getName();
    }

    /** "1.20.4-R0.1-SNAPSHOT" gives "1.20.4". */
    public static String getMinecraftVersion() {
        String v = Bukkit.getBukkitVersion();
        int dash = v.indexOf('-');
        return dash < 0 ? v : v.substring(0, dash);
    }

    public static String getFullVersionString() {
        return Bukkit.getVersion();
    }
}
