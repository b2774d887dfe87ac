// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any server already set, unlike Bukkit, whose setServer throws
     * UnsupportedOperationException once one is set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static Server getServer()                          { return server; }
    public static String getName()                            { return server.getName(); }
    public static String getVersion()                         { return server.getVersion(); }
    public static String getBukkitVersion()                   { return server.getBukkitVersion(); }
    public static boolean getOnlineMode()                     { return server.getOnlineMode(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler()              { return server.getScheduler(); }
    public static PluginManager getPluginManager()            { return server.getPluginManager(); }
}
