// Stand-in for a Spigot server, not a Minecraft server: no worlds, no players, no network.
// It loads plugins/*.jar (and any plugin jar or classes folder named as an argument),
// enables them, and runs the console lines typed on standard input.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    /** The server folder: server.properties, logs/, crash-reports/, plugins/, mods/. */
    public final File root;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    private final ExecutorService async      = Executors.newCachedThreadPool();

    /** The console: every permission; colour codes stripped from what it is sent. */
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message)  { out.println(ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public Spigot spigot() {
            return new Spigot() {
                @Override public void sendMessage(BaseComponent... components) {
                    out.println(ChatColor.stripColor(BaseComponent.toPlainText(components)));
                }
            };
        }
    };

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out  = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(".").getAbsoluteFile(), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.load(jar);
        for (String path : args) server.load(new File(path));
        server.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Loads the plugin in a jar or classes folder from its plugin.yml, and enables it. */
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(new File(root, "plugins"), description.getName()),
                loader, logger(description.getName()));
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getName(), t);
            plugin.setEnabled(false);
        }
        return plugin;
    }

    /** Runs console lines until "stop" or the end of input, then stops. */
    public void console(BufferedReader in) throws IOException, InterruptedException {
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) line(line);
        stop();
    }

    /** Runs one console line as a command, or prints its tab completions where it ends in a Tab. */
    public void line(String line) {
        if (line.trim().isEmpty()) return;
        boolean tab = line.endsWith("\t");
        // The first word is matched to plugin.yml names case-sensitively, unlike Bukkit, which
        // lowercases the typed label.
        String[] words = line.replace("\t", "").split(" ", tab ? -1 : 0);
        String[] args  = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = null;
        for (JavaPlugin p : plugins) {
            // When two enabled plugins declare the same name, the later-loaded one wins; Bukkit
            // keeps the first and reaches the others only by a plugin-prefixed name.
            if (p.isEnabled() && p.getCommand(words[0]) != null) command = p.getCommand(words[0]);
        }
        if (command == null) {
            out.println("Unknown command: " + words[0]);
            return;
        }
        try {
            if (tab) out.println(String.join(" ", command.tabComplete(console, words[0], args)));
            else command.execute(console, words[0], args);
        } catch (Throwable t) {
            t.printStackTrace(out);
        }
    }

    /** Lets running tasks finish, then disables every plugin. */
    public void stop() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
        mainThread.shutdown();
        mainThread.awaitTermination(1, TimeUnit.MINUTES);
        // Plugins are disabled only after both executors finish or a minute each has passed,
        // whereas Bukkit disables them first and cancels their pending tasks.
        for (JavaPlugin p : plugins) p.setEnabled(false);
    }

    private Logger logger(String name) {
        Logger logger = new Logger(name, null) {};
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                out.println("[" + r.getLevel() + "] [" + name + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    // ── Server ───────────────────────────────────────────────────

    @Override public String getName()                                 { return "StandIn"; }
    /**
     * Fixed strings, so VersionUtil.getMinecraftVersion reports 1.20.4, the Bukkit version cut at
     * its first dash.
     */
    @Override public String getVersion()                              { return "StandIn 1.0 (MC: 1.20.4)"; }
    @Override public String getBukkitVersion()                        { return "1.20.4-R0.1-SNAPSHOT"; }
    @Override public boolean getOnlineMode()                          { return true; }
    @Override public Collection<? extends Player> getOnlinePlayers()  { return Collections.emptyList(); }
    @Override public BukkitScheduler getScheduler()                   { return this; }
    @Override public PluginManager getPluginManager()                 { return this; }
    @Override public Plugin[] getPlugins()                            { return plugins.toArray(new Plugin[0]); }

    // ── Scheduler: one main thread, and a pool for asynchronous tasks ──

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Runs as soon as this single thread is free rather than on the next server tick, and the
        // plugin argument is ignored, so a disabled plugin can still schedule work, which Bukkit
        // refuses.
        mainThread.execute(task);
        return new BukkitTask() {};
    }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(task);
        return new BukkitTask() {};
    }
}
