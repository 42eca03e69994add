// Stand-in for Minecraft's ItemStack (class_1799): only what ShadowCrates calls.
package net.minecraft;

public final class class_1799 {
    /** EMPTY: air, count 0. */
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    private int count;
    private final class_9323 components;

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this(item, count, new class_9323());
    }

    private class_1799(class_1792 item, int count, class_9323 components) {
        this.item = item == null ? class_1802.field_8162 : item;
        this.count = count;
        this.components = components;
    }

    /** isEmpty: EMPTY, air or count <= 0. */
    public boolean method_7960() {
        return this == field_8037 || item == class_1802.field_8162 || count <= 0;
    }

    /** getItem (air for empty stacks) */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** getCount (0 for empty stacks) */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** setCount (ignored on EMPTY) */
    public void method_7939(int count) {
        if (this != field_8037) this.count = count;
    }

    /** increment */
    public void method_7933(int amount) {
        method_7939(count + amount);
    }

    /** decrement */
    public void method_7934(int amount) {
        method_7939(count - amount);
    }

    /** getMaxCount */
    public int method_7914() {
        return item.method_7882();
    }

    /** split: takes up to amount off this stack into a new stack. */
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 result = method_46651(taken);
        method_7934(taken);
        return result;
    }

    /** copy (EMPTY for empty stacks) */
    public class_1799 method_7972() {
        return method_7960() ? field_8037 : new class_1799(item, count, new class_9323(components));
    }

    /** copyWithCount */
    public class_1799 method_46651(int count) {
        if (method_7960() || count <= 0) return field_8037;
        class_1799 copy = method_7972();
        copy.method_7939(count);
        return copy;
    }

    /** getComponents: the live component map (value equality). */
    public class_9323 method_57353() {
        return components;
    }

    /** set(type, value): null removes; returns the previous value. Ignored on EMPTY. */
    public <T> T method_57379(class_9331<T> type, T value) {
        if (this == field_8037) return null;
        return components.put(type, value);
    }

    /** get(type): the value or null. */
    public <T> T method_57824(class_9331<? extends T> type) {
        return components.method_58694(type);
    }

    /** areItemsAndComponentsEqual */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && a.components.equals(b.components);
    }

    /** e.g. "3x minecraft:paper {custom_name=Key, lore=[line]}" */
    @Override
    public String toString() {
        String s = method_7947() + "x " + method_7909();
        return components.isEmpty() ? s : s + " " + components;
    }
}
