// Stand-in for the Paper server's axis-aligned bounding box.
package org.bukkit.util;

public record BoundingBox(double getMinX, double getMinY, double getMinZ,
                          double getMaxX, double getMaxY, double getMaxZ) {
}
