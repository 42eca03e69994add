/*
 * Adapts the BEconomy API to EconomyBridge. ensureApi fetches the API handle on first use and
 * caches it for every later call, and charge checks funds before it withdraws.
 */
package org.rensalix.shadowcrates.economy

import java.math.BigDecimal
import java.util.UUID

import org.rensalix.beconomy.api.BEconomy
import org.rensalix.beconomy.api.EconomyAPI

object BEconomyHook : EconomyBridge {
    /**
     * Volatile, so a handle cached on one thread is seen by calls on other threads.
     */
    @Volatile
    private var api: EconomyAPI? = null

    private fun ensureApi(): EconomyAPI? {
        if (api != null) return api
        // While BEconomy is not initialized, a throwing getAPI yields null and leaves the cache
        // empty, so the next call tries again; once it is initialized, exceptions from getAPI
        // propagate.
        if (!BEconomy.isInitialized) {
            return runCatching { BEconomy.getAPI() }.onSuccess { api = it }.getOrNull()
        }
        api = BEconomy.getAPI()
        return api
    }

    override fun isAvailable(): Boolean = ensureApi() != null

    override fun charge(uuid: UUID, price: BigDecimal, currency: String): Boolean {
        val api = ensureApi() ?: return false
        // Resolve currency type, falling back to the given name on error
        val currencyStr = runCatching { api.getCurrencyTypeOrFallback(currency) }.getOrDefault(currency)
        // Check funds first
        if (!api.hasEnoughFunds(uuid, price, currencyStr)) return false
        // Try decreaseBalance, fallback to subtractBalance
        return runCatching { api.decreaseBalance(uuid, currencyStr, price) }.getOrElse {
            // Reached only when decreaseBalance throws, not when it returns false; an exception
            // here also counts as a failed charge.
            runCatching { api.subtractBalance(uuid, price, currencyStr) }.getOrDefault(false)
        }
    }
}
