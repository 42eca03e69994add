/*
 * Stores crate data in four MongoDB collections: per-player virtual key counts, per-player stored
 * prizes as JSON, crate names keyed by dimension and block coordinates, and per-player stats JSON.
 * connect() must run first. It picks or builds a connection string, creates the client, replaces
 * the database accessor that otherwise throws, and creates the indexes. Every collection getter
 * resolves through that accessor. Key and location writes are upserts that use the same filters as
 * the reads and deletes, and crate names are lowercased on the way in. Player IDs are stored as
 * UUID strings, and the ID listing methods drop any string that does not parse back.
 */
package org.rensalix.shadowcrates.database

import com.mongodb.ConnectionString
import com.mongodb.MongoClientSettings
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.Filters
import com.mongodb.client.model.IndexOptions
import com.mongodb.client.model.Indexes
import com.mongodb.client.model.Sorts
import com.mongodb.client.model.UpdateOptions
import com.mongodb.client.model.Updates

import java.net.URLEncoder
import java.util.UUID

import kotlin.text.Charsets

import net.minecraft.class_2338

import org.bson.Document
import org.bson.conversions.Bson
import org.rensalix.shadowcrates.config.CratesConfig

/**
 * MongoDB-backed store:
 *  - virtual_keys
 *  - crate_storage
 *  - crate_locations
 *  - placeholder_stats
 *
 * Connection string auto-built from config (host/port/db/auth) unless a full URI is provided.
 */
class MongoCratesAdapter(private val cfg: CratesConfig.DatabaseConfig) : CratesDatabaseAdapter {

	/**
	 * Null until connect() creates a client; disconnect() closes it and sets it back to null.
	 */
	private var client: MongoClient? = null
	// Replaced with a real database accessor once connect() succeeds
	private var db: Lazy<MongoDatabase> = lazy<MongoDatabase> { throw IllegalStateException("Mongo not connected") }

	/**
	 * All four collection getters go through this, so a database call made before a successful
	 * connect() throws IllegalStateException("Mongo not connected").
	 */
	private val database: MongoDatabase
		get() = db.value

	/**
	 * No collection handle is cached: each access asks the current database for the collection by
	 * name again.
	 */
	private val colKeys: MongoCollection<Document>
		get() = database.getCollection("virtual_keys")
	private val colStorage: MongoCollection<Document>
		get() = database.getCollection("crate_storage")
	private val colLoc: MongoCollection<Document>
		get() = database.getCollection("crate_locations")
	private val colStats: MongoCollection<Document>
		get() = database.getCollection("placeholder_stats")

	/**
	 * Any exception from parsing the URI, creating the client or creating the indexes is caught,
	 * printed and reported as false.
	 */
	override fun connect(): Boolean = try {
		val cs = cfg.mongodb.connectionString.takeIf { !it.isNullOrBlank() } ?: buildString {
			// Build a simple, common URI. Users can override via connectionString.
			append("mongodb://")
			// Credentials go into the URI only when both username and password are non-blank.
			if (!cfg.mongodb.username.isNullOrBlank() && !cfg.mongodb.password.isNullOrBlank()) {
				append("${urlEncode(cfg.mongodb.username)}:${urlEncode(cfg.mongodb.password)}@")
			}
			append("${cfg.mongodb.host}:${cfg.mongodb.port}/${cfg.mongodb.database}")
			// authSource is appended whenever the username is non-blank, even when the password is
			// blank and no credentials were written.
			if (!cfg.mongodb.username.isNullOrBlank()) {
				append("?authSource=${cfg.mongodb.authDb}")
			}
		}
		val settings = MongoClientSettings.builder()
			.applyConnectionString(ConnectionString(cs))
			.build()
		client = MongoClients.create(settings)
		// The database is always selected by the configured name, so the path segment of a custom
		// connectionString does not choose it here.
		db = lazy { client!!.getDatabase(cfg.mongodb.database) }
		// This must follow the assignment above, because the collection getters read the database
		// through db.
		ensureIndexes()
		// The logged host, port and database come from the config fields, even when a custom
		// connectionString was used.
		println("[ShadowCrates] Connected to MongoDB at ${cfg.mongodb.host}:${cfg.mongodb.port}/${cfg.mongodb.database}")
		true
	} catch (e: Exception) {
		println("[ShadowCrates] ❌ MongoDB connect error: ${e.message}")
		false
	}

	/**
	 * Returns true even when connect() never succeeded, because the safe call skips close() on a
	 * null client.
	 */
	override fun disconnect(): Boolean {
		client?.close()
		client = null
		return true
	}

	/**
	 * Three indexes are unique: player plus crate in virtual_keys, dimension plus x, y and z in
	 * crate_locations, and player in placeholder_stats. Building a unique index fails when
	 * existing documents already repeat the key, and connect() then returns false.
	 */
	private fun ensureIndexes() {
		colKeys.createIndex(
			Indexes.compoundIndex(
				Indexes.ascending("player_uuid"),
				Indexes.ascending("crate_name")
			),
			IndexOptions().unique(true)
		)
		colStorage.createIndex(Indexes.ascending("player_uuid"))
		colLoc.createIndex(
			Indexes.compoundIndex(
				Indexes.ascending("dimension"),
				Indexes.ascending("x"),
				Indexes.ascending("y"),
				Indexes.ascending("z")
			),
			IndexOptions().unique(true)
		)
		colStats.createIndex(Indexes.ascending("player_uuid"), IndexOptions().unique(true))
	}

	// --- virtual_keys ---
	override fun saveVirtualKey(playerId: UUID, crateName: String, amount: Int) {
		// Sets the amount rather than adding to it. Saving 5 and then 3 for the same pair leaves
		// 3, and the first save inserts the document.
		colKeys.updateOne(
			Filters.and(
				Filters.eq("player_uuid", playerId.toString()),
				Filters.eq("crate_name", crateName.lowercase())
			),
			Updates.set("amount", amount),
			UpdateOptions().upsert(true)
		)
	}

	override fun getVirtualKeyCount(playerId: UUID, crateName: String): Int {
		val doc = colKeys.find(
			Filters.and(
				Filters.eq("player_uuid", playerId.toString()),
				Filters.eq("crate_name", crateName.lowercase())
			)
		).first()
		// A player/crate pair with no document counts as 0.
		return doc?.getInteger("amount") ?: 0
	}

	override fun clearVirtualKeys(playerId: UUID, crateName: String) {
		colKeys.deleteOne(
			Filters.and(
				Filters.eq("player_uuid", playerId.toString()),
				Filters.eq("crate_name", crateName.lowercase())
			)
		)
	}

	override fun getAllVirtualKeys(playerId: UUID): Map<String, Int> {
		val map = LinkedHashMap<String, Int>()
		for (d in colKeys.find(Filters.eq("player_uuid", playerId.toString()))) {
			// Keys come back as stored, so they are lowercase. A document without an amount reads
			// as 0.
			map[d.getString("crate_name")] = d.getInteger("amount", 0)
		}
		return map
	}

	override fun getAllKeyUUIDsFromDb(): List<UUID> {
		val out = ArrayList<UUID>()
		val distinct =
			colKeys.distinct("player_uuid", String::class.java)
		// Strings that are not valid UUIDs are skipped without an error.
		for (s in distinct) {
			runCatching { UUID.fromString(s) }.getOrNull()?.let { out.add(it) }
		}
		return out
	}

	// --- crate_storage ---
	override fun saveStoredPrize(playerId: UUID, prize: CratesConfig.CratePrize) {
		// Each call inserts a new document, so saving the same prize twice stores two entries.
		val json = CratesConfig.gson.toJson(prize)
		colStorage.insertOne(
			Document()
				.append("player_uuid", playerId.toString())
				.append("prize_data", json)
		)
	}

	override fun getStoredPrizes(playerId: UUID): List<CratesConfig.CratePrize> {
		val list = ArrayList<CratesConfig.CratePrize>()
		for (d in colStorage.find(Filters.eq("player_uuid", playerId.toString()))) {
			parsePrize(d)?.let { list.add(it) }
		}
		return list
	}

	/** The document's prize, or null when its JSON fails to parse. */
	private fun parsePrize(d: Document): CratesConfig.CratePrize? =
		runCatching { CratesConfig.gson.fromJson(d.getString("prize_data"), CratesConfig.CratePrize::class.java) }.getOrNull()

	/**
	 * A negative index also gets null from getOrNull, so the method returns without deleting
	 * anything.
	 */
	override fun removeStoredPrize(playerId: UUID, index: Int) {
		// Delete the (index)-th record deterministically by sorting insertion order
		val doc = colStorage.find(Filters.eq("player_uuid", playerId.toString()))
			.sort(Sorts.ascending("_id"))
			.filter { d -> parsePrize(d) != null }
			.getOrNull(index) ?: return
		// The index counts the stored documents in ascending _id order, skipping the ones
		// getStoredPrizes skips as unparseable. An index past the end finds nothing and deletes
		// nothing.
		colStorage.deleteOne(Filters.eq("_id", doc.getObjectId("_id")))
	}

	override fun clearStoredPrizes(playerId: UUID) {
		colStorage.deleteMany(Filters.eq("player_uuid", playerId.toString()))
	}

	override fun getAllPrizeUUIDsFromDb(): List<UUID> {
		val out = ArrayList<UUID>()
		val distinct =
			colStorage.distinct("player_uuid", String::class.java)
		for (s in distinct) {
			runCatching { UUID.fromString(s) }.getOrNull()?.let { out.add(it) }
		}
		return out
	}

	// --- crate_locations ---
	override fun saveCrateLocation(dimension: String, pos: class_2338, crateName: String) {
		// Coordinates come from method_10263, method_10264 and method_10260 and are stored as x, y
		// and z. The same four values identify the location document in save, remove and load.
		val filter = Filters.and(
			Filters.eq("dimension", dimension),
			Filters.eq("x", pos.method_10263()),
			Filters.eq("y", pos.method_10264()),
			Filters.eq("z", pos.method_10260())
		)
		// On an upsert the fields are written out explicitly. On an existing position only
		// crate_name changes, so this replaces the crate placed there.
		val update = Updates.combine(
			Updates.set("dimension", dimension),
			Updates.set("x", pos.method_10263()),
			Updates.set("y", pos.method_10264()),
			Updates.set("z", pos.method_10260()),
			Updates.set("crate_name", crateName.lowercase())
		)
		colLoc.updateOne(filter, update, UpdateOptions().upsert(true))
	}

	override fun removeCrateLocation(dimension: String, pos: class_2338) {
		colLoc.deleteOne(
			Filters.and(
				Filters.eq("dimension", dimension),
				Filters.eq("x", pos.method_10263()),
				Filters.eq("y", pos.method_10264()),
				Filters.eq("z", pos.method_10260())
			)
		)
	}

	override fun getAllCrateLocations(): Map<Pair<String, class_2338>, String> {
		val map = LinkedHashMap<Pair<String, class_2338>, String>()
		// Each location document becomes one map entry, keyed by its dimension paired with a
		// class_2338 rebuilt from the stored x, y and z.
		for (d in colLoc.find()) {
			val dim = d.getString("dimension")
			val x = d.getInteger("x")
			val y = d.getInteger("y")
			val z = d.getInteger("z")
			val crate = d.getString("crate_name")
			map[dim to class_2338(x, y, z)] = crate
		}
		return map
	}

	// --- placeholder_stats ---
	override fun saveStats(playerId: UUID, statsJson: String) {
		// The whole stats JSON string is replaced on each save. No merging with earlier data
		// happens here.
		val filter: Bson = Filters.eq("player_uuid", playerId.toString())
		colStats.updateOne(
			filter,
			Updates.combine(
				Updates.set("player_uuid", playerId.toString()),
				Updates.set("stats_data", statsJson)
			),
			UpdateOptions().upsert(true)
		)
	}

	override fun loadStats(playerId: UUID): String? {
		val doc = colStats.find(Filters.eq("player_uuid", playerId.toString())).first()
		// Returns null when the player has no stats document.
		return doc?.getString("stats_data")
	}

	/**
	 * Uses form encoding, so a space becomes '+' and characters such as '@' or ':' become percent
	 * escapes.
	 */
	private fun urlEncode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
}
