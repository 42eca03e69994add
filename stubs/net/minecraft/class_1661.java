// Stand-in for Minecraft's PlayerInventory (class_1661): 36 main slots (0-8 hotbar) and the selected hotbar slot.
package net.minecraft;

import java.util.Arrays;
import java.util.List;

/**
 * Holds only the 36 main slots, so method_5439 reports 36; the game's player inventory also counts
 * armour and off-hand slots.
 */
public class class_1661 implements class_1263 {
    public static final int MAIN_SIZE = 36;

    /** The 36 main slots; fixed size, slots hold EMPTY when empty. */
    public final List<class_1799> field_7547;
    public int field_7545; // selected hotbar slot (0-8)
    public final class_1657 field_7546; // owner

    public class_1661(class_1657 player) {
        class_1799[] slots = new class_1799[MAIN_SIZE];
        Arrays.fill(slots, class_1799.field_8037);
        this.field_7547 = Arrays.asList(slots);
        this.field_7546 = player;
    }

    /** Same item and same components: the stacks can merge. */
    public static boolean canStack(class_1799 a, class_1799 b) {
        return !a.method_7960() && !b.method_7960() && class_1799.method_31577(a, b);
    }

    public class_1799 method_7391() { // getMainHandStack
        return field_7547.get(field_7545);
    }

    /**
     * insertStack: merges into matching stacks with room (selected slot first), then fills empty
     * slots. The given stack is decremented by what went in; true when all of it went in.
     */
    public boolean method_7394(class_1799 stack) {
        // The off-hand is never searched for a matching stack here, unlike the game, which tries
        // it right after the selected slot.
        if (stack == null || stack.method_7960()) return false;
        int max = stack.method_7914();
        while (!stack.method_7960()) {
            int slot = slotWithRoom(stack, max);
            if (slot >= 0) {
                class_1799 target = field_7547.get(slot);
                int n = Math.min(max - target.method_7947(), stack.method_7947());
                target.method_7933(n);
                stack.method_7934(n);
                continue;
            }
            slot = emptySlot();
            if (slot < 0) break;
            field_7547.set(slot, stack.method_7971(Math.min(max, stack.method_7947())));
        }
        return stack.method_7960();
    }

    private int slotWithRoom(class_1799 stack, int max) {
        class_1799 selected = field_7547.get(field_7545);
        if (canStack(selected, stack) && selected.method_7947() < max) return field_7545;
        for (int i = 0; i < MAIN_SIZE; i++) {
            class_1799 s = field_7547.get(i);
            if (canStack(s, stack) && s.method_7947() < max) return i;
        }
        return -1;
    }

    public int emptySlot() {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (field_7547.get(i).method_7960()) return i;
        }
        return -1;
    }

    @Override
    public int method_5439() {
        return MAIN_SIZE;
    }

    @Override
    public boolean method_5442() {
        return field_7547.stream().allMatch(class_1799::method_7960);
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < MAIN_SIZE ? field_7547.get(slot) : class_1799.field_8037;
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 s = method_5438(slot);
        if (s.method_7960() || amount <= 0) return class_1799.field_8037;
        class_1799 taken = s.method_7971(amount);
        if (s.method_7960()) field_7547.set(slot, class_1799.field_8037);
        return taken;
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 s = method_5438(slot);
        if (slot >= 0 && slot < MAIN_SIZE) field_7547.set(slot, class_1799.field_8037);
        return s;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < MAIN_SIZE) field_7547.set(slot, stack == null ? class_1799.field_8037 : stack);
    }

    /**
     * Does nothing here; the game's version bumps a change counter.
     */
    @Override
    public void method_5431() {
    }

    @Override
    public boolean method_5443(class_1657 player) {
        // Only the owner passes here; the game instead requires the owner not be removed and the
        // user within reach.
        return player == field_7546;
    }

    @Override
    public void method_5448() {
        for (int i = 0; i < MAIN_SIZE; i++) field_7547.set(i, class_1799.field_8037);
    }
}
