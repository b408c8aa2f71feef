// Stand-in for the Paper listener marker.
package org.bukkit.event;

public interface Listener {
}
