// Stand-in for Fabric Loader's API, not Fabric itself: only what MCSL's ServerInfoCollector
// calls. It lists the mods of the server folder's mods/*.jar from their fabric.mod.json.
package net.fabricmc.loader.api;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;
import stubs.StandInServer;

public final class FabricLoader {

    public static FabricLoader getInstance() { return new FabricLoader(); }

    public Collection<ModContainer> getAllMods() throws Exception {
        List<ModContainer> mods = new ArrayList<>();
        File[] jars = new File(((StandInServer) Bukkit.getServer()).root, "mods")
                .listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                ZipEntry entry = zip.getEntry("fabric.mod.json");
                if (entry == null) continue;
                try (InputStream in = zip.getInputStream(entry)) {
                    mods.add(new ModContainer(new Yaml().<Map<String, Object>>load(in)));
                }
            }
        }
        return mods;
    }

    /** A loaded mod. */
    public static final class ModContainer {
        private final ModMetadata metadata;

        ModContainer(Map<String, Object> json) { this.metadata = new ModMetadata(json); }

        public ModMetadata getMetadata() { return metadata; }
    }

    /** A mod's id, name and version, as its fabric.mod.json gives them. */
    public static final class ModMetadata {
        private final Map<String, Object> json;

        ModMetadata(Map<String, Object> json) { this.json = json; }

        public String getId()      { return String.valueOf(json.get("id")); }
        public String getName()    { return String.valueOf(json.get("name")); }
        public String getVersion() { return String.valueOf(json.get("version")); }
    }
}
