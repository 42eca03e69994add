/*
 * Plays a crate-opening vortex by having a four-thread scheduled pool post one step every 50 ms
 * onto the server thread, so each step's world changes run there. On the first step, eight display
 * entities are spawned in a ring around the crate. Each step then steers them toward a point above
 * the block along a shrinking spiral and emits particles. After 40 such steps the ring is removed,
 * one entity carrying the final prize is launched at the player, and
 * CrateManager.finalizeCrateOpen is called. Each step first checks `finalized`, the player and the
 * block, and on failure removes the ring and cancels the schedule.
 */
package org.rensalix.shadowcrates.scheduler

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import net.minecraft.class_1542
import net.minecraft.class_1799
import net.minecraft.class_2338
import net.minecraft.class_2398
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_9280
import net.minecraft.class_9334
import net.minecraft.server.MinecraftServer

import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.integration.CobblemonItemFactory
import org.rensalix.shadowcrates.integration.ModDetector
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.utils.CustomColorParser
import org.rensalix.shadowcrates.utils.ItemParser

object CrateSuctionVortexAnimationScheduler {

    /**
     * The pool's threads only post work through server.execute or method_8503().execute; they
     * never touch entities directly.
     */
    private var executor = Executors.newScheduledThreadPool(4)

    /**
     * shutdownNow interrupts running tasks and discards queued ones without running them.
     */
    fun shutdown() {
        executor.shutdownNow()
        // A server started again in the same process schedules on a fresh pool.
        executor = Executors.newScheduledThreadPool(4)
    }

    fun startSuctionVortexAnimation(
        server: MinecraftServer,
        player: class_3222,
        crate: CratesConfig.CrateConfig,
        finalPrize: CratesConfig.CratePrize,
        blockPos: class_2338
    ) {
        val task = SuctionVortexAnimationTask(server, player, crate, finalPrize, blockPos)
        // The period is 50 ms with no initial delay, so 40 steps take about two seconds if the
        // server keeps up.
        task.future = executor.scheduleAtFixedRate(task, 0, 50, TimeUnit.MILLISECONDS)
    }

    private class SuctionVortexAnimationTask(
        val server: MinecraftServer,
        val player: class_3222,
        val crate: CratesConfig.CrateConfig,
        val finalPrize: CratesConfig.CratePrize,
        val blockPos: class_2338
    ) : Runnable {

        val totalSteps = 40
        var currentStep = 0

        val fakeItemIds = mutableListOf<Int>()
        /**
         * This flag is read at the start of each posted step, so steps already queued after
         * finalization only clean up and cancel.
         */
        @Volatile private var finalized = false

        lateinit var future: ScheduledFuture<*>

        override fun run() {
            server.execute {
                // If the cast fails, the step returns without cancelling, and the next period
                // tries again.
                val world = player.method_37908() as? class_3218 ?: return@execute

                if (finalized) {
                    cancelAndCleanup(world)
                    return@execute
                }

                if (!player.method_5805()) {
                    cancelAndCleanup(world)
                    return@execute
                }

                if (!world.method_22340(blockPos)) {
                    cancelAndCleanup(world)
                    return@execute
                }

                if (currentStep == 0) spawnFakeItems(world)

                // currentStep reaches 40 only after steps 0 through 39 have each moved the ring
                // once, so the 41st run finalizes. cancel(false) stops further periodic posts
                // without interrupting a running one.
                if (currentStep >= totalSteps) {
                    if (this::future.isInitialized) future.cancel(false)
                    finalizePrize(world)
                    return@execute
                }

                updateItemMovement()
                spawnVortexParticles(world)
                currentStep++
            }
        }

        /**
         * Entities that no longer resolve through method_8469 are skipped, so cleanup tolerates a
         * partly vanished ring.
         */
        private fun cancelAndCleanup(world: class_3218) {
            fakeItemIds.forEach { id ->
                (world.method_8469(id) as? class_1542)?.method_31472()
            }
            fakeItemIds.clear()
            // The first run may happen before the future has been assigned
            if (this::future.isInitialized) future.cancel(false)
        }

        private fun spawnFakeItems(world: class_3218) {
            for (i in 0 until 8) {
                // Eight points 45° apart form a full circle. For example, i = 2 gives 90°, so
                // offsetX is about 0 and offsetZ equals the radius.
                val angle = Math.toRadians(i * 45.0)
                // The radius falls between 2.5 and 4.0 blocks, chosen separately for each entity.
                val radius = 2.5 + Math.random() * 1.5

                val offsetX = Math.cos(angle) * radius
                val offsetZ = Math.sin(angle) * radius

                // randomOrNull returns null on an empty prize list, and then the final prize is
                // shown instead.
                val randomPrize = crate.prizes.randomOrNull() ?: finalPrize
                val fakeStack = createDisplayStack(randomPrize, player)

                val fakeItem = class_1542(
                    world,
                    blockPos.method_10263() + 0.5 + offsetX,
                    blockPos.method_10264() + 1.5,
                    blockPos.method_10260() + 0.5 + offsetZ,
                    fakeStack
                )
                fakeItem.method_6989()
                fakeItem.method_5834(true)
                fakeItem.method_6977()
                fakeItem.method_5684(true)
                // The start velocity has horizontal parts between -0.1 and 0.1 and a vertical part
                // between 0.3 and 0.5.
                fakeItem.method_18799(class_243((Math.random() - 0.5) * 0.2, 0.3 + Math.random() * 0.2, (Math.random() - 0.5) * 0.2))

                world.method_8649(fakeItem)
                fakeItemIds.add(fakeItem.method_5628())
            }
        }

        private fun updateItemMovement() {
            val world = player.method_37908() as? class_3218 ?: return
            val alive = mutableListOf<Int>()

            // index is the position in the current list, which shrinks as entities vanish, so an
            // entity's spiral phase can shift after another one is removed.
            fakeItemIds.forEachIndexed { index, id ->
                val item = world.method_8469(id) as? class_1542 ?: return@forEachIndexed
                alive.add(id)

                val dx = blockPos.method_10263() + 0.5 - item.method_23317()
                val dy = blockPos.method_10264() + 1.2 - item.method_23318()
                val dz = blockPos.method_10260() + 0.5 - item.method_23321()
                val dist = Math.sqrt(dx * dx + dy * dy + dz * dz)

                // factor falls linearly from 1.0 at step 0 to 0.025 at step 39. At step 20 it is
                // 0.5, which gives a speed of 0.175 and a spiral term scaled to 0.75 × 0.05.
                val factor = (totalSteps - currentStep).toDouble() / totalSteps
                // For example, index 3 at step 10 gives (216 + 50) % 360 = 266°.
                val angle = Math.toRadians(((index * 72) + (currentStep * 5)) % 360.0)
                val spiralX = Math.cos(angle) * factor * 1.5
                val spiralZ = Math.sin(angle) * factor * 1.5
                val speed = 0.1 + factor * 0.15

                // Within 0.05 blocks of the target, the velocity is left as it was, which avoids
                // dividing by a near-zero distance.
                if (dist > 0.05) {
                    item.method_18799(
                        class_243(
                            dx / dist * speed + spiralX * 0.05,
                            dy / dist * speed + 0.05,
                            dz / dist * speed + spiralZ * 0.05
                        )
                    )
                }
            }

            // Rebuilding the list keeps only ids that still resolved this step, so later steps and
            // cleanup skip removed entities.
            fakeItemIds.clear()
            fakeItemIds.addAll(alive)
        }

        private fun spawnVortexParticles(world: class_3218) {
            world.method_14199(
                class_2398.field_11215,
                blockPos.method_10263() + 0.5,
                blockPos.method_10264() + 1.5,
                blockPos.method_10260() + 0.5,
                5, 0.3, 0.3, 0.3, 0.05
            )
        }

        private fun finalizePrize(world: class_3218) {
            // This guard makes finalization run at most once, even if a queued step reaches it
            // again.
            if (finalized) return
            finalized = true

            fakeItemIds.forEach { id ->
                (world.method_8469(id) as? class_1542)?.method_31472()
            }
            fakeItemIds.clear()

            val finalStack = createDisplayStack(finalPrize, player)

            val finalEntity = class_1542(
                world,
                blockPos.method_10263() + 0.5,
                blockPos.method_10264() + 1.5,
                blockPos.method_10260() + 0.5,
                finalStack
            )
            finalEntity.method_6989()
            finalEntity.method_5834(true)
            finalEntity.method_6977()
            finalEntity.method_5684(true)

            // The target uses the player's method_23320 height against the entity's method_23318,
            // aiming at a point above the player's base position.
            val dx = player.method_23317() - finalEntity.method_23317()
            val dy = player.method_23320() - finalEntity.method_23318()
            val dz = player.method_23321() - finalEntity.method_23321()

            val speed = 0.25
            val length = Math.sqrt(dx * dx + dy * dy + dz * dz)
            // If the player is within 0.01 blocks, no velocity is set.
            if (length > 0.01) {
                finalEntity.method_18799(
                    class_243(
                        dx / length * speed,
                        dy / length * speed,
                        dz / length * speed
                    )
                )
            }

            world.method_8649(finalEntity)

            val finalId = finalEntity.method_5628()
            // Removal is scheduled on the pool but is posted back to the server thread after two
            // seconds. If the entity is already gone by then, nothing happens.
            executor.schedule({
                world.method_8503().execute {
                    (world.method_8469(finalId) as? class_1542)?.method_31472()
                }
            }, 2, TimeUnit.SECONDS)

            // This call runs after the display entity is spawned and the ring is cleared, so the
            // prize is handed over once per animation.
            CrateManager.finalizeCrateOpen(player, crate, finalPrize, blockPos)
        }

        private fun createDisplayStack(
            prize: CratesConfig.CratePrize,
            player: class_3222
        ): class_1799 {

            // A non-null stack from the Cobblemon factory takes priority. When it returns null,
            // the generic path below is used.
            if (ModDetector.isCobblemonLoaded()) {
                val cobblemonStack = CobblemonItemFactory.createCobblemonDisplayItem(prize, player)
                if (cobblemonStack != null) return cobblemonStack
            }

            val type = prize.type.lowercase()

            // The type "item" reads its own fields, while the five listed types read displayItem.
            // Any other type, or a missing field, falls back to paper, a count of 1 and the name
            // "???".
            val material = when (type) {
                "item" -> prize.material ?: "minecraft:paper"
                "item_pack", "command_random", "item_random", "command", "command_pack" -> prize.displayItem?.material ?: "minecraft:paper"
                else -> "minecraft:paper"
            }

            val count = when (type) {
                "item" -> prize.amount ?: 1
                "item_pack", "command_random", "item_random", "command", "command_pack" -> prize.displayItem?.amount ?: 1
                else -> 1
            }

            val stack = ItemParser.resolve(material, count, player.field_13995)

            val displayname = when (type) {
                "item" -> prize.displayname ?: "???"
                "item_pack", "command_random", "item_random", "command", "command_pack" -> prize.displayItem?.displayname ?: "???"
                else -> "???"
            }

            // The display name goes through CustomColorParser.processAllFormats before it is
            // stored under field_49631.
            stack.method_57379(
                class_9334.field_49631,
                CustomColorParser.processAllFormats(displayname)
            )

            val customModelData = when (type) {
                "item" -> prize.customModelData
                "item_pack", "command_random", "item_random", "command", "command_pack" -> prize.displayItem?.customModelData
                else -> null
            }

            // Custom model data is set only when configured, so stacks without it keep the
            // defaults from ItemParser.resolve.
            if (customModelData != null) {
                stack.method_57379(class_9334.field_49637, class_9280(customModelData))
            }

            return stack
        }
    }
}
