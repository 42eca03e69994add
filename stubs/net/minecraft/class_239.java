// Stand-in for Minecraft's HitResult (class_239): position and kind of a raycast result.
package net.minecraft;

public class class_239 {
    protected final class_243 field_1329;
    private final class_240 type;

    public class_239(class_243 pos, class_240 type) {
        this.field_1329 = pos;
        this.type = type;
    }

    public class_243 method_17784() {
        return field_1329;
    }

    public class_240 method_17783() {
        return type;
    }

    public enum class_240 {
        field_1333, // MISS
        field_1332, // BLOCK
        field_1331  // ENTITY
    }
}
