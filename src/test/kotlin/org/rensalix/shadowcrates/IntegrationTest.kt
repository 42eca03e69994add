/*
 * Exercises placeholders, idle particles, Cobblemon display items, the economy router and
 * permission checks through real commands on the TestHost server. Most tests create a crate with
 * crate, which edits crates.json through patch and reloads, bind it to a block with bind, join a
 * non-op player whose name carries the run suffix, and delete crate and player in a finally block.
 * Effects that land after a later tick are awaited with waitFor, which polls a condition, and
 * inventory contents are counted with holds.
 */
package org.rensalix.shadowcrates

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.ftb.mods.ftbranks.api.FTBRanksAPI
import eu.pb4.placeholders.api.PlaceholderContext
import eu.pb4.placeholders.api.Placeholders
import java.io.File
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sin
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import me.lucko.fabric.api.permissions.v0.Permissions
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import net.impactdev.impactor.api.economy.EconomyService
import net.minecraft.class_2960
import net.minecraft.class_3222
import org.junit.jupiter.api.Test
import org.rensalix.beconomy.api.BEconomy
import org.rensalix.shadowcrates.economy.EconomyRouter
import org.rensalix.shadowcrates.scheduler.CrateIdleParticles

/** Issue 7: placeholders, idle particles, Cobblemon display items, economy and permissions, through the program's paths. */
class IntegrationTest {
    private val host get() = TestHost.host
    /**
     * Microseconds mod 100000, so the suffix has at most five digits.
     */
    private val run = (System.nanoTime() / 1000 % 100000).toString() // fresh player names per run: stats persist on disk

    /** Creates the crate, merges the patch into its crates.json entry and reloads. */
    private fun crate(id: String, patch: String) {
        // crate create writes the default entry that patch then edits; the reload must report
        // success or the test stops here.
        TestHost.run("crate create $id")
        patch(id, patch)
        assertContains(TestHost.run("crate reload"), "[feedback] ShadowCrates reloaded.")
    }

    /** Merges the patch (one level deep) into the crate's entry in crates.json. */
    private fun patch(id: String, patch: String) {
        val file = File("config/shadowcrates/crates.json")
        val all = JsonParser.parseString(file.readText()).asJsonObject
        val c = all.getAsJsonObject(id)
        for ((k, v) in JsonParser.parseString(patch).asJsonObject.entrySet()) {
            // One level deep: an object value merges key by key into an existing object, so
            // {"keyItem": {"isVirtualKey": true}} keeps keyItem's other fields, while any other
            // value replaces the field.
            if (v.isJsonObject && c.get(k)?.isJsonObject == true) v.asJsonObject.entrySet().forEach { (k2, v2) -> c.getAsJsonObject(k).add(k2, v2) }
            else c.add(k, v)
        }
        // Written back pretty-printed; the change only takes effect after a crate reload.
        file.writeText(GsonBuilder().setPrettyPrinting().create().toJson(all))
    }

    private fun bind(player: String, id: String, x: Int, y: Int, z: Int) {
        // The player is opped only for crate set and deopped afterwards, so the test goes on as a
        // non-op; :look aims the player at the block that crate set binds.
        TestHost.run(":op $player", ":look $player $x $y $z", ":as $player crate set $id", ":deop $player")
    }

    private fun waitFor(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // Polls every 20 ms until the deadline, then checks once more so a condition met at the
        // last moment still counts.
        while (System.currentTimeMillis() < end) { if (cond()) return true; host.waitMs(20) }
        return cond()
    }

    /**
     * Counts slots, not items: the second space-separated word of a stack like "1x minecraft:paper
     * {...}" is its id.
     */
    private fun holds(p: class_3222, item: String) = p.method_31548().field_7547.count { it.toString().split(" ").getOrNull(1) == item }

    private fun ph(p: class_3222?, id: String): String {
        // Without a player the placeholder resolves against the server context, which the
        // player-bound placeholders answer with "invalid: No player".
        val ctx = if (p == null) PlaceholderContext.of(host.server()) else PlaceholderContext.of(p)
        return Placeholders.resolve(class_2960.method_60654("shadowcrates:$id"), ctx).toString()
    }

    @Test
    fun `placeholders registered at server start give the player's stats, invalid without a player`() {
        crate("i7ph", """{"requirePermission": false, "animationType": "instant", "keyItem": {"isVirtualKey": true},
            "prizes": [{"type": "item", "weight": 1.0, "material": "minecraft:paper", "amount": 1,
                        "displayname": "<#FF0000>&bRuby</#> <b>Gem</b>"}]}""")
        // SERVER_STARTED is fired again on the server thread, rerunning what the program hooks to
        // server start, which per the test name includes the placeholder registration.
        host.server().submitAndWait(Runnable { ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server()) })
        val name = "I7ph$run"
        val p = host.join(name, false)
        try {
            bind(name, "i7ph", 9300, 64, 9300)
            // Three keys are given and the right-click open spends one, so 2 virtual keys remain.
            TestHost.run("crate key give i7ph 3 $name", ":right $name 9300 64 9300")
            // The open is awaited until the stats count it and the paper prize has arrived.
            assertTrue(waitFor { ph(p, "total_opened") == "1" && holds(p, "minecraft:paper") == 1 })
            val out = TestHost.run(*listOf("opened_i7ph", "virtual_keys_i7ph", "storage_count", "prizes_won", "last_opened_crate",
                "last_won_prize").map { ":placeholder $name shadowcrates:$it" }.toTypedArray())
            // last_won_prize keeps only the text of the prize name: "<#FF0000>&bRuby</#>
            // <b>Gem</b>" becomes "Ruby Gem".
            assertEquals(listOf("opened_i7ph = 1", "virtual_keys_i7ph = 2", "storage_count = 0", "prizes_won = 1",
                "last_opened_crate = i7ph", "last_won_prize = Ruby Gem"), out.map { it.removePrefix("[placeholder] shadowcrates:") })
            assertTrue(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matches(ph(p, "last_crate_time")))
            // Stats persist per player in a JSON file named after method_5667.
            val stored = File("config/shadowcrates/data/stats/${p.method_5667()}.json").readText()
            assertContains(stored, Regex("\"totalOpened\":\\s*1,"))
            assertContains(stored, Regex("\"i7ph\":\\s*1"))
            // Each player-bound placeholder gives the same invalid result with a server context.
            for (id in listOf("opened_i7ph", "total_opened", "last_won_prize", "last_crate_time")) assertEquals("invalid: No player", ph(null, id))
        } finally {
            TestHost.run(":leave $name", "crate delete i7ph")
        }
    }

    @Test
    fun `idle particles follow the configured pattern near a player, fall back for unknown ids, restart on reload`() {
        // Shared by both configs, so the later patch changes only particleType.
        val idle = """"enabled": true, "animation": "comet", "radius": 1.0, "yOffset": 1.0, "speed": 1.0, "count": 5"""
        crate("i7glow", """{"idleParticles": {$idle, "particleType": "minecraft:flame"}}""")
        val name = "I7gl$run"
        host.join(name, false)
        val w = host.overworld()
        // Keeps particles inside the 3-block square around the bound block, which contains the
        // radius-1 ring centred at 9400.5.
        fun near() = w.particles().filter { it.x in 9399.0..9402.0 && it.z in 9399.0..9402.0 }
        try {
            bind(name, "i7glow", 9400, 64, 9400)
            // :world clear drops earlier records so near() only sees particles after the move; 60
            // blocks away along z still counts as near.
            TestHost.run(":tp $name 9400.5 64 9460", ":world clear")
            assertTrue(waitFor { near().size >= 10 })
            val recs = near()
            // Only even tick times appear, so particles come every second tick.
            assertTrue(recs.all { it.type == "minecraft:flame" && it.time % 2 == 0L }, recs.toString())
            // comet: a lead on the ring at y+1 and four trailing points each 0.08 lower, all at radius 1
            assertEquals(setOf("65.00", "64.92", "64.84", "64.76", "64.68"), recs.map { "%.2f".format(it.y) }.toSet())
            // Every point lies on the ring: its distance from 9400.5, 9400.5 is 1 within 1e-9.
            assertTrue(recs.all { Math.abs(Math.hypot(it.x - 9400.5, it.z - 9400.5) - 1.0) < 1e-9 })

            // At 70 blocks away no particle appears within 300 ms.
            TestHost.run(":tp $name 9400.5 64 9470", ":world clear")
            host.waitMs(300)
            assertEquals(0, near().size)

            TestHost.run(":tp $name 9400.5 64 9460", ":world clear")
            assertTrue(waitFor { near().size >= 10 }) // the phase keeps growing while the player is near
            patch("i7glow", """{"idleParticles": {$idle, "particleType": "minecraft:no_such_particle"}}""")
            host.server().submitAndWait(Runnable { // reload and clear between two ticks
                // The reload is sent through method_3734 with method_3739 as source inside the
                // server-thread task, so no tick records particles between reload and clear.
                host.server().method_3734().method_44252(host.server().method_3739(), "crate reload")
                w.clearRecords()
            })
            assertTrue(waitFor { near().isNotEmpty() })
            val first = near().first() // the lead of the first update after the reload: phase 0.9 (speed 1.0) again
            // The unknown particle id falls back to happy_villager.
            assertEquals("minecraft:happy_villager", first.type)
            // The lead sits at phase 0.9 on the unit ring: x = 9400.5 + cos 0.9 and z = 9400.5 +
            // sin 0.9.
            assertEquals(9400.5 + cos(0.9), first.x, 1e-9)
            assertEquals(9400.5 + sin(0.9), first.z, 1e-9)
            // A stop and a new start in the same process keep one listener: five comet points an update.
            host.server().submitAndWait(Runnable {
                CrateIdleParticles.shutdown()
                ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server())
                w.clearRecords()
            })
            assertTrue(waitFor { near().size >= 10 })
            // Points grouped by tick time give at most 5 per update, a single comet; a second
            // listener would raise that count.
            assertEquals(5, near().groupBy { it.time }.values.maxOf { it.size })
        } finally {
            TestHost.run(":leave $name", "crate delete i7glow")
        }
    }

    @Test
    fun `a cobblemon display item in the preview becomes a Pokemon item when Cobblemon is loaded`() {
        // Recorded so the finally block can restore the mod's loaded state.
        val wasLoaded = FabricLoader.getInstance().isModLoaded("cobblemon")
        val disp = """"displayname": "&eFoxy", "lore": ["&7Ice"], "customModelData": 42"""
        // Weights 1, 1 and 2 out of 4 give chances of 25%, 25% and 50%.
        crate("i7poke", """{"requirePermission": false, "prizes": [
            {"type": "command", "weight": 1.0, "command": "say hi", "displayItem": {"material": "cobblemon:item:Vulpix:form=alola;level=30;shiny=yes", $disp}},
            {"type": "command", "weight": 1.0, "command": "say hi", "displayItem": {"material": "cobblemon:item:missingno", $disp}},
            {"type": "command", "weight": 2.0, "command": "say hi", "displayItem": {"material": "cobblemon:item:eevee"}}]}""")
        val name = "I7po$run"
        host.join(name, false)
        fun preview(): List<String> {
            TestHost.run(":close $name", ":left $name 9500 64 9500")
            // Keeps the dump lines of the two Foxy items, as item text after the slot number.
            return TestHost.run(":gui $name").filter { it.contains("Foxy") }.map { it.substringAfter(": ") }
        }
        try {
            bind(name, "i7poke", 9500, 64, 9500)
            TestHost.run(":mod cobblemon off")
            // With Cobblemon off, every Foxy item falls back to paper.
            assertTrue(preview().all { it.startsWith("1x minecraft:paper") })
            TestHost.run(":mod cobblemon")
            // With it on, the spec after the species sets form Alola, level 30 and the shiny
            // aspect; missingno is no species and stays paper, keeping name, lore and model data.
            assertEquals(listOf("1x cobblemon:pokemon_model {custom_name=Foxy, lore=[Ice, Chance: 25.00%], custom_model_data=42, " +
                "cobblemon:pokemon=Vulpix lvl 30 form=Alola aspects=[shiny]}",
                "1x minecraft:paper {custom_name=Foxy, lore=[Ice, Chance: 25.00%], custom_model_data=42}"), preview())
            // Eevee has no spec, so it shows level 10 and form Normal, at 2/4 = 50.00%.
            assertContains(TestHost.run(":gui $name"), "[gui $name] 10: 1x cobblemon:pokemon_model {custom_name=§aeevee, " +
                "lore=[Chance: 50.00%], cobblemon:pokemon=Eevee lvl 10 form=Normal}") // no displayname: the species
        } finally {
            TestHost.run(":mod cobblemon" + if (wasLoaded) "" else " off", ":leave $name", "crate delete i7poke")
        }
    }

    @Test
    fun `an open with a money cost charges through the router and refuses without funds`() {
        crate("i7cash", """{"requirePermission": false, "animationType": "instant",
            "openCost": {"mode": "money", "moneyPrice": "50", "moneyCurrency": "money", "moneyProvider": "auto"},
            "prizes": [{"type": "item", "weight": 1.0, "material": "minecraft:paper", "amount": 1, "displayname": "Bill"}]}""")
        val name = "I7ca$run"
        val p = host.join(name, false)
        val uuid = p.method_5667()
        try {
            bind(name, "i7cash", 9600, 64, 9600)
            // :balance gives the player 120; the right-click open then costs 50.
            TestHost.run(":balance $name 120", ":right $name 9600 64 9600")
            assertTrue(waitFor { holds(p, "minecraft:paper") == 1 })
            // auto charges Impactor first: 120 − 50 = 70, while BEconomy's dollars stay at 120.
            assertEquals(BigDecimal("70"), EconomyService.getBalance(uuid, EconomyService.PRIMARY)) // auto: Impactor first
            assertEquals(BigDecimal("120"), BEconomy.getBalance(uuid, "dollars"))
            host.waitMs(200)
            // Impactor is left with 10, below the 50 price.
            TestHost.run(":balance $name 10 impactor")
            assertContains(TestHost.run(":right $name 9600 64 9600"), "[to $name] You need 50 money to open i7cash Crate.")
            host.waitMs(300)
            // The refused open gives no second paper and leaves the Impactor balance at 10.
            assertEquals(1, holds(p, "minecraft:paper"))
            assertEquals(BigDecimal("10"), EconomyService.getBalance(uuid, EconomyService.PRIMARY))
        } finally {
            TestHost.run(":leave $name", "crate delete i7cash")
        }
    }

    @Test
    fun `router picks Impactor for auto, BEconomy when forced or Impactor is missing, fails for a missing forced provider`() {
        val u = UUID.randomUUID()
        // Impactor primary, Impactor gems and BEconomy dollars, joined by slashes; each starts at
        // 100.
        fun bal() = "${EconomyService.getBalance(u, EconomyService.PRIMARY)}/${EconomyService.getBalance(u, "gems")}/${BEconomy.getBalance(u, "dollars")}"
        EconomyService.setBalance(u, EconomyService.PRIMARY, BigDecimal(100))
        EconomyService.setBalance(u, "gems", BigDecimal(100))
        BEconomy.setBalance(u, "dollars", BigDecimal(100))
        try {
            assertTrue(EconomyRouter.charge(u, BigDecimal(10), "money", "auto")) // unknown Impactor currency: primary
            assertTrue(EconomyRouter.charge(u, BigDecimal(10), "gems", null))
            assertTrue(EconomyRouter.charge(u, BigDecimal(10), "money", "BEconomy")) // unknown BEconomy currency: its default
            // With an empty provider the 500 charge fails and takes nothing.
            assertFalse(EconomyRouter.charge(u, BigDecimal(500), "money", ""))
            // A provider the router does not know fails instead of falling back.
            assertFalse(EconomyRouter.charge(u, BigDecimal(10), "money", "vault"))
            // Primary, gems and dollars each lost exactly one charge of 10.
            assertEquals("90/90/90", bal())
            // With Impactor unavailable, forcing it fails, while auto and the call without a
            // provider both go to BEconomy: 90 − 10 − 10 = 70 dollars.
            EconomyService.setAvailable(false)
            assertFalse(EconomyRouter.charge(u, BigDecimal(10), "money", "impactor"))
            assertTrue(EconomyRouter.charge(u, BigDecimal(10), "money", "auto"))
            assertTrue(EconomyRouter.charge(u, BigDecimal(10), "money"))
            assertEquals("90/90/70", bal())
        } finally {
            // Restored so later tests find Impactor available again.
            EconomyService.setAvailable(true)
        }
    }

    @Test
    fun `command requires grants by permission node, then FTB Ranks value, then permission level`() {
        val name = "I7pe$run"
        val uuid = host.join(name, false).method_5667()
        fun create(): Boolean {
            // Success is read from the player's message, and the crate is deleted at once so every
            // call starts without it.
            val ok = TestHost.run(":as $name crate create i7perm").contains("[to $name] Crate i7perm created.")
            TestHost.run("crate delete i7perm")
            return ok
        }
        try {
            // A fresh non-op without the node is refused.
            assertFalse(create())
            TestHost.run(":grant $name crate.create")
            assertTrue(create())
            TestHost.run(":revoke $name crate.create")
            // Each value is set in FTB Ranks and then tried: true and the positive numbers 2 and
            // 0.5 grant, while false, 0 and −1 do not.
            val ftb = listOf<Any>(true, false, 2, 0, -1, 0.5).map { FTBRanksAPI.set(uuid, "crate.create", it); create() }
            assertEquals(listOf(true, false, true, false, false, true), ftb)
            TestHost.run(":op $name")
            assertTrue(create())
        } finally {
            // Clears both the node and the FTB value so the player leaves no grant behind.
            Permissions.revoke(uuid, "crate.create")
            FTBRanksAPI.set(uuid, "crate.create", null)
            TestHost.run(":leave $name")
        }
    }
}
