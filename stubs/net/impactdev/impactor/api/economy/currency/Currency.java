// Stand-in for Impactor's Currency: a currency identified by its key (e.g. impactor:dollars).
package net.impactdev.impactor.api.economy.currency;

import net.kyori.adventure.key.Key;

public final class Currency {
    private final Key key;

    public Currency(Key key) { this.key = key; }

    public Key key() { return key; }

    @Override public boolean equals(Object o) { return o instanceof Currency c && c.key.asString().equals(key.asString()); }
    @Override public int hashCode() { return key.asString().hashCode(); }
    @Override public String toString() { return key.asString(); }
}
