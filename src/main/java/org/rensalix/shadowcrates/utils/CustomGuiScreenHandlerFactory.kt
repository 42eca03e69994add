/*
 * Wraps the GUI settings in a named factory, so the server can build a CustomGuiScreenHandler with
 * its own sync id and the player's inventory.
 */
package org.rensalix.shadowcrates.utils

import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_747

class CustomGuiScreenHandlerFactory(
    private val title: class_2561,
    private val guiItems: List<GuiItem>,
    private val inventorySize: Int,
    private val interaction: GuiInteraction
) {

    fun create(player: class_3222): class_747 {
        // The third lambda argument is ignored.
        return class_747({ syncId, inv, _ ->
            CustomGuiScreenHandler(
                syncId,
                inv,
                guiItems,
                inventorySize,
                interaction // Pass the interface instance
            )
        }, title)
    }
}
