/*
 * Builds a Cobblemon Pokémon item to display a crate prize whose display material starts with
 * "cobblemon:item:". parseSpec turns the rest of the material into a CobbleSpec. The species from
 * that spec is looked up, a Pokémon is created at a clamped level, and it gets a matching form and
 * forced aspects before being wrapped in an item. The configured name, lore and custom model data
 * are then applied to the stack. A missing display item, a wrong prefix, an unparseable spec or an
 * unknown species returns null.
 */
package org.rensalix.shadowcrates.integration

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.Species

import net.minecraft.class_1799
import net.minecraft.class_2583
import net.minecraft.class_3222
import net.minecraft.class_9280
import net.minecraft.class_9290
import net.minecraft.class_9334

import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.utils.CustomColorParser

object CobblemonItemFactory {
    private const val PREFIX = "cobblemon:item:"

    fun createCobblemonDisplayItem(prize: CratesConfig.CratePrize, player: class_3222): class_1799? {
        val display = prize.displayItem ?: return null
        val material = display.material ?: return null
        // The prefix match ignores case, so "Cobblemon:Item:pikachu" is also accepted.
        if (!material.startsWith(PREFIX, ignoreCase = true)) return null
        val spec = parseSpec(material.substring(PREFIX.length)) ?: return null

        // Look up the species, retrying once if the first lookup throws
        fun speciesByName(name: String): Species? = try {
            PokemonSpecies.getByName(name)
        } catch (_: Throwable) {
            runCatching { PokemonSpecies.getByName(name) }.getOrNull()
        }

        // species
        val species = speciesByName(spec.species) ?: return null

        // create pokemon
        val level = (spec.level ?: 10).coerceIn(1, 100)
        // Level defaults to 10 and is clamped to 1..100, so level=150 gives a level 100 Pokémon
        // and level=0 a level 1.
        val pokemon = species.create(level)

        // form: match by showdown id or by name, case-insensitively
        spec.form?.let { f ->
            val want = f.lowercase()
            // Showdown ids and names are compared lowercased, and a throwing accessor counts as no
            // match. With no match, the created Pokémon's form is left unchanged.
            val target = species.forms.firstOrNull { fd ->
                runCatching { fd.formOnlyShowdownId().lowercase() == want }.getOrDefault(false) ||
                        runCatching { fd.name.lowercase() == want }.getOrDefault(false)
            }
            if (target != null) pokemon.form = target
        }

        // aspects: the 'aspects' list, the single 'aspect' and 'shiny' all become forced aspects
        val gatheredAspects = buildSet<String> {
            if (spec.aspects.isNotEmpty()) {
                addAll(spec.aspects.map { it.trim().lowercase() }.filter { it.isNotEmpty() })
            }
            spec.aspect?.let { add(it.trim().lowercase()) }
            if (spec.shiny == true) add("shiny")
        }
        if (gatheredAspects.isNotEmpty()) {
            // Forced aspects are replaced only when something was gathered.
            pokemon.forcedAspects = gatheredAspects.toMutableSet()
        }

        // create stack and apply name/lore/CMD
        val stack = PokemonItem.from(pokemon)
        // Without a configured name, the lowercased species from parseSpec is shown after §a, e.g.
        // "§apikachu".
        val name = CustomColorParser.processAllFormats(
            display.displayname ?: "§a${spec.species}"
        ).method_10862(class_2583.field_24360.method_10978(false))
        stack.method_57379(class_9334.field_49631, name)
        val lore = (display.lore ?: emptyList()).map {
            CustomColorParser.processAllFormats(it).method_10862(class_2583.field_24360.method_10978(false))
        }
        // Lore and custom model data are set only when configured.
        if (lore.isNotEmpty()) stack.method_57379(class_9334.field_49632, class_9290(lore))
        display.customModelData?.let { stack.method_57379(class_9334.field_49637, class_9280(it)) }
        return stack
    }

    private data class CobbleSpec(
        val species: String,
        val form: String? = null,
        val aspect: String? = null,
        val aspects: List<String> = emptyList(),
        val level: Int? = null,
        val shiny: Boolean? = null,
    )

    /**
     * Splits on ':' or ';'. The first token is the lowercased species and later tokens are
     * key=value pairs, so "Pikachu;level=5;shiny=yes" gives pikachu, level 5, shiny true.
     */
    private fun parseSpec(raw: String): CobbleSpec? {
        if (raw.isBlank()) return null
        val parts = raw.split(':', ';').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        val species = parts.first().trim().lowercase()
        if (species.isEmpty()) return null
        var form: String? = null
        var aspect: String? = null
        val aspects = mutableListOf<String>()
        var level: Int? = null
        var shiny: Boolean? = null
        for (token in parts.drop(1)) {
            val eq = token.indexOf('=')
            // Tokens with no '=' or an empty key are skipped, and unknown keys are ignored.
            if (eq <= 0) continue
            val key = token.substring(0, eq).trim().lowercase()
            val value = token.substring(eq + 1).trim()
            // Repeated keys overwrite earlier ones, except aspects, which accumulate.
            when (key) {
                "form" -> if (value.isNotEmpty()) form = value
                "aspect" -> if (value.isNotEmpty()) aspect = value
                "aspects" -> if (value.isNotEmpty()) aspects.addAll(value.split(',').map { it.trim() }.filter { it.isNotEmpty() })
                "level" -> level = value.toIntOrNull()
                "shiny" -> shiny = value.equals("true", true) || value == "1" || value.equals("yes", true)
            }
        }
        /**
         * A non-numeric level stays null and later defaults to 10, and any shiny value other than
         * true, 1 or yes becomes false.
         */
        return CobbleSpec(species, form, aspect, aspects, level, shiny)
    }
}
