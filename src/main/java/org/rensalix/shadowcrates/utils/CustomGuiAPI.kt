/*
 * Entry points for the chest-style GUI: openGui checks the size and opens a screen built by
 * CustomGuiScreenHandlerFactory, while updateOpenGui replaces the items of the player's open
 * custom screen in place.
 */
package org.rensalix.shadowcrates.utils

import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3917

fun openGui(
    player: class_3222,
    title: class_2561,
    guiItems: List<GuiItem>,
    inventorySize: Int,
    screenHandlerType: class_3917<*>,
    interaction: GuiInteraction
) {
    // Sizes must be whole chest rows, 9 to 54; for example, 20 fails here with
    // IllegalArgumentException.
    require(inventorySize in 9..54 && inventorySize % 9 == 0) {
        "Inventory size must be between 9 and 54 and a multiple of 9."
    }

    val factory = CustomGuiScreenHandlerFactory(
        title,
        guiItems,
        inventorySize,
        interaction
    )

    player.method_17355(factory.create(player))
}

fun updateOpenGui(player: class_3222, newItems: List<GuiItem>, expectedSize: Int? = null): Boolean {
    val screenHandler = player.field_7512
    if (screenHandler is CustomGuiScreenHandler) {
        // Returns false with no change when the open screen has another slot count, for example
        // expecting 27 while a 54-slot GUI is open.
        if (expectedSize != null && expectedSize != screenHandler.size) {
            return false
        }
        screenHandler.updateGuiContents(newItems)
        return true
    }
    return false
}

/**
 * Maps each slot count to the generic container type of that many rows; CustomGuiScreenHandler
 * passes its own size here.
 */
fun getGuiScreenHandlerType(size: Int): class_3917<*> {
    return when (size) {
        9 -> class_3917.field_18664
        18 -> class_3917.field_18665
        27 -> class_3917.field_17326
        36 -> class_3917.field_18666
        45 -> class_3917.field_18667
        54 -> class_3917.field_17327
        else -> throw IllegalArgumentException("Invalid GUI size: $size. Must be a multiple of 9 between 9 and 54.")
    }
}
