package com.privara.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privara.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RTPCommandTest {
    // A spot is one of the scanned columns of the chunk that holds the random point.
    private static final double CHUNK_SLACK = 23;

    @TempDir
    Path folder;
    TestServer test;

    @AfterEach
    void stop() throws Exception {
        test.server.stop();
    }

    private Location landing() {
        test.await("Teleported to");
        test.player.getMessages().clear();
        return test.player.getLocation();
    }

    private static void assertInRing(Location at, double centerX, double centerZ, double min, double max) {
        double distance = Math.hypot(at.getX() - centerX, at.getZ() - centerZ);
        assertTrue(distance >= min - CHUNK_SLACK && distance <= max + CHUNK_SLACK, at + " is " + distance + " from the center");
    }

    @Test
    void rtpLandsOnASafeBlockInTheRingAroundCoordinatesOrThePlayer() throws Exception {
        test = new TestServer(folder).config("warmup", 0, "cooldown", 0, "default-world-settings.center", "2000, -3000",
                "default-world-settings.min-radius", 100, "default-world-settings.max-radius", 300);
        Player player = test.start("privara.use", "privara.reload");

        test.rtp("");
        Location at = landing();
        assertInRing(at, 2000, -3000, 100, 300);
        World world = at.getWorld();
        assertEquals(World.SURFACE + 1, at.getY());
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(at.getBlockX(), World.SURFACE, at.getBlockZ()).getType());

        test.config("default-world-settings.center", "player");
        test.rtp("reload");
        player.moveTo(new Location(world, -8000, World.SURFACE + 1, 8000));
        test.rtp("");
        assertInRing(landing(), -8000, 8000, 100, 300);
    }

    @Test
    void theWorldBorderKeepsSpotsInside() throws Exception {
        test = new TestServer(folder).config("warmup", 0);
        test.server.getWorld("world").getWorldBorder().setSize(200);
        test.start("privara.use");
        test.rtp("");
        Location at = landing();
        assertTrue(Math.abs(at.getX()) < 100 + 16 && Math.abs(at.getZ()) < 100 + 16, at.toString());
    }

    @Test
    void rtpInANamedWorld() throws Exception {
        test = new TestServer(folder).config("warmup", 0, "cooldown", 0);
        test.server.createWorld("skylands");
        test.start("privara.use");
        test.rtp("world_nether");
        test.await("Random teleport is disabled in this world.");
        test.rtp("mars");
        test.await("There is no world called mars.");
        test.rtp("skylands");
        assertEquals("skylands", landing().getWorld().getName());
    }

    @Test
    void rtpBiomeLandsInThatBiomeAndAnUnknownBiomeIsRefused() throws Exception {
        test = new TestServer(folder).config("warmup", 0);
        test.start("privara.use");
        test.rtp("biome mars");
        test.await("There is no biome called mars.");
        test.rtp("biome Desert");
        Location at = landing();
        assertEquals(Biome.DESERT, at.getWorld().getBiome(at.getBlockX(), at.getBlockZ()));
    }

    @Test
    void blacklistedBiomesAreNeverLandedIn() throws Exception {
        test = new TestServer(folder).config("warmup", 0, "max-attempts", 100,
                "blacklist-biomes", List.of("plains", "forest", "ocean", "river"));
        test.start("privara.use");
        test.rtp("");
        Location at = landing();
        assertEquals(Biome.DESERT, at.getWorld().getBiome(at.getBlockX(), at.getBlockZ()));
    }

    @Test
    void withEverySpotOnABlacklistedBlockNoSafeLocationIsFound() throws Exception {
        test = new TestServer(folder).config("warmup", 0);
        test.server.getWorld("world").setSurface(Material.MAGMA_BLOCK);
        test.start("privara.use");
        test.rtp("");
        test.await("No safe location found after 15 attempts.");
        test.rtp("biome desert");
        test.await("No safe location found in desert after 100 attempts.");
        assertEquals(0, test.count("Teleported"));
    }

    @Test
    void tabCompletionOffersSubCommandsWorldsAndBiomes() throws Exception {
        test = new TestServer(folder);
        test.start("privara.use");
        assertEquals(List.of("biome", "world", "world_nether", "world_the_end"), test.server.tabComplete(test.player, "rtp "));
        assertEquals(List.of("world_nether"), test.server.tabComplete(test.player, "rtp world_n"));
        assertEquals(List.of("desert"), test.server.tabComplete(test.player, "rtp biome DE"));
    }
}
