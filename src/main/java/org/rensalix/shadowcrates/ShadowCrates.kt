package org.rensalix.shadowcrates

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.player.AttackBlockCallback
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.minecraft.class_1268
import net.minecraft.class_1269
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
        CratesConfig.loadConfig()
        CratesDatabaseManager.initialize()
        CrateManager.loadCrateLocations()
        CrateCommand.register()

        AttackBlockCallback.EVENT.register { player, world, hand, pos, _ ->
            if (world.field_9236 || hand != class_1268.field_5808 || player !is class_3222) return@register class_1269.field_5811
            CrateManager.onBlockInteract(player, pos, false)
            if (CrateManager.getCrateAt(pos, world) != null) class_1269.field_5812 else class_1269.field_5811
        }
        UseBlockCallback.EVENT.register { player, world, hand, hit ->
            if (world.field_9236 || hand != class_1268.field_5808 || player !is class_3222) return@register class_1269.field_5811
            CrateManager.onBlockInteract(player, hit.method_17777(), true)
            if (CrateManager.getCrateAt(hit.method_17777(), world) != null) class_1269.field_5812 else class_1269.field_5811
        }

        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            ShadowCratesPlaceholderHandler.register()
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
}
