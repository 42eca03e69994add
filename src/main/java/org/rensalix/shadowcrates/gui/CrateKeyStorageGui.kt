/*
 * Shows a player's stored virtual crate keys as a paged menu. buildPageItems turns the stored
 * counts into filler, key stacks of up to 64 and navigation buttons for one page.
 * openKeyStorageGui redraws an open menu of the same size or opens a new one. SESSIONS keeps each
 * player's menu size and current page, so the click handler can step between pages and the close
 * handler can drop the entry.
 */
package org.rensalix.shadowcrates.gui

import java.util.UUID

import net.minecraft.class_2583
import net.minecraft.class_3222
import net.minecraft.class_5250

import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.manager.CrateKeyStorageManager
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.utils.CustomColorParser
import org.rensalix.shadowcrates.utils.GuiInteraction
import org.rensalix.shadowcrates.utils.GuiItem
import org.rensalix.shadowcrates.utils.getGuiScreenHandlerType
import org.rensalix.shadowcrates.utils.openGui
import org.rensalix.shadowcrates.utils.updateOpenGui

object CrateKeyStorageGui {
    /**
     * Mutable so page clicks can change the page in place. Size is compared on reopen to see
     * whether the configured menu size has changed.
     */
    private data class Session(var size: Int, var currentPage: Int)

    /**
     * Keyed by player UUID, with at most one entry per player; it is written on open and on page
     * clicks and cleared on close.
     */
    private val SESSIONS = mutableMapOf<UUID, Session>()

    /**
     * currentPage is the clamped page that was actually built, and callers store it back into the
     * session.
     */
    private data class PageBuild(val items: List<GuiItem>, val currentPage: Int, val totalPages: Int)

    private fun buildPageItems(player: class_3222, requestedPage: Int): PageBuild {
        val c = CratesConfig.menuKeyStorageConfig
        val uuid = player.method_5667()
        /**
         * Pairs of crate name and the total number of keys stored for it.
         */
        val keyMap = CrateKeyStorageManager.getAll(uuid).toList()

        val itemsPerPage = c.keySlots.size
        // Each stack of up to 64 keys of a virtual key crate takes one slot, so pages count stacks.
        val stackCount = keyMap.sumOf { (crateName, totalAmount) ->
            if (CratesConfig.crates[crateName.lowercase()]?.keyItem?.isVirtualKey == true && totalAmount > 0) (totalAmount + 63) / 64 else 0
        }
        /**
         * Ceiling division, e.g. 10 stacks over 4 key slots gives 3 pages. No keys gives 0,
         * raised to 1; empty keySlots avoids dividing by zero.
         */
        val totalPages = maxOf(1, if (c.keySlots.isEmpty()) 1 else (stackCount + itemsPerPage - 1) / itemsPerPage)
        /**
         * Out-of-range requests are clamped, so previous on page 1 rebuilds page 1 and next on the
         * last page rebuilds the last page.
         */
        val currentPage = requestedPage.coerceIn(1, totalPages)

        /**
         * For example, page 3 with 4 key slots starts at stack 8.
         */
        val startIndex = (currentPage - 1) * itemsPerPage
        /**
         * Stacks shown on earlier pages are skipped.
         */
        var skip = startIndex

        val guiItems = mutableListOf<GuiItem>()

        /**
         * Filler slots outside 0 until size are ignored.
         */
        if (c.fillersEnabled) {
            c.fillerSlots.forEach { slot ->
                if (slot in 0..<c.size) {
                    guiItems += GuiItem(
                        CrateManager.createBasicPreviewItem(
                            player,
                            c.fillItem,
                            1,
                            c.fillerName,
                            emptyList(),
                            c.fillerCustomModelData,
                            false
                        ),
                        slot
                    )
                }
            }
        }

        // Render the virtual keys for this page, split into stacks of up to 64
        var slotIndex = 0
        for ((crateName, totalAmount) in keyMap) {
            // Entries for unknown crates or non-virtual keys render nothing.
            val crate = CratesConfig.crates[crateName.lowercase()] ?: continue
            if (!crate.keyItem.isVirtualKey) continue
            val keyItem = crate.keyItem

            var remaining = totalAmount
            // Stops as soon as every key slot on the page is filled. For example, 150 keys become
            // stacks of 64, 64 and 22.
            while (remaining > 0 && slotIndex < c.keySlots.size) {
                val stackAmount = minOf(remaining, 64)
                remaining -= stackAmount
                // The post-decrement tests the old value, so exactly startIndex stacks are skipped
                // across all crates. A skipped stack still uses up its amount, and skip goes
                // negative afterwards without effect.
                if (skip-- > 0) continue
                val slot = c.keySlots[slotIndex++]
                val previewItem = CrateManager.createBasicPreviewItem(
                    player,
                    keyItem.material,
                    stackAmount,
                    keyItem.displayname,
                    keyItem.lore,
                    keyItem.customModelData,
                    keyItem.enchantEffect
                )
                guiItems += GuiItem(previewItem, slot)
            }
            // Once every key slot is used, the remaining stacks go to the next page.
            if (slotIndex >= c.keySlots.size) break
        }

        // Buttons
        guiItems += GuiItem(
            CrateManager.createBasicPreviewItem(
                player,
                c.closeButton.material,
                1,
                c.closeButton.name,
                emptyList(),
                c.closeButton.customModelData,
                false
            ),
            c.closeButton.slot
        )
        /**
         * Added only when an earlier page exists; the next button below is likewise added only
         * when a later page exists.
         */
        if (currentPage > 1) {
            guiItems += GuiItem(
                CrateManager.createBasicPreviewItem(
                    player,
                    c.previousPageButton.material,
                    1,
                    c.previousPageButton.name,
                    listOf("§7Page ${currentPage - 1}"),
                    c.previousPageButton.customModelData,
                    false
                ),
                c.previousPageButton.slot
            )
        }
        if (currentPage < totalPages) {
            guiItems += GuiItem(
                CrateManager.createBasicPreviewItem(
                    player,
                    c.nextPageButton.material,
                    1,
                    c.nextPageButton.name,
                    listOf("§7Page ${currentPage + 1}"),
                    c.nextPageButton.customModelData,
                    false
                ),
                c.nextPageButton.slot
            )
        }
        return PageBuild(guiItems, currentPage, totalPages)
    }

    fun openKeyStorageGui(player: class_3222, page: Int = 1) {
        val c = CratesConfig.menuKeyStorageConfig
        // The total page count is not needed here.
        val (items, currentPage, _) = buildPageItems(player, page)
        val existingSession = SESSIONS[player.method_5667()]
        // If the configured size has changed, the old session is replaced. A false result from
        // updateOpenGui also falls through to opening a new menu.
        if (existingSession != null && existingSession.size == c.size) {
            existingSession.currentPage = currentPage
            if (updateOpenGui(player, items, c.size)) return
        }
        // Open a new GUI and session
        val newSession = Session(c.size, currentPage)
        // Stored before openGui so that clicks on the new menu find their session.
        SESSIONS[player.method_5667()] = newSession
        val titleText: class_5250 = CustomColorParser.processAllFormats(c.title).method_10862(
            class_2583.field_24360.method_10978(false)
        )
        openGui(
            player, titleText, items, c.size,
            getGuiScreenHandlerType(c.size), object : GuiInteraction {
                override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {
                    // Looks up the player's current session, which after a reopen may be newer
                    // than this handler's newSession.
                    val session = SESSIONS[player.method_5667()] ?: return
                    val cfg = CratesConfig.menuKeyStorageConfig
                    // The close slot is checked first, so it wins if a navigation button is
                    // configured on the same slot. Key and filler slots do nothing.
                    when (slot) {
                        cfg.closeButton.slot -> { player.method_7346() }
                        cfg.previousPageButton.slot -> {
                            // buildPageItems clamps the page, so the stored page stays within
                            // range.
                            val (items, currentPage, _) = buildPageItems(player, session.currentPage - 1)
                            session.currentPage = currentPage
                            updateOpenGui(player, items, session.size)
                        }
                        cfg.nextPageButton.slot -> {
                            val (items, currentPage, _) = buildPageItems(player, session.currentPage + 1)
                            session.currentPage = currentPage
                            updateOpenGui(player, items, session.size)
                        }
                    }
                }

                // The two-argument remove deletes the entry only if it is still this menu's
                // session, so closing an older menu does not drop a newer one.
                override fun onGuiClose(player: class_3222) { SESSIONS.remove(player.method_5667(), newSession) }
            }
        )
    }
}
