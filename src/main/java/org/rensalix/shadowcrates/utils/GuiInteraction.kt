package org.rensalix.shadowcrates.utils

import net.minecraft.class_3222

/**
 * Defines the contract for handling events within a custom GUI.
 * This decouples the GUI logic from the specific implementation of what happens when an item is clicked.
 */
interface GuiInteraction {
    /**
     * Handles a click on a slot within the custom GUI.
     * @param slot The index of the slot that was clicked.
     * @param player The player who clicked the item.
     * @param rightClick True if the click was a right-click.
     */
    fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean)

    /**
     * Called when the GUI is closed.
     * @param player The player who closed the GUI.
     */
    fun onGuiClose(player: class_3222)
}
