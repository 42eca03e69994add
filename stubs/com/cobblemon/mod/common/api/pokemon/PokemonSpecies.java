// Stand-in for Cobblemon's PokemonSpecies: a small fixed set of species looked up by name, ignoring case.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PokemonSpecies {
    private static final Map<String, Species> BY_NAME = new LinkedHashMap<>();

    static {
        for (Species s : new Species[] {
                new Species("Bulbasaur"), new Species("Charizard", "Gmax"), new Species("Pikachu", "Gmax"),
                new Species("Eevee", "Gmax"), new Species("Mewtwo"), new Species("Vulpix", "Alola")}) {
            BY_NAME.put(s.getName().toLowerCase(Locale.ROOT), s);
        }
    }

    private PokemonSpecies() {}

    /** The species of that name (any case), or null. */
    public static Species getByName(String name) {
        return name == null ? null : BY_NAME.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public static Collection<Species> getSpecies() { return BY_NAME.values(); }
}
