/*
 * Charges players through Impactor's EconomyService, which is looked up again on every call. The
 * hook counts as unavailable whenever that lookup throws.
 */
package org.rensalix.shadowcrates.economy

import java.math.BigDecimal
import java.util.UUID

import net.impactdev.impactor.api.economy.EconomyService
import net.impactdev.impactor.api.economy.accounts.Account
import net.impactdev.impactor.api.economy.currency.Currency
import net.impactdev.impactor.api.economy.currency.CurrencyProvider
import net.impactdev.impactor.api.economy.transactions.EconomyTransaction
import net.kyori.adventure.key.Key

object ImpactorEconomyHook : EconomyBridge {
    private fun service(): EconomyService? = runCatching { EconomyService.instance() }.getOrNull()

    override fun isAvailable(): Boolean = service() != null

    override fun charge(uuid: UUID, price: BigDecimal, currency: String): Boolean {
        val svc = service() ?: return false
        val provider: CurrencyProvider = svc.currencies()
        // A bare name gets the impactor namespace, so "gems" becomes impactor:gems, while
        // "mod:gems" is used as given.
        val key: Key = Key.key(if (currency.contains(':')) currency else "impactor:$currency")
        // An unknown currency key falls back to the primary currency instead of failing the
        // charge.
        val cur: Currency = provider.currency(key).orElse(provider.primary())
        // join blocks until the account lookup completes, and a failed lookup makes the charge
        // return false.
        val account: Account = runCatching { svc.account(cur, uuid).join() }.getOrNull() ?: return false
        val transaction: EconomyTransaction = account.withdraw(price)
        return transaction.successful()
    }
}
