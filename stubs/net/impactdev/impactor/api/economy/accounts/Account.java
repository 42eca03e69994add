// Stand-in for Impactor's Account: one player's balance in one currency, kept by EconomyService.
package net.impactdev.impactor.api.economy.accounts;

import java.math.BigDecimal;
import java.util.UUID;
import net.impactdev.impactor.api.economy.EconomyService;
import net.impactdev.impactor.api.economy.currency.Currency;
import net.impactdev.impactor.api.economy.transactions.EconomyTransaction;

public final class Account {
    private final EconomyService service;
    private final Currency currency;
    private final UUID owner;

    public Account(EconomyService service, Currency currency, UUID owner) {
        this.service = service;
        this.currency = currency;
        this.owner = owner;
    }

    public Currency currency() { return currency; }
    public UUID owner() { return owner; }
    public BigDecimal balance() { return EconomyService.getBalance(owner, currency.key().asString()); }

    /** Takes the amount when the balance covers it; a negative amount or an over-draw fails and changes nothing. */
    public EconomyTransaction withdraw(BigDecimal amount) {
        return service.transfer(owner, currency, amount, true);
    }

    /** Adds a non-negative amount. */
    public EconomyTransaction deposit(BigDecimal amount) {
        return service.transfer(owner, currency, amount, false);
    }
}
