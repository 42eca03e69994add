/*
 * Runs a slot-machine animation in a 27-slot chest GUI and then hands the prize to
 * CrateManager.finalizeCrateOpen. Each opening gets its own SlotMachineTask, which a shared
 * scheduled pool ticks every 50 ms. Each tick is posted to the server thread, where the three reel
 * columns scroll and the GUI is refreshed. Columns lock one after another with the final prize in
 * the middle row, and the last lock ends the task.
 */
package org.rensalix.shadowcrates.scheduler

import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import net.minecraft.class_1799
import net.minecraft.class_2338
import net.minecraft.class_2378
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
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.utils.CustomColorParser
import org.rensalix.shadowcrates.utils.GuiInteraction
import org.rensalix.shadowcrates.utils.GuiItem
import org.rensalix.shadowcrates.utils.ItemParser
import org.rensalix.shadowcrates.utils.getGuiScreenHandlerType
import org.rensalix.shadowcrates.utils.openGui
import org.rensalix.shadowcrates.utils.updateOpenGui

object CrateSlotMachineAnimationScheduler {

    /**
     * The pool threads only post work to the server, so four threads can tick many animations at
     * once.
     */
    private var executor: ScheduledExecutorService = Executors.newScheduledThreadPool(4)

    /**
     * Stops further ticks of every running animation, and a task whose ticks stop before its last
     * step never reaches finalizePrize.
     */
    fun shutdown() {
        executor.shutdownNow()
        // A server started again in the same process schedules on a fresh pool.
        executor = Executors.newScheduledThreadPool(4)
    }

    fun startSlotMachineAnimation(
        server: MinecraftServer,
        player: class_3222,
        crate: CratesConfig.CrateConfig,
        finalPrize: CratesConfig.CratePrize,
        blockPos: class_2338
    ) {
        val task = SlotMachineTask(server, player, crate, finalPrize, blockPos)
        task.start()
    }

    /**
     * All mutable state here is changed only inside server.execute blocks, so it is touched on the
     * server thread.
     */
    private class SlotMachineTask(
        val server: MinecraftServer,
        val player: class_3222,
        val crate: CratesConfig.CrateConfig,
        val finalPrize: CratesConfig.CratePrize,
        val blockPos: class_2338
    ) : Runnable {

        /**
         * Assigned in start only after the GUI is opened, so run checks isInitialized before
         * cancelling.
         */
        private lateinit var future: ScheduledFuture<*>
        private var currentStep = 0
        /**
         * Read only when scheduling in start, so changing it afterwards has no effect on the tick
         * rate.
         */
        private var scrollSpeed = 50L
        /**
         * Steps at which each column locks: at 50 ms per step these are about 2 s, 3 s and 4 s
         * after opening. The largest value also ends the animation.
         */
        private val columnStopTimes = listOf(40, 60, 80)
        private val columnsStopped = mutableListOf(false, false, false)

        /**
         * Only used as a pool for random picks. An empty prize list makes random() throw while
         * this task is being constructed.
         */
        private val prizeItems = crate.prizes.shuffled().toMutableList()

        /**
         * Indexed [column][row], with row 0 at the top.
         */
        private val currentColumns: MutableList<MutableList<class_1799>> = MutableList(3) {
            mutableListOf(
                createDisplayStack(prizeItems.random(), player),
                createDisplayStack(prizeItems.random(), player),
                createDisplayStack(prizeItems.random(), player)
            )
        }

        /**
         * Checked at the start of every tick, so ticks already queued on the server after the
         * finish do nothing.
         */
        @Volatile
        private var finalized = false

        fun start() {
            val initialItems = buildGuiItems()
            openGui(
                player,
                CustomColorParser.processAllFormats(crate.crateName),
                initialItems,
                GUI_SIZE,
                getGuiScreenHandlerType(GUI_SIZE),
                object : GuiInteraction {
                    override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {}
                    override fun onGuiClose(player: class_3222) {}
                }
            )

            // Initial delay 0 runs the first tick at once. At a fixed rate, a lagging server can
            // receive several queued ticks.
            future = executor.scheduleAtFixedRate(this, 0, scrollSpeed, TimeUnit.MILLISECONDS)
        }

        override fun run() {
            server.execute {
                if (finalized) return@execute

                updateScroll()
                val updatedItems = buildGuiItems()

                // When no open GUI was updated, the GUI is opened again, so closing it does not
                // stop the animation.
                val updatedExisting = updateOpenGui(player, updatedItems, GUI_SIZE)

                if (!updatedExisting) {
                    openGui(
                        player,
                        CustomColorParser.processAllFormats(crate.crateName),
                        updatedItems,
                        GUI_SIZE,
                        getGuiScreenHandlerType(GUI_SIZE),
                        object : GuiInteraction {
                            override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {}
                            override fun onGuiClose(player: class_3222) {}
                        }
                    )
                }

                playMovingItemSound()

                val maxStopTime = columnStopTimes.maxOrNull() ?: 0
                // On step 80 the scroll has just locked column 2, so the player sees all three
                // prizes before the task is cancelled. Step 80 is never incremented, so the task
                // gives 81 ticks in total.
                if (currentStep >= maxStopTime) {
                    // cancel(false) does not interrupt a tick in progress, and later queued ticks
                    // are stopped by finalized.
                    if (::future.isInitialized) future.cancel(false)
                    finalizePrize()
                    return@execute
                }

                currentStep++
            }
        }

        private fun buildGuiItems(): List<GuiItem> {
            val items = ArrayList<GuiItem>(GUI_SIZE)

            // Every slot first gets a filler, and the nine reel slots are overwritten below.
            for (i in 0 until GUI_SIZE) {
                val filler = if (crate.animationFillers) {
                    val material = when (i) {
                        // Edge slots are orange and the middle-row gaps between reels are black.
                        // The reel slots chosen here are replaced anyway.
                        0, 8, 9, 17, 18, 26 -> "minecraft:orange_stained_glass_pane"
                        10, 12, 14, 16 -> "minecraft:black_stained_glass_pane"
                        else -> "minecraft:gray_stained_glass_pane"
                    }
                    CrateManager.createBasicPreviewItem(player, material, 1, " ", emptyList(), null, false)
                } else {
                    class_1799.field_8037
                }
                items.add(GuiItem(filler, i))
            }

            for (col in 0 until 3) {
                for (row in 0 until 3) {
                    // Slot is row * 9 + column position. For example, column 1, row 1 gives 13.
                    val slot = COLUMN_SLOTS[col][row]
                    items[slot] = GuiItem(currentColumns[col][row], slot)
                }
            }
            return items
        }

        // Columns keep scrolling until their stop step, then lock with the final prize in the middle row
        private fun updateScroll() {
            for (col in 0 until 3) {
                val stopTime = columnStopTimes[col]

                if (currentStep >= stopTime) {
                    if (!columnsStopped[col]) {
                        currentColumns[col][0] = createDisplayStack(prizeItems.random(), player)
                        currentColumns[col][1] = createDisplayStack(finalPrize, player)
                        currentColumns[col][2] = createDisplayStack(prizeItems.random(), player)
                        columnsStopped[col] = true
                    }
                    continue
                }

                // Inserting at the top and dropping the bottom moves every item down one row per
                // tick.
                currentColumns[col].add(0, createDisplayStack(prizeItems.random(), player))
                if (currentColumns[col].size > 3) currentColumns[col].removeLast()
            }
        }

        private fun playMovingItemSound() {
            val soundId = crate.movingItemSound
            if (soundId.isEmpty()) return

            // If any part of this chain is null, the sound is skipped.
            val registry: class_2378<class_3414> =
                player.method_37908().method_8503()
                    ?.method_30611()
                    ?.method_30530(class_7924.field_41225) ?: return

            val soundEvent = registry.method_10223(class_2960.method_60654(soundId)) ?: return
            // A null player sends the sound to the players near the crate block.
            player.method_37908().method_8396(null, blockPos, soundEvent, class_3419.field_15248, 1f, 1f)
        }

        private fun finalizePrize() {
            // The guard ensures the prize is awarded once even if this is reached twice.
            if (finalized) return
            finalized = true

            // Already on the server thread, so posting again defers the award to a later server
            // task instead of running it inside this tick.
            server.execute {
                CrateManager.finalizeCrateOpen(player, crate, finalPrize, blockPos)
            }
        }
    }

    /**
     * Each inner list holds the top, middle and bottom slots of one reel in the 9-wide chest.
     */
    private val COLUMN_SLOTS = listOf(
        listOf(2, 11, 20),
        listOf(4, 13, 22),
        listOf(6, 15, 24)
    )

    private const val GUI_SIZE = 27

    /**
     * A non-null Cobblemon display item wins. Otherwise the material, amount, name and model data
     * come from the prize itself for "item", or from displayItem for the listed pack and command
     * types. Missing values fall back to paper, 1 and "???".
     */
    private fun createDisplayStack(prize: CratesConfig.CratePrize, player: class_3222): class_1799 {
        if (ModDetector.isCobblemonLoaded()) {
            CobblemonItemFactory.createCobblemonDisplayItem(prize, player)?.let { return it }
        }

        val material = when (prize.type.lowercase()) {
            "item" -> prize.material ?: "minecraft:paper"
            "item_pack", "command_random", "item_random", "command", "command_pack" -> prize.displayItem?.material ?: "minecraft:paper"
            else -> "minecraft:paper"
        }

        val amount = when (prize.type.lowercase()) {
            "item" -> prize.amount ?: 1
            "item_pack", "command_random", "item_random", "command", "command_pack" -> prize.displayItem?.amount ?: 1
            else -> 1
        }

        val stack = ItemParser.resolve(material, amount, player.field_13995)

        val displayName = when (prize.type.lowercase()) {
            "item" -> prize.displayname ?: "???"
            "item_pack", "command_random", "item_random", "command", "command_pack" -> prize.displayItem?.displayname ?: "???"
            else -> "???"
        }

        // Italic is set to false so the custom name does not show in the default italic style.
        stack.method_57379(
            class_9334.field_49631,
            CustomColorParser.processAllFormats(displayName)
                .method_10862(class_2583.field_24360.method_10978(false))
        )

        val modelData = when (prize.type.lowercase()) {
            "item" -> prize.customModelData
            "item_pack", "command_random", "item_random", "command", "command_pack" -> prize.displayItem?.customModelData
            else -> null
        }

        // Custom model data is applied only when the chosen source provides it.
        if (modelData != null) {
            stack.method_57379(class_9334.field_49637, class_9280(modelData))
        }

        return stack
    }
}
