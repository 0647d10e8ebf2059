// Stand-in for the Minecraft server (Paper / Folia) in stubs/: worlds, players, plug-ins, events and
// schedulers in memory, just enough for PrivaRa's own code to run; not the real server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    // After stop, new tasks are dropped.
    private final ExecutorService workers = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<>(), daemon("worker"), new ThreadPoolExecutor.DiscardPolicy());
    private final ExecutorService regionThread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), daemon("region"), new ThreadPoolExecutor.DiscardPolicy());
    private final ScheduledThreadPoolExecutor ticks = new ScheduledThreadPoolExecutor(1, daemon("entity"),
            new ThreadPoolExecutor.DiscardPolicy());
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(workers);
    /**
     * All region tasks share this single thread and run one after another, unlike Folia, which can
     * tick separate regions on separate threads at once.
     */
    private final RegionScheduler regionScheduler = new RegionScheduler(regionThread);

    /** Plug-in data folders go under root/plugins/. */
    public Server(File root) {
        this.root = root;
        // Each new Server replaces the static server here, whereas Bukkit.setServer throws when a
        // server is already set.
        Bukkit.server = this;
    }

    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public World createWorld(String name) {
        World world = new World(name);
        worlds.add(world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    /** Loads the plug-in that plugin.yml on the class path names, then enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> declared = new HashMap<>();
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> declared.put(command, new PluginCommand()));
        commands.putAll(declared);
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), declared);
        pluginManager.addPlugin(name, plugin);
        enabled.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** A player joins at the first world's spawn. */
    public Player join(String name, String... permissions) {
        Player player = new Player(name, worlds.get(0).getSpawnLocation(), new EntityScheduler(ticks), permissions);
        players.put(player.getUniqueId(), player);
        return player;
    }

    public void quit(Player player) {
        players.remove(player.getUniqueId());
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.leave();
    }

    /** Runs a typed command line, without its slash, as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** The completions of a partly typed command line, without its slash. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Every player leaves, the plug-ins are disabled and the threads stop. */
    public void stop() throws InterruptedException {
        players.values().forEach(this::quit);
        enabled.forEach(JavaPlugin::onDisable);
        for (ExecutorService threads : List.of(workers, regionThread, ticks)) {
            threads.shutdownNow();
            threads.awaitTermination(10, TimeUnit.SECONDS);
        }
    }
}
