/*
 * Declares the storage operations one backend provides: connecting and disconnecting, per-player
 * virtual key counts and stored prizes, crate positions per dimension, and per-player statistics
 * kept as JSON text.
 */
package org.rensalix.shadowcrates.database

import java.util.UUID

import net.minecraft.class_2338

import org.rensalix.shadowcrates.config.CratesConfig

interface CratesDatabaseAdapter {

    // Connection handling
    fun connect(): Boolean
    fun disconnect(): Boolean

    // Virtual keys
    fun saveVirtualKey(playerId: UUID, crateName: String, amount: Int)
    fun getVirtualKeyCount(playerId: UUID, crateName: String): Int
    fun clearVirtualKeys(playerId: UUID, crateName: String)
    fun getAllVirtualKeys(playerId: UUID): Map<String, Int>

    // Stored prizes
    fun saveStoredPrize(playerId: UUID, prize: CratesConfig.CratePrize)
    fun getStoredPrizes(playerId: UUID): List<CratesConfig.CratePrize>
    /**
     * The prize to remove is chosen by an integer index rather than by value.
     */
    fun removeStoredPrize(playerId: UUID, index: Int)
    fun clearStoredPrizes(playerId: UUID)

    // Crate locations
    fun saveCrateLocation(dimension: String, pos: class_2338, crateName: String)
    fun removeCrateLocation(dimension: String, pos: class_2338)
    /**
     * Each key pairs a dimension string with a block position, and each value is the crate name at
     * that spot.
     */
    fun getAllCrateLocations(): Map<Pair<String, class_2338>, String>

    /**
     * Lists the player UUIDs that have key records or prize records in the database.
     */
    fun getAllKeyUUIDsFromDb(): List<UUID>
    fun getAllPrizeUUIDsFromDb(): List<UUID>

    // Statistics
    fun saveStats(playerId: UUID, statsJson: String)
    /**
     * Returns null when there are no statistics for the player.
     */
    fun loadStats(playerId: UUID): String?
}
