// Stand-in for the Bukkit/Spigot server API: only what MCSL and bStats call. Not Bukkit itself.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/** A plugin's plugin.yml: main, name, version, author/authors, commands. */
public final class PluginDescriptionFile {

    private final Map<String, Object> yml;

    public PluginDescriptionFile(InputStream in) {
        this.yml = new Yaml().load(in);
    }

    /**
     * A missing key yields the text "null" here; Bukkit rejects a plugin.yml that lacks name, main
     * or version.
     */
    public String getName()    { return String.valueOf(yml.get("name")); }
    public String getMain()    { return String.valueOf(yml.get("main")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) authors.add(String.valueOf(yml.get("author")));
        if (yml.get("authors") != null) authors.addAll((List<String>) yml.get("authors"));
        return authors;
    }

    @SuppressWarnings("unchecked")
    public Set<String> getCommands() {
        Map<String, Object> commands = (Map<String, Object>) yml.get("commands");
        return commands == null ? Collections.<String>emptySet() : commands.keySet();
    }
}
