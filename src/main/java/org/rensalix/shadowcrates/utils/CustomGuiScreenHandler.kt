/*
 * Builds a chest-style screen whose top slots show fixed GUI items and whose bottom part holds the
 * player's 27 main and 9 hotbar slots. Clicks on top slots never move items; they go to the
 * GuiInteraction, which is also told when the screen closes. The top contents live in an inner
 * array-backed inventory, filled from the initial items and later replaced by updateGuiContents.
 */
package org.rensalix.shadowcrates.utils

import net.minecraft.class_1263
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_1713
import net.minecraft.class_1735
import net.minecraft.class_1799
import net.minecraft.class_3222

class CustomGuiScreenHandler(
    syncId: Int,
    playerInventory: class_1661,
    private val initialGuiItems: List<GuiItem>,
    private val inventorySize: Int,
    private val interaction: GuiInteraction
) : class_1703(getGuiScreenHandlerType(inventorySize), syncId) {

    /**
     * Read by updateOpenGui to reject an update meant for another GUI size.
     */
    val size: Int
        get() = inventorySize

    /**
     * Array-backed store for the top slots; items whose slot is outside 0 until inventorySize are
     * dropped, and a later item for the same slot wins.
     */
    private val guiInventory: class_1263 = object : class_1263 {
        private val items = Array(inventorySize) { class_1799.field_8037 }

        init {
            initialGuiItems.forEach { guiItem ->
                if (guiItem.slot in 0 until inventorySize) {
                    items[guiItem.slot] = guiItem.itemStack
                }
            }
        }

        override fun method_5448() {
            items.fill(class_1799.field_8037)
        }

        override fun method_5439(): Int = items.size

        override fun method_5442(): Boolean = items.all { it.method_7960() }

        override fun method_5438(slot: Int): class_1799 = items[slot]

        // Takes the whole stack when it holds no more than amount; otherwise it splits, so 10
        // items with amount 4 return 4 and leave 6.
        override fun method_5434(slot: Int, amount: Int): class_1799 {
            val stack = method_5438(slot)
            return if (stack.method_7947() <= amount) {
                method_5441(slot)
            } else {
                val result = stack.method_7971(amount)
                items[slot] = stack
                result
            }
        }

        override fun method_5441(slot: Int): class_1799 {
            val stack = method_5438(slot)
            items[slot] = class_1799.field_8037
            return stack
        }

        override fun method_5447(slot: Int, stack: class_1799) {
            items[slot] = stack
        }

        override fun method_5431() {
            method_7609(this)
            method_7623()
        }

        override fun method_5443(player: class_1657): Boolean = true
    }

    /**
     * Must stay below the guiInventory declaration, because initializers run in declaration order
     * and the slots would otherwise get an uninitialized inventory.
     */
    init {
        initializeSlots(playerInventory)
    }

    private fun initializeSlots(playerInventory: class_1661) {
        for (slotIndex in 0 until size) {
            method_7621(GuiLockedSlot(guiInventory, slotIndex, getX(slotIndex), getY(slotIndex)))
        }

        val playerInventoryStartY = 84
        val hotbarY = playerInventoryStartY + 58

        for (row in 0 until 3) {
            for (col in 0 until 9) {
                method_7621(
                    class_1735(
                        playerInventory, col + row * 9 + 9, // Internal index for main inventory
                        8 + col * 18,
                        playerInventoryStartY + row * 18
                    )
                )
            }
        }

        for (col in 0 until 9) {
            method_7621(
                class_1735(
                    playerInventory, col, // Internal index for hotbar
                    8 + col * 18,
                    hotbarY
                )
            )
        }
    }

    override fun method_7597(player: class_1657?): Boolean = true

    /**
     * Slot indices run GUI slots first, then 27 main, then 9 hotbar; with size 27, main is 27..53
     * and hotbar is 54..62. Stacks only move between main and hotbar, and any other index returns
     * empty, meaning nothing moved.
     */
    override fun method_7601(player: class_1657, slotIndex: Int): class_1799 {
        val sourceSlot = this.field_7761.getOrNull(slotIndex) ?: return class_1799.field_8037
        if (!sourceSlot.method_7681()) return class_1799.field_8037

        val stackInSlot = sourceSlot.method_7677()
        val originalStack = stackInSlot.method_7972()

        val startPlayerInv = size
        val startHotbar = size + 27
        val endPlayerInv = size + 36

        if (slotIndex < size) {
            return class_1799.field_8037
        } else if (slotIndex in startPlayerInv until startHotbar) {
            if (!method_7616(stackInSlot, startHotbar, endPlayerInv, false)) {
                return class_1799.field_8037
            }
        } else if (slotIndex in startHotbar until endPlayerInv) {
            if (!method_7616(stackInSlot, startPlayerInv, startHotbar, false)) {
                return class_1799.field_8037
            }
        } else {
            return class_1799.field_8037
        }

        // A fully moved stack empties the source slot; after a partial move the remainder stays
        // and the slot is marked changed.
        if (stackInSlot.method_7960()) {
            sourceSlot.method_53512(class_1799.field_8037)
        } else {
            sourceSlot.method_7668()
        }

        return originalStack
    }

    /**
     * A click on a GUI slot by a server player goes only to the interaction, with button 1 as
     * right click, and never to the default handling, so items there cannot be taken.
     */
    override fun method_7593(slotIndex: Int, button: Int, actionType: class_1713?, player: class_1657?) {
        val isCustomSlot = slotIndex in 0 until guiInventory.method_5439()

        if (isCustomSlot && player is class_3222) {
            val isRightClick = button == 1
            interaction.onItemClick(slotIndex, player, isRightClick)
            return
        }

        if (actionType == class_1713.field_7793) {
            return
        }

        super.method_7593(slotIndex, button, actionType, player)
    }

    override fun method_7595(player: class_1657?) {
        super.method_7595(player)
        if (player is class_3222) {
            interaction.onGuiClose(player)
        }
    }

    private fun getX(slotIndex: Int): Int {
        val col = slotIndex % 9
        return 8 + col * 18
    }

    /**
     * Top slots form a 9-wide grid; slot 10 is column 1, row 1, at x 26, y 18.
     */
    private fun getY(slotIndex: Int): Int {
        val row = slotIndex / 9
        return 18 * row
    }

    /**
     * Clears every top slot first, so slots missing from newItems end up empty; out-of-range slots
     * are ignored and a later duplicate wins.
     */
    fun updateGuiContents(newItems: List<GuiItem>) {
        for (i in 0 until inventorySize) {
            guiInventory.method_5447(i, class_1799.field_8037)
        }

        newItems.forEach { guiItem ->
            if (guiItem.slot in 0 until inventorySize) {
                guiInventory.method_5447(guiItem.slot, guiItem.itemStack)
            }
        }

        guiInventory.method_5431()
    }
}
