/*
 * Keeps per-world pools of pre-found safe teleport locations: one general queue per world and one
 * queue per biome, filled in the background by a SafeLocationFinder and saved to cache.yml in the
 * plugin data folder. initWorldCache sets up a world's maps and starts refillWorld. refillWorld
 * asks the finder for one location at a time and calls itself again from the completion callback,
 * until the general queue holds 10 and each eligible biome queue holds 3. getAndRefill serves the
 * head of a queue and puts it back at the tail until it has been served 10 times, then drops it
 * and restarts the refill chain.
 */
package com.privara.teleport;

import com.privara.RTPPlugin;
import com.privara.config.RTPConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class LocationCacheManager {
    private final RTPPlugin plugin;
    private final SafeLocationFinder finder;
    /**
     * World name to general queue. The queues are concurrent because finder callbacks add to them
     * while command handling polls them.
     */
    private final Map<String, Queue<Location>> generalCache = new ConcurrentHashMap<>();
    /**
     * World name to biome to queue. Biome queues are created lazily in refillWorld, with a target
     * size of 3 each.
     */
    private final Map<String, Map<Biome, Queue<Location>>> biomeCache = new ConcurrentHashMap<>();
    /**
     * Holds biomes whose search returned null. refillWorld skips them, and nothing here clears
     * entries, so a biome is not searched again while this manager lives.
     */
    private final Map<String, Set<Biome>> failedBiomes = new ConcurrentHashMap<>();
    
    /**
     * True while a finder search for that world is pending. refillWorld returns at once when it is
     * set.
     */
    private final Map<String, Boolean> isRefilling = new ConcurrentHashMap<>();
    
    // Wear-based reuse tracker (limit 10 times per location)
    private final Map<Location, Integer> locationUsageTracker = new ConcurrentHashMap<>();

    public LocationCacheManager(RTPPlugin plugin) {
        this.plugin = plugin;
        this.finder = new SafeLocationFinder(plugin);
    }

    public void startPreGeneration() {
        // Runs on the async scheduler, so walking every world and starting the first searches does
        // not hold up the calling thread.
        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            for (World world : Bukkit.getWorlds()) {
                initWorldCache(world);
            }
        });
    }

    /**
     * Disabled worlds get no maps, so getAndRefill returns null for them. computeIfAbsent keeps
     * queues that loadCache already filled. Resetting the flag to false makes sure the first
     * refillWorld call is not blocked.
     */
    public void initWorldCache(World world) {
        RTPConfig.WorldSettings settings = plugin.getRtpConfig().getWorldSettings(world);
        if (!settings.isEnabled()) return;

        String worldName = world.getName();
        generalCache.computeIfAbsent(worldName, k -> new ConcurrentLinkedQueue<>());
        biomeCache.computeIfAbsent(worldName, k -> new ConcurrentHashMap<>());
        failedBiomes.computeIfAbsent(worldName, k -> ConcurrentHashMap.newKeySet());
        isRefilling.put(worldName, false);

        plugin.getLogger().log(Level.INFO, "Starting background safe location pre-generation for world: " + worldName);
        refillWorld(world);
    }

    /**
     * A non-null biome reads only that biome's queue, with no fallback to the general one. A
     * missing or empty queue gives null, and the caller then does a live search. Re-adding the
     * polled location at the tail makes calls cycle through the pool, so with 10 entries each is
     * served once before any repeats.
     */
    public Location getAndRefill(World world, Biome targetBiome) {
        String worldName = world.getName();
        Location loc = null;
        Queue<Location> queue = null;

        if (targetBiome != null) {
            Map<Biome, Queue<Location>> bMap = biomeCache.get(worldName);
            if (bMap != null) {
                queue = bMap.get(targetBiome);
            }
        } else {
            queue = generalCache.get(worldName);
        }

        if (queue != null) {
            loc = queue.poll();
            if (loc != null) {
                // Counts serves per location. The first serve gives 1. On the 9th serve the count
                // is 9, which is below 10, so it is re-added. On the 10th serve the count is 10,
                // so it is dropped, and each location is handed out 10 times in total.
                int usage = locationUsageTracker.getOrDefault(loc, 0) + 1;
                if (usage < 10) {
                    locationUsageTracker.put(loc, usage);
                    queue.add(loc);
                    plugin.getLogger().log(Level.INFO, "Location " + loc.getX() + ", " + loc.getZ() + " has been used " + usage + "/10 times. Recycling it back into cache.");
                } else {
                    locationUsageTracker.remove(loc);
                    plugin.getLogger().log(Level.INFO, "Location " + loc.getX() + ", " + loc.getZ() + " has been used 10/10 times. Discarding it and triggering cache refill.");
                    // Trigger background cache search to fill up pool
                    plugin.getServer().getAsyncScheduler().runNow(plugin, task -> refillWorld(world));
                }
                // Only the queues are written, not the usage counts, so counts start from zero
                // after a reload.
                saveCache();
            }
        }
        return loc;
    }

    /**
     * Each call starts at most one search and then returns; the callback clears the flag and calls
     * again, so searches run one after another until every target is met. The general queue is
     * topped up first, and biomes only once it holds 10.
     */
    private synchronized void refillWorld(World world) {
        String worldName = world.getName();
        if (Boolean.TRUE.equals(isRefilling.get(worldName))) return;

        RTPConfig config = plugin.getRtpConfig();
        RTPConfig.WorldSettings settings = config.getWorldSettings(world);
        if (!settings.isEnabled()) return;

        Queue<Location> genQueue = generalCache.get(worldName);
        // A null queue means the world was never set up, and the code goes on to the biome
        // section.
        if (genQueue != null && genQueue.size() < 10) {
            isRefilling.put(worldName, true);
            
            Location center = getCenter(world, settings);
            finder.find(world, center, settings).thenAccept(loc -> {
                // The flag must be cleared before the recursive call, or that call would see it
                // set and the chain would stop.
                isRefilling.put(worldName, false);
                if (loc != null) {
                    genQueue.add(loc);
                    saveCache();
                    plugin.getLogger().log(Level.FINE, "Pre-generated general location for " + worldName + " (" + genQueue.size() + "/10)");
                }
                refillWorld(world);
            }).exceptionally(ex -> {
                isRefilling.put(worldName, false);
                refillWorld(world);
                return null;
            });
            return;
        }

        Map<Biome, Queue<Location>> bMap = biomeCache.get(worldName);
        Set<Biome> failed = failedBiomes.get(worldName);
        if (bMap != null && failed != null) {
            for (Biome biome : Biome.values()) {
                // A blacklist entry matches either the lower-cased namespaced key (for example
                // "minecraft:desert") or the lower-cased enum name (for example "desert").
                String biomeKey = biome.getKey().toString().toLowerCase();
                String biomeName = biome.name().toLowerCase();
                
                if (config.getBlacklistBiomes().contains(biomeKey) || config.getBlacklistBiomes().contains(biomeName)) {
                    continue;
                }

                if (failed.contains(biome)) {
                    continue;
                }

                Queue<Location> bQueue = bMap.computeIfAbsent(biome, k -> new ConcurrentLinkedQueue<>());
                // Returning right after starting one biome search keeps a single search pending
                // per world.
                if (bQueue.size() < 3) {
                    isRefilling.put(worldName, true);

                    Location center = getCenter(world, settings);
                    finder.find(world, center, settings, biome).thenAccept(loc -> {
                        isRefilling.put(worldName, false);
                        if (loc != null) {
                            bQueue.add(loc);
                            saveCache();
                            plugin.getLogger().log(Level.FINE, "Pre-generated biome location (" + biomeName + ") for " + worldName + " (" + bQueue.size() + "/3)");
                        } else {
                            // Only a null result marks the biome as failed. An exception goes
                            // through exceptionally instead, which retries the same biome.
                            failed.add(biome);
                            plugin.getLogger().log(Level.INFO, "Skipping pre-generation for biome: " + biomeName + " in world: " + worldName + " (no safe location found).");
                        }
                        refillWorld(world);
                    }).exceptionally(ex -> {
                        isRefilling.put(worldName, false);
                        refillWorld(world);
                        return null;
                    });
                    return;
                }
            }
        }
    }

    private Location getCenter(World world, RTPConfig.WorldSettings settings) {
        // Only "coordinates" (in any case) uses the configured X/Z with y 0. Every other value,
        // "player" included, falls back to world spawn, because no player is present during
        // background generation.
        if (settings.getCenterType().equalsIgnoreCase("coordinates")) {
            return new Location(world, settings.getCenterX(), 0, settings.getCenterZ());
        } else {
            return world.getSpawnLocation();
        }
    }

    /**
     * Synchronized because it is called from finder callbacks and from serving threads alike. A
     * fresh YAML is built each time, so the file is fully replaced. Paths are
     * worlds.<world>.general and worlds.<world>.biomes.<enum name>, and empty queues are left out.
     * Queues are copied into lists because Location is stored as a serializable list element.
     */
    public synchronized void saveCache() {
        File file = new File(plugin.getDataFolder(), "cache.yml");
        YamlConfiguration yaml = new YamlConfiguration();

        for (Map.Entry<String, Queue<Location>> entry : generalCache.entrySet()) {
            String worldName = entry.getKey();
            Queue<Location> queue = entry.getValue();
            if (!queue.isEmpty()) {
                yaml.set("worlds." + worldName + ".general", new ArrayList<>(queue));
            }
        }

        for (Map.Entry<String, Map<Biome, Queue<Location>>> worldEntry : biomeCache.entrySet()) {
            String worldName = worldEntry.getKey();
            Map<Biome, Queue<Location>> bMap = worldEntry.getValue();
            for (Map.Entry<Biome, Queue<Location>> biomeEntry : bMap.entrySet()) {
                Biome biome = biomeEntry.getKey();
                Queue<Location> queue = biomeEntry.getValue();
                if (!queue.isEmpty()) {
                    yaml.set("worlds." + worldName + ".biomes." + biome.name(), new ArrayList<>(queue));
                }
            }
        }

        try {
            yaml.save(file);
            plugin.getLogger().log(Level.INFO, "Safe locations cache saved successfully.");
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save safe locations cache.", e);
        }
    }

    /**
     * Appends to any queue that already exists instead of replacing it. List elements that did not
     * deserialize as Location are skipped.
     */
    public void loadCache() {
        File file = new File(plugin.getDataFolder(), "cache.yml");
        if (!file.exists()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection worldsSec = yaml.getConfigurationSection("worlds");
        if (worldsSec == null) return;

        for (String worldName : worldsSec.getKeys(false)) {
            List<?> genList = yaml.getList("worlds." + worldName + ".general");
            if (genList != null) {
                Queue<Location> queue = generalCache.computeIfAbsent(worldName, k -> new ConcurrentLinkedQueue<>());
                for (Object obj : genList) {
                    if (obj instanceof Location loc) queue.add(loc);
                }
            }

            ConfigurationSection biomesSec = yaml.getConfigurationSection("worlds." + worldName + ".biomes");
            if (biomesSec != null) {
                Map<Biome, Queue<Location>> bMap = biomeCache.computeIfAbsent(worldName, k -> new ConcurrentHashMap<>());
                for (String biomeName : biomesSec.getKeys(false)) {
                    try {
                        // Upper-casing reverses the enum name that saveCache wrote. Names not in
                        // the enum throw IllegalArgumentException, and the catch drops them.
                        Biome biome = Biome.valueOf(biomeName.toUpperCase());
                        List<?> biomeList = yaml.getList("worlds." + worldName + ".biomes." + biomeName);
                        if (biomeList != null) {
                            Queue<Location> queue = bMap.computeIfAbsent(biome, k -> new ConcurrentLinkedQueue<>());
                            for (Object obj : biomeList) {
                                if (obj instanceof Location loc) queue.add(loc);
                            }
                        }
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }
        plugin.getLogger().log(Level.INFO, "Safe locations cache loaded successfully.");
    }
}
