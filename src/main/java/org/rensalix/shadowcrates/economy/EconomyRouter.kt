/*
 * Sends charges to an installed economy provider, preferring Impactor over BEconomy. The plain
 * charge always picks automatically. The overload with a provider name treats blank as automatic,
 * and a name it does not know, or a provider that is not loaded, makes the charge fail with false.
 */
package org.rensalix.shadowcrates.economy

import java.math.BigDecimal
import java.util.UUID

object EconomyRouter : EconomyBridge {
    /**
     * The match ignores case. A named provider that is not available gives null instead of falling
     * back, so "BEconomy" with only Impactor loaded charges nothing.
     */
    private fun pickForced(key: String): EconomyBridge? = when (key.lowercase()) {
        "beconomy" -> if (BEconomyHook.isAvailable()) BEconomyHook else null
        "impactor" -> if (ImpactorEconomyHook.isAvailable()) ImpactorEconomyHook else null
        "auto" -> pickAuto()
        else -> null
    }

    /**
     * When both providers are available, Impactor is chosen.
     */
    private fun pickAuto(): EconomyBridge? = when {
        ImpactorEconomyHook.isAvailable() -> ImpactorEconomyHook
        BEconomyHook.isAvailable() -> BEconomyHook
        else -> null
    }

    private fun pick(key: String?): EconomyBridge? = if (key.isNullOrBlank()) pickAuto() else pickForced(key)

    override fun isAvailable(): Boolean = pickAuto() != null
    override fun charge(uuid: UUID, price: BigDecimal, currency: String): Boolean {
        // No provider specified → use auto selection
        val bridge = pickAuto() ?: return false
        return bridge.charge(uuid, price, currency)
    }

    // Allows callers to specify which provider to use
    fun charge(uuid: UUID, price: BigDecimal, currency: String, provider: String?): Boolean {
        val bridge = pick(provider) ?: return false
        return bridge.charge(uuid, price, currency)
    }
}
