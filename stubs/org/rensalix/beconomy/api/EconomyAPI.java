// Stand-in for BEconomy's EconomyAPI: balances per player and currency; withdrawals only take what is there.
package org.rensalix.beconomy.api;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EconomyAPI {
    public static final String DEFAULT_CURRENCY = "dollars";

    private final Set<String> currencies = ConcurrentHashMap.newKeySet();
    private final Map<String, BigDecimal> balances = new ConcurrentHashMap<>();

    EconomyAPI() { currencies.add(DEFAULT_CURRENCY); }

    private static String norm(String currency) { return currency.toLowerCase(Locale.ROOT); }
    private static String slot(UUID player, String currency) { return player + "|" + norm(currency); }

    /** The known currency of that name (any case), otherwise the default currency. */
    public String getCurrencyTypeOrFallback(String currency) {
        if (currency != null && currencies.contains(norm(currency))) return norm(currency);
        return DEFAULT_CURRENCY;
    }

    public void addCurrency(String currency) { currencies.add(norm(currency)); }

    public BigDecimal getBalance(UUID player, String currency) {
        return balances.getOrDefault(slot(player, currency), BigDecimal.ZERO);
    }

    public synchronized void setBalance(UUID player, String currency, BigDecimal amount) {
        addCurrency(currency);
        balances.put(slot(player, currency), amount);
    }

    public boolean hasEnoughFunds(UUID player, BigDecimal amount, String currency) {
        return amount.signum() >= 0 && getBalance(player, currency).compareTo(amount) >= 0;
    }

    /** Takes a non-negative amount when the balance covers it; otherwise false and nothing changes. */
    public synchronized boolean decreaseBalance(UUID player, String currency, BigDecimal amount) {
        if (!hasEnoughFunds(player, amount, currency)) return false;
        balances.put(slot(player, currency), getBalance(player, currency).subtract(amount));
        return true;
    }

    /** Same as decreaseBalance with the other argument order. */
    public boolean subtractBalance(UUID player, BigDecimal amount, String currency) {
        return decreaseBalance(player, currency, amount);
    }

    /** Adds a non-negative amount. */
    public synchronized boolean increaseBalance(UUID player, String currency, BigDecimal amount) {
        if (amount.signum() < 0) return false;
        addCurrency(currency);
        balances.put(slot(player, currency), getBalance(player, currency).add(amount));
        return true;
    }

    synchronized void reset() {
        balances.clear();
        currencies.clear();
        currencies.add(DEFAULT_CURRENCY);
    }
}
