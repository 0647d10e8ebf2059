/*
 * Finds a safe standing spot for a random teleport and returns it through a CompletableFuture,
 * which completes with null when the search gives up or the biome lookup fails. find either starts
 * searching around the given center, or first locates the nearest target biome on the async
 * scheduler and searches around that point instead. Each findAttempt picks X/Z, loads the chunk
 * asynchronously and scans a grid of its columns on the region thread that owns it. A miss or
 * error schedules the next attempt on the async scheduler, so attempts run one after another and
 * all share one future. isSafeLocation judges each column against the config's biome and block
 * blacklists.
 */
package com.privara.teleport;

import com.privara.RTPPlugin;
import com.privara.config.RTPConfig;

import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public class SafeLocationFinder {

    private final RTPPlugin plugin;
    /**
     * One generator feeds both coordinate methods across every attempt, whichever thread an
     * attempt runs on.
     */
    private final Random random = new Random();

    public SafeLocationFinder(RTPPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Passing no biome means the ring search and the configured attempt limit are used.
     */
    public CompletableFuture<Location> find(World world, Location center, RTPConfig.WorldSettings settings) {
        return find(world, center, settings, null);
    }

    /**
     * Returns at once; the future is completed later, usually from another thread, so callers must
     * not block on it from a region thread that the scan needs.
     */
    public CompletableFuture<Location> find(World world, Location center, RTPConfig.WorldSettings settings, Biome targetBiome) {
        CompletableFuture<Location> result = new CompletableFuture<>();

        if (targetBiome != null) {
            plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
                try {
                    plugin.getLogger().info("Locating nearest biome " + targetBiome.name() + " within radius " + settings.getMaxRadius() + "...");
                    // A null result means no match inside the configured max radius, which
                    // triggers one wider retry with a fixed 15000-block radius.
                    Location biomeLoc = world.locateNearestBiome(center, targetBiome, settings.getMaxRadius());
                    if (biomeLoc == null) {
                        plugin.getLogger().info("Biome not found within world settings radius. Retrying with 15000 blocks radius...");
                        biomeLoc = world.locateNearestBiome(center, targetBiome, 15000);
                    }

                    if (biomeLoc != null) {
                        plugin.getLogger().info("Biome " + targetBiome.name() + " successfully located at: " + biomeLoc.getX() + ", " + biomeLoc.getZ() + ". Starting safety check attempts...");
                        // Attempts now center on the located biome point, not the caller's center.
                        findAttempt(world, biomeLoc, settings, 1, targetBiome, result);
                    } else {
                        plugin.getLogger().warning("Biome " + targetBiome.name() + " could not be located anywhere in the world border radius.");
                        result.complete(null);
                    }
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.SEVERE, "Error while executing locateNearestBiome:", t);
                    result.complete(null);
                }
            });
        } else {
            // The first attempt runs on the caller's thread; every later attempt is rescheduled on
            // the async scheduler.
            findAttempt(world, center, settings, 1, null, result);
        }
        return result;
    }

    private void findAttempt(World world, Location center, RTPConfig.WorldSettings settings, int attempt, Biome targetBiome, CompletableFuture<Location> result) {
        // Biome searches always get 100 attempts, whatever the config says. Attempts
        // 1..maxAttempts run; with a limit of 10, the eleventh call completes the future with
        // null.
        int maxAttempts = (targetBiome != null) ? 100 : plugin.getRtpConfig().getMaxAttempts();
        plugin.getLogger().info("RTP Attempt " + attempt + "/" + maxAttempts + " for biome " + (targetBiome != null ? targetBiome.name() : "ANY") + " in world " + world.getName());

        if (attempt > maxAttempts) {
            plugin.getLogger().info("RTP attempt limit reached. Completing with null.");
            result.complete(null);
            return;
        }

        // 1. Generate random X and Z coordinates
        double[] coords;
        if (targetBiome != null) {
            // Local search around the located biome, kept inside the world border like the ring search
            coords = generateRandomOffsets(center, 128.0);
            if (settings.isUseWorldBorder()) {
                WorldBorder border = world.getWorldBorder();
                // Keeps the point one block inside the border, as the ring search does; a border
                // of size 1000 centered at 0 gives inset 499, so X and Z are clamped to [-499,
                // 499].
                double inset = border.getSize() / 2.0 - 1;
                coords[0] = Math.max(border.getCenter().getX() - inset, Math.min(coords[0], border.getCenter().getX() + inset));
                coords[1] = Math.max(border.getCenter().getZ() - inset, Math.min(coords[1], border.getCenter().getZ() + inset));
            }
        } else {
            // Standard global random search
            coords = generateRandomCoordinates(world, center, settings);
        }
        double targetX = coords[0];
        double targetZ = coords[1];
        
        // The cast truncates toward zero and the shift floors to a chunk index, e.g. X=37.9
        // becomes 37 and then chunk 2, and X=-20.7 becomes -20 and then chunk -2.
        int chunkX = ((int) targetX) >> 4;
        int chunkZ = ((int) targetZ) >> 4;

        plugin.getLogger().info("Selected coordinates: X=" + targetX + ", Z=" + targetZ + " (Chunk X=" + chunkX + ", Z=" + chunkZ + ")");

        // 2. Request Chunk asynchronously
        try {
            plugin.getLogger().info("Requesting getChunkAtAsync...");
            // thenAccept runs on whichever thread completes the chunk future, so block reads are
            // handed to the region scheduler for that chunk instead of being done here.
            world.getChunkAtAsync(chunkX, chunkZ).thenAccept(chunk -> {
                plugin.getLogger().info("getChunkAtAsync completed for chunk " + chunkX + "," + chunkZ + ". Scheduling region task...");
                // Chunk has loaded; scan it on the thread owning its region
                Bukkit.getRegionScheduler().execute(plugin, world, chunkX, chunkZ, () -> {
                    plugin.getLogger().info("Region task executing on regional thread... Scanning chunk columns...");
                    try {
                        // 3. Inside the region task, scan the chunk to find a safe location
                        int startX = chunk.getX() << 4;
                        int startZ = chunk.getZ() << 4;
                        
                        // Scan every 4 blocks inside the chunk to speed up search (16 scans max per chunk)
                        for (int dx = 2; dx < 16; dx += 4) {
                            for (int dz = 2; dz < 16; dz += 4) {
                                int testX = startX + dx;
                                int testZ = startZ + dz;
                                
                                // Highest motion blocking block Y
                                int highestY = world.getHighestBlockYAt(testX, testZ, HeightMap.MOTION_BLOCKING);
                                Location targetLoc = new Location(world, testX + 0.5, highestY, testZ + 0.5);
                                
                                if (isSafeLocation(targetLoc, targetBiome)) {
                                    // X and Z already carry +0.5 to center the player in the
                                    // block; Y is raised only after the check, because the check
                                    // reads the support block itself.
                                    targetLoc.setY(highestY + 1); // Stand on top of the block
                                    plugin.getLogger().info("Safe location found in chunk at: " + targetLoc);
                                    result.complete(targetLoc);
                                    // Leaves only the region task, and no further attempt is
                                    // scheduled, so the future is completed exactly once on this
                                    // path.
                                    return;
                                }
                            }
                        }
                        
                        // If no safe location found inside this chunk, try next attempt
                        plugin.getLogger().info("No safe location found inside chunk " + chunkX + "," + chunkZ + ". Moving to next attempt...");
                        // The next attempt goes to the async scheduler instead of being called
                        // here, so the region thread is released before the next chunk load
                        // starts.
                        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
                            findAttempt(world, center, settings, attempt + 1, targetBiome, result);
                        });
                    } catch (Throwable t) {
                        // An exception while scanning costs one attempt, not the whole search.
                        plugin.getLogger().log(Level.SEVERE, "Exception inside region task safety verification:", t);
                        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
                            findAttempt(world, center, settings, attempt + 1, targetBiome, result);
                        });
                    }
                });
            }).exceptionally(ex -> {
                plugin.getLogger().log(Level.SEVERE, "Exception in getChunkAtAsync future:", ex);
                plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
                    findAttempt(world, center, settings, attempt + 1, targetBiome, result);
                });
                // The future here is typed Void, so null is the only value it can return.
                return null;
            });
        } catch (Throwable t) {
            // Catches exceptions thrown synchronously while requesting the chunk, before any
            // future exists.
            plugin.getLogger().log(Level.SEVERE, "Exception during getChunkAtAsync scheduling:", t);
            plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
                findAttempt(world, center, settings, attempt + 1, targetBiome, result);
            });
        }
    }

    private double[] generateRandomCoordinates(World world, Location center, RTPConfig.WorldSettings settings) {
        double minR = settings.getMinRadius();
        double maxR = settings.getMaxRadius();

        // The square root pushes picks toward the outer edge, so points spread more evenly over
        // the ring's area; with min 100, max 1000 and a draw of 0.25, the radius is 100 + 900 ×
        // 0.5 = 550.
        double radius = minR + (maxR - minR) * Math.sqrt(random.nextDouble());
        double angle = random.nextDouble() * 2 * Math.PI;

        double x = center.getX() + radius * Math.cos(angle);
        double z = center.getZ() + radius * Math.sin(angle);

        if (settings.isUseWorldBorder()) {
            WorldBorder border = world.getWorldBorder();
            double borderHalfSize = border.getSize() / 2.0;
            double borderCenterX = border.getCenter().getX();
            double borderCenterZ = border.getCenter().getZ();

            // Ring points outside the border are clamped onto a line one block inside it; a border
            // of size 2000 at the origin limits X to [-999, 999].
            double minX = borderCenterX - borderHalfSize + 1;
            double maxX = borderCenterX + borderHalfSize - 1;
            double minZ = borderCenterZ - borderHalfSize + 1;
            double maxZ = borderCenterZ + borderHalfSize - 1;

            x = Math.max(minX, Math.min(x, maxX));
            z = Math.max(minZ, Math.min(z, maxZ));
        }

        return new double[]{x, z};
    }

    /**
     * loc's Y is the supporting block, which must not be air; the two blocks above must be
     * non-solid and free of lava or water.
     */
    private boolean isSafeLocation(Location loc, Biome targetBiome) {
        World world = loc.getWorld();
        if (world == null) return false;

        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        Block feetSupport = world.getBlockAt(x, y, z);
        Material feetSupportType = feetSupport.getType();
        Material feetLevelType = world.getBlockAt(x, y + 1, z).getType();
        Material headLevelType = world.getBlockAt(x, y + 2, z).getType();

        // Biome check
        Biome biome = feetSupport.getBiome();
        // With a target biome, only an exact match passes. Otherwise each blacklist entry is
        // matched as a substring of the lowercased key or name, so entries only match if they are
        // lowercase; for example, "ocean" rejects "minecraft:deep_ocean".
        if (targetBiome != null) {
            if (biome != targetBiome) return false;
        } else {
            String biomeKey = biome.getKey().toString().toLowerCase();
            String biomeName = biome.name().toLowerCase();
            for (String blacklisted : plugin.getRtpConfig().getBlacklistBiomes()) {
                if (biomeKey.contains(blacklisted) || biomeName.contains(blacklisted)) {
                    return false;
                }
            }
        }

        // An empty column reports the world's bottom, with only air to stand on
        if (feetSupportType.isAir()) return false;

        // Blacklist block checks
        if (plugin.getRtpConfig().getBlacklistBlocks().contains(feetSupportType)) return false;

        // Space check
        if (feetLevelType.isSolid() || headLevelType.isSolid()) return false;

        // Anti-hazard check
        if (feetLevelType == Material.LAVA || feetLevelType == Material.WATER ||
                headLevelType == Material.LAVA || headLevelType == Material.WATER) {
            return false;
        }

        return true;
    }

    private double[] generateRandomOffsets(Location center, double maxOffset) {
        // Uniform in a square of side 2*maxOffset around center, not a circle; findAttempt clamps
        // it to the world border.
        double xOffset = (random.nextDouble() * 2 - 1) * maxOffset;
        double zOffset = (random.nextDouble() * 2 - 1) * maxOffset;
        return new double[]{center.getX() + xOffset, center.getZ() + zOffset};
    }
}
