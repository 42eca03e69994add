// Stand-in for Minecraft's ScreenHandlerType (class_3917): the six generic chest layouts (9 x rows).
package net.minecraft;

public final class class_3917<T extends class_1703> {
    /**
     * Only the six generic chest layouts exist in this stub, while Minecraft's ScreenHandlerType
     * also holds every other menu type.
     */
    public static final class_3917<class_1703> field_18664 = new class_3917<>("minecraft:generic_9x1", 1);
    public static final class_3917<class_1703> field_18665 = new class_3917<>("minecraft:generic_9x2", 2);
    public static final class_3917<class_1703> field_17326 = new class_3917<>("minecraft:generic_9x3", 3);
    public static final class_3917<class_1703> field_18666 = new class_3917<>("minecraft:generic_9x4", 4);
    public static final class_3917<class_1703> field_18667 = new class_3917<>("minecraft:generic_9x5", 5);
    public static final class_3917<class_1703> field_17327 = new class_3917<>("minecraft:generic_9x6", 6);

    private final String id;
    private final int rows;

    private class_3917(String id, int rows) {
        this.id = id;
        this.rows = rows;
    }

    public int rows() {
        return rows;
    }

    public int slotCount() {
        return rows * 9;
    }

    @Override
    public String toString() {
        return id;
    }
}
