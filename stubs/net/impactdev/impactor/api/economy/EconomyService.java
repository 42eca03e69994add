// Stand-in for Impactor's EconomyService: balances per player and currency, with static switches for the host/tests.
package net.impactdev.impactor.api.economy;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.impactdev.impactor.api.economy.accounts.Account;
import net.impactdev.impactor.api.economy.currency.Currency;
import net.impactdev.impactor.api.economy.currency.CurrencyProvider;
import net.impactdev.impactor.api.economy.transactions.EconomyTransaction;
import net.kyori.adventure.key.Key;

public final class EconomyService {
    public static final String PRIMARY = "impactor:dollars";

    private static final EconomyService INSTANCE = new EconomyService();
    private static volatile boolean available = true;
    private static final Set<String> CURRENCIES = ConcurrentHashMap.newKeySet();
    private static final Map<String, BigDecimal> BALANCES = new ConcurrentHashMap<>();

    static { CURRENCIES.add(PRIMARY); }

    private EconomyService() {}

    /** The service; throws IllegalStateException while switched off (as when Impactor is absent). */
    public static EconomyService instance() {
        if (!available) throw new IllegalStateException("Impactor economy service is not available");
        return INSTANCE;
    }

    public CurrencyProvider currencies() {
        return new CurrencyProvider() {
            @Override public Currency primary() { return currencyOf(PRIMARY); }

            @Override public Optional<Currency> currency(Key key) {
                String k = key.asString();
                return CURRENCIES.contains(k) ? Optional.of(currencyOf(k)) : Optional.empty();
            }

            @Override public Set<Currency> registered() {
                Set<Currency> all = new LinkedHashSet<>();
                for (String k : CURRENCIES) all.add(currencyOf(k));
                return all;
            }
        };
    }

    public CompletableFuture<Account> account(Currency currency, UUID uuid) {
        return CompletableFuture.completedFuture(new Account(this, currency, uuid));
    }

    public CompletableFuture<Account> account(UUID uuid) { return account(currencies().primary(), uuid); }

    /** Adds (deposit) or takes (withdraw) a non-negative amount; a negative amount or an over-draw fails and changes nothing. */
    public synchronized EconomyTransaction transfer(UUID owner, Currency currency, BigDecimal amount, boolean withdraw) {
        if (amount == null || amount.signum() < 0) return new EconomyTransaction(false, amount, "INVALID_AMOUNT");
        String k = slot(owner, currency.key().asString());
        BigDecimal before = BALANCES.getOrDefault(k, BigDecimal.ZERO);
        if (withdraw && before.compareTo(amount) < 0) return new EconomyTransaction(false, amount, "NOT_ENOUGH_FUNDS");
        BALANCES.put(k, withdraw ? before.subtract(amount) : before.add(amount));
        return new EconomyTransaction(true, amount, "SUCCESS");
    }

    private static Currency currencyOf(String key) { return new Currency(Key.key(key)); }

    private static String normalize(String currency) { return currency.contains(":") ? currency : "impactor:" + currency; }

    private static String slot(UUID owner, String currency) { return owner + "|" + normalize(currency); }

    // ---- static helpers for the host console and tests ----

    public static void setAvailable(boolean on) { available = on; }

    public static boolean isAvailable() { return available; }

    /** Makes a currency known ("gems" means "impactor:gems"). */
    public static void addCurrency(String currency) { CURRENCIES.add(normalize(currency)); }

    /** Sets a balance ("gems" means "impactor:gems"); the currency becomes known. */
    public static void setBalance(UUID player, String currency, BigDecimal amount) {
        addCurrency(currency);
        synchronized (INSTANCE) {
            BALANCES.put(slot(player, currency), amount);
        }
    }

    /** The balance, zero when never set. */
    public static BigDecimal getBalance(UUID player, String currency) {
        return BALANCES.getOrDefault(slot(player, currency), BigDecimal.ZERO);
    }

    /** Back to defaults: available, only the primary currency, no balances. */
    public static void reset() {
        available = true;
        BALANCES.clear();
        CURRENCIES.clear();
        CURRENCIES.add(PRIMARY);
    }
}
