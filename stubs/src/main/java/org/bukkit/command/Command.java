// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.command;

/** A command; MCSL asks nothing of it. */
public abstract class Command {
}
