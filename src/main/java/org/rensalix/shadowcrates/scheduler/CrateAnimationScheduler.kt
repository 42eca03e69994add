/*
 * Runs a timed roll animation for one crate opening at a time, with each opening getting its own
 * task that is scheduled at a fixed rate on a four-thread pool. The task only counts steps on the
 * pool thread and passes every world change to the server thread through server.execute. Each step
 * spawns particles, plays the configured moving sound and replaces the floating display item,
 * whose entity id is kept so the next step can remove it. The last step launches the final prize
 * item toward the player. When the steps run out or the player check fails, the task cancels its
 * own future and queues CrateManager.finalizeCrateOpen once.
 */
package org.rensalix.shadowcrates.scheduler

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

import net.minecraft.class_1297
import net.minecraft.class_1542
import net.minecraft.class_1799
import net.minecraft.class_2338
import net.minecraft.class_2394
import net.minecraft.class_2398
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3419
import net.minecraft.class_7924
import net.minecraft.server.MinecraftServer

import org.rensalix.shadowcrates.config.CratesConfig.CrateConfig
import org.rensalix.shadowcrates.config.CratesConfig.CratePrize
import org.rensalix.shadowcrates.manager.CrateManager

object CrateAnimationScheduler {

    /**
     * All animation tasks share this pool, including the delayed removal of each final item.
     */
    private var executor: ScheduledExecutorService = Executors.newScheduledThreadPool(4)

    /**
     * Any animation still scheduled here stops without reaching finalizePrize, and pending
     * three-second removals are dropped with it.
     */
    fun shutdown() {
        executor.shutdownNow()
        // A server started again in the same process schedules on a fresh pool.
        executor = Executors.newScheduledThreadPool(4)
    }

    /**
     * Entry point for single roll animation
     */
    fun startCrateAnimation(
        server: MinecraftServer,
        player: class_3222,
        crate: CrateConfig,
        finalPrize: CratePrize,
        totalSteps: Int,
        intervalMs: Long,
        blockPos: class_2338
    ) {
        val task = CrateAnimationTask(
            server, player, crate, finalPrize, totalSteps, blockPos
        )
        // The initial delay of 0 runs step 0 at once: with totalSteps 10 and intervalMs 100, steps
        // 0 to 9 run from 0 to 900 ms and the run at 1000 ms finalizes.
        task.future = executor.scheduleAtFixedRate(
            task,
            0,
            intervalMs,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * One instance per opening, with state split by thread: currentStep is only touched in run on
     * the pool thread, while previousItemId is read and written in server-thread callbacks.
     */
    private class CrateAnimationTask(
        val server: MinecraftServer,
        val player: class_3222,
        val crate: CrateConfig,
        val finalPrize: CratePrize,
        val totalSteps: Int,
        val cratePos: class_2338
    ) : Runnable {

        var currentStep = 0
        @Volatile private var finalized = false
        lateinit var future: ScheduledFuture<*>
        /**
         * Entity id of the display item now floating, or null when there is nothing to remove.
         */
        private var previousItemId: Int? = null

        override fun run() {
            // The first branch covers a failed method_5805 check as well as a run that was already
            // in progress when the task finished.
            if (finalized || !player.method_5805()) {
                future.cancel(false)
                // A player who died or left mid-spin still gets the prize, and the last display
                // item is removed on the server thread.
                if (!finalized) server.execute {
                    previousItemId?.let { (player.method_37908() as? class_3218)?.method_8469(it)?.method_5650(class_1297.class_5529.field_26999) }
                }
                // finalizePrize returns at once if the flag is already set, so the prize is handed
                // out only on the first pass through either branch.
                finalizePrize()
                return
            }
            if (currentStep >= totalSteps) {
                future.cancel(false)
                finalizePrize()
                return
            }
            // The step is passed by value, because currentStep moves on before the server thread
            // runs it.
            val step = currentStep
            server.execute { animateStep(step) }
            currentStep++
        }

        /**
         * Runs on the server thread; without a class_3218 world the step does nothing, and an
         * unknown particleType id falls back to class_2398.field_11211.
         */
        private fun animateStep(step: Int) {
            val world = player.method_37908() as? class_3218 ?: return
            // Particle effect
            val particle = world.method_8503().method_30611()
                .method_30530(class_7924.field_41210)
                .method_17966(class_2960.method_60654(crate.particleType))
                .orElse(null)
                ?: class_2398.field_11211

            // Removing the previous item first keeps one display item afloat, since the
            // replacement is spawned in a later server task.
            previousItemId?.let { oldId ->
                world.method_8469(oldId)?.method_5650(class_1297.class_5529.field_26999)
                previousItemId = null
            }

            // Five particles at the block's centre, 1.2 above its corner, spread 0.3 on each axis
            // with speed 0.01.
            world.method_14199(
                particle as class_2394,
                cratePos.method_10263() + 0.5,
                cratePos.method_10264() + 1.2,
                cratePos.method_10260() + 0.5,
                5,
                0.3, 0.3, 0.3,
                0.01
            )
            // Sound effect
            if (crate.movingItemSound.isNotEmpty()) {
                val sound = world.method_8503().method_30611()
                    .method_30530(class_7924.field_41225)
                    .method_10223(class_2960.method_60654(crate.movingItemSound))
                sound?.let {
                    world.method_8396(null, cratePos, it, class_3419.field_15248, 1f, 1f)
                }
            }
            // Visual item
            if (step < totalSteps - 1) {
                val randomPrize = pickRandomPrize(crate)
                val displayStack = createDisplayStack(randomPrize, player)
                spawnTemporaryItem(
                    displayStack,
                    world,
                    cratePos.method_10263() + 0.5,
                    cratePos.method_10264() + 1.5,
                    cratePos.method_10260() + 0.5
                )
            } else {
                val finalStack = createDisplayStack(finalPrize, player)
                spawnFinalItem(finalStack, world)
            }
        }

        private fun finalizePrize() {
            if (finalized) return
            finalized = true
            server.execute {
                CrateManager.finalizeCrateOpen(player, crate, finalPrize, cratePos)
            }
        }

        /**
         * Falls back to finalPrize because Kotlin's random() throws on an empty list.
         */
        private fun pickRandomPrize(crate: CrateConfig): CratePrize {
            val prizes = crate.prizes
            if (prizes.isEmpty()) {
                return finalPrize
            }
            return prizes.random()
        }

        private fun createDisplayStack(prize: CratePrize, player: class_3222): class_1799 {
            return PrizeDisplay.fromPrize(prize, player, true)
        }

        /**
         * Posts again from the server thread, so the entity is spawned and its id recorded only
         * after the current animateStep has removed the old one.
         */
        private fun spawnTemporaryItem(stack: class_1799, world: class_3218, x: Double, y: Double, z: Double) {
            world.method_8503().execute {
                val itemEntity = class_1542(world, x, y, z, stack)

                itemEntity.method_6989()
                itemEntity.method_6977()
                itemEntity.method_5684(true)
                itemEntity.method_5834(true)
                itemEntity.method_5880(false)

                // Mark as visual-only
                itemEntity.method_5780("shadowcrates_visual")
                itemEntity.method_5780("PreventRemoteMovement")
                itemEntity.method_5810()
                itemEntity.method_5803(true)

                world.method_8649(itemEntity)
                // The next animateStep, or the player-exit branch in run, removes this entity by
                // its id.
                previousItemId = itemEntity.method_5628()
            }
        }

        /**
         * Spawns at the same point as the temporary items, but it may move and is removed on a
         * timer instead of by the next step.
         */
        private fun spawnFinalItem(stack: class_1799, world: class_3218) {
            world.method_8503().execute {
                val itemEntity = class_1542(world,
                    cratePos.method_10263() + 0.5,
                    cratePos.method_10264() + 1.5,
                    cratePos.method_10260() + 0.5,
                    stack)

                itemEntity.method_5834(true)
                itemEntity.method_6977()
                itemEntity.method_5684(true)
                itemEntity.method_6989()
                itemEntity.method_5880(false)

                // Mark as visual-only
                itemEntity.method_5780("shadowcrates_visual")
                itemEntity.method_5780("PreventRemoteMovement")
                itemEntity.method_5810()
                itemEntity.method_5803(true)

                // Calculate velocity toward player
                val dx = player.method_23317() - itemEntity.method_23317()
                val dy = player.method_23320() - itemEntity.method_23318()
                val dz = player.method_23321() - itemEntity.method_23321()

                val speed = 0.25
                val length = sqrt(dx * dx + dy * dy + dz * dz)

                // Below 0.01 no velocity is set, which avoids dividing by a length near zero.
                if (length > 0.01) {
                    val velX = (dx / length) * speed
                    val velY = (dy / length) * speed
                    val velZ = (dz / length) * speed
                    itemEntity.method_18799(class_243(velX, velY, velZ))
                }

                world.method_8649(itemEntity)
                previousItemId = itemEntity.method_5628()

                // After three seconds, a pool thread posts the removal back to the server thread,
                // and the id lookup finds nothing if the entity is already gone.
                executor.schedule({
                    world.method_8503().execute {
                        world.method_8469(itemEntity.method_5628())?.method_5650(class_1297.class_5529.field_26999)
                    }
                }, 3, TimeUnit.SECONDS)
            }
        }
    }
}
