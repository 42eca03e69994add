// Stand-in for Minecraft's ScreenHandler (class_1703): slot list, cursor stack, plain click handling, shift-insert helper.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Only pickup and shift-click are handled and sendContentUpdates just counts calls; the game's
 * handler also swaps, clones, throws, drags, collects on double-click and syncs slots to clients.
 */
public abstract class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>(); // slots
    public final int field_7763; // syncId
    private final class_3917<?> type;
    private class_1799 cursorStack = class_1799.field_8037;
    private int contentUpdates;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    public class_3917<?> method_17358() { // getType
        return type;
    }

    public class_1735 method_7621(class_1735 slot) { // addSlot
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) { // getSlot
        return field_7761.get(index);
    }

    public class_1799 method_34255() { // getCursorStack
        return cursorStack;
    }

    public void method_34254(class_1799 stack) { // setCursorStack
        cursorStack = stack == null ? class_1799.field_8037 : stack;
    }

    public abstract boolean method_7597(class_1657 player); // canUse

    public abstract class_1799 method_7601(class_1657 player, int slot); // quickMove (shift-click)

    /**
     * onSlotClick, plain version: PICKUP takes / places / merges / swaps with the cursor (button 1 =
     * half / one item), QUICK_MOVE calls quickMove; other actions do nothing.
     */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        // Out-of-range indexes are ignored, so the game's outside-window click, which drops the
        // cursor stack, does nothing here.
        if (slotIndex < 0 || slotIndex >= field_7761.size()) return;
        if (actionType == class_1713.field_7794) {
            // quickMove runs once; the game repeats it while it keeps returning a stack matching
            // what is left in the slot.
            method_7601(player, slotIndex);
            return;
        }
        if (actionType != class_1713.field_7790) return;
        class_1735 slot = field_7761.get(slotIndex);
        class_1799 inSlot = slot.method_7677();
        class_1799 cursor = cursorStack;
        if (cursor.method_7960()) {
            if (inSlot.method_7960() || !slot.method_7674(player)) return;
            int take = button == 1 ? (inSlot.method_7947() + 1) / 2 : inSlot.method_7947();
            cursorStack = slot.method_7671(take);
            slot.method_7668();
        } else if (slot.method_7680(cursor)) {
            if (inSlot.method_7960()) {
                int put = Math.min(button == 1 ? 1 : cursor.method_7947(), slot.method_7676(cursor));
                slot.method_53512(cursor.method_7971(put));
            } else if (class_1661.canStack(inSlot, cursor)) {
                int room = slot.method_7676(inSlot) - inSlot.method_7947();
                int put = Math.min(button == 1 ? 1 : cursor.method_7947(), room);
                if (put > 0) {
                    inSlot.method_7933(put);
                    cursor.method_7934(put);
                    slot.method_7668();
                }
            } else if (slot.method_7674(player) && cursor.method_7947() <= slot.method_7676(cursor)) {
                slot.method_53512(cursor);
                cursorStack = inSlot;
            }
        }
        if (cursorStack.method_7960()) cursorStack = class_1799.field_8037;
    }

    /** onClosed: a stack left on the cursor goes back into the player's inventory. */
    public void method_7595(class_1657 player) {
        if (!cursorStack.method_7960() && player != null) {
            // Whatever does not fit is cleared from the cursor and gone, where the game drops it
            // into the world.
            player.method_31548().method_7394(cursorStack);
        }
        cursorStack = class_1799.field_8037;
    }

    public void method_7623() { // sendContentUpdates
        contentUpdates++;
    }

    public void method_7609(class_1263 inventory) { // onContentChanged
        method_7623();
    }

    public int contentUpdates() {
        return contentUpdates;
    }

    /**
     * insertItem: moves the stack into slots [start, end) (backwards when fromLast), first merging
     * into matching stacks, then into one empty slot that accepts it. True when anything moved.
     */
    public boolean method_7616(class_1799 stack, int start, int end, boolean fromLast) {
        boolean moved = false;
        if (stack.method_7914() > 1) {
            for (int n = 0; n < end - start && !stack.method_7960(); n++) {
                class_1735 slot = field_7761.get(fromLast ? end - 1 - n : start + n);
                class_1799 target = slot.method_7677();
                if (!class_1661.canStack(target, stack)) continue;
                int room = slot.method_7676(target) - target.method_7947();
                if (room <= 0) continue;
                int count = Math.min(room, stack.method_7947());
                target.method_7933(count);
                stack.method_7934(count);
                slot.method_7668();
                moved = true;
            }
        }
        if (!stack.method_7960()) {
            for (int n = 0; n < end - start; n++) {
                class_1735 slot = field_7761.get(fromLast ? end - 1 - n : start + n);
                if (slot.method_7681() || !slot.method_7680(stack)) continue;
                slot.method_53512(stack.method_7971(Math.min(stack.method_7947(), slot.method_7676(stack))));
                moved = true;
                break;
            }
        }
        return moved;
    }
}
