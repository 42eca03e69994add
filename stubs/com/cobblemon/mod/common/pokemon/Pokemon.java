// Stand-in for Cobblemon's Pokemon: species, level, form and forced aspects.
package com.cobblemon.mod.common.pokemon;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public final class Pokemon {
    private final Species species;
    private final int level;
    private FormData form;
    private Set<String> forcedAspects = new LinkedHashSet<>();

    public Pokemon(Species species, int level) {
        this.species = species;
        this.level = level;
        this.form = species.getStandardForm();
    }

    public Species getSpecies() { return species; }
    public int getLevel() { return level; }
    public FormData getForm() { return form; }
    public void setForm(FormData form) { this.form = form; }
    public Set<String> getForcedAspects() { return forcedAspects; }
    public void setForcedAspects(Set<String> aspects) { this.forcedAspects = aspects; }
    /**
     * Shiny counts as set only when "shiny" is in the forced aspects, so changing that set
     * switches it; Cobblemon keeps shiny as a property of its own.
     */
    public boolean getShiny() { return forcedAspects.contains("shiny"); }

    /** e.g. "Pikachu lvl 10 form=Normal aspects=[shiny]" (aspects sorted, omitted when none). */
    @Override
    public String toString() {
        String s = species.getName() + " lvl " + level + " form=" + form.getName();
        return forcedAspects.isEmpty() ? s : s + " aspects=" + new TreeSet<>(forcedAspects);
    }
}
