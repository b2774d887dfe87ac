// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin[] getPlugins();
}
