/*
 * Runs a pick-one-slot crate opening: startPickAnimation registers a PickTask per player in ACTIVE
 * and opens a 54-slot GUI with black panes on the border and randomly colored panes inside. The
 * first click on an inner cell marks the task chosen, then on the server thread plays the
 * configured sound, puts the prize display in the clicked cell and greys the rest. A second later
 * a scheduled job returns to the server thread to close the screen, finalize the opening through
 * CrateManager and drop the ACTIVE entry. Closing the screen before any pick refunds one key.
 */
package org.rensalix.shadowcrates.scheduler

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.minecraft.class_1799
import net.minecraft.class_2338
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3414
import net.minecraft.class_3419
import net.minecraft.class_7924
import net.minecraft.class_9280
import net.minecraft.class_9334
import net.minecraft.server.MinecraftServer

import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.integration.CobblemonItemFactory
import org.rensalix.shadowcrates.integration.ModDetector
import org.rensalix.shadowcrates.manager.CrateKeyStorageManager
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.utils.CustomColorParser
import org.rensalix.shadowcrates.utils.GuiInteraction
import org.rensalix.shadowcrates.utils.GuiItem
import org.rensalix.shadowcrates.utils.ItemParser
import org.rensalix.shadowcrates.utils.getGuiScreenHandlerType
import org.rensalix.shadowcrates.utils.openGui

/**
 * Runs the pick-a-slot crate opening GUI.
 */
object CratePickAnimationScheduler {

    /**
     * This pool serves only the one-second close delay, and the work it runs is handed back to the
     * server thread through server.execute.
     */
    private var executor = Executors.newScheduledThreadPool(4)
    fun shutdown() {
        executor.shutdownNow()
        // A server started again in the same process schedules on a fresh pool.
        executor = Executors.newScheduledThreadPool(4)
    }

    fun startPickAnimation(
        server: MinecraftServer,
        player: class_3222,
        crate: CratesConfig.CrateConfig,
        finalPrize: CratesConfig.CratePrize,
        blockPos: class_2338
    ) {
        // The task goes into ACTIVE before the GUI opens so clicks can find it, and starting again
        // for the same player replaces the earlier entry.
        PickTask(server, player, crate, finalPrize, blockPos).also {
            ACTIVE[player.method_5667()] = it
            it.openGui()
        }
    }

    // ---------------- internal -----------------
    private val ACTIVE = ConcurrentHashMap<UUID, PickTask>()
    private const val GUI_SIZE = 6 * 9

    /**
     * These are the 26 edge slots: columns 0 and 8 of every row plus all of rows 0 and 5, so 9 and
     * 17 are row 1's ends.
     */
    private val BORDER_LOCKED = setOf(0,9,18,27,36,45,1,2,3,4,5,6,7,8,17,26,35,44,53,46,47,48,49,50,51,52)
    /**
     * This leaves 28 inner cells in rows 1 to 4 and columns 1 to 7, so slot 10 is pickable and
     * slot 9 is not.
     */
    private val PICKABLE_SLOTS = (0 until GUI_SIZE).filterNot { it in BORDER_LOCKED }.toSet()

    private class PickTask(
        val server: MinecraftServer,
        val player: class_3222,
        val crate: CratesConfig.CrateConfig,
        val prize: CratesConfig.CratePrize,
        val block: class_2338
    ) : GuiInteraction {
        // This flag is set on the first valid click and read on close to decide whether a key is
        // refunded.
        private var chosen = false

        fun openGui() {
            val items = buildInitialItems()
            openGui(player, CustomColorParser.processAllFormats(crate.crateName), items, GUI_SIZE, getGuiScreenHandlerType(GUI_SIZE), this)
        }

        private fun buildInitialItems(): List<GuiItem> {
            val ui = mutableListOf<GuiItem>()
            val black = pane("black")
            BORDER_LOCKED.forEach { ui += GuiItem(black, it) }

            // Each inner cell draws its own random color, so the grid differs between openings.
            PICKABLE_SLOTS.forEach { slot ->
                val color = listOf("red","orange","yellow","lime","light_blue","cyan","magenta").random()
                ui += GuiItem(pane(color), slot)
            }
            return ui
        }
        private fun pane(color: String) = CrateManager.createBasicPreviewItem(player, "minecraft:${color}_stained_glass_pane", 1, " ", emptyList(), null, false)

        override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {
            // The flag is read from the player's ACTIVE task, and a player with no entry is
            // ignored.
            val task = ACTIVE[player.method_5667()] ?: return
            // Border clicks and clicks after a pick do nothing, so the prize is revealed once; the
            // flag is set before any work is queued, so a quick second click already sees it.
            if (task.chosen || slot !in PICKABLE_SLOTS) return
            task.chosen = true

            // Sound lookup, display building and GUI updates run on the server thread. An empty
            // sound id skips the sound, and an id with no registry match plays nothing.
            server.execute {
                crate.movingItemSound.takeIf { it.isNotEmpty() }?.let { id ->
                    val snd: class_3414? = server.method_30611().method_30530(class_7924.field_41225).method_10223(class_2960.method_60654(id))
                    if (snd != null) player.method_37908().method_8396(null, player.method_24515(), snd, class_3419.field_15248, 1.0f, 1.0f)
                }

                // Show the prize in the clicked slot and grey out the other cells
                val prizeStack = createDisplay(prize, player)
                val greyStack = pane("gray")
                val updated = buildRevealItems(slot, prizeStack, greyStack)

                // If the open screen cannot be updated in place, the whole GUI is opened again
                // with the reveal items and this task as handler.
                val updatedOK = org.rensalix.shadowcrates.utils.updateOpenGui(player, updated, GUI_SIZE)
                if (!updatedOK) {
                    openGui(player,CustomColorParser.processAllFormats(crate.crateName),updated,GUI_SIZE,getGuiScreenHandlerType(GUI_SIZE),this)
                }

                // Close shortly after
                executor.schedule({
                    // After the one-second delay, closing, finalizing and removing the ACTIVE
                    // entry run back on the server thread in that order.
                    server.execute {
                        player.method_7346()
                        CrateManager.finalizeCrateOpen(player, crate, prize, block)
                        ACTIVE.remove(player.method_5667())
                    }
                }, 1, TimeUnit.SECONDS)
            }
        }

        // The layout matches the initial grid, except the clicked slot holds the prize and the
        // other 27 inner cells hold the filler.
        private fun buildRevealItems(clicked:Int, prizeItem:class_1799, filler:class_1799):List<GuiItem>{
            val list=mutableListOf<GuiItem>()
            val black=pane("black")
            BORDER_LOCKED.forEach{list+=GuiItem(black,it)}
            // other slots grey
            PICKABLE_SLOTS.forEach { if(it==clicked) list+=GuiItem(prizeItem,it) else list+=GuiItem(filler,it) }
            return list
        }

        override fun onGuiClose(player: class_3222) {
            // Only this task's own entry is removed, so an old screen closing after a new opening
            // leaves the new task in place.
            ACTIVE.remove(player.method_5667(), this)
            // Closing before a pick gives back one key, virtual or physical to match the crate, and
            // releases the player's lock. After a pick, chosen is already true, so no refund is made.
            if (!chosen) {
                CrateManager.playersOpening.remove(player.method_5667())
                // refund key
                if (crate.keyItem.isVirtualKey) {
                    CrateKeyStorageManager.addVirtualKey(player.method_5667(), crate.crateID, 1, player.method_5477().string)
                } else {
                    CrateManager.giveKey(crate, player, 1)
                }
            }
        }
    }

    // helper for parsing display item
    private data class Quad<A,B,C,D>(val a:A,val b:B,val c:C,val d:D)
    /**
     * When Cobblemon is loaded and its factory returns a stack, that stack is used as is.
     * Otherwise an "item" prize (any letter case) uses its own fields, and any other type uses
     * displayItem, whose absence leaves every field null. Missing values fall back to paper,
     * amount 1 and the name "???", and custom model data is set only when present.
     */
    private fun createDisplay(prize: CratesConfig.CratePrize, player: class_3222): class_1799 {
        if (ModDetector.isCobblemonLoaded()) {
            val cobblemonStack = CobblemonItemFactory.createCobblemonDisplayItem(prize, player)
            if (cobblemonStack != null) return cobblemonStack
        }

        val (matId, amt, name, model) =
            if (prize.type.lowercase() == "item") Quad(prize.material, prize.amount, prize.displayname, prize.customModelData)
            else prize.displayItem.let { Quad(it?.material,it?.amount,it?.displayname,it?.customModelData) }

        val stack = ItemParser.resolve(matId ?: "minecraft:paper", amt ?: 1, player.field_13995)
        stack.method_57379(class_9334.field_49631, CustomColorParser.processAllFormats(name ?: "???").method_10862(class_2583.field_24360.method_10978(false)))
        model?.let { stack.method_57379(class_9334.field_49637, class_9280(it)) }
        return stack
    }
}
