/*
 * Draws decorative idle particles around placed crates once every UPDATE_EVERY_TICKS server ticks,
 * using each crate's idle particle settings from CratesConfig. A single end-tick listener reads
 * crate positions from CrateManager, drops animation state for crates that are gone, and skips
 * worlds where method_18456 is empty and crates with no entry within range. For each remaining
 * crate it keeps an IdleState holding an advancing phase and a resolved effect, then hands them to
 * render. render turns the animation name into points, and emit sends each point to the world.
 * startIfNeeded must run first; shutdown and invalidateAllCaches reset the shared maps.
 */
package org.rensalix.shadowcrates.scheduler

import com.mojang.brigadier.StringReader

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sin

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.minecraft.class_2223
import net.minecraft.class_2338
import net.minecraft.class_2394
import net.minecraft.class_2398
import net.minecraft.class_3218
import net.minecraft.class_7157
import net.minecraft.server.MinecraftServer

import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.manager.CrateManager

/**
 * Renders show-only idle particles around configured crates.
 *
 * Runs on the server end tick but only emits every `UPDATE_EVERY_TICKS` ticks (every other tick).
 * Parsed particle effects are cached by id and reused. Supported patterns:
 *  ring, ring_vertical, pulse, orbit, spiral, star, flower, rays, rain, spring,
 *  comet, burst, meteor_rain, sparkle, dual_orbit, stack
 *
 * Notes:
 *  - Count is clamped internally.
 *  - Unsupported patterns fall back to a ring.
 *  - Rendering stops if config disabled or block removed.
 */
object CrateIdleParticles {

    /**
     * Per-crate animation state: phase is the angle in radians fed to render, and cfgKey is the
     * settings string that was in force when effect was resolved.
     */
    private data class IdleState(var phase: Double, var effect: class_2394, var cfgKey: String)

    /**
     * Keyed by dimension id string, then by block position, so pruning can drop a whole dimension
     * at once.
     */
    private val states = mutableMapOf<String, MutableMap<class_2338, IdleState>>()
    /**
     * Keyed by the raw particle id string, so crates that share an id reuse one parsed effect.
     */
    private val particleCache = mutableMapOf<String, class_2394>()
    /**
     * Acts as the on/off switch checked at the start of every tick.
     */
    private var registered = false
    /** The tick listener is added once per process; shutdown only pauses it through registered. */
    private var listening = false
    private const val UPDATE_EVERY_TICKS = 2
    private const val PHASE_BASE_DELTA = 0.9

    /**
     * Everything is cleared while rendering keeps going, so on the next emitting tick ids are
     * parsed again and every crate restarts at phase 0.
     */
    fun invalidateAllCaches() {
        particleCache.clear()
        states.clear()
    }

    /**
     * Stops emission without removing the listener, because the listener returns early while
     * registered is false.
     */
    fun shutdown() {
        particleCache.clear()
        states.clear()
        registered = false
    }

    /**
     * A call after shutdown sets registered again and returns at the listening check, so the
     * existing listener resumes and no second one is added.
     */
    fun startIfNeeded(server: MinecraftServer) {
        if (registered) return
        registered = true
        if (listening) return
        listening = true
        ServerTickEvents.END_SERVER_TICK.register(ServerTickEvents.EndTick { srv ->
            if (!registered) return@EndTick
            val tick = srv.method_30002().method_8510()
            if (tick % UPDATE_EVERY_TICKS != 0L) return@EndTick
            val snapshot = CrateManager.snapshotCrateLocations()
            // Turns the snapshot's (dimension, position) pair keys into dimension → list of
            // positions, which is used only for pruning.
            val validKeysByDim: Map<String, List<class_2338>> = snapshot.keys.groupBy({ it.first }, { it.second })
            // Pruning means a crate that is removed and placed again starts from phase 0, and
            // states does not keep positions that no longer hold crates.
            if (states.isNotEmpty()) {
                val dimsToRemove = states.keys.filter { !validKeysByDim.containsKey(it) }
                dimsToRemove.forEach { states.remove(it) }
                states.forEach { (dim, perDim) -> perDim.keys.removeIf { pos -> pos !in (validKeysByDim[dim]?.toHashSet() ?: emptySet<class_2338>()) } }
            }
            for (world in srv.method_3738()) {
                val dimId = world.method_27983().method_29177().toString()
                val inThisDim = snapshot.entries.asSequence().filter { it.key.first == dimId }.toList()
                if (inThisDim.isEmpty()) continue
                if (world.method_18456().isEmpty()) continue
                for ((worldPos, crateId) in inThisDim) {
                    // A throw while handling one crate is swallowed, so only that crate is skipped
                    // for this tick and the rest still render.
                    try {
                        val pos = worldPos.second
                        val crate = CratesConfig.crates[crateId] ?: continue
                        val idle = crate.idleParticles
                        if (!idle.enabled) continue
                        // The method_5649 value at the emitter point is compared with 64 × 64 =
                        // 4096, which is 64 squared.
                        val near = world.method_18456().any { it.method_5649(pos.method_10263() + 0.5, pos.method_10264() + idle.yOffset, pos.method_10260() + 0.5) <= 64.0 * 64.0 }
                        if (!near) continue
                        if (!world.method_22340(pos)) continue
                        // Joins every idle setting with '|', for example
                        // "type|orbit|1.0|0.8|0.5|12", so editing any one of them is noticed on
                        // the next tick.
                        val cfgKey = buildString {
                            append(idle.particleType)
                            append('|'); append(idle.animation)
                            append('|'); append(idle.speed)
                            append('|'); append(idle.radius)
                            append('|'); append(idle.yOffset)
                            append('|'); append(idle.count)
                        }
                        val perDim = states.getOrPut(dimId) { mutableMapOf() }
                        val state = perDim.getOrPut(pos) {
                            IdleState(phase = 0.0, effect = resolveParticle(srv, idle.particleType), cfgKey = cfgKey)
                        }
                        // Only the effect and key are replaced on a change; phase is kept, so the
                        // animation carries on from its current angle.
                        if (state.cfgKey != cfgKey) {
                            state.effect = resolveParticle(srv, idle.particleType)
                            state.cfgKey = cfgKey
                        }
                        // With speed 1.0 the phase rises by 0.9 each emit, which is 4.5 rad over
                        // 10 ticks; a negative speed is clamped to 0 and freezes the pattern.
                        state.phase += PHASE_BASE_DELTA * idle.speed.coerceAtLeast(0.0)
                        render(world, pos, state.effect, idle, state.phase)
                    } catch (_: Throwable) {
                    }
                }
            }
        })
    }

    /**
     * On a cache miss the id is parsed as a particle argument; if that fails,
     * class_2398.field_11211 is cached under the same id, so a bad id is not parsed again until
     * the caches are cleared.
     */
    private fun resolveParticle(server: MinecraftServer, id: String): class_2394 {
        particleCache[id]?.let { return it }
        val parsed = runCatching {
            val access = class_7157.method_46722(server.method_30611(), server.method_27728().method_45560())
            class_2223.method_9417(access).method_9416(StringReader(id))
        }.getOrNull()
        return particleCache.getOrPut(id) { parsed ?: class_2398.field_11211 }
    }

    private fun render(world: class_3218, pos: class_2338, effect: class_2394, idle: CratesConfig.IdleParticleConfig, phase: Double) {
        val cx = pos.method_10263() + 0.5
        val cy = pos.method_10264() + idle.yOffset
        val cz = pos.method_10260() + 0.5
        val t = phase
        // Both floors keep the divisions by count below away from zero and the radius above zero.
        val r = idle.radius.coerceAtLeast(0.1)
        val count = idle.count.coerceAtLeast(1)
        when (idle.animation.lowercase()) {
            "orbit" -> {
                // With count 10 the tail trails the lead by 9 × 0.18 = 1.62 rad.
                val angSpacing = 0.18
                for (i in 0 until count) {
                    val a = t - i * angSpacing
                    emit(world, effect, cx + cos(a) * r, cy, cz + sin(a) * r)
                }
            }
            "comet" -> {
                // Lead particle + small trailing tail
                val lead = t
                emit(world, effect, cx + cos(lead) * r, cy, cz + sin(lead) * r)
                for (i in 1..4) {
                    val a = lead - i * 0.15
                    emit(world, effect, cx + cos(a) * r, cy - i * 0.08, cz + sin(a) * r)
                }
            }
            "burst" -> {
                // With count 30 there are 10 rays; factor runs from 0 to 1, so each ray's radius
                // swings between 0.15 and r.
                val rays = max(6, count / 3)
                for (i in 0 until rays) {
                    val a = t + (2 * Math.PI * i / rays)
                    val factor = 0.5 * (1 + sin(t * 1.3 + i))
                    val rr = 0.15 + factor * (r - 0.15)
                    emit(world, effect, cx + cos(a) * rr, cy, cz + sin(a) * rr)
                }
            }
            "meteor_rain" -> {
                // Shooting stars that drift outward from the crate as they fall
                val heightSpan = 1.4
                val spawnRadiusFactor = 1.0 // horizontal radius of spawn vs r
                for (i in 0 until count) {
                    // Base azimuth for this star, slow drift
                    val az = (t * 0.35 + 2 * Math.PI * i / max(1, count))
                    // Fractional time [0..1) for this star with slow global drift
                    val tt = ((t * 0.55 + i * 0.17) % 1.0 + 1.0) % 1.0
                    val spawnR = 0.2 + tt * (spawnRadiusFactor * r)
                    val x = cx + cos(az) * spawnR
                    val ySpawn = cy + 0.9
                    val y = ySpawn - tt * heightSpan
                    val z = cz + sin(az) * spawnR
                    emit(world, effect, x, y, z)
                }
            }
            "sparkle" -> {
                // Random sparkles near the ring
                for (i in 0 until count) {
                    // The angle is random, so t has no visible effect here; the radius stays
                    // within [0.85r, 1.15r) and the height within ±0.025.
                    val a = t + Math.random() * 2 * Math.PI
                    val rr = r * (0.85 + Math.random() * 0.3)
                    val yJit = cy + (Math.random() - 0.5) * 0.05
                    emit(world, effect, cx + cos(a) * rr, yJit, cz + sin(a) * rr)
                }
            }
            "dual_orbit" -> {
                // With count 10 there are 5 steps with two particles each, mirrored by π and split
                // 0.24 apart vertically.
                val trail = max(2, count / 2)
                val angSpacing = 0.18
                val yOffset = 0.12
                for (i in 0 until trail) {
                    val a = t - i * angSpacing
                    emit(world, effect, cx + cos(a) * r, cy + yOffset, cz + sin(a) * r)
                    emit(world, effect, cx + cos(a + Math.PI) * r, cy - yOffset, cz + sin(a + Math.PI) * r)
                }
            }
            "pulse" -> {
                // The radius breathes between about 0 and r, with a floor of 0.02.
                val pr = (r * 0.5 * (1 + sin(t))).coerceAtLeast(0.02)
                val points = max(24, count)
                for (i in 0 until points) {
                    val a = (2 * Math.PI * i / points) + t
                    emit(world, effect, cx + cos(a) * pr, cy, cz + sin(a) * pr)
                }
            }
            "spiral" -> {
                val height = 0.6
                for (i in 0 until count) {
                    // max(1, count − 1) avoids dividing by zero when count is 1; frac is then 0.
                    // With count 5, frac is 0, 0.25, …, 1, spanning cy ± 0.3 plus a ±0.1 wobble.
                    val frac = i.toDouble() / max(1, count - 1)
                    val a = t + frac * 2 * Math.PI
                    val y = cy + (frac - 0.5) * height + 0.1 * sin(t * 0.6)
                    emit(world, effect, cx + cos(a) * r, y, cz + sin(a) * r)
                }
            }
            "star" -> {
                for (i in 0 until count) {
                    val a = t + (2 * Math.PI * i / count)
                    // sign yields −1, 0 or 1, so points sit at 0.1r, 0.55r or r, forming five
                    // lobes.
                    val sector = sign(sin(5 * a))
                    val rr = r * (0.55 + 0.45 * sector)
                    emit(world, effect, cx + cos(a) * rr, cy, cz + sin(a) * rr)
                }
            }
            "flower" -> {
                val petals = 5
                for (i in 0 until count) {
                    val a = t + (2 * Math.PI * i / count)
                    // The radius ranges from 0.4r to r, giving five petals.
                    val rr = r * (0.7 + 0.3 * sin(petals * a))
                    emit(world, effect, cx + cos(a) * rr, cy, cz + sin(a) * rr)
                }
            }
            "rays" -> {
                val spokes = max(2, count / 3)
                val segs = 3
                for (s in 0 until spokes) {
                    val a = t + (2 * Math.PI * s / spokes)
                    for (j in 0 until segs) {
                        // With segs 3 the points sit at 0.45r, 0.725r and r along each spoke;
                        // count 9 gives 3 spokes.
                        val rr = r * (0.45 + j * (0.55 / (segs - 1)))
                        emit(world, effect, cx + cos(a) * rr, cy, cz + sin(a) * rr)
                    }
                }
            }
            "rain" -> {
                for (i in 0 until count) {
                    val a = t + (2 * Math.PI * i / count)
                    val lx = r * sin(a)
                    // Equals 0.6r·sin(2a), so together with lx the points trace a figure-eight
                    // that rotate turns by 0.4t.
                    val lz = r * sin(a) * cos(a) * 1.2
                    val (rx, rz) = rotate(lx, lz, t * 0.4)
                    emit(world, effect, cx + rx, cy, cz + rz)
                }
            }
            "spring" -> {
                val turns = 3.0
                val height = 0.7
                val points = max(24, count)
                val spr = r * 0.9
                for (i in 0 until points) {
                    // frac stops at (points−1)/points, so three full turns climb from cy − 0.35 to
                    // just under cy + 0.35.
                    val frac = i.toDouble() / points
                    val a = t + frac * 2 * Math.PI * turns
                    val y = cy - height / 2 + frac * height
                    emit(world, effect, cx + cos(a) * spr, y, cz + sin(a) * spr)
                }
            }
            "ring" -> {
                val points = max(28, count)
                for (i in 0 until points) {
                    val a = t + (2 * Math.PI * i / points)
                    emit(world, effect, cx + cos(a) * r, cy, cz + sin(a) * r)
                }
            }
            "ring_vertical" -> {
                // Only y and z vary, so the circle stands upright in the y-z plane through cx.
                val points = max(24, count)
                val rr = r * 0.9
                for (i in 0 until points) {
                    val a = t + (2 * Math.PI * i / points)
                    val y = cy + sin(a) * rr
                    val z = cz + cos(a) * rr
                    emit(world, effect, cx, y, z)
                }
            }
            "stack" -> {
                val layers = 3
                // Integer division: count 10 gives 3 per layer, so 9 points on layers at cy −
                // 0.15, cy and cy + 0.15.
                val perLayer = max(3, count / layers)
                val ySpacing = 0.15
                for (layer in 0 until layers) {
                    val y = cy + (layer - (layers - 1) / 2.0) * ySpacing
                    for (i in 0 until perLayer) {
                        val a = t + (2 * Math.PI * i / perLayer)
                        emit(world, effect, cx + cos(a) * r, y, cz + sin(a) * r)
                    }
                }
            }
            else -> {
                // Unlike ring there is no 28-point minimum; count is at least 1, so the division
                // is safe.
                val points = count
                for (i in 0 until points) {
                    val a = t + (2 * Math.PI * i / points)
                    emit(world, effect, cx + cos(a) * r, cy, cz + sin(a) * r)
                }
            }
        }
    }

    private fun emit(world: class_3218, effect: class_2394, x: Double, y: Double, z: Double) {
        // Every pattern funnels through here, turning each computed point into one method_14199
        // call with a 1 and four zero arguments.
        world.method_14199(effect, x, y, z, 1, 0.0, 0.0, 0.0, 0.0)
    }

    /**
     * Standard 2D rotation of (x, z) by angle radians in the horizontal plane.
     */
    private fun rotate(x: Double, z: Double, angle: Double): Pair<Double, Double> {
        val cosA = cos(angle)
        val sinA = sin(angle)
        return Pair(x * cosA - z * sinA, x * sinA + z * cosA)
    }
}
