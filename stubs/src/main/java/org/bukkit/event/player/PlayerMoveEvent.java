// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Cannot be cancelled, unlike Bukkit's PlayerMoveEvent.
 */
public record PlayerMoveEvent(Player getPlayer, Location getFrom, Location getTo) {
}
