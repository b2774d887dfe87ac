// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String name);
    Spigot spigot();

    abstract class Spigot {
        public abstract void sendMessage(BaseComponent... components);
    }
}
