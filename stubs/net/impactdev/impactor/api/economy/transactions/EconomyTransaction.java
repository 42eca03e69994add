// Stand-in for Impactor's EconomyTransaction: the outcome of a withdraw or deposit.
package net.impactdev.impactor.api.economy.transactions;

import java.math.BigDecimal;

public final class EconomyTransaction {
    private final boolean successful;
    private final BigDecimal amount;
    private final String message;

    public EconomyTransaction(boolean successful, BigDecimal amount, String message) {
        this.successful = successful;
        this.amount = amount;
        this.message = message;
    }

    public boolean successful() { return successful; }
    public BigDecimal amount() { return amount; }
    public String message() { return message; }

    @Override public String toString() { return (successful ? "ok " : "failed ") + amount + " (" + message + ")"; }
}
