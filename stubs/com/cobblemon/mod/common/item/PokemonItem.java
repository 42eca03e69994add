// Stand-in for Cobblemon's PokemonItem: the cobblemon:pokemon_model item; a stack records its Pokemon in a component.
package com.cobblemon.mod.common.item;

import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_9331;

public final class PokemonItem extends class_1792 {
    /** Component holding the Pokemon's summary, e.g. "Pikachu lvl 10 form=Normal aspects=[shiny]". */
    public static final class_9331<String> POKEMON = new class_9331<>("cobblemon:pokemon", 100);

    /** The registered item (id cobblemon:pokemon_model, max stack 1). */
    public static final PokemonItem INSTANCE = class_1802.REGISTRY.register("cobblemon:pokemon_model", new PokemonItem());

    private PokemonItem() { super(1); }

    /** A one-item stack of cobblemon:pokemon_model recording the Pokemon. */
    public static class_1799 from(Pokemon pokemon) {
        class_1799 stack = new class_1799(INSTANCE, 1);
        stack.method_57379(POKEMON, pokemon.toString());
        return stack;
    }

    /** The recorded Pokemon summary of a stack, or null. */
    public static String pokemonOf(class_1799 stack) { return stack.method_57824(POKEMON); }
}
