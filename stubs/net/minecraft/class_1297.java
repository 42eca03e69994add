// Stand-in for Minecraft's Entity (class_1297): id, uuid, world, position, rotation, velocity, tags, removal.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final class_1299<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected class_1937 world;
    private double x, y, z;
    private float yaw, pitch;
    private class_243 velocity = new class_243(0, 0, 0);
    public int field_6012; // age in ticks
    private class_5529 removalReason;
    private final Set<String> commandTags = new LinkedHashSet<>();
    private final Map<String, Boolean> settings = new LinkedHashMap<>();
    /** The block this entity looks at (set by the host); null = looking at nothing. */
    public class_2338 lookTarget;
    public class_2350 lookSide = class_2350.field_11036;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    /**
     * A literal of the type id; the game's getName uses the custom name if set, else the type's
     * translated name.
     */
    public class_2561 method_5477() {
        return class_2561.method_43470(type.id());
    }

    // ---- position / rotation / velocity ----
    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    /**
     * 0 by default here; the game takes eye height from the entity's dimensions.
     */
    protected double eyeHeight() { return 0.0; }

    public double method_23320() { return y + eyeHeight(); }

    public class_243 method_19538() { return new class_243(x, y, z); }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /**
     * Stores only the coordinates; the game also moves the bounding box and the cached block and
     * chunk positions.
     */
    public void method_5814(double x, double y, double z) { // setPosition
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) { // refreshPositionAndAngles
        method_5814(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    public void method_36456(float yaw) { this.yaw = yaw; }

    public void method_36457(float pitch) { this.pitch = pitch; }

    public class_243 method_18798() { return velocity; }

    public void method_18799(class_243 velocity) { this.velocity = velocity; }

    public double method_5649(double x, double y, double z) { // squaredDistanceTo
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- flags the mod sets on visual entities; recorded under the member name ----
    public void method_5684(boolean value) { settings.put("method_5684", value); }

    public void method_5834(boolean value) { settings.put("method_5834", value); }

    public void method_5880(boolean value) { settings.put("method_5880", value); }

    public void method_5803(boolean value) { settings.put("method_5803", value); }

    public void method_5875(boolean value) { settings.put("method_5875", value); }

    public void method_5810() { settings.put("method_5810", true); }

    protected void setting(String name, boolean value) { settings.put(name, value); }

    public Map<String, Boolean> settings() { return settings; }

    public boolean method_5780(String tag) { // addCommandTag
        return commandTags.size() < 1024 && commandTags.add(tag);
    }

    public Set<String> method_5752() { // getCommandTags
        return commandTags;
    }

    // ---- raycast: the host-set look target, or, as in the game, a block hit of type MISS at the ray's end (straight up) ----
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        class_2338 target = lookTarget;
        if (target == null) {
            class_243 end = method_19538().method_1031(0, maxDistance, 0);
            return class_3965.method_17778(end, class_2350.field_11036, class_2338.method_49638(end));
        }
        class_243 hit = new class_243(target.method_10263() + 0.5, target.method_10264() + 0.5, target.method_10260() + 0.5);
        return new class_3965(hit, lookSide, target, false);
    }

    // ---- removal ----
    public boolean method_5805() { // isAlive
        return removalReason == null;
    }

    public boolean method_31481() { // isRemoved
        return removalReason != null;
    }

    public class_5529 method_35049() { // getRemovalReason
        return removalReason;
    }

    public void method_5650(class_5529 reason) { // remove
        if (removalReason != null) return;
        removalReason = reason;
        if (world != null) world.onEntityRemoved(this);
    }

    public void method_31472() { // discard
        method_5650(class_5529.field_26999);
    }

    /** One-line description for the host console, e.g. "#12 minecraft:item 1x minecraft:paper @ (0.5, 65.5, 0.5)". */
    public String describe() {
        String extra = describeExtra();
        return "#" + id + " " + type.id() + (extra.isEmpty() ? "" : " " + extra)
                + String.format(" @ (%.2f, %.2f, %.2f)", x, y, z)
                + (removalReason == null ? "" : " [removed]");
    }

    protected String describeExtra() {
        return "";
    }

    @Override
    public String toString() {
        return describe();
    }

    public enum class_5529 {
        field_26998, // KILLED
        field_26999, // DISCARDED
        field_27002  // UNLOADED / player left
    }
}
