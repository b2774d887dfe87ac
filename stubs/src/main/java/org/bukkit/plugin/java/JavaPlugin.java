// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin loaded from a jar (or a classes folder): its data folder, its
 * config.yml with the jar's config.yml as defaults, and its commands.
 */
public abstract class JavaPlugin implements Plugin {

    private Server                server;
    private PluginDescriptionFile description;
    private File                  dataFolder;
    private URLClassLoader        loader;
    private Logger                logger;
    private FileConfiguration     config;
    private boolean               enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called once by the server that loaded this plugin. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
                           URLClassLoader loader, Logger logger) {
        this.server      = server;
        this.description = description;
        this.dataFolder  = dataFolder;
        this.loader      = loader;
        this.logger      = logger;
        for (String name : description.getCommands()) commands.put(name, new PluginCommand());
    }

    public void onEnable()  {}
    public void onDisable() {}

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final String getName()                          { return description.getName(); }
    @Override public final File getDataFolder()                      { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription()    { return description; }
    @Override public final Logger getLogger()                        { return logger; }
    @Override public final boolean isEnabled()                       { return enabled; }
    public final Server getServer()                                  { return server; }
    /**
     * Looks up the exact plugin.yml key only, with no lowercasing, aliases or "plugin:name" form,
     * all of which Bukkit's getCommand accepts.
     */
    public PluginCommand getCommand(String name)                     { return commands.get(name); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL resource = loader.findResource("config.yml");
        // Without a config.yml in the jar this returns silently, where Bukkit's saveDefaultConfig
        // throws IllegalArgumentException.
        if (file.exists() || resource == null) return;
        dataFolder.mkdirs();
        try (InputStream in = resource.openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        URL resource = loader.findResource("config.yml");
        if (resource == null) return;
        try (InputStreamReader in = new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8)) {
            config.setDefaults(YamlConfiguration.loadConfiguration(in));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not read the default config.yml", e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}
