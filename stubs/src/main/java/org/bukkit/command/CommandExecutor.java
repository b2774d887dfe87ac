// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
