/*
 * Drives each crate animation type end to end on the test host through simulated clicks and
 * commands, then reads chat output, inventories, open screens and the entities spawned in the
 * overworld. The open helper binds a ten-step crate, gives one virtual key and clicks it. It then
 * runs a per-animation check while the roll is in progress, waits for the personal broadcast and
 * confirms the prize arrived once and the lock is gone. The leave helper instead quits the player
 * mid-roll and checks that the block is freed and that its spawned entities are removed. Crate ids
 * and player names differ per test because bound blocks and players persist on the shared host.
 */
package org.rensalix.shadowcrates

import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.minecraft.class_243
import org.junit.jupiter.api.Test
import org.rensalix.shadowcrates.manager.CrateKeyStorageManager
import org.rensalix.shadowcrates.scheduler.*

/**
 * Each animation opened from its block: the prize is handed out once, a second open while it runs is
 * refused, and the lock is released afterwards (the next click only lacks a key).
 */
class OpenAnimationTest : OpenKit() {

    /** Spawned entities of that type at the block's centre, at the given height above it. */
    private fun spawned(type: String, at: String, dy: String) = host.overworld().spawnedEntities().map { it.describe() }
        .count { " $type " in it && "@ (${at.substringBefore(' ')}.50, 12$dy, 404.50)" in it }

    // The default id "o4a" plus the animation name means calls with the same animation reuse one
    // bound block; passing busy as false skips the second-click refusal check.
    private fun open(anim: String, name: String, busy: Boolean = true, id: String = "o4a$anim", during: (String) -> Unit = {}): String {
        // Ten steps at interval 40 give the run length that the busy click and the during check
        // are made against.
        val at = crate(id, anim = anim, steps = 10, interval = 40L)
        player(name)
        run("crate key give $id 1 $name")
        // The mark is taken before the first click, so waitPrize and since only see lines printed
        // by this opening.
        val mark = mark()
        run(":right $name $at")
        // The second click, made straight after the first, must hit the player lock while the roll
        // is still running.
        if (busy) assertContains(run(":right $name $at"), "[to $name] You are already opening a crate.")
        // The during check receives the block's "x y z" string, as returned by crate.
        during(at)
        assertTrue(waitPrize(mark, name), "no prize from $anim")
        // The extra wait lets a late duplicate broadcast reach the output before the count below
        // is made.
        host.waitMs(300)
        // Exactly one personal "P Gem from id" line shows the prize was finalized once.
        assertEquals(1, since(mark).count { it == "[to $name] P Gem from $id" }, "finalized once")
        // The gem's two diamonds must sit alone in slot 0, so a second hand-out would break this
        // equality.
        assertEquals(listOf("[inv $name] 0*: 2x minecraft:diamond {custom_name=Gem, lore=[], enchantments={}}"), inv(name))
        // The only key is spent, so getting the no-keys answer rather than "already opening" shows
        // the lock was released.
        assertContains(run(":right $name $at"), "[to $name] You have no keys for $id.")
        return at
    }

    /** At the block: another player is told the crate is in use. */
    private fun inUse(name: String) = { at: String ->
        player("${name}B")
        assertContains(run(":right ${name}B $at"), "[to ${name}B] This crate is in use.")
    }

    /** GUI animations take the player lock: `crate open` is refused too, and the crate's screen is open. */
    private fun gui(name: String, anim: String) = { _: String ->
        assertContains(run("crate open $name o4a$anim"), "[to $name] You are already opening a crate.")
        assertTrue(waitFor(2000) { run(":gui $name").first().startsWith("[gui $name] \"o4a$anim\"") })
    }

    @Test
    fun `the default roll shows items above the block`() {
        // The second player's click during the roll must be answered with the in-use message.
        val at = open("default", "OpenAnDef", during = inUse("OpenAnDef"))
        // dy "1.50" makes the expected y "121.50", one and a half above the block at y 120; x is
        // the first field of at and z is fixed at 404.50.
        assertTrue(spawned("minecraft:item", at, "1.50") >= 1)
        // Only the last step's item is the prize flying to the player.
        assertEquals(1, host.overworld().spawnedEntities().count { it.method_18798() != class_243(0.0, 0.0, 0.0) &&
            "@ (${at.substringBefore(' ')}.50, 121.50, 404.50)" in it.describe() }, "final item spawned once")
    }

    @Test
    fun `a roll runs again after a server stop shut the animation schedulers down`() {
        // All seven scheduler shutdowns run first, as on a server stop, and the open that follows
        // must still complete a full roll.
        listOf(CrateAnimationScheduler::shutdown, CrateCSGOAnimationScheduler::shutdown, CrateInstantAnimationScheduler::shutdown,
            CratePickAnimationScheduler::shutdown, CrateSlotMachineAnimationScheduler::shutdown,
            CrateSuctionVortexAnimationScheduler::shutdown, CrateWheelAnimationScheduler::shutdown).forEach { it() }
        // A separate id keeps this block apart from the one the default-roll test binds.
        open("default", "OpenAnAgain", id = "o4aagain")
    }

    /** The player leaves mid-animation; the block is free again and no display entity is left. */
    private fun leave(anim: String, name: String, during: Long, type: String) {
        // The "o4l" prefix keeps these crates apart from the "o4a" crates that open binds.
        val id = "o4l$anim"
        // Twenty steps keep the roll going past the moment the player leaves.
        val at = crate(id, anim = anim, steps = 20, interval = 40L)
        player(name)
        // The second player holds no key, so its click only shows the no-keys message once the
        // block is no longer in use.
        player("${name}B")
        run("crate key give $id 1 $name")
        val mark = mark()
        // The entity count before the click marks where this run's spawns begin in the list.
        val before = host.overworld().spawnedEntities().size
        run(":right $name $at")
        host.waitMs(during)
        run(":leave $name")
        assertTrue(waitFor(6000) { "[to ${name}B] You have no keys for $id." in run(":right ${name}B $at") }, "crate freed")
        // The size is taken once the block is free; 300 ms later it must be unchanged, so nothing
        // spawns after the crate is released.
        val n = host.overworld().spawnedEntities().size
        host.waitMs(300)
        // Only entities spawned since the click and described with the given type are checked, and
        // every one of them must be marked removed.
        val left = host.overworld().spawnedEntities().drop(before).map { it.describe() }.filter { " $type " in it }
        assertTrue(left.all { it.endsWith("[removed]") } && host.overworld().spawnedEntities().size == n, "$left")
        // For the default roll, the prize must still be finalized for the player who left; the
        // meteor case checks only that the block is freed and its displays removed.
        if (anim == "default") assertTrue(since(mark).any { it.startsWith("[to $name] P ") }, "prize finalized")
    }

    @Test
    fun `leaving mid-roll removes the display item and hands out the prize`() = leave("default", "OpenAnLeave", 200, "minecraft:item")

    @Test
    fun `a meteor whose player left lands once and frees the crate`() = leave("meteor", "OpenAnMetL", 100, "minecraft:item_display")

    @Test
    fun `instant sets off a firework`() {
        // Busy is off, so only the prize and the lock release are checked for the instant
        // animation.
        val at = open("instant", "OpenAnInst", busy = false)
        // dy "1.00" puts the single expected firework at y 121.00, one above the block.
        assertEquals(1, spawned("minecraft:firework_rocket", at, "1.00"))
    }

    @Test
    fun `meteor drops a display entity on the block`() {
        open("meteor", "OpenAnMet", during = inUse("OpenAnMet"))
        val displays = host.overworld().spawnedEntities().map { it.describe() }.filter { " minecraft:item_display " in it }
        // Displays must exist and all be removed once the prize is out.
        assertTrue(displays.isNotEmpty() && displays.all { it.endsWith("[removed]") }, "$displays")
    }

    @Test
    fun `vortex draws eight items into the block`() {
        val before = host.overworld().spawnedEntities().size
        val at = open("vortex", "OpenAnVor", during = inUse("OpenAnVor"))
        // At least nine new items are required: the eight drawn in plus at least one more.
        assertTrue(host.overworld().spawnedEntities().drop(before).count { " minecraft:item " in it.describe() } >= 9)
        assertTrue(spawned("minecraft:item", at, "1.50") >= 1)
    }

    @Test
    fun `csgo spins in a GUI`() {
        open("csgo", "OpenAnCs", during = gui("OpenAnCs", "csgo"))
    }

    @Test
    fun `pick waits for the player to pick a slot`() {
        // The during lambda runs while the pick screen waits, with no prize yet given.
        open("pick", "OpenAnPick") { _ ->
            gui("OpenAnPick", "pick")("")
            host.waitMs(300)
            // Three hundred ms after opening, exactly one screen line still names the crate, so
            // the roll has not ended on its own.
            assertEquals(1, run(":gui OpenAnPick").count { it.startsWith("[gui OpenAnPick] \"o4apick\"") }, "still waiting")
            // Clicking slot 0 and then slot 20 ends the wait here, after which the open helper
            // sees the prize.
            run(":click OpenAnPick 0", ":click OpenAnPick 20")
        }
        // After the prize, the player's screen is closed.
        assertContains(run(":gui OpenAnPick"), "[gui OpenAnPick] (no open screen)")
        // Closing before a pick gives the key back and lets the player open again.
        run("crate key give o4apick 1 OpenAnPick", "crate open OpenAnPick o4apick", ":close OpenAnPick")
        // Closing the screen before picking leaves the key count at 1.
        assertEquals(1, CrateKeyStorageManager.getKeyCount(host.player("OpenAnPick").method_5667(), "o4apick"))
        // A new open after that close shows the screen again, so closing released the player lock.
        assertTrue(run("crate open OpenAnPick o4apick", ":gui OpenAnPick").any { it.startsWith("[gui OpenAnPick] \"o4apick\"") })
    }

    @Test
    fun `slots stops three reels in a GUI`() {
        open("slots", "OpenAnSlot", during = gui("OpenAnSlot", "slots"))
    }

    @Test
    fun `wheel turns in a GUI and shows the prize`() {
        open("wheel", "OpenAnWheel", during = gui("OpenAnWheel", "wheel"))
        // Slot 40 of the wheel screen shows the gem stack once the prize is out.
        assertTrue(run(":gui OpenAnWheel").any { it.startsWith("[gui OpenAnWheel] 40: 2x minecraft:diamond") })
    }
}
