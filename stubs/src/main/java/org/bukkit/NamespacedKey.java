// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit;

/**
 * Accepts any namespace and key, unlike Bukkit's NamespacedKey, which rejects characters outside
 * its allowed set.
 */
public record NamespacedKey(String namespace, String key) {
    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
