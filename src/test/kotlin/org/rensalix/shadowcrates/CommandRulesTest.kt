/*
 * Checks, through the test host's dispatcher, the permission rules behind /crate. It covers which
 * literals each node reveals in completion, how FTB Ranks values count and the per-branch nodes
 * for key clear and storage clear. It also covers case-insensitive crate ids, selectors,
 * crate-name suggestions and error answers. It shares players and helpers with CommandTest, and
 * reset strips CmdNon's grants and cmdvirt keys around every test, so each test starts from a
 * player with no nodes.
 */
package org.rensalix.shadowcrates

import dev.ftb.mods.ftbranks.api.FTBRanksAPI
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import me.lucko.fabric.api.permissions.v0.Permissions
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.rensalix.shadowcrates.CommandTest.Companion.keyCount
import org.rensalix.shadowcrates.CommandTest.Companion.run
import org.rensalix.shadowcrates.CommandTest.Companion.uuid
import org.rensalix.shadowcrates.manager.CrateStorageManager

/** The rules the commands rest on: permission nodes and fallbacks, crate ids, selectors, completion, error answers. */
class CommandRulesTest {
    companion object {
        /**
         * Every node that reset revokes in both permission systems, so a grant left by one test
         * cannot leak into the next.
         */
        val nodes = listOf("crate.create", "crate.delete", "crate.reload", "crate.set", "crate.unset", "crate.storage",
            "crate.storage.clear", "crate.storage.clear.other", "crate.backup", "crate.open", "crate.key.give",
            "crate.key.giveall", "crate.key.count", "crate.key.clear", "crate.key.clear.all", "crate.key.clear.other",
            "crate.key.storage")

        @JvmStatic
        @BeforeAll
        fun start() = CommandTest.setUp(mapOf("CmdNon" to false, "CmdRuleOp" to true), "cmdrule", "cmdvirt")
    }

    @BeforeEach
    @AfterEach
    fun reset() {
        // Runs as the console, which needs no node.
        run("crate key clear CmdNon cmdvirt")
        nodes.forEach {
            Permissions.revoke(uuid("CmdNon"), it)
            FTBRanksAPI.set(uuid("CmdNon"), it, null)
        }
    }

    private fun complete(line: String): Set<String> =
        run(":complete $line").single().removePrefix("[complete] ").split(", ").toSet()

    /**
     * The dispatcher's parse error text, which these tests take as a refusal.
     */
    private fun refused(out: List<String>) = out.any { it.contains("Incorrect argument for command") }

    @Test
    fun `every node is refused to a plain player and passes for an op or a granted node`() {
        val top = mapOf("create" to "crate.create", "delete" to "crate.delete", "reload" to "crate.reload",
            "set" to "crate.set", "unset" to "crate.unset", "storage" to "crate.storage", "backup" to "crate.backup",
            "open" to "crate.open")
        val key = mapOf("give" to "crate.key.give", "giveall" to "crate.key.giveall", "count" to "crate.key.count",
            "clear" to "crate.key.clear", "storage" to "crate.key.storage")
        // A plain player still sees key, whose subcommands then offer nothing, shown as (none).
        assertEquals(setOf("key"), complete("CmdNon crate "))
        assertEquals(setOf("(none)"), complete("CmdNon crate key "))
        assertEquals(top.keys + "key", complete("CmdRuleOp crate "))
        assertEquals(key.keys, complete("CmdRuleOp crate key "))
        for ((literal, node) in top + key.mapKeys { "key ${it.key}" }) {
            // For "reload" the text before the last space is empty, so the parent is "CmdNon crate
            // "; for "key give" it is "CmdNon crate key ".
            val parent = "CmdNon crate " + literal.substringBeforeLast(' ', "").let { if (it.isEmpty()) "" else "$it " }
            Permissions.grant(uuid("CmdNon"), node)
            assertContains(complete(parent), literal.substringAfterLast(' '), node)
            Permissions.revoke(uuid("CmdNon"), node)
            assertFalse(literal.substringAfterLast(' ') in complete(parent), node)
        }
        // Either clear sub-node alone is enough to reveal the clear literal.
        for (node in listOf("crate.key.clear.all", "crate.key.clear.other")) {
            Permissions.grant(uuid("CmdNon"), node)
            assertEquals(setOf("clear"), complete("CmdNon crate key "), node)
            Permissions.revoke(uuid("CmdNon"), node)
        }
        assertTrue(refused(run(":as CmdNon crate reload")))
        Permissions.grant(uuid("CmdNon"), "crate.reload")
        assertContains(run(":as CmdNon crate reload"), "[to CmdNon] ShadowCrates reloaded.")
    }

    @Test
    fun `FTB Ranks grants a node by true or a number above 0`() {
        // true and 1 grant the node; 0, false and -1 do not.
        for ((value, passes) in listOf(true to true, 1 to true, 0 to false, false to false, -1 to false)) {
            FTBRanksAPI.set(uuid("CmdNon"), "crate.reload", value)
            assertEquals(passes, "reload" in complete("CmdNon crate "), "$value")
        }
    }

    @Test
    fun `key clear checks its own node per branch`() {
        run("crate key give cmdvirt 2 CmdNon", "crate key give cmdrule 1 CmdNon")
        Permissions.grant(uuid("CmdNon"), "crate.key.clear.other")
        // clear.other alone covers neither branch for one's own keys, and the count below shows
        // nothing was removed.
        assertContains(run(":as CmdNon crate key clear CmdNon cmdvirt"), "[to CmdNon] You do not have permission.")
        assertContains(run(":as CmdNon crate key clear CmdNon all"), "[to CmdNon] You do not have permission.")
        assertEquals("[feedback] CmdNon has 2 cmdvirt key(s).", keyCount("CmdNon", "cmdvirt"))

        Permissions.grant(uuid("CmdNon"), "crate.key.clear")
        assertContains(run(":as CmdNon crate key clear CmdNon cmdvirt"), "[to CmdNon] Cleared CmdNon's cmdvirt keys.")
        // crate.key.clear covers a single crate but not the all branch, which needs
        // crate.key.clear.all.
        assertContains(run(":as CmdNon crate key clear CmdNon all"), "[to CmdNon] You do not have permission.")
        run("crate key give cmdvirt 1 CmdNon")
        Permissions.grant(uuid("CmdNon"), "crate.key.clear.all")
        // One key: cmdvirt holds the single key just given, and the cmdrule key from the start is
        // a physical item outside key storage.
        assertContains(run(":as CmdNon crate key clear CmdNon all"), "[to CmdNon] Cleared 1 key(s) of CmdNon.")
        assertEquals("[feedback] CmdNon has 0 cmdvirt key(s).", keyCount("CmdNon", "cmdvirt"))
        // Removes that physical cmdrule key from the inventory.
        run(":clear CmdNon")
    }

    @Test
    fun `storage clear of another player needs its own node`() {
        CrateStorageManager.savePrize(uuid("CmdRuleOp"), org.rensalix.shadowcrates.config.CratesConfig.CratePrize(material = "minecraft:paper"))
        Permissions.grant(uuid("CmdNon"), "crate.storage")
        Permissions.grant(uuid("CmdNon"), "crate.storage.clear")
        assertContains(run(":as CmdNon crate storage clear"), "[to CmdNon] Prize storage cleared.")
        // crate.storage.clear covers only one's own storage; naming another player stays refused
        // and that player's prize remains.
        assertTrue(refused(run(":as CmdNon crate storage clear CmdRuleOp")))
        assertEquals(1, CrateStorageManager.getStoredPrizes(uuid("CmdRuleOp")).size)
        Permissions.grant(uuid("CmdNon"), "crate.storage.clear.other")
        assertContains(run(":as CmdNon crate storage clear CmdRuleOp"), "[to CmdNon] Prize storage cleared.")
        assertTrue(CrateStorageManager.getStoredPrizes(uuid("CmdRuleOp")).isEmpty())
    }

    @Test
    fun `crate ids ignore case and a selector reaches every online player`() {
        // Replies echo the id as typed, and the count for CmdVirt reads the same stored keys.
        assertContains(run("crate key give CMDVIRT 2 CmdNon"), "[feedback] Gave 2 CMDVIRT key(s) to CmdNon.")
        assertEquals("[feedback] CmdNon has 2 CmdVirt key(s).", keyCount("CmdNon", "CmdVirt"))
        run(":look CmdRuleOp 220 70 220")
        assertContains(run(":as CmdRuleOp crate set CmdRule"), "[to CmdRuleOp] Block bound to crate CmdRule.")
        assertContains(run(":as CmdRuleOp crate unset cmdRULE"), "[to CmdRuleOp] Block unbound from crate cmdRULE.")

        val online = TestHost.host.server().method_3760().method_14571().map { it.method_5477().string }
        // At least two players must be online so the selector takes the plural "players" answers.
        assertTrue(online.size >= 2)
        assertContains(run("crate key give cmdvirt 1 @a"), "[feedback] Gave 1 cmdvirt key(s) to ${online.size} players.")
        val counts = run("crate key count @a cmdvirt").filter { it.startsWith("[feedback]") }
        // CmdNon has 2 from the first give plus 1 from the selector.
        assertEquals(online.map { "[feedback] $it has ${if (it == "CmdNon") 3 else 1} cmdvirt key(s)." }.toSet(), counts.toSet())
        assertContains(run("crate key clear @a cmdvirt"), "[feedback] Cleared cmdvirt keys of ${online.size} players.")
        assertTrue(run("crate key count @a cmdvirt").filter { it.startsWith("[feedback]") }.all { it.contains(" has 0 ") })
    }

    @Test
    fun `crate name arguments suggest the current crates`() {
        run("crate create CmdFresh")
        for (line in listOf("crate delete ", "CmdRuleOp crate set ", "crate key give ", "crate key count CmdNon ", "crate open CmdNon "))
            // The crate created as CmdFresh is offered as cmdfresh, its lowercase id.
            assertContains(complete(line), "cmdfresh", line)
        run("crate delete cmdfresh")
        assertFalse("cmdfresh" in complete("crate delete "))
    }

    @Test
    fun `error answers leave everything as it was`() {
        assertContains(run(":as CmdRuleOp crate set cmdnope"), "[to CmdRuleOp] Crate cmdnope not found.")
        assertContains(run(":as CmdRuleOp crate unset cmdnope"), "[to CmdRuleOp] Crate cmdnope not found.")
        run(":look CmdRuleOp 230 70 230")
        // The console gets no answer at all because it looks at no block.
        assertEquals(listOf("[command] crate set cmdrule"), run("crate set cmdrule")) // the console looks at nothing
        // The new block is unbound, so unset answers not found even though cmdrule exists.
        assertContains(run(":as CmdRuleOp crate unset cmdrule"), "[to CmdRuleOp] Crate cmdrule not found.")
        assertContains(run("crate key give cmdnope 1 CmdNon"), "[error] Crate cmdnope not found.")
        val zero = run("crate key give cmdvirt 0 CmdNon")
        // The amount argument's minimum of 1 rejects 0 before the command runs, and the count
        // stays 0.
        assertTrue(zero.any { it.startsWith("[error] Integer must not be less than 1, found 0") }, zero.toString())
        assertEquals("[feedback] CmdNon has 0 cmdvirt key(s).", keyCount("CmdNon", "cmdvirt"))
    }
}
