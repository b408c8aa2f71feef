package org.talrilio.util;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.util.BoundingBox;

/** Geometry and statistics shared by the checks, the bot guard and the mining analytics. */
public final class Mth {

    private Mth() {}

    /**
     * Distance of point p from the line through a and b, in the horizontal plane. When a and b
     * coincide there is no line, and the distance to a is returned.
     */
    public static double lineDeviation(final double ax, final double az, final double bx, final double bz,
                                       final double px, final double pz) {
        double dx = bx - ax;
        double dz = bz - az;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length == 0) {
            return Math.sqrt((px - ax) * (px - ax) + (pz - az) * (pz - az));
        }
        // The cross product is the parallelogram's area; dividing by the base gives its height.
        return Math.abs(dx * (pz - az) - dz * (px - ax)) / length;
    }

    /** Share of the characters that are digits, 0 for an empty name. */
    public static double digitRatio(final String name) {
        if (name.isEmpty()) {
            return 0;
        }
        long digits = name.chars().filter(Character::isDigit).count();
        return (double) digits / name.length();
    }

    /** Shannon entropy in bits per character: 0 for one repeated character, log2(n) for n distinct. */
    public static double entropy(final String name) {
        final Map<Integer, Integer> counts = new HashMap<>();
        name.chars().forEach(character -> counts.merge(character, 1, Integer::sum));
        double entropy = 0;
        for (final int count : counts.values()) {
            double share = (double) count / name.length();
            entropy -= share * Math.log(share) / Math.log(2);
        }
        return entropy;
    }

    /** Distance from the eye to the nearest point of the box, 0 when the eye is inside it. */
    public static double boxDistance(final Location eye, final BoundingBox box) {
        double dx = eye.getX() - clamp(eye.getX(), box.getMinX(), box.getMaxX());
        double dy = eye.getY() - clamp(eye.getY(), box.getMinY(), box.getMaxY());
        double dz = eye.getZ() - clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Degrees between the direction the eye faces, from its yaw and pitch, and the direction to
     * the target; 0 when the target is at the eye.
     */
    public static double lookAngle(final Location eye, final Location target) {
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        // Yaw 0 faces +z and grows towards -x; positive pitch looks down.
        double facingX = -Math.sin(yaw) * Math.cos(pitch);
        double facingY = -Math.sin(pitch);
        double facingZ = Math.cos(yaw) * Math.cos(pitch);
        double toX = target.getX() - eye.getX();
        double toY = target.getY() - eye.getY();
        double toZ = target.getZ() - eye.getZ();
        double length = Math.sqrt(toX * toX + toY * toY + toZ * toZ);
        if (length == 0) {
            return 0;
        }
        double cosine = (facingX * toX + facingY * toY + facingZ * toZ) / length;
        return Math.toDegrees(Math.acos(clamp(cosine, -1, 1)));
    }

    /** Absolute difference of two yaws, wrapped into 0 to 180: 350 and 10 are 20 apart. */
    public static float yawDelta(final float first, final float second) {
        float delta = Math.abs(first - second) % 360F;
        return delta > 180F ? 360F - delta : delta;
    }

    /** Mean of the first size values. */
    public static double average(final double[] values, final int size) {
        double sum = 0;
        for (int index = 0; index < size; index++) {
            sum += values[index];
        }
        return size == 0 ? 0 : sum / size;
    }

    /** Standard deviation of the first size values. */
    public static double deviation(final double[] values, final int size) {
        double mean = average(values, size);
        double sum = 0;
        for (int index = 0; index < size; index++) {
            sum += (values[index] - mean) * (values[index] - mean);
        }
        return size == 0 ? 0 : Math.sqrt(sum / size);
    }

    public static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}
