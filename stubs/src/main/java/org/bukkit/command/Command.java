// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
