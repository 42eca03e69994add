// Stand-in for Minecraft's EntityType (class_1299): just a named type tag for the entities the mod spawns.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1542> field_6052 = new class_1299<>("minecraft:item");
    public static final class_1299<class_1671> field_6133 = new class_1299<>("minecraft:firework_rocket");
    public static final class_1299<class_8113.class_8122> field_42456 = new class_1299<>("minecraft:item_display");
    public static final class_1299<class_3222> field_6097 = new class_1299<>("minecraft:player");

    private final String id;

    private class_1299(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
