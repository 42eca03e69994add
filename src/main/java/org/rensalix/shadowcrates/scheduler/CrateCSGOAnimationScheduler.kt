/*
 * Runs a GUI spin for a crate, in which one task per opening shows seven prize stacks in slots 10
 * to 16 of a 27-slot screen. Each cycle shifts the stacks one slot left and feeds a new one in at
 * slot 16. Every call to run moves its work onto the server thread, which redraws the screen,
 * plays the moving sound and reschedules the task with a longer delay, so the spin slows. After 60
 * cycles the task cancels itself and queues CrateManager.finalizeCrateOpen once.
 */
package org.rensalix.shadowcrates.scheduler

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.pow

import net.minecraft.class_1799
import net.minecraft.class_2338
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3419
import net.minecraft.class_7924
import net.minecraft.server.MinecraftServer

import org.rensalix.shadowcrates.config.CratesConfig.CrateConfig
import org.rensalix.shadowcrates.config.CratesConfig.CratePrize
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.utils.CustomColorParser
import org.rensalix.shadowcrates.utils.GuiInteraction
import org.rensalix.shadowcrates.utils.GuiItem
import org.rensalix.shadowcrates.utils.getGuiScreenHandlerType
import org.rensalix.shadowcrates.utils.openGui
import org.rensalix.shadowcrates.utils.updateOpenGui

object CrateCSGOAnimationScheduler {
    private var executor: ScheduledExecutorService = Executors.newScheduledThreadPool(4)
    private val SPIN_SLOTS = listOf(10, 11, 12, 13, 14, 15, 16)
    /**
     * Total cycles per spin; the last five feed in the final prize.
     */
    private const val TOTAL_CYCLES = 60
    private const val START_SPIN_SPEED = 50L // Start fast (50ms between spins)
    /**
     * Delay is 50 × 1.10^(10 × step / 60): step 0 gives 50 ms, step 30 gives 80 ms, and from step
     * 44 (about 100.6) the cap of 100 ms applies.
     */
    private const val DECAY_FACTOR = 1.10
    private const val GUI_SIZE = 27

    fun shutdown() {
        executor.shutdownNow()
        // A server started again in the same process schedules on a fresh pool.
        executor = Executors.newScheduledThreadPool(4)
    }

    /**
     * The first cycle runs at once, and each cycle after it sets its own delay.
     */
    fun startCSGOAnimation(server: MinecraftServer, player: class_3222, crate: CrateConfig, finalPrize: CratePrize, blockPos: class_2338) {
        val task = CSGOAnimationTask(server, player, crate, finalPrize, blockPos)
        task.future = executor.scheduleAtFixedRate(task, 0, START_SPIN_SPEED, TimeUnit.MILLISECONDS)
    }

    internal class CSGOAnimationTask(
        val server: MinecraftServer,
        val player: class_3222,
        val crate: CrateConfig,
        val finalPrize: CratePrize,
        val blockPos: class_2338
    ) : Runnable {
        var currentStep = 0
        lateinit var future: ScheduledFuture<*>
        var spinSpeed = START_SPIN_SPEED
        /**
         * prizes must not be empty here, because random() on an empty list throws while this task
         * is being built.
         */
        val prizeItems = crate.prizes.shuffled().toMutableList()
        var currentItems = MutableList(SPIN_SLOTS.size) { createDisplayStack(prizeItems.random(), player) }
        @Volatile private var finalized = false

        /**
         * The whole body runs on the server thread, so currentStep, currentItems and future are
         * only changed there.
         */
        override fun run() {
            server.execute {
                if (finalized) {
                    return@execute
                }
                if (currentStep >= TOTAL_CYCLES) {
                    future.cancel(false)
                    finalizePrize()
                    return@execute
                }
                updateRotation()
                val progress = currentStep.toDouble() / TOTAL_CYCLES
                val newSpeed = (START_SPIN_SPEED * DECAY_FACTOR.pow(progress * 10)).toLong()
                spinSpeed = newSpeed.coerceAtMost(100)
                future.cancel(false)
                // Each cycle cancels the current schedule and starts a new one with the new delay,
                // so in practice only one run follows each reschedule.
                future = executor.scheduleAtFixedRate(this, spinSpeed, spinSpeed, TimeUnit.MILLISECONDS)
                currentStep++
            }
        }

        private fun updateRotation() {
            val guiItems = mutableListOf<GuiItem>()
            // Only add filler items if animationFillers is true
            if (crate.animationFillers) {
                for (i in 0 until GUI_SIZE) {
                    if (!SPIN_SLOTS.contains(i)) {
                        val mat = when (i) {
                            2, 3, 5, 6, 20, 21, 23, 24 -> "minecraft:gray_stained_glass_pane"
                            4, 22 -> "minecraft:orange_stained_glass_pane"
                            else -> "minecraft:black_stained_glass_pane"
                        }
                        guiItems.add(GuiItem(
                            CrateManager.createBasicPreviewItem(player, mat, 1, " ", emptyList(), null, false),
                            i
                        ))
                    }
                }
            }
            // Shift spinning items by one slot
            val last = currentItems.size - 1
            for (i in 0 until last) {
                currentItems[i] = currentItems[i + 1]
            }
            // Cycles 55 to 59 feed in finalPrize, so after cycle 59 slots 12 to 16, including the
            // centre slot 13, show it.
            currentItems[currentItems.lastIndex] = if (currentStep < 55) {
                createDisplayStack(prizeItems.random(), player)
            } else {
                createDisplayStack(finalPrize, player)
            }
            // Add spinning items to GUI
            for (i in SPIN_SLOTS.indices) {
                guiItems.add(GuiItem(currentItems[i], SPIN_SLOTS[i]))
            }
            // Whenever updateOpenGui reports false, the screen is opened afresh with handlers that
            // ignore clicks and closing, so closing it does not stop the spin.
            val updated = updateOpenGui(player, guiItems, GUI_SIZE)
            if (!updated) {
                openGui(
                    player,
                    CustomColorParser.processAllFormats(crate.crateName),
                    guiItems,
                    GUI_SIZE,
                    getGuiScreenHandlerType(GUI_SIZE),
                    object : GuiInteraction {
                        override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {}
                        override fun onGuiClose(player: class_3222) {}
                    }
                )
            }
            playMovingItemSound()
        }

        private fun playMovingItemSound() {
            val world = player.method_37908()
            if (crate.movingItemSound.isNotEmpty()) {
                val sound = world.method_8503()?.method_30611()
                    ?.method_30530(class_7924.field_41225)
                    ?.method_10223(class_2960.method_60654(crate.movingItemSound))
                sound?.let {
                    world.method_8396(null, blockPos, it, class_3419.field_15248, 1f, 1f)
                }
            }
        }

        /**
         * Called on the server thread, yet it posts again, so finalizeCrateOpen runs in a later
         * server task.
         */
        private fun finalizePrize() {
            if (finalized) return
            finalized = true
            server.execute {
                CrateManager.finalizeCrateOpen(player, crate, finalPrize, blockPos)
            }
        }
    }

    /**
     * Shared by every task; passes false, while the roll animation's version passes true.
     */
    private fun createDisplayStack(prize: CratePrize, player: class_3222): class_1799 {
        return PrizeDisplay.fromPrize(prize, player, false)
    }
}
