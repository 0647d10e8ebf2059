// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Carries no cause or damage and cannot be cancelled, unlike Bukkit's event.
 */
public record EntityDamageEvent(Entity getEntity) {
}
