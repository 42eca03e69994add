// Stand-in for Minecraft's DisplayEntity (class_8113) and its ItemDisplayEntity (class_8122).
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    private class_4590 transformation = new class_4590(null, null, null, null);

    protected class_8113(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Only a field here; Minecraft writes it into the entity's tracked data, which syncs it to
     * clients.
     */
    public void method_48849(class_4590 transformation) { // setTransformation
        this.transformation = transformation;
    }

    public class_4590 getTransformation() {
        return transformation;
    }

    public static class class_8122 extends class_8113 {
        private class_1799 itemStack = class_1799.field_8037;

        public class_8122(class_1299<?> type, class_1937 world) {
            super(type, world);
        }

        public void method_48897(class_1799 stack) { // setItemStack
            this.itemStack = stack == null ? class_1799.field_8037 : stack;
        }

        public class_1799 getItemStack() {
            return itemStack;
        }

        @Override
        protected String describeExtra() {
            return itemStack.toString();
        }
    }
}
