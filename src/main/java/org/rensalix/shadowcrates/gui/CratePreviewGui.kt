/*
 * Shows a paged, read-only preview of a crate's prizes in a chest-style GUI and remembers each
 * player's current page in a session map keyed by UUID. openCratePreview sorts the prizes, works
 * out the page count, and then either refreshes a screen already open for the same crate and size
 * or registers a new session and opens a screen with a click and close handler. Page clicks change
 * the session's page and rebuild the contents through buildPageItems, which places fillers, prize
 * icons and navigation buttons. Each prize icon comes from buildPrizeItemStack, with a chance line
 * from buildChanceLine added to its lore.
 */
package org.rensalix.shadowcrates.gui

import java.util.Locale
import java.util.UUID

import net.minecraft.class_1799
import net.minecraft.class_2583
import net.minecraft.class_3222

import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.utils.CustomColorParser
import org.rensalix.shadowcrates.utils.GuiInteraction
import org.rensalix.shadowcrates.utils.GuiItem
import org.rensalix.shadowcrates.utils.getGuiScreenHandlerType
import org.rensalix.shadowcrates.utils.openGui
import org.rensalix.shadowcrates.utils.updateOpenGui

object CratePreviewGui {

    /**
     * Holds per-player preview state; allPrizes is stored already sorted so page slices stay the
     * same across clicks, and size is the menu size at open time, which the reuse check compares
     * against.
     */
    private data class Session(
        val crateId: String,
        val size: Int,
        val allPrizes: List<CratesConfig.CratePrize>,
        var currentPage: Int,
        val totalPages: Int
    )

    /**
     * Holds one session per player UUID; opening a new preview replaces any earlier entry for that
     * player.
     */
    private val SESSIONS = mutableMapOf<UUID, Session>()

    fun openCratePreview(player: class_3222, crate: CratesConfig.CrateConfig, page: Int = 1) {
        val c = CratesConfig.menuPreviewConfig
        /**
         * Weight is nullable, and sortedByDescending orders nulls as smallest, so prizes without a
         * weight come last.
         */
        val allPrizes: List<CratesConfig.CratePrize> = crate.prizes.sortedByDescending { it.weight }

        /**
         * Uses ceiling division, so 23 prizes over 10 preview slots gives (23+9)/10 = 3 pages;
         * zero prizes gives 0, which maxOf raises to 1, and an empty slot list yields 1 page
         * without dividing by zero.
         */
        val totalPages =
            if (c.previewSlots.isEmpty()) 1
            else maxOf(1, (allPrizes.size + c.previewSlots.size - 1) / c.previewSlots.size)
        /**
         * Pages are 1-based, so a request for page 5 of 3 shows page 3 and page 0 shows page 1.
         */
        val clampedPage = page.coerceIn(1, totalPages)

        // Reuse if already open
        val existing = SESSIONS[player.method_5667()]
        if (existing != null && existing.crateId.equals(crate.crateID, ignoreCase = true) && existing.size == c.size) {
            existing.currentPage = clampedPage
            val items = buildPageItems(player, crate, allPrizes, clampedPage)
            // If the open screen cannot be updated, the stale session is dropped and the code
            // falls through to open a fresh screen.
            if (updateOpenGui(player, items, c.size)) return
            SESSIONS.remove(player.method_5667())
        }

        /**
         * The session is stored before the GUI opens because the click and close handlers look it
         * up by UUID rather than capturing it.
         */
        val session = Session(crate.crateID, c.size, allPrizes, clampedPage, totalPages)
        SESSIONS[player.method_5667()] = session

        val initialItems = buildPageItems(player, crate, allPrizes, clampedPage)
        val titleText = CustomColorParser.processAllFormats(crate.screenName)
            .method_10862(class_2583.field_24360.method_10978(false))

        openGui(
            player,
            titleText,
            initialItems,
            c.size,
            getGuiScreenHandlerType(c.size),
            object : GuiInteraction {
                override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {
                    // Clicks that arrive after the session is gone are ignored, and slots that
                    // match no button, including prize icons, do nothing; the close slot is
                    // checked first, so it wins if configured slots overlap.
                    val activeSession = SESSIONS[player.method_5667()] ?: return
                    val cfg = CratesConfig.menuPreviewConfig
                    when (slot) {
                        cfg.closeButton.slot -> player.method_7346()
                        // Previous only acts above page 1, so the page never drops below 1 and no
                        // re-clamp is needed.
                        cfg.previousPageButton.slot -> if (activeSession.currentPage > 1) {
                            activeSession.currentPage--
                            updateOpenGui(player, buildPageItems(player, crate, activeSession.allPrizes, activeSession.currentPage), activeSession.size)
                        }

                        // Next is bounded by the totalPages stored in the session when it was
                        // created.
                        cfg.nextPageButton.slot -> if (activeSession.currentPage < activeSession.totalPages) {
                            activeSession.currentPage++
                            updateOpenGui(player, buildPageItems(player, crate, activeSession.allPrizes, activeSession.currentPage), activeSession.size)
                        }
                    }
                }

                override fun onGuiClose(player: class_3222) {
                    // Removing the session here means the next open starts from the requested page
                    // rather than reusing stale state. Only this screen's own session is removed.
                    SESSIONS.remove(player.method_5667(), session)
                }
            }
        )
    }

    private fun buildPageItems(
        player: class_3222,
        crate: CratesConfig.CrateConfig,
        allPrizes: List<CratesConfig.CratePrize>,
        page: Int
    ): List<GuiItem> {
        val c = CratesConfig.menuPreviewConfig
        val items = mutableListOf<GuiItem>()
        // Recomputes the page count from the list that was passed in, so the clamp here matches
        // the one in openCratePreview for the same list.
        val totalPages =
            if (c.previewSlots.isEmpty()) 1
            else maxOf(1, (allPrizes.size + c.previewSlots.size - 1) / c.previewSlots.size)
        val currentPage = page.coerceIn(1, totalPages)
        // For page 2 with 10 preview slots, startIndex is 10 and prizes 10 to 19 are taken; the
        // last page may be shorter, leaving some preview slots without an icon.
        val startIndex = (currentPage - 1) * c.previewSlots.size
        val pageItems = allPrizes.drop(startIndex).take(c.previewSlots.size)

        // Fillers
        if (c.fillersEnabled) {
            // Filler entries go into the list first, and prize and button entries for the same
            // slot follow them; filler slots outside 0 until size are skipped.
            c.fillerSlots.forEach { slot ->
                if (slot in 0 until c.size) {
                    items.add(GuiItem(CrateManager.createBasicPreviewItem(player, c.fillItem, 1, c.fillerName, emptyList(), c.fillerCustomModelData, false), slot))
                }
            }
        }

        // Prize icons
        pageItems.forEachIndexed { i, prize ->
            c.previewSlots.getOrNull(i)?.let { slot ->
                if (slot in 0 until c.size) {
                    // The i-th prize on the page goes to the i-th preview slot; if that slot lies
                    // outside the menu, the prize is not shown.
                    items.add(GuiItem(buildPrizeItemStack(prize, player, crate), slot))
                }
            }
        }

        // Navigation (always show close; prev/next appear when applicable)
        items.add(GuiItem(CrateManager.createBasicPreviewItem(player, c.closeButton.material, 1, c.closeButton.name, emptyList(), c.closeButton.customModelData, false), c.closeButton.slot))
        if (currentPage > 1) {
            // Button lore names the target page, so on page 3 the previous button reads Page 2 and
            // the next button reads Page 4.
            items.add(GuiItem(CrateManager.createBasicPreviewItem(player, c.previousPageButton.material, 1, c.previousPageButton.name, listOf("§7Page ${currentPage - 1}"), c.previousPageButton.customModelData, false), c.previousPageButton.slot))
        }
        if (currentPage < totalPages) {
            items.add(GuiItem(CrateManager.createBasicPreviewItem(player, c.nextPageButton.material, 1, c.nextPageButton.name, listOf("§7Page ${currentPage + 1}"), c.nextPageButton.customModelData, false), c.nextPageButton.slot))
        }
        return items
    }

    private fun buildPrizeItemStack(
        prize: CratesConfig.CratePrize,
        player: class_3222,
        crate: CratesConfig.CrateConfig
    ): class_1799 {
        // Computed once and appended to the lore in every branch below; when it is null, the lore
        // is left as configured.
        val chanceLine = buildChanceLine(crate, prize)
        // Type matching is exact and case-sensitive, and any unlisted type throws
        // IllegalArgumentException.
        return when (prize.type) {
            "item_pack" -> {
                // Pack prizes must have a displayItem or the !! throws; material defaults to paper
                // when unset.
                val display = prize.displayItem!!
                val enhancedLore = if (chanceLine != null) {
                    display.lore.orEmpty() + listOf(chanceLine)
                } else {
                    display.lore.orEmpty()
                }
                CrateManager.createBasicPreviewItem(
                    player,
                    display.material ?: "minecraft:paper",
                    display.amount,
                    display.displayname,
                    enhancedLore,
                    display.customModelData,
                    display.enchantEffect
                )
            }
            "item" -> {
                // Plain items are drawn from the prize's own fields, so material, amount and
                // displayname must be set; a null enchantEffect counts as false.
                val baseLore  = prize.lore ?: emptyList()
                val enhancedLore = if (chanceLine != null) baseLore + listOf(chanceLine) else baseLore

                CrateManager.createBasicPreviewItem(
                    player,
                    prize.material!!,
                    prize.amount!!,
                    prize.displayname!!,
                    enhancedLore,
                    prize.customModelData,
                    prize.enchantEffect == true
                )
            }
            "command", "command_pack" -> {
                // Command prizes follow the same display-item rules as item_pack.
                val display = prize.displayItem!!
                val enhancedLore = if (chanceLine != null) {
                    display.lore.orEmpty() + listOf(chanceLine)
                } else {
                    display.lore.orEmpty()
                }
                CrateManager.createBasicPreviewItem(
                    player,
                    display.material ?: "minecraft:paper",
                    display.amount,
                    display.displayname,
                    enhancedLore,
                    display.customModelData,
                    display.enchantEffect
                )
            }
            "command_random", "item_random" -> buildRandomIcon(prize, player, chanceLine)
            else -> throw IllegalArgumentException("Unknown prize type: ${prize.type}")
        }
    }

    private fun buildRandomIcon(
        prize: CratesConfig.CratePrize,
        player: class_3222,
        chanceLine: String?
    ): class_1799 {
        // Random prizes prefer their displayItem when present; unlike the other branches, this
        // path also passes hideTooltip.
        val disp = prize.displayItem
        if (disp != null) {
            val enhancedLore = if (chanceLine != null) disp.lore.orEmpty() + listOf(chanceLine) else disp.lore.orEmpty()
            return CrateManager.createBasicPreviewItem(player, disp.material ?: "minecraft:paper", disp.amount, disp.displayname, enhancedLore, disp.customModelData, disp.enchantEffect, disp.hideTooltip == true)
        }
        // Without a displayItem, the fallback name depends on the type, compared here without
        // regard to case, and the icon is always a single paper with a fixed description line.
        val name = prize.displayname ?: if (prize.type.equals("item_random", ignoreCase = true)) "&eRandom Item" else "&eRandom Command"
        val enhancedLore = mutableListOf("&7Random selection from a configured list.")
        if (chanceLine != null) enhancedLore.add(chanceLine)
        return CrateManager.createBasicPreviewItem(player, "minecraft:paper", 1, name, enhancedLore, prize.customModelData, prize.enchantEffect == true, prize.hideTooltip == true)
    }

    /**
     * Builds the chance lore line for a prize, based on config:
     *  - What to show (chanceText)
     *  - How to format the value (chanceFormat)
     */
    private fun buildChanceLine(
        crate: CratesConfig.CrateConfig,
        prize: CratesConfig.CratePrize
    ): String? {
        // chanceFormat is matched in upper case, so its case in config does not matter, and an
        // unknown format falls back to four decimals; HIDDEN returns null so callers add no line.
        val cfg = CratesConfig.menuPreviewConfig

        // Compute the raw percent value
        val totalWeight = crate.prizes.sumOf { it.weight ?: 0.0 }
        // The total covers every prize in the crate, with null weights counted as 0; weights 50,
        // 30 and 20 give the 30-weight prize 30.0, shown as 30.00 under TWO_DECIMALS with a dot
        // because of Locale.US, and a zero total gives 0.
        val chancePercent = if (totalWeight > 0.0) ((prize.weight ?: 0.0) / totalWeight) * 100.0
        else 0.0

        // Format according to config (or hide it entirely)
        val valueString = when (cfg.chanceFormat.uppercase()) {
            "HIDDEN"         -> return null   // no chance line at all
            "FOUR_DECIMALS"  -> "%.4f".format(Locale.US, chancePercent)
            "TWO_DECIMALS"   -> "%.2f".format(Locale.US, chancePercent)
            "ONE_DECIMAL"    -> "%.1f".format(Locale.US, chancePercent)
            "INTEGER"        -> "%.0f".format(Locale.US, chancePercent)
            else             -> "%.4f".format(Locale.US, chancePercent)
        }

        // Plug into chanceText
        return cfg.chanceText.replace("%value%", valueString)
    }
}
