/*
 * Checks where /rtp lands on the test server. It must land in the min/max ring around set
 * coordinates or around the player, inside the world border, in a named world, in a requested
 * biome, and outside blacklisted biomes. It must never land on a blacklisted surface or over the
 * void. Tab completion is checked too. Most tests set warmup and cooldown to 0, so each teleport
 * follows its command at once and can be repeated.
 */
package com.privara.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privara.ServerTestCase;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.junit.jupiter.api.Test;

class RTPCommandTest extends ServerTestCase {
    // A spot is one of the scanned columns of the chunk that holds the random point.
    private static final double CHUNK_SLACK = 23;

    /**
     * This clears the messages after each landing, so the next "Teleported to" can only come from
     * the next teleport.
     */
    private Location landing() {
        await("Teleported to");
        player.getMessages().clear();
        return player.getLocation();
    }

    private static void assertInRing(Location at, double centerX, double centerZ, double min, double max) {
        // Only x and z count. With min 100 and max 300, distances from 77 to 323 pass.
        double distance = Math.hypot(at.getX() - centerX, at.getZ() - centerZ);
        assertTrue(distance >= min - CHUNK_SLACK && distance <= max + CHUNK_SLACK, at + " is " + distance + " from the center");
    }

    @Test
    void rtpLandsOnASafeBlockInTheRingAroundCoordinatesOrThePlayer() throws Exception {
        // The center is given as one "x, z" string.
        config("warmup", 0, "cooldown", 0, "default-world-settings.center", "2000, -3000",
                "default-world-settings.min-radius", 100, "default-world-settings.max-radius", 300);
        start("privara.use", "privara.reload");

        rtp("");
        Location at = landing();
        assertInRing(at, 2000, -3000, 100, 300);
        World world = at.getWorld();
        // The player must stand one block above the surface, on a grass block.
        assertEquals(World.SURFACE + 1, at.getY());
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(at.getBlockX(), World.SURFACE, at.getBlockZ()).getType());

        // Reload makes the "player" center apply without a restart. Moving to -8000, 8000 puts the
        // new ring far from the old one around 2000, -3000.
        config("default-world-settings.center", "player");
        rtp("reload");
        player.moveTo(new Location(world, -8000, World.SURFACE + 1, 8000));
        rtp("");
        assertInRing(landing(), -8000, 8000, 100, 300);
    }

    @Test
    void theWorldBorderKeepsSpotsInside() throws Exception {
        config("warmup", 0, "cooldown", 0);
        // A border 200 wide around the origin leaves 100 blocks on each side; the assertion allows
        // 16 beyond that.
        server.getWorld("world").getWorldBorder().setSize(200);
        start("privara.use");
        rtp("");
        Location at = landing();
        assertTrue(Math.abs(at.getX()) < 100 + 16 && Math.abs(at.getZ()) < 100 + 16, at.toString());
        // The nearest desert lies beyond the border.
        rtp("biome desert");
        await("No safe location found in desert after 100 attempts.");
        assertEquals(0, count("Teleported"));
    }

    @Test
    void rtpInANamedWorld() throws Exception {
        config("warmup", 0, "cooldown", 0);
        server.createWorld("skylands");
        start("privara.use");
        // world_nether exists but is refused, while skylands, created before start, is accepted.
        rtp("world_nether");
        await("Random teleport is disabled in this world.");
        rtp("mars");
        await("There is no world called mars.");
        rtp("skylands");
        assertEquals("skylands", landing().getWorld().getName());
    }

    @Test
    void rtpBiomeLandsInThatBiomeAndAnUnknownBiomeIsRefused() throws Exception {
        config("warmup", 0);
        start("privara.use");
        rtp("biome mars");
        await("There is no biome called mars.");
        // Mixed case is accepted, because the command upper-cases the name.
        rtp("biome Desert");
        Location at = landing();
        assertEquals(Biome.DESERT, at.getWorld().getBiome(at.getBlockX(), at.getBlockZ()));
    }

    @Test
    void blacklistedBiomesAreNeverLandedIn() throws Exception {
        // The 100 attempts give the search room to get past the four blacklisted biomes.
        config("warmup", 0, "max-attempts", 100,
                "blacklist-biomes", List.of("plains", "forest", "ocean", "river"));
        start("privara.use");
        rtp("");
        Location at = landing();
        assertEquals(Biome.DESERT, at.getWorld().getBiome(at.getBlockX(), at.getBlockZ()));
    }

    @Test
    void withEverySpotOnABlacklistedBlockOrOverTheVoidNoSafeLocationIsFound() throws Exception {
        config("warmup", 0);
        // Every surface block is magma here, and later air, so no spot can pass.
        server.getWorld("world").setSurface(Material.MAGMA_BLOCK);
        start("privara.use");
        rtp("");
        await("No safe location found after 15 attempts.");
        rtp("biome desert");
        await("No safe location found in desert after 100 attempts.");

        server.getWorld("world").setSurface(Material.AIR);
        // This clear is needed because await returns the first match, and the same text arrived
        // earlier.
        player.getMessages().clear();
        rtp("");
        await("No safe location found after 15 attempts.");
        assertEquals(0, count("Teleported"));
    }

    @Test
    void tabCompletionOffersSubCommandsWorldsAndBiomes() throws Exception {
                start("privara.use");
        // The player lacks privara.reload, so "reload" is not offered; the worlds follow in the
        // server's order.
        assertEquals(List.of("biome", "world", "world_nether", "world_the_end"), server.tabComplete(player, "rtp "));
        assertEquals(List.of("world_nether"), server.tabComplete(player, "rtp world_n"));
        // The typed "DE" is lower-cased before matching, so it finds "desert".
        assertEquals(List.of("desert"), server.tabComplete(player, "rtp biome DE"));
    }
}
