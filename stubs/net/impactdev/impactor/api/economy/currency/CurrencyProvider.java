// Stand-in for Impactor's CurrencyProvider: the known currencies and the primary one.
package net.impactdev.impactor.api.economy.currency;

import java.util.Optional;
import java.util.Set;
import net.kyori.adventure.key.Key;

public interface CurrencyProvider {
    Currency primary();

    Optional<Currency> currency(Key key);

    Set<Currency> registered();
}
