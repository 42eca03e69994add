/*
 * Runs a timed spinning-wheel GUI for one crate opening, then passes the result to
 * CrateManager.finalizeCrateOpen. startWheelAnimation opens a 45-slot GUI showing the first frame
 * and schedules a WheelTask on a shared thread pool. Each run hands its work to the server thread,
 * which shifts the wheel, redraws the GUI, plays a sound and schedules the next run with a slowly
 * growing delay. The task's tick counter, item list and finished flag are its state, and once
 * finished is set no later run does anything. shutdown stops the pool with shutdownNow and
 * replaces it.
 */
package org.rensalix.shadowcrates.scheduler

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.pow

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
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.utils.CustomColorParser
import org.rensalix.shadowcrates.utils.getGuiScreenHandlerType
import org.rensalix.shadowcrates.utils.openGui
import org.rensalix.shadowcrates.utils.updateOpenGui
import org.rensalix.shadowcrates.utils.GuiInteraction
import org.rensalix.shadowcrates.utils.GuiItem
import org.rensalix.shadowcrates.utils.ItemParser

object CrateWheelAnimationScheduler {
    /**
     * One pool is shared by every wheel task; each run only posts work to the server, so a pool
     * thread is held only briefly.
     */
    private var executor: ScheduledExecutorService = Executors.newScheduledThreadPool(4)

    fun shutdown() {
        executor.shutdownNow()
        // A server started again in the same process schedules on a fresh pool.
        executor = Executors.newScheduledThreadPool(4)
    }

    // 5 rows x 9 columns = 45 slots
    private const val GUI_SIZE = 45
    /**
     * Slot 40 is also index 10 of WHEEL, so once showPrize is set both the wheel item and the
     * prize item are added for this slot.
     */
    private const val PRIZE_SLOT = 40

    //  0   1   2   3   4   5   6   7   8
    //  9  10  11  12  13  14  15  16  17
    // 18  19  20  21  22  23  24  25  26
    // 27  28  29  30  31  32  33  34  35
    // 36  37  38  39  40  41  42  43  44

    // Slots of the wheel, in the order items shift through them
    private val WHEEL = listOf(2, 3, 4, 5, 6, 15, 24, 33, 42, 41, 40, 39, 38, 29, 20, 11)

    // Two highlight slots in the centre column
    private val HIGHLIGHT = listOf(22, 31)

    // Black side borders (frame)
    private val BORDER_BLACK: Set<Int> = setOf(0, 9, 18, 27, 36, 8, 17, 26, 35, 44)

    // Grey fillers (non-border, non-wheel, non-highlight, non-prize)
    private val FILLER_GREY: Set<Int> =
        (0 until GUI_SIZE).toSet() - WHEEL.toSet() - HIGHLIGHT.toSet() - BORDER_BLACK - setOf(PRIZE_SLOT)

    private const val DEFAULT_TICKS = 70
    private const val DEFAULT_DELAY_MS = 40L
    private const val DECAY = 1.08

    fun startWheelAnimation(
        server: MinecraftServer,
        player: class_3222,
        crate: CratesConfig.CrateConfig,
        finalPrize: CratesConfig.CratePrize,
        blockPos: class_2338
    ) {
        // Worked numbers: animationSteps 10 gives 20 ticks, 0 gives the default 70, and 100 stays
        // 100.
        val totalTicks = max(20, if (crate.animationSteps > 0) crate.animationSteps else DEFAULT_TICKS)
        // A non-positive interval falls back to 40 ms, which is passed to the task as a Double.
        val startDelay = if (crate.animationInterval > 0L) crate.animationInterval else DEFAULT_DELAY_MS

        val task = WheelTask(server, player, crate, finalPrize, blockPos, totalTicks, startDelay.toDouble())

        // The starting frame is opened before the first run, and its handlers ignore clicks and
        // closing, so closing the screen does not stop the task.
        openGui(
            player,
            CustomColorParser.processAllFormats(crate.crateName),
            task.buildGuiItems(showPrize = false),
            GUI_SIZE,
            getGuiScreenHandlerType(GUI_SIZE),
            object : GuiInteraction {
                override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {}
                override fun onGuiClose(player: class_3222) {}
            }
        )

        // The first run starts with no delay and moves tick to 1.
        task.scheduleNext(0L)
    }

    private class WheelTask(
        val server: MinecraftServer,
        val player: class_3222,
        val crate: CratesConfig.CrateConfig,
        val finalPrize: CratesConfig.CratePrize,
        val blockPos: class_2338,
        private val maxTicks: Int,
        private var delayMs: Double
    ) : Runnable {
        private var tick = 0
        private var showPrize = false
        private var future: ScheduledFuture<*>? = null
        /**
         * It is read on the pool thread at the top of run and written on the server thread, so
         * writes must be visible across threads.
         */
        @Volatile private var finished = false

        private val prizes = crate.prizes.shuffled().toMutableList()
        /**
         * The starting frame fills all 16 wheel positions with random prizes, one per WHEEL index.
         */
        private val items = MutableList(WHEEL.size) { createDisplay(prizes.random(), player) }

        fun scheduleNext(afterMs: Long) {
            // Only the latest schedule is kept, so later cancel calls affect only that one.
            future = executor.schedule(this, afterMs, TimeUnit.MILLISECONDS)
        }

        override fun run() {
            // This skips posting more server work after the animation has ended.
            if (finished) return

            server.execute {
                // The check is repeated here because a run may have been queued before another run
                // set finished.
                if (finished) return@execute
                // When player.method_5805() returns false, the animation ends without calling
                // finalizeCrateOpen.
                if (!player.method_5805()) {
                    finished = true
                    future?.cancel(false)
                    return@execute
                }

                tick++

                // shift wheel
                for (i in 0 until items.lastIndex) items[i] = items[i + 1]
                // Items move from WHEEL index 15 (slot 11) toward index 0 (slot 2). With maxTicks
                // 70, ticks 65 to 70 push the final prize six times, and by tick 70 it fills
                // indices 10 to 15, which are slots 40, 39, 38, 29, 20 and 11.
                items[items.lastIndex] =
                    if (tick < maxTicks - 5) createDisplay(prizes.random(), player)
                    else createDisplay(finalPrize, player)

                if (tick >= maxTicks) showPrize = true

                val gui = buildGuiItems(showPrize)
                // The whole frame is rebuilt on each tick. If updateOpenGui returns false, the
                // screen is opened again with that frame.
                val ok = updateOpenGui(player, gui, GUI_SIZE)
                if (!ok) {
                    // fallback if GUI wasn't open yet
                    openGui(
                        player,
                        CustomColorParser.processAllFormats(crate.crateName),
                        gui,
                        GUI_SIZE,
                        getGuiScreenHandlerType(GUI_SIZE),
                        object : GuiInteraction {
                            override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {}
                            override fun onGuiClose(player: class_3222) {}
                        }
                    )
                }

                playTick()

                // finished is set before finalizing, and any later run returns early, so this
                // branch runs at most once per task.
                if (tick >= maxTicks) {
                    finished = true
                    future?.cancel(false)
                    CrateManager.finalizeCrateOpen(player, crate, finalPrize, blockPos)
                } else {
                    // Each step multiplies by 1.08^(1/maxTicks) and caps at 120 ms. The delay is kept
                    // as a fraction, so with 40 ms and 70 ticks it grows 40 × 1.0011 ≈ 40.04 a step
                    // and only the scheduled wait is truncated.
                    delayMs = (delayMs * DECAY.pow(1.0 / maxTicks)).coerceAtMost(120.0)
                    // Over the 69 reschedules for 70 ticks, the delay grows from 40 ms to about 40
                    // × 1.08^(69/70) ≈ 43.2 ms, well below the 120 ms cap.
                    future?.cancel(false)
                    scheduleNext(delayMs.toLong())
                }
            }
        }

        /**
         * Builds every slot's GuiItem for one frame. Filler or blank items come first, then the
         * wheel items, then the prize if showPrize is set.
         */
        fun buildGuiItems(showPrize: Boolean): List<GuiItem> {
            val gui = mutableListOf<GuiItem>()

            // Reusable filler items (one stack per type)
            val fillBlack = CrateManager.createBasicPreviewItem(
                player, "minecraft:black_stained_glass_pane", 1, " ", emptyList(), null, false
            )
            val fillGrey = CrateManager.createBasicPreviewItem(
                player, "minecraft:gray_stained_glass_pane", 1, " ", emptyList(), null, false
            )
            val fillLime = CrateManager.createBasicPreviewItem(
                player, "minecraft:lime_stained_glass_pane", 1, " ", emptyList(), null, false
            )

            // With fillers on, the border, grey, highlight and wheel sets cover every slot. Slot
            // 40 gets only its wheel item until the prize is added.
            if (crate.animationFillers) {
                for (slot in BORDER_BLACK) gui.add(GuiItem(fillBlack, slot))
                for (slot in FILLER_GREY) gui.add(GuiItem(fillGrey, slot))
                for (slot in HIGHLIGHT) gui.add(GuiItem(fillLime, slot))
            } else {
                // Empty frame & area (except prize)
                for (slot in (0 until GUI_SIZE).toSet() - WHEEL.toSet() - setOf(PRIZE_SLOT)) {
                    // The blank branch covers all non-wheel slots except 40, which the wheel
                    // covers anyway.
                    gui.add(GuiItem(class_1799.field_8037, slot))
                }
            }

            // Wheel items
            WHEEL.forEachIndexed { i, slot -> gui.add(GuiItem(items[i], slot)) }

            // Prize in the prize slot
            if (showPrize) gui.add(GuiItem(createDisplay(finalPrize, player), PRIZE_SLOT))

            return gui
        }

        private fun playTick() {
            // An empty sound id turns the tick sound off.
            if (crate.movingItemSound.isEmpty()) return
            // The sound id is looked up in the server's registry, and an id with no entry returns
            // without playing anything.
            val sound: class_3414 = server.method_30611()
                .method_30530(class_7924.field_41225)
                .method_10223(class_2960.method_60654(crate.movingItemSound)) ?: return
            player.method_37908().method_8396(null, player.method_24515(), sound, class_3419.field_15248, 1f, 1f)
        }

        private fun createDisplay(prize: CratesConfig.CratePrize, player: class_3222): class_1799 {
            // When Cobblemon is loaded, its display item is used. A null result falls through to
            // the normal item build.
            if (ModDetector.isCobblemonLoaded()) {
                val cobblemonItem = CobblemonItemFactory.createCobblemonDisplayItem(prize, player)
                if (cobblemonItem != null) return cobblemonItem
            }

            // Type "item", in any letter case, takes its fields from the prize itself. Other types
            // use the optional displayItem, and any missing field stays null.
            val (matId, amt, name, model) =
                if (prize.type.equals("item", true)) {
                    Quad(prize.material, prize.amount, prize.displayname, prize.customModelData)
                } else {
                    val d = prize.displayItem
                    Quad(d?.material, d?.amount, d?.displayname, d?.customModelData)
                }

            // Missing values default to minecraft:paper, amount 1 and the name "???".
            val stack = ItemParser.resolve(matId ?: "minecraft:paper", amt ?: 1, player.field_13995)
            stack.method_57379(
                class_9334.field_49631,
                CustomColorParser.processAllFormats(name ?: "???")
                    .method_10862(class_2583.field_24360.method_10978(false))
            )
            if (model != null) stack.method_57379(class_9334.field_49637, class_9280(model))
            return stack
        }

        /**
         * Holds the four possibly-null values so that both branches above can be destructured the
         * same way.
         */
        private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
    }
}
