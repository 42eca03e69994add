/*
 * Animates a falling object for crate opens and finishes the open when it lands.
 * startMeteorAnimation picks a random start point above and around the crate, stores a Meteor in
 * active and spawns a display entity for it. One listener, run at the end of every server tick,
 * moves each entity along a straight line from start to end, emits trail particles and ages the
 * meteor. At full age it plays the impact, removes the entity and calls CrateManager to finalize
 * the open or to release the crate's locks. All state lives in active, which the entry point and
 * the listener share.
 */
package org.rensalix.shadowcrates.scheduler

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.minecraft.class_1299
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2398
import net.minecraft.class_243
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3417
import net.minecraft.class_3419
import net.minecraft.class_4590
import net.minecraft.class_5321
import net.minecraft.class_8113
import net.minecraft.server.MinecraftServer

import org.joml.Quaternionf
import org.joml.Vector3f
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.manager.CrateManager

/**
 * Player-bound animation:
 *  - Batched server tick loop (no per-animation tasks)
 *  - Visible falling object via an ItemDisplay entity near the crate block
 *  - Looks like a meteor: heavy fiery trail + impact
 *  - On landing: finishes the crate open via CrateManager.finalizeCrateOpen
 */
object CrateMeteorAnimationScheduler {

    // --- CONFIG ---
    private const val BASE_HEIGHT = 70.0
    private const val RING_RADIUS = 12.0
    private const val RADIAL_JITTER = 14.0
    /**
     * Each meteor lasts DURATION_TICKS plus a random extra from method_43048(10); the listener
     * finishes it on the tick its age reaches that sum.
     */
    private const val DURATION_TICKS = 52
    private const val YAW_PER_TICK = 22f
    private const val IMPACT_EXTRA_Y = 0.6
    private const val MODEL_SCALE = 1.4f

    /** Internal state for an active meteor */
    private data class Meteor(
        val id: UUID,
        val worldKey: class_5321<class_1937>,
        val playerId: UUID,
        val crateId: String,
        val prize: CratesConfig.CratePrize,
        val blockPos: class_2338,
        val start: class_243,
        val end: class_243,
        val totalTicks: Int,
        var age: Int = 0,
        var entityUuid: UUID? = null
    )

    /**
     * Keyed by Meteor.id and iterated in start order; entries leave only after the tick loop has
     * finished iterating, through toRemove.
     */
    private val active = LinkedHashMap<UUID, Meteor>()

    /**
     * Set once the tick listener is registered, so later calls register no second listener;
     * shutdown leaves it set and the listener keeps running.
     */
    @Volatile private var ticking = false

    // --- Public entry point ---------------------------------------------------
    fun startMeteorAnimation(
        server: MinecraftServer,
        player: class_3222,
        crate: CratesConfig.CrateConfig,
        prize: CratesConfig.CratePrize,
        blockPos: class_2338
    ) {
        ensureTicking()

        val world = player.method_51469()
        // Center point (block center) to land on.
        val target = class_243.method_24953(blockPos).method_1031(0.0, IMPACT_EXTRA_Y, 0.0)
        val random = server.method_30002().field_9229
        // Start point somewhere on a ring around the target, above.
        val a = random.method_43058() * 2 * Math.PI
        // With all three random factors at 0.5, a is pi, r is 19 and y is 80, so the start sits at
        // offset (-19, 80, 0) from the target.
        val r = RING_RADIUS + random.method_43058() * RADIAL_JITTER
        val y = BASE_HEIGHT + random.method_43058() * 20.0
        val start = target.method_1031(cos(a) * r, y, sin(a) * r)
        val totalTicks = DURATION_TICKS + random.method_43048(10)

        val m = Meteor(
            id = UUID.randomUUID(),
            worldKey = world.method_27983(),
            playerId = player.method_5667(),
            crateId = crate.crateID,
            prize = prize,
            blockPos = blockPos,
            start = start,
            end = target,
            totalTicks = totalTicks
        )
        active[m.id] = m

        // Sets m.entityUuid, which the listener uses to find and move this entity.
        spawnOrRecreateMeteorEntity(world, m, start)

        world.method_8396(
            null,
            player.method_24515(),
            class_3417.field_14698,
            class_3419.field_15248,
            0.7f,
            0.6f
        )
    }

    // --- Batched tick loop (server thread) ------------------------------------
    private fun ensureTicking() {
        if (ticking) return
        ticking = true

        ServerTickEvents.END_SERVER_TICK.register { server ->

            val toFinish = ArrayList<Meteor>()
            val toRemove = ArrayList<UUID>()

            // Removing from active inside this loop would throw ConcurrentModificationException,
            // so ids are collected in toRemove and removed after both loops.
            for (m in active.values) {
                val world = server.method_3847(m.worldKey)
                // A meteor whose world cannot be found is dropped without any CrateManager call.
                if (world == null) {
                    toRemove += m.id
                    continue
                }

                // Example: age 26 of totalTicks 52 gives t = 0.5, the midpoint; min keeps t at 1
                // or below.
                val t = min(1.0, m.age.toDouble() / m.totalTicks.toDouble())
                // Straight-line interpolation from start to end
                val pos = lerp(m.start, m.end, t)

                // Move or recreate the visual entity
                val ent = m.entityUuid?.let { world.method_14190(it) } as? class_8113.class_8122
                // If the entity is gone or is not a display of this type, a new one is spawned at
                // the current point and entityUuid is replaced.
                if (ent == null) {
                    spawnOrRecreateMeteorEntity(world, m, pos)
                } else {
                    ent.method_5814(pos.field_1352, pos.field_1351, pos.field_1350)
                    // Each tick adds YAW_PER_TICK to one rotation angle and 17 to the other, so
                    // the model spins as it falls.
                    ent.method_36456(ent.method_36454() + YAW_PER_TICK)
                    ent.method_36457(ent.method_36455() + 17f)
                }

                // Trail particles
                spawnTrail(world, pos)

                // age
                m.age += 1
                // Position is computed before age grows, so with totalTicks 52 the entity is drawn
                // at ages 0 to 51 and the end point is used only for the impact.
                if (m.age >= m.totalTicks) {
                    toFinish += m
                }
            }

            // Finish landed meteors + run rewards
            for (m in toFinish) {
                // Skipped without adding to toRemove; the next tick's null-world check then drops
                // it.
                val world = server.method_3847(m.worldKey) ?: continue

                // Big landing pop
                val impact = m.end
                world.method_14199(class_2398.field_11221, impact.field_1352, impact.field_1351, impact.field_1350, 1, 0.0, 0.0, 0.0, 0.0)
                world.method_14199(class_2398.field_11240, impact.field_1352, impact.field_1351, impact.field_1350, 120, 1.2, 1.2, 1.2, 0.01)
                world.method_14199(class_2398.field_11239, impact.field_1352, impact.field_1351, impact.field_1350, 60, 0.7, 0.6, 0.7, 0.02)
                world.method_8396(null, class_2338.method_49638(impact), class_3417.field_15152.comp_349(), class_3419.field_15248, 1.0f, 0.9f)

                // Kill entity (if still exists)
                m.entityUuid?.let { world.method_14190(it)?.method_31472() }

                // A landed meteor leaves active even when it cannot be finalized. An offline player
                // or an unknown crate only releases the opening locks, and no prize is handed out.
                toRemove += m.id
                // Finalize the crate open for the player
                val player = world.method_8503().method_3760().method_14602(m.playerId)
                // Crate IDs are looked up lowercased.
                val config = CratesConfig.getCrates()[m.crateId.lowercase()]
                if (player == null || config == null) {
                    CrateManager.forceEndCrateUse(m.blockPos)
                    CrateManager.playersOpening.remove(m.playerId)
                    continue
                }
                CrateManager.finalizeCrateOpen(player, config, m.prize, m.blockPos)
            }

            // Cleanup
            for (id in toRemove) active.remove(id)
        }
    }

    /**
     * Builds a display entity holding a fixed item, scaled by MODEL_SCALE on every axis, places it
     * at the given point, adds it to the world and stores its UUID in m. A failure while setting
     * the transformation is swallowed and leaves the default one. Every spawn, respawns from the
     * tick loop included, also emits anchor particles and a sound there.
     */
    private fun spawnOrRecreateMeteorEntity(world: class_3218, m: Meteor, at: class_243) {
        val display = class_8113.class_8122(class_1299.field_42456, world)
        display.method_48897(class_1799(class_1802.field_8354))
        display.method_5875(true)
        display.method_5684(true)
        try {
            display.method_48849(class_4590(Vector3f(), Quaternionf(), Vector3f(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE), Quaternionf()))
        } catch (_: Throwable) { }

        display.method_5808(at.field_1352, at.field_1351, at.field_1350, 0f, 0f)
        world.method_8649(display)
        m.entityUuid = display.method_5667()

        // Anchor particle
        world.method_14199(class_2398.field_11239, at.field_1352, at.field_1351, at.field_1350, 20, 0.5, 0.5, 0.5, 0.01)
        world.method_14199(class_2398.field_11240, at.field_1352, at.field_1351, at.field_1350, 40, 0.7, 0.7, 0.7, 0.01)
        world.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_15102, class_3419.field_15248, 0.6f, 0.6f)
    }

    /**
     * Called once per meteor per tick at its current point, emitting 8 particles of one kind and
     * 12 of another.
     */
    private fun spawnTrail(world: class_3218, pos: class_243) {
        // Streak particles along the meteor's path
        world.method_14199(class_2398.field_11251, pos.field_1352, pos.field_1351, pos.field_1350, 8, 0.25, 0.25, 0.25, 0.0)
        world.method_14199(class_2398.field_27783, pos.field_1352, pos.field_1351, pos.field_1350, 12, 0.2, 0.2, 0.2, 0.005)
    }

    /**
     * Component-wise linear blend: t = 0 returns a, t = 1 returns b and t = 0.5 the midpoint.
     */
    private fun lerp(a: class_243, b: class_243, t: Double): class_243 =
        class_243(
            a.field_1352 + (b.field_1352 - a.field_1352) * t,
            a.field_1351 + (b.field_1351 - a.field_1351) * t,
            a.field_1350 + (b.field_1350 - a.field_1350) * t
        )

    // --- Safety/teardown -------------------------------------------------------
    fun shutdown() {
        // Only empties active: display entities already spawned stay in the world, CrateManager is
        // not called for pending meteors, and the tick listener stays registered.
        active.clear()
    }
}
