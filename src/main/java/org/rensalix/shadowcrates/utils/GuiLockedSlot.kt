package org.rensalix.shadowcrates.utils

import net.minecraft.class_1263
import net.minecraft.class_1657
import net.minecraft.class_1735
import net.minecraft.class_1799

/**
 * A slot that cannot be modified by the player. Used to define a fixed GUI.
 */
internal class GuiLockedSlot(inventory: class_1263, index: Int, x: Int, y: Int) :
    class_1735(inventory, index, x, y) {
    /**
     * Both overrides return false, so the player can neither insert into nor take from this slot.
     */
    override fun method_7680(stack: class_1799): Boolean = false
    override fun method_7674(player: class_1657): Boolean = false
}
