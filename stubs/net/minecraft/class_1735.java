// Stand-in for Minecraft's Slot (class_1735): one inventory index shown at a screen position.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871; // inventory
    private final int index;
    public final int field_7873; // x
    public final int field_7872; // y
    public int field_7874 = -1; // id inside the screen handler

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public int method_34266() { // index in the inventory
        return index;
    }

    public class_1799 method_7677() {
        return field_7871.method_5438(index);
    }

    public boolean method_7681() {
        return !method_7677().method_7960();
    }

    public boolean method_7680(class_1799 stack) { // canInsert
        return true;
    }

    public boolean method_7674(class_1657 player) { // canTakeItems
        return true;
    }

    public void method_53512(class_1799 stack) { // setStack without extra callbacks
        field_7871.method_5447(index, stack);
        method_7668();
    }

    public void method_7673(class_1799 stack) { // setStack
        method_53512(stack);
    }

    public void method_7668() { // markDirty
        field_7871.method_5431();
    }

    public class_1799 method_7671(int amount) { // takeStack
        return field_7871.method_5434(index, amount);
    }

    public int method_7675() { // max count in this slot
        return 99;
    }

    public int method_7676(class_1799 stack) {
        return Math.min(method_7675(), stack.method_7914());
    }
}
