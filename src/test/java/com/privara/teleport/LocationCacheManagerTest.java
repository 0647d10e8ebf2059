package com.privara.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privara.TestServer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocationCacheManagerTest {
    @TempDir
    Path folder;
    TestServer test;

    @AfterEach
    void stop() throws Exception {
        test.server.stop();
    }

    private static boolean filled(File file, String world) {
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(file);
        List<?> general = cache.getList("worlds." + world + ".general");
        return general != null && general.size() == 10
                && List.of("PLAINS", "FOREST", "DESERT", "SNOWY_PLAINS").stream().allMatch(biome -> {
                    List<?> spots = cache.getList("worlds." + world + ".biomes." + biome);
                    return spots != null && spots.size() == 3;
                });
    }

    @Test
    void spotsArePreGeneratedSavedReadBackAtTheNextStartAndHandedOutAtMostTenTimes() throws Exception {
        test = new TestServer(folder).config("warmup", 0, "cooldown", 0);
        test.start("privara.use");
        File file = new File(test.dataFolder, "cache.yml");
        TestServer.await(() -> filled(file, "world"));
        test.server.createWorld("late");
        TestServer.await(() -> filled(file, "world") && filled(file, "late"));
        test.server.stop();

        Location first = (Location) YamlConfiguration.loadConfiguration(file).getList("worlds.world.general").get(0);
        test = new TestServer(folder);
        test.server.createWorld("late");
        test.start("privara.use");
        int landings = 0;
        for (int i = 0; i < 120; i++) {
            test.rtp("");
            int done = i + 1;
            TestServer.await(() -> test.count("Teleported to") == done);
            Location at = test.player.getLocation();
            if (at.getX() == first.getX() && at.getZ() == first.getZ()) {
                landings++;
            }
        }
        assertEquals(10, landings);
    }
}
