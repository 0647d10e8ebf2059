// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
// A flat world in memory: one surface block at height 64, stone below, air above, water on top in
// ocean and river cells; biomes repeat in square cells of 256 blocks. An AIR surface leaves
// nothing below it either: a void, as over the End's outer islands.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public class World {
    public static final int SURFACE = 64;
    private static final int CELL = 256;

    private final String name;
    private final WorldBorder border = new WorldBorder(this);
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();
    private volatile Material surface = Material.GRASS_BLOCK;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Always the fixed point (0.5, 65, 0.5); Paper returns the spawn set for the world.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, SURFACE + 1, 0.5);
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public void setSurface(Material surface) {
        this.surface = surface;
    }

    public Biome getBiome(int x, int z) {
        Biome[] biomes = Biome.values();
        return biomes[Math.floorMod(Math.floorDiv(x, CELL) + 2 * Math.floorDiv(z, CELL), biomes.length)];
    }

    public Material getType(int x, int y, int z) {
        Material set = blocks.get(x + "," + y + "," + z);
        if (set != null) {
            return set;
        }
        if (y != SURFACE) {
            return y < SURFACE && surface != Material.AIR ? Material.STONE : Material.AIR;
        }
        Biome biome = getBiome(x, z);
        return biome == Biome.OCEAN || biome == Biome.RIVER ? Material.WATER : surface;
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(x + "," + y + "," + z, type);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** MOTION_BLOCKING: the highest solid block, water or lava. */
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        for (int y = 319; y > -64; y--) {
            Material type = getType(x, y, z);
            if (type.isSolid() || type == Material.WATER || type == Material.LAVA) {
                return y;
            }
        }
        return -64;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        // Already complete; Paper's future may complete later, once the chunk is loaded.
        return CompletableFuture.completedFuture(new Chunk(x, z));
    }

    /** The nearest point of a cell of that biome within radius blocks of origin, or null. */
    public Location locateNearestBiome(Location origin, Biome biome, int radius) {
        Location nearest = null;
        double best = radius;
        int ox = origin.getBlockX();
        int oz = origin.getBlockZ();
        for (int cx = Math.floorDiv(ox - radius, CELL); cx <= Math.floorDiv(ox + radius, CELL); cx++) {
            for (int cz = Math.floorDiv(oz - radius, CELL); cz <= Math.floorDiv(oz + radius, CELL); cz++) {
                if (getBiome(cx * CELL, cz * CELL) != biome) {
                    continue;
                }
                int x = Math.max(cx * CELL, Math.min(ox, cx * CELL + CELL - 1));
                int z = Math.max(cz * CELL, Math.min(oz, cz * CELL + CELL - 1));
                double distance = Math.hypot(x - ox, z - oz);
                if (distance <= best) {
                    best = distance;
                    nearest = new Location(this, x, SURFACE, z);
                }
            }
        }
        return nearest;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Only prints; Paper shows the particles to nearby players.
        System.out.println("[" + name + "] particles " + particle + " x" + count + " at " + location);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        System.out.println("[" + name + "] sound " + sound + " at " + location);
    }
}
