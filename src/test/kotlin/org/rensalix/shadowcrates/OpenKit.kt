package org.rensalix.shadowcrates

import java.util.UUID
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.config.CratesConfig.CrateKeyItem
import org.rensalix.shadowcrates.config.CratesConfig.CrateOpenCost
import org.rensalix.shadowcrates.config.CratesConfig.CratePrize

/** Crates bound to blocks at y=120 z=404 (one x per crate) and players for the Open* tests. */
abstract class OpenKit {
    private companion object {
        var nextX = 0
        val bound = mutableMapOf<String, String>()
    }

    val host get() = TestHost.host

    val gem = CratePrize(type = "item", weight = 1.0, material = "minecraft:diamond", amount = 2, displayname = "&bGem",
        messageGlobal = true, messagePlayer = true, messageCustom = true,
        broadcastGlobal = "G %player% won %prizes% from %cratename%", broadcastPlayer = "P %prizes% from %cratename%",
        broadcastCustom = "say C %player% %prizes% %cratename%")

    /** Puts the crate into the config and binds it to a block through `crate set`; returns "x y z". */
    fun crate(id: String, anim: String = "instant", cost: CrateOpenCost = CrateOpenCost(mode = "key"),
              key: CrateKeyItem = CrateKeyItem(isVirtualKey = true), prizes: List<CratePrize> = listOf(gem),
              perm: Boolean = false, steps: Int = 3, interval: Long = 20L): String {
        player("OpenOp", true) // boots the host first: its start reloads the crates
        CratesConfig.crates[id] = CratesConfig.CrateConfig(crateID = id, crateName = "&b$id", requirePermission = perm,
            permission = if (perm) "crate.$id" else "", movingItemSound = "minecraft:entity.item.pickup",
            animationType = anim, animationSteps = steps, animationInterval = interval,
            openCost = cost, keyItem = key, prizes = prizes)
        return bound.getOrPut(id) {
            val at = "${nextX++} 120 404"
            TestHost.run(":look OpenOp $at", ":as OpenOp crate set $id")
            at
        }
    }

    fun player(name: String, op: Boolean = false): UUID =
        (host.player(name) ?: host.join(name, op)).method_5667()

    fun run(vararg l: String) = TestHost.run(*l)
    val GEM = "2x minecraft:diamond {custom_name=Gem"
    fun mark(): Int = host.output().size
    fun since(mark: Int): List<String> = host.output().drop(mark)
    fun inv(name: String): List<String> = TestHost.run(":inv $name")

    /** Polls until cond holds or ms pass; returns whether it held. */
    fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (cond()) return true
            host.waitMs(25)
        }
        return cond()
    }

    /** Waits until the player was told the personal broadcast (the prize was handed out). */
    fun waitPrize(mark: Int, name: String, ms: Long = 8000): Boolean =
        waitFor(ms) { since(mark).any { it.startsWith("[to $name] P ") } }
}
