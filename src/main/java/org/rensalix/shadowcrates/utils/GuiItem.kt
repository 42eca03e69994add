/*
 * Pairs an item stack with the top-slot index where the GUI shows it.
 */
package org.rensalix.shadowcrates.utils

import net.minecraft.class_1799

data class GuiItem(
    val itemStack: class_1799,
    val slot: Int,
    val id: String? = null
)
