// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** Saved as this map plus its class name under "=="; read back through the class's static deserialize(Map). */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
