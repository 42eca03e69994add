/*
 * Shows a paged inventory menu of the prizes a player has stored, and delivers a prize when its
 * slot is clicked. openStorageGui builds a page with buildPage, then either refreshes the player's
 * open menu or opens a new one, and records the page and its items in a per-player session. Clicks
 * are matched against that session's last item list: button slots change page or close, and claim
 * slots carry the global index of a stored prize. A claim removes the prize from storage, checks
 * free inventory space for its type, and delivers it as items or server commands. If delivery is
 * refused it puts the prize back, and after a claim it rebuilds the page.
 */
package org.rensalix.shadowcrates.gui

import java.util.UUID
import kotlin.random.Random
import net.minecraft.class_1799
import net.minecraft.class_3222
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.manager.CrateStorageManager
import org.rensalix.shadowcrates.utils.CustomColorParser
import org.rensalix.shadowcrates.utils.GuiInteraction
import org.rensalix.shadowcrates.utils.GuiItem
import org.rensalix.shadowcrates.utils.getGuiScreenHandlerType
import org.rensalix.shadowcrates.utils.openGui
import org.rensalix.shadowcrates.utils.updateOpenGui

object CrateStorageGui {

    /**
     * Per-player menu state. size is compared with the configured size to decide whether an open
     * menu can be refreshed in place, and lastItems is what clicked slots are matched against.
     */
    private data class Session(var size: Int, var currentPage: Int, var lastItems: List<GuiItem>)
    /**
     * Keyed by player UUID. An entry is replaced whenever a new menu is opened and lasts until
     * that menu closes.
     */
    private val SESSIONS = mutableMapOf<UUID, Session>()

    /**
     * Picks one entry with probability proportional to its weight, or null when no entry has a
     * positive weight. For weights 1 and 3 the total is 4; a roll of 2.5 passes the first entry at
     * cumulative 1 and stops at the second at cumulative 4.
     */
    private fun selectWeightedRandom(list: List<CratesConfig.WeightedPrizeEntry>): CratesConfig.WeightedPrizeEntry? {
        /**
         * Dropping zero and negative weights keeps the total above zero, which nextDouble needs
         * for a non-empty range.
         */
        val valid = list.filter { it.weight > 0 }
        if (valid.isEmpty()) return null
        val total = valid.sumOf { it.weight }
        val roll = Random.nextDouble(0.0, total)
        var cumulative = 0.0
        for (e in valid) {
            cumulative += e.weight
            if (roll <= cumulative) return e
        }
        /**
         * Reached only if floating-point rounding leaves the roll above the final cumulative sum.
         */
        return valid.last()
    }

    fun openStorageGui(player: class_3222, page: Int = 1) {
        val cfg = CratesConfig.getMenuStorageConfig()
        val built = buildPage(player, page)
        val items = built.items

        // Try update if session matches size; else open new
        val existingSession = SESSIONS[player.method_5667()]
        // The existing session is reused only when the menu size has not changed. If the in-place
        // update reports failure, control falls through and a fresh menu and session are created.
        if (existingSession != null && existingSession.size == cfg.size) {
            existingSession.currentPage = built.currentPage
            existingSession.lastItems = items
            if (updateOpenGui(player, items, cfg.size)) return
        }

        val newSession = Session(cfg.size, built.currentPage, items)
        SESSIONS[player.method_5667()] = newSession

        openGui(
            player = player,
            title = CustomColorParser.processAllFormats(cfg.title),
            guiItems = items,
            inventorySize = cfg.size,
            screenHandlerType = getGuiScreenHandlerType(cfg.size),
            interaction = object : GuiInteraction {
                // The session is looked up on each click, so page changes made by earlier clicks
                // are seen.
                override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {
                    val session = SESSIONS[player.method_5667()] ?: return
                    val config = CratesConfig.getMenuStorageConfig()

                    // Button slots are tested before claim slots, so a button that shares a slot
                    // with a stored prize wins. Next and previous react even when their button is
                    // not drawn; buildPage clamps the page, so on the last or first page they just
                    // redraw it.
                    when (slot) {
                        config.closeButton.slot -> { player.method_7346(); return }
                        config.nextPageButton.slot -> {
                            val next = buildPage(player, session.currentPage + 1)
                            session.currentPage = next.currentPage
                            session.lastItems = next.items
                            updateOpenGui(player, next.items, session.size)
                            return
                        }
                        config.previousPageButton.slot -> {
                            val prev = buildPage(player, session.currentPage - 1)
                            session.currentPage = prev.currentPage
                            session.lastItems = prev.items
                            updateOpenGui(player, prev.items, session.size)
                            return
                        }
                    }

                    // find returns the first entry for the slot. Prize entries are added before
                    // fillers and buttons, so a prize placed on a filler slot can still be
                    // claimed.
                    val clicked = session.lastItems.find { it.slot == slot } ?: return
                    val id = clicked.id ?: return
                    if (!id.startsWith("claim_")) return
                    // The number after claim_ is the prize's index in the full stored list, not
                    // its position on the page.
                    val globalIndex = id.removePrefix("claim_").toIntOrNull() ?: return

                    val uuid = player.method_5667()
                    val all = CrateStorageManager.getStoredPrizes(uuid)
                    // Storage can change between drawing and clicking, so an index past the end
                    // redraws the page instead of claiming.
                    val prize = all.getOrNull(globalIndex) ?: run {
                        // Prize no longer stored; refresh page
                        val rebuilt = buildPage(player, session.currentPage)
                        session.currentPage = rebuilt.currentPage
                        session.lastItems = rebuilt.items
                        updateOpenGui(player, rebuilt.items, session.size)
                        return
                    }

                    // Compute available inventory space
                    val main = player.method_31548().field_7547
                    // Counted once, before anything is delivered; each prize type below compares
                    // its own requirement against this count.
                    val freeSlots = main.count { it.method_7960() }

                    // Every prize type needs at least one free slot, even one that only runs
                    // commands.
                    if (freeSlots < 1) {
                        player.method_7353(CratesConfig.getMessage("inventoryFull"), false)
                        return
                    }

                    // The prize leaves storage before it is delivered. Every branch below that
                    // aborts calls savePrize to put it back before returning.
                    CrateStorageManager.removePrize(uuid, globalIndex, player.method_5477().string)

                    when (prize.type.lowercase()) {
                        "item_pack" -> {
                            // Ensure enough space
                            val needed = prize.pack?.size ?: 0
                            if (freeSlots < needed) {
                                CrateStorageManager.savePrize(uuid, prize, player.method_5477().string)
                                player.method_7353(CratesConfig.getMessage("inventoryFull"), false)
                                return
                            }
                            prize.pack?.forEach { pack ->
                                val itemStack = CrateManager.createPrizeItemStackFromPack(pack, player)
                                player.method_31548().method_7394(itemStack)
                            }
                        }
                        "command_random" -> {
                            // The random pick happens before the space check. If the claim is
                            // refused, the stored prize is restored whole and a later claim rolls
                            // again.
                            val chosen = prize.randomList?.let { selectWeightedRandom(it) }
                            val command = chosen?.command
                            if (!command.isNullOrBlank()) {
                                // storageClaimFreeSlots lets a prize declare how much space its
                                // command needs; it defaults to one slot.
                                val needed = prize.storageClaimFreeSlots ?: 1
                                if (freeSlots < needed) {
                                    CrateStorageManager.savePrize(uuid, prize, player.method_5477().string)
                                    player.method_7353(CratesConfig.getMessage("inventoryFull"), false)
                                    return
                                }
                                // Execute command when space exists
                                val dispatcher = player.field_13995.method_3734()
                                val source = player.field_13995.method_3739()
                                // The command runs through the dispatcher with %player% replaced
                                // by the claiming player's name.
                                dispatcher.method_44252(source, command.replace("%player%", player.method_5477().string))
                            } else {
                                CrateStorageManager.savePrize(uuid, prize, player.method_5477().string)
                                player.method_7353(CratesConfig.getMessage("noPrizeFound", "crate" to "Storage"), false)
                                return
                            }
                        }
                        "item_random" -> {
                            val chosen = prize.randomList?.let { selectWeightedRandom(it) }
                            // A chosen entry without a material is treated like no pick at all and
                            // restores the prize.
                            if (chosen?.material != null) {
                                // Build a temporary pack entry for item creation
                                val packEntry = CratesConfig.PrizePackEntry(
                                    material = chosen.material,
                                    amount = chosen.amount ?: 1,
                                    displayname = chosen.displayname,
                                    lore = chosen.lore,
                                    enchants = chosen.enchants,
                                    attributes = chosen.attributes,
                                    unbreakable = chosen.unbreakable,
                                    hideTooltip = chosen.hideTooltip,
                                    customModelData = chosen.customModelData
                                )
                                // The pack entry is built before the space check but is turned
                                // into an item only after the check passes.
                                val needed = prize.storageClaimFreeSlots ?: 1
                                if (freeSlots < needed) {
                                    CrateStorageManager.savePrize(uuid, prize, player.method_5477().string)
                                    player.method_7353(CratesConfig.getMessage("inventoryFull"), false)
                                    return
                                }
                                val itemStack = CrateManager.createPrizeItemStackFromPack(packEntry, player)
                                player.method_31548().method_7394(itemStack)
                            } else {
                                CrateStorageManager.savePrize(uuid, prize, player.method_5477().string)
                                player.method_7353(CratesConfig.getMessage("noPrizeFound", "crate" to "Storage"), false)
                                return
                            }
                        }
                        "item" -> {
                            // Space is judged inside tryGivePrizeItem, so a false result is
                            // reported as a full inventory.
                            val ok = CrateManager.tryGivePrizeItem(player, prize)
                            if (!ok) {
                                CrateStorageManager.savePrize(uuid, prize, player.method_5477().string)
                                player.method_7353(CratesConfig.getMessage("inventoryFull"), false)
                                return
                            }
                        }
                        "command" -> {
                            val needed = prize.storageClaimFreeSlots ?: 1
                            if (freeSlots < needed) {
                                CrateStorageManager.savePrize(uuid, prize, player.method_5477().string)
                                player.method_7353(CratesConfig.getMessage("inventoryFull"), false)
                                return
                            }
                            prize.command?.let { cmd ->
                                // Execute only after space check
                                val dispatcher = player.field_13995.method_3734()
                                val source = player.field_13995.method_3739()
                                dispatcher.method_44252(source, cmd.replace("%player%", player.method_5477().string))
                            }
                        }
                        "command_pack" -> {
                            // An explicit storageClaimFreeSlots overrides the pack size. Otherwise
                            // one slot is required per pack entry, including entries that hold no
                            // command.
                            val needed = prize.storageClaimFreeSlots ?: (prize.pack?.size ?: 0)
                            if (freeSlots < needed) {
                                CrateStorageManager.savePrize(uuid, prize, player.method_5477().string)
                                player.method_7353(CratesConfig.getMessage("inventoryFull"), false)
                                return
                            }
                            // Execute all commands in pack when space present
                            val dispatcher = player.field_13995.method_3734()
                            val source = player.field_13995.method_3739()
                            // Entries run in pack order, and entries without a command are
                            // skipped.
                            prize.pack?.forEach { p ->
                                p.command?.let { cmd ->
                                    dispatcher.method_44252(source, cmd.replace("%player%", player.method_5477().string))
                                }
                            }
                        }
                    }

                    // Reached whenever no branch above returned early.
                    player.method_43496(CratesConfig.getMessage("storageClaim"))
                    // refresh page state after removal
                    val rebuilt = buildPage(player, session.currentPage)
                    session.currentPage = rebuilt.currentPage
                    session.lastItems = rebuilt.items
                    updateOpenGui(player, rebuilt.items, session.size)
                }

                override fun onGuiClose(player: class_3222) {
                    // The two-argument remove deletes the entry only while it still maps to this
                    // menu's session, so closing an older menu cannot drop a session opened after
                    // it.
                    SESSIONS.remove(player.method_5667(), newSession)
                }
            }
        )
    }

    /**
     * Pages are numbered from one. With ten stored prizes and four storage slots, totalPages is 3
     * and page 3 starts at index 8, showing two prizes; requested pages outside 1..3 are clamped.
     */
    private fun buildPage(player: class_3222, requestedPage: Int): PageData {
        val config = CratesConfig.getMenuStorageConfig()
        val prizes = CrateStorageManager.getStoredPrizes(player.method_5667())

        val slots = config.storageSlots
        // The floor of one avoids division by zero when no storage slots are configured. In that
        // case getOrNull below finds no slot and no prize is shown.
        val maxPerPage = slots.size.coerceAtLeast(1)
        val totalPages = ((prizes.size + maxPerPage - 1) / maxPerPage).coerceAtLeast(1)
        val safePage = requestedPage.coerceIn(1, totalPages)

        val guiItems = ArrayList<GuiItem>()
        // start plus the position on the page is the global index written into each claim id.
        val start = (safePage - 1) * maxPerPage
        val pagePrizes = prizes.drop(start).take(maxPerPage)
        pagePrizes.forEachIndexed { index, prize ->
            val stack = when (prize.type.lowercase()) {
                // Composite, random and command prizes use a display preview
                "item_pack", "command_random", "item_random", "command", "command_pack" ->
                    CrateManager.createDisplayItemStackFromPrize(prize, player)
                else -> CrateManager.createPrizeItemStack(prize, player)
            }
            val guiSlot = slots.getOrNull(index) ?: return@forEachIndexed
            guiItems.add(GuiItem(stack, guiSlot, "claim_${start + index}"))
        }

        // Filler and button items are added after the prizes. Their ids do not start with claim_,
        // so the click handler never treats them as claims.
        config.fillerSlots.forEach { slot ->
            guiItems.add(GuiItem(createFillerItem(config, player), slot, "filler"))
        }
        guiItems.add(GuiItem(createButtonItem(config.closeButton, player), config.closeButton.slot, "close"))
        // Previous and next are drawn only where another page exists in that direction.
        if (safePage > 1) guiItems.add(GuiItem(createButtonItem(config.previousPageButton, player), config.previousPageButton.slot, "prev"))
        if (safePage < totalPages) guiItems.add(GuiItem(createButtonItem(config.nextPageButton, player), config.nextPageButton.slot, "next"))

        return PageData(guiItems, safePage, totalPages)
    }

    private data class PageData(val items: List<GuiItem>, val currentPage: Int, val totalPages: Int)

    /**
     * Each call builds a new stack, so each filler slot gets its own item with amount one and no
     * lore.
     */
    private fun createFillerItem(config: CratesConfig.CrateStorageMenuConfig, player: class_3222): class_1799 {
        return CrateManager.createBasicPreviewItem(
            player,
            config.fillItem,
            1,
            config.fillerName,
            emptyList(),
            config.fillerCustomModelData,
            false
        )
    }

    /**
     * Buttons are drawn the same way as fillers, from the button's material, name and model data.
     */
    private fun createButtonItem(button: CratesConfig.ButtonConfig, player: class_3222): class_1799 {
        return CrateManager.createBasicPreviewItem(
            player,
            button.material,
            1,
            button.name,
            emptyList(),
            button.customModelData,
            false
        )
    }
}
