/*
 * Checks each gate an open passes before a prize is given: the permission node, a virtual key, a
 * physical key in hand matched on its item data, money through a chosen provider, and an item cost
 * taken from the inventory. Each test binds its own crate through OpenKit.crate with one cost or
 * key setting, clicks it as its own player and reads chat lines, inventories, key counts and
 * balances. The put helper writes a stack straight into a player's inventory so a test can hold
 * items that the key or cost matcher must accept or reject. The last test walks the failure
 * answers of both the block click and the crate open command, then checks that later opens still
 * work.
 */
package org.rensalix.shadowcrates

import java.math.BigDecimal
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.fabricmc.loader.api.FabricLoader
import net.impactdev.impactor.api.economy.EconomyService
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_9334
import org.junit.jupiter.api.Test
import org.rensalix.shadowcrates.config.CratesConfig.CrateKeyItem
import org.rensalix.shadowcrates.config.CratesConfig.CrateOpenCost
import org.rensalix.shadowcrates.manager.CrateKeyStorageManager
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.beconomy.api.BEconomy
import org.rensalix.beconomy.api.EconomyAPI

/** The permission gate and the four ways to pay for an open, through right-clicks on bound blocks. */
class OpenCostTest : OpenKit() {

    /**
     * The write is submitted to the server and awaited, so it has finished before the next run
     * call; with no slot it fills the slot indexed by field_7545, which the tests below use to
     * replace the held item.
     */
    private fun put(name: String, stack: class_1799, slot: Int? = null) = host.server().submitAndWait(Runnable {
        val inv = host.player(name).method_31548()
        inv.field_7547[slot ?: inv.field_7545] = stack
    })
    /**
     * The item is looked up in the registry by its id, and the stack holds n of it.
     */
    private fun paper(n: Int) = class_1799(class_1802.REGISTRY.method_10223(class_2960.method_60654("minecraft:paper")), n)

    @Test
    fun `the permission gate refuses a player without the node and lets one with it through`() {
        // With perm set, OpenKit.crate requires the node "crate.o4perm".
        val at = crate("o4perm", perm = true)
        val id = player("OpenPerm")
        run("crate key give o4perm 1 OpenPerm")
        // The refusal comes before any key is taken, as the key count of 1 below confirms.
        assertContains(run(":right OpenPerm $at"), "[to OpenPerm] You do not have permission.")
        assertEquals(1, CrateKeyStorageManager.getKeyCount(id, "o4perm"))
        // After the node is granted, the same click opens the crate.
        run(":grant OpenPerm crate.o4perm", ":right OpenPerm $at", ":wait 200")
        assertTrue(inv("OpenPerm").any { GEM in it })
        // The successful open used up the single virtual key.
        assertEquals(0, CrateKeyStorageManager.getKeyCount(id, "o4perm"))
    }

    @Test
    fun `a virtual key is consumed and none left answers notEnoughKeys`() {
        val at = crate("o4virt")
        val id = player("OpenVirt")
        // One virtual key buys exactly one open, leaving the count at 0.
        run("crate key give o4virt 1 OpenVirt", ":right OpenVirt $at", ":wait 200")
        assertEquals(0, CrateKeyStorageManager.getKeyCount(id, "o4virt"))
        assertTrue(inv("OpenVirt").any { GEM in it })
        // With no keys left, the click answers with the notEnoughKeys message.
        assertContains(run(":right OpenVirt $at"), "[to OpenVirt] You have no keys for o4virt.")
    }

    @Test
    fun `a physical key in hand is used up, an empty hand or another item is refused`() {
        // The key is a physical tripwire hook with model data 7, a coloured name and one lore
        // line.
        val at = crate("o4phys", key = CrateKeyItem(material = "minecraft:tripwire_hook", customModelData = 7,
            displayname = "&aPhys Key", lore = listOf("&7line one")))
        player("OpenPhys")
        // With an empty hand, the answer contains both the hold-a-key line and the not-a-key line.
        val empty = run(":right OpenPhys $at")
        assertContains(empty, "[to OpenPhys] Hold a key for o4phys in your hand.")
        assertContains(empty, "[to OpenPhys] That is not a key for o4phys.")
        // A bare tripwire hook lacks the configured name, lore and model data, so it is refused.
        assertContains(run(":hand OpenPhys minecraft:tripwire_hook", ":right OpenPhys $at"),
            "[to OpenPhys] That is not a key for o4phys.")
        // Two physical keys are given and one open uses one of them.
        run(":clear OpenPhys", "crate key give o4phys 2 OpenPhys", ":right OpenPhys $at", ":wait 200")
        val after = inv("OpenPhys")
        // The remaining key shows its name and lore with the colour codes removed.
        assertTrue(after.any { "1x minecraft:tripwire_hook {custom_name=Phys Key, lore=[line one], custom_model_data=7" in it }, "$after")
        assertTrue(after.any { GEM in it }, "$after")
    }

    @Test
    fun `key matching compares material, name, model data and lore`() {
        val key = CrateKeyItem(material = "minecraft:tripwire_hook", customModelData = 7, displayname = "&aMatch Key",
            lore = listOf("&7line one", "&7line two"))
        val at = crate("o4match", key = key)
        player("OpenMatch")
        val p = host.player("OpenMatch")
        // Each copy differs from the real key in one field: material, name, model data, a missing
        // second lore line, or a different second line.
        val wrong = listOf(key.copy(material = "minecraft:stick"), key.copy(displayname = "&aOther Key"),
            key.copy(customModelData = 8), key.copy(lore = listOf("&7line one")), key.copy(lore = listOf("&7line one", "x")))
        for (k in wrong) {
            put("OpenMatch", CrateManager.createKeyItemStack(k, 1, p))
            assertContains(run(":right OpenMatch $at"), "[to OpenMatch] That is not a key for o4match.", "$k")
        }
        // The real key with the class_9334.field_49637 component removed is refused as well.
        put("OpenMatch", CrateManager.createKeyItemStack(key, 1, p).also { it.method_57379(class_9334.field_49637, null) })
        assertContains(run(":right OpenMatch $at"), "[to OpenMatch] That is not a key for o4match.")
        // case, colour codes and blanks do not matter
        put("OpenMatch", CrateManager.createKeyItemStack(key.copy(displayname = "&cMATCH key",
            lore = listOf("&c LINE ONE ", "line Two")), 1, p))
        // Other colours, letter case and extra blanks in the name and lore still match, so the
        // open succeeds.
        run(":right OpenMatch $at", ":wait 200")
        assertTrue(inv("OpenMatch").any { GEM in it })
        // No tripwire hook is left, so the matching stack in the hand was used up.
        assertFalse(inv("OpenMatch").any { "tripwire_hook" in it })
    }

    @Test
    fun `money is charged through auto, impactor and beconomy, too little answers notEnoughMoney`() {
        val loader = FabricLoader.getInstance()
        // The availability flags and mod-loaded states are saved so the finally block can restore
        // them for the other tests.
        val was = listOf(EconomyService.isAvailable(), BEconomy.isAvailable(), loader.isModLoaded("impactor"), loader.isModLoaded("beconomy"))
        try {
            fun money(provider: String) = crate("o4m$provider", cost = CrateOpenCost(mode = "money", moneyPrice = "100",
                moneyCurrency = "money", moneyProvider = provider))
            // There are three crates, each costing 100 of currency "money", one per provider
            // setting.
            val auto = money("auto"); val imp = money("impactor"); val bec = money("beconomy")
            val id = player("OpenMoney")
            // Both economy mods are marked loaded, and the player gets 150 in each.
            run(":mod impactor", ":mod beconomy", ":balance OpenMoney 150 impactor", ":balance OpenMoney 150 beconomy")
            run(":right OpenMoney $auto", ":wait 200")
            // The auto provider charged impactor: 150 − 100 leaves 50. compareTo is used because
            // BigDecimal equality also compares scale.
            assertEquals(0, BigDecimal(50).compareTo(EconomyService.getBalance(id, EconomyService.PRIMARY)))
            // Impactor now holds 50, below the price of 100, so the impactor crate refuses with
            // the notEnoughMoney text.
            assertContains(run(":right OpenMoney $imp"), "[to OpenMoney] You need 100 money to open o4mimpactor.")
            run(":right OpenMoney $bec", ":wait 200")
            // The beconomy crate charged beconomy's default currency, again leaving 50.
            assertEquals(0, BigDecimal(50).compareTo(BEconomy.getBalance(id, EconomyAPI.DEFAULT_CURRENCY)))
            // A second beconomy open is refused, since 50 is less than 100.
            assertContains(run(":right OpenMoney $bec"), "[to OpenMoney] You need 100 money to open o4mbeconomy.")
            // Two opens succeeded, the auto one and the first beconomy one, and their two
            // 2-diamond prizes stack into one slot of 4.
            assertEquals("4x minecraft:diamond", inv("OpenMoney").single().substringAfter(": ").substringBefore(" {"))
        } finally {
            EconomyService.setAvailable(was[0]); BEconomy.setAvailable(was[1])
            loader.setModLoaded("impactor", was[2]); loader.setModLoaded("beconomy", was[3])
        }
    }

    @Test
    fun `an item cost must be held and its amount is taken from the inventory`() {
        // This crate needs 3 paper, matched by material only.
        val at = crate("o4item", cost = CrateOpenCost(mode = "item", itemMaterial = "minecraft:paper", itemAmount = 3))
        // This crate turns material-only matching off, so the held stack must equal the configured
        // paper.
        val exact = crate("o4itemx", cost = CrateOpenCost(mode = "item", itemMaterial = "minecraft:paper",
            itemDetectByMaterialOnly = false))
        player("OpenItem")
        // An empty hand is refused before the amount is looked at.
        assertContains(run(":right OpenItem $at"), "[to OpenItem] Hold minecraft:paper to open o4item.")
        run(":hand OpenItem minecraft:paper 2")
        // Two in the hand and two in slot 5 make 4 paper, enough for the cost of 3.
        put("OpenItem", paper(2), 5)
        run(":right OpenItem $at", ":wait 200")
        val after = inv("OpenItem")
        // 4 − 3 leaves a single 1x paper stack, and the gem arrived.
        assertTrue(after.any { it.endsWith(": 1x minecraft:paper") } && after.any { GEM in it }, "$after")
        // One held plus the one left over makes 2, below 3, so the notEnoughItems-style message is
        // given.
        assertContains(run(":hand OpenItem minecraft:paper 1", ":right OpenItem $at"), "[to OpenItem] You need 3x minecraft:paper to open o4item.")
        // Both 1x stacks are still there, so the refused open took no paper.
        assertTrue(inv("OpenItem").count { it.endsWith(": 1x minecraft:paper") } == 2, "a failed item cost takes nothing")
        // Without material-only matching the held stack must equal the configured item.
        put("OpenItem", paper(1).also { it.method_57379(class_9334.field_49631, class_2561.method_43470("Named")) })
        // A renamed paper no longer equals the configured item, so the exact crate asks the player
        // to hold paper.
        assertContains(run(":right OpenItem $exact"), "[to OpenItem] Hold minecraft:paper to open o4itemx.")
    }

    @Test
    fun `locks are released on every failure path of both flows`() {
        // These four crates give a plain crate, an empty prize list, and a wheel GUI crate with
        // and without prizes, so that both the click flow and the command flow hit each failure.
        val noKeys = crate("o4lock")
        val empty = crate("o4lockempty", prizes = emptyList())
        crate("o4lockgui", anim = "wheel", interval = 10L)
        crate("o4lockguiempty", anim = "wheel", prizes = emptyList())
        player("OpenLockA"); player("OpenLockB")
        // Player A fails on the click flow for lack of a key.
        assertContains(run(":right OpenLockA $noKeys"), "[to OpenLockA] You have no keys for o4lock.")
        run("crate key give o4lockempty 1 OpenLockA", "crate key give o4lock 1 OpenLockB")
        // Player A has a key for the empty crate, so the click fails after the key check with the
        // no-prize answer.
        assertContains(run(":right OpenLockA $empty"), "[to OpenLockA] No prize found in o4lockempty.")
        // Player B can still use the block A failed on, so neither failure left it locked.
        run(":right OpenLockB $noKeys", ":wait 200")
        assertTrue(inv("OpenLockB").any { GEM in it }, "another player may use the block after a failure")
        // A can open after two failures, so A's player lock was released each time.
        run("crate key give o4lock 1 OpenLockA", ":right OpenLockA $noKeys", ":wait 200")
        assertTrue(inv("OpenLockA").any { GEM in it }, "the player may open again after failures")
        // The command flow refuses without a key.
        assertContains(run("crate open OpenLockA o4lockgui"), "[to OpenLockA] You have no keys for o4lockgui.")
        run("crate key give o4lockguiempty 1 OpenLockA")
        // The command flow refuses an empty prize list.
        assertContains(run("crate open OpenLockA o4lockguiempty"), "[to OpenLockA] No prize found in o4lockguiempty.")
        run("crate key give o4lockgui 1 OpenLockA")
        // After both command failures, a keyed command open succeeds and reports Opened.
        assertContains(run("crate open OpenLockA o4lockgui"), "[feedback] Opened o4lockgui for OpenLockA.")
    }
}
