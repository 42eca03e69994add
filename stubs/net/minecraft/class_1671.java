// Stand-in for Minecraft's FireworkRocketEntity (class_1671): a rocket spawned from a firework item.
package net.minecraft;

public class class_1671 extends class_1297 {
    private final class_1799 stack;

    public class_1671(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(class_1299.field_6133, world);
        this.stack = stack == null ? class_1799.field_8037 : stack;
        method_5814(x, y, z);
    }

    public class_1799 getStack() {
        return stack;
    }

    @Override
    protected String describeExtra() {
        return stack.toString();
    }
}
