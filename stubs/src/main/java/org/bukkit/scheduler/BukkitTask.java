// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.scheduler;

/** A scheduled task; nothing in MCSL or bStats asks anything of it. */
public interface BukkitTask {
}
