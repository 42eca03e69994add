// Stand-in for Minecraft's ComponentType (class_9331): only what ShadowCrates calls.
package net.minecraft;

public final class class_9331<T> {
    private final String name;
    private final int order;

    public class_9331(String name, int order) {
        this.name = name;
        this.order = order;
    }

    /** Position in class_9334, used to print components in a stable order. */
    public int order() {
        return order;
    }

    @Override
    public String toString() {
        return name;
    }
}
