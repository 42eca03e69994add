/*
 * Starts the crate system once at mod load and hooks it into the server's events. onInitialize
 * loads settings, storage and bound crate blocks, then registers the command and two block-click
 * callbacks that both lead into onClick. Server start brings up placeholders and idle particles.
 * Server stop saves stats and shuts every scheduler down before storage.
 */
package org.rensalix.shadowcrates

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.player.AttackBlockCallback
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.minecraft.class_1268
import net.minecraft.class_1657
import net.minecraft.class_1269
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_3222
import org.rensalix.shadowcrates.commands.CrateCommand
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.database.CratesDatabaseManager
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.placeholders.ShadowCratesPlaceholderHandler
import org.rensalix.shadowcrates.scheduler.*

/**
 * The mod's entrypoint: loads config and storage, registers the command, routes block clicks on
 * the main hand to CrateManager, and ties placeholders, particles and shutdown to the server's life.
 */
class ShadowCrates : ModInitializer {

    override fun onInitialize() {
        // Config loads first, so CratesConfig holds its settings and crates before storage, crate
        // locations and the command are set up.
        CratesConfig.loadConfig()
        CratesDatabaseManager.initialize()
        CrateManager.loadCrateLocations()
        CrateCommand.register()

        // The attack callback passes its position directly with isRightClick false; the use
        // callback takes the position from its hit result with isRightClick true.
        AttackBlockCallback.EVENT.register { player, world, hand, pos, _ -> onClick(player, world, hand, pos, false) }
        UseBlockCallback.EVENT.register { player, world, hand, hit -> onClick(player, world, hand, hit.method_17777(), true) }

        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            ShadowCratesPlaceholderHandler.register()
            // Runs at SERVER_STARTED because startIfNeeded is handed the running server.
            CrateIdleParticles.startIfNeeded(server)
        }
        ServerLifecycleEvents.SERVER_STOPPING.register { _ ->
            ShadowCratesPlaceholderHandler.saveAllStats()
            CrateAnimationScheduler.shutdown()
            CrateCSGOAnimationScheduler.shutdown()
            CrateInstantAnimationScheduler.shutdown()
            CrateMeteorAnimationScheduler.shutdown()
            CratePickAnimationScheduler.shutdown()
            CrateSlotMachineAnimationScheduler.shutdown()
            CrateSuctionVortexAnimationScheduler.shutdown()
            CrateWheelAnimationScheduler.shutdown()
            CrateIdleParticles.shutdown()
            CratesDatabaseManager.shutdown()
        }
    }

    /** A server-side main-hand click on a crate block is consumed; any other click passes on. */
    private fun onClick(player: class_1657, world: class_1937, hand: class_1268, pos: class_2338, isRightClick: Boolean): class_1269 {
        // If any guard fails the method returns at once, so CrateManager never sees that click.
        if (world.field_9236 || hand != class_1268.field_5808 || player !is class_3222) return class_1269.field_5811
        CrateManager.onBlockInteract(player, pos, isRightClick)
        // The lookup runs after onBlockInteract, so it sees the binding as it stands once the
        // click is handled; a bound block consumes the click and any other lets it pass on.
        return if (CrateManager.getCrateAt(pos, world) != null) class_1269.field_5812 else class_1269.field_5811
    }
}
