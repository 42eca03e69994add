// Stand-in for Cobblemon's FormData: one form of a species (e.g. Normal, Alola, Gmax).
package com.cobblemon.mod.common.pokemon;

import java.util.Locale;

public final class FormData {
    private final String name;

    public FormData(String name) { this.name = name; }

    public String getName() { return name; }

    /** The form name in lower case with only letters and digits, e.g. "alola". */
    public String formOnlyShowdownId() { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    @Override public String toString() { return name; }
}
