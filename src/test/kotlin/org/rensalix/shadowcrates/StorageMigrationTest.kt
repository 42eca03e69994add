/*
 * Fills JSON storage with keys, a block binding, two prizes and one stats update, then switches
 * config.json to SQLite and reloads. It checks that the data arrived and that the JSON files were
 * removed. Restoring the old file and reloading must bring the same data back to JSON and delete
 * the SQLite file.
 */
package org.rensalix.shadowcrates

import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.rensalix.shadowcrates.StorageKit.use
import org.rensalix.shadowcrates.config.CratesConfig.CratePrize
import org.rensalix.shadowcrates.database.CratesDatabaseManager
import org.rensalix.shadowcrates.database.SQLiteCratesAdapter
import org.rensalix.shadowcrates.manager.CrateManager
import org.rensalix.shadowcrates.manager.CrateStorageManager
import org.rensalix.shadowcrates.placeholders.ShadowCratesPlaceholderHandler

class StorageMigrationTest {
    @Test
    fun `crate reload moves keys, prizes, locations and stats from JSON to SQLite and back`() {
        StorageKit.virtualCrate("storagemig")
        val (name, id) = StorageKit.player("Sm")
        val pos = StorageKit.spot()
        val prizes = listOf(CratePrize(type = "command", weight = 1.0, command = "say one"),
            CratePrize(type = "item", weight = 2.0, material = "minecraft:diamond", amount = 2))
        val data = File("config/shadowcrates/data")
        val db = File("config/shadowcrates/shadowcrates.db")
        var original: String? = null
        try {
            TestHost.run("crate key give storagemig 4 $name",
                ":look $name ${pos.method_10263()} 70 ${pos.method_10260()}", ":as $name crate set storagemig")
            prizes.forEach { CrateStorageManager.savePrize(id, it, name) }
            // updateStats runs on the server thread for the joined player, and it is this single
            // call that later reads as totalOpened 1.
            StorageKit.onServer { ShadowCratesPlaceholderHandler.updateStats(TestHost.host.player(name), "storagemig", "One") }

            original = StorageKit.writeDatabase { use("sqlite") }
            assertContains(TestHost.run("crate reload"), "[feedback] ShadowCrates reloaded.")
            val s = CratesDatabaseManager.adapter
            assertTrue(s is SQLiteCratesAdapter && db.exists(), "store is $s")
            // All four JSON places must be gone after the move: this player's key file, the
            // locations file, and the prize and stats folders.
            assertFalse(File(data, "keys_storage/$id.json").exists() || File(data, "crate_locations.json").exists()
                || File(data, "item_storage").exists() || File(data, "stats").exists(), "JSON storage was cleaned")
            assertEquals(4, s.getVirtualKeyCount(id, "storagemig"))
            assertEquals(prizes, s.getStoredPrizes(id))
            assertEquals("storagemig", s.getAllCrateLocations()[StorageKit.DIM to pos])
            assertContains(s.loadStats(id)!!, "\"totalOpened\": 1")
            assertContains(TestHost.run("crate key count $name storagemig"), "[feedback] $name has 4 storagemig key(s).")
            s.saveVirtualKey(id, "StorageMig", 4) // as a crate id spelled with capitals is saved

            StorageKit.restore(original)
            // Cleared once the file is back, so the finally restores and reloads only when the
            // test failed before this point.
            original = null
            assertContains(TestHost.run("crate reload"), "[feedback] ShadowCrates reloaded.")
            assertFalse(CratesDatabaseManager.isUsingDatabase || db.exists(), "back on JSON, SQLite file removed")
            // Still 4 after moving back, not 8: the capitalized row saved above must not come back
            // as a second count that adds up.
            assertContains(TestHost.run("crate key count $name storagemig"), "[feedback] $name has 4 storagemig key(s).")
            assertEquals(prizes, CrateStorageManager.getStoredPrizes(id))
            assertEquals("storagemig", CrateManager.snapshotCrateLocations()[StorageKit.DIM to pos])
            assertContains(File(data, "stats/$id.json").readText(), "\"totalOpened\": 1")
        } finally {
            original?.let { StorageKit.restore(it); TestHost.run("crate reload") }
            TestHost.run(":leave $name")
        }
    }
}
