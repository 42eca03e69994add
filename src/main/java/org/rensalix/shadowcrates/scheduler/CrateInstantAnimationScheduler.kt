/*
 * Plays a short crate-opening effect and then finishes the open. One firework is spawned above the
 * crate through the server thread. A task on a shared scheduled pool waits 30 ms and then hands
 * CrateManager.finalizeCrateOpen back to the server thread. World changes and the finalize call
 * both run through server.execute, not on the pool threads.
 */
package org.rensalix.shadowcrates.scheduler

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import net.minecraft.class_1671
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2338
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.manager.CrateManager

object CrateInstantAnimationScheduler {

    /**
     * Four-thread pool used only for the delay; shutdownNow in shutdown drops any finalize task
     * still waiting, so those opens are not finished.
     */
    private var executor: ScheduledExecutorService = Executors.newScheduledThreadPool(4)

    fun shutdown() {
        executor.shutdownNow()
        // A server started again in the same process schedules on a fresh pool.
        executor = Executors.newScheduledThreadPool(4)
    }

    fun startInstantAnimation(
        server: MinecraftServer,
        player: class_3222,
        crate: CratesConfig.CrateConfig,
        finalPrize: CratesConfig.CratePrize,
        blockPos: class_2338
    ) {
        val world = player.method_51469()




        server.execute { spawnFireworks(world, blockPos) }

        val finalized = AtomicBoolean(false)

        executor.schedule({
            if (finalized.getAndSet(true)) return@schedule
            server.execute {
                CrateManager.finalizeCrateOpen(
                    player = player,
                    crate = crate,
                    prize = finalPrize,
                    pos = blockPos
                )
            }
        }, 30L, TimeUnit.MILLISECONDS)
    }
    private fun spawnFireworks(world: class_3218, pos: class_2338) {
        val count = 1
        for (i in 0 until count) {
            val stack = class_1799(class_1802.field_8639)
            // The offsets +0.5, +1.0 and +0.5 put the firework at the block's horizontal center,
            // one block above the block position.
            val firework = class_1671(world,pos.method_10263()+0.5,pos.method_10264() + 1.0,pos.method_10260()+0.5,stack)
            firework.field_6012 = 5
            world.method_8649(firework)
        }
    }
}
