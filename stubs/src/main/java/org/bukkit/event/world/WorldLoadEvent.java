// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit.event.world;

import org.bukkit.World;

public record WorldLoadEvent(World getWorld) {
}
