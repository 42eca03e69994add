/*
 * Reports whether Fabric has the "cobblemon" mod loaded.
 */
package org.rensalix.shadowcrates.integration

import net.fabricmc.loader.api.FabricLoader

object ModDetector {
    fun isCobblemonLoaded(): Boolean = FabricLoader.getInstance().isModLoaded("cobblemon")
}
