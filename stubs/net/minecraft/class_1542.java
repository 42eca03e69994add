// Stand-in for Minecraft's ItemEntity (class_1542): an item stack lying in the world.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack;

    /**
     * Starts with zero velocity; the game's constructor gives a small random push.
     */
    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(class_1299.field_6052, world);
        this.stack = stack == null ? class_1799.field_8037 : stack;
        method_5814(x, y, z);
    }

    public class_1799 method_6983() { // getStack
        return stack;
    }

    public void method_6979(class_1799 stack) { // setStack
        this.stack = stack;
    }

    public void method_6989() { setting("method_6989", true); }

    public void method_6977() { setting("method_6977", true); }

    @Override
    protected String describeExtra() {
        return stack.toString();
    }
}
