// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

/** A command named in a plugin's plugin.yml, run by its executor. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter    tabCompleter;

    public void setExecutor(CommandExecutor executor)       { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter)  { this.tabCompleter = tabCompleter; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return tabCompleter == null ? Collections.<String>emptyList()
                : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
