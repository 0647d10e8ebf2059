/*
 * Checks the location cache end to end. After start, cache.yml holds ten general spots and three
 * spots for each of four biomes for "world", and a world created later gets the same. After a
 * restart on the same folder, the first saved spot is handed out exactly ten times across 120
 * teleports.
 */
package com.privara.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privara.ServerTestCase;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LocationCacheManagerTest extends ServerTestCase {
    private static boolean filled(File file, String world) {
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(file);
        List<?> general = cache.getList("worlds." + world + ".general");
        // The file counts as full only with exactly 10 general spots and exactly 3 for each listed
        // biome.
        return general != null && general.size() == 10
                && List.of("PLAINS", "FOREST", "DESERT", "SNOWY_PLAINS").stream().allMatch(biome -> {
                    List<?> spots = cache.getList("worlds." + world + ".biomes." + biome);
                    return spots != null && spots.size() == 3;
                });
    }

    @Test
    void spotsArePreGeneratedSavedReadBackAtTheNextStartAndHandedOutAtMostTenTimes() throws Exception {
        config("warmup", 0, "cooldown", 0);
        start("privara.use");
        File file = new File(dataFolder, "cache.yml");
        await(() -> filled(file, "world"));
        server.createWorld("late");
        await(() -> filled(file, "world") && filled(file, "late"));
        server.stop();

        Location first = (Location) YamlConfiguration.loadConfiguration(file).getList("worlds.world.general").get(0);
        // The same folder lets the new server find plugins/PrivaRa/cache.yml.
        newServer(folder);
        // "late" must exist before start, because Location.deserialize throws for a world it
        // cannot find.
        server.createWorld("late");
        start("privara.use");
        int landings = 0;
        for (int i = 0; i < 120; i++) {
            rtp("");
            // The loop index is copied because the lambda needs an effectively final value.
            int done = i + 1;
            await(() -> count("Teleported to") == done);
            Location at = player.getLocation();
            if (at.getX() == first.getX() && at.getZ() == first.getZ()) {
                landings++;
            }
        }
        // Exactly 10 shows that the spot is given at most ten times and that 120 teleports were
        // enough to use all ten.
        assertEquals(10, landings);
    }
}
