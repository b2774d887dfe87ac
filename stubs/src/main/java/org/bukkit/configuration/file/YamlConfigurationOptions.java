// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {

    String  header;
    boolean copyDefaults;

    public YamlConfigurationOptions header(String header)         { this.header = header; return this; }
    public YamlConfigurationOptions copyDefaults(boolean value)   { this.copyDefaults = value; return this; }
}
