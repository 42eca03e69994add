// Stand-in for Minecraft's Item (class_1792): only what ShadowCrates calls.
package net.minecraft;

public class class_1792 {
    private final int maxCount;

    public class_1792() {
        this(64);
    }

    public class_1792(int maxCount) {
        this.maxCount = maxCount;
    }

    /** getMaxCount */
    public int method_7882() {
        return maxCount;
    }

    /** The id under which the item registry holds this item, or null. */
    public class_2960 id() {
        return class_1802.REGISTRY.method_10221(this);
    }

    @Override
    public String toString() {
        class_2960 id = id();
        return id == null ? "unregistered_item" : id.toString();
    }
}
