// Stand-in for BEconomy's entry point: the API and an availability switch for the host/tests (default on).
package org.rensalix.beconomy.api;

import java.math.BigDecimal;
import java.util.UUID;

public final class BEconomy {
    private static final EconomyAPI API = new EconomyAPI();

    /** Read by the mod as BEconomy.isInitialized; false means BEconomy is not there. */
    public static volatile boolean isInitialized = true;

    private BEconomy() {}

    /** The API; throws IllegalStateException while switched off. */
    public static EconomyAPI getAPI() {
        if (!isInitialized) throw new IllegalStateException("BEconomy is not initialized");
        return API;
    }

    // ---- static helpers for the host console and tests ----

    public static void setAvailable(boolean on) { isInitialized = on; }

    public static boolean isAvailable() { return isInitialized; }

    /** Sets a balance (currency names ignore case); the currency becomes known. */
    public static void setBalance(UUID player, String currency, BigDecimal amount) { API.setBalance(player, currency, amount); }

    /** The balance, zero when never set. */
    public static BigDecimal getBalance(UUID player, String currency) { return API.getBalance(player, currency); }

    /** Back to defaults: available, only the default currency "dollars", no balances. */
    public static void reset() {
        isInitialized = true;
        API.reset();
    }
}
