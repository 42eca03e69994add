// Stand-in for Cobblemon's Species: a species name with its forms; create() makes a Pokemon.
package com.cobblemon.mod.common.pokemon;

import java.util.ArrayList;
import java.util.List;

public final class Species {
    private final String name;
    private final List<FormData> forms = new ArrayList<>();

    /** The first form name is the default form. */
    public Species(String name, String... formNames) {
        this.name = name;
        forms.add(new FormData("Normal"));
        for (String f : formNames) forms.add(new FormData(f));
    }

    public String getName() { return name; }
    public List<FormData> getForms() { return forms; }
    public FormData getStandardForm() { return forms.get(0); }

    public Pokemon create(int level) { return new Pokemon(this, level); }

    @Override public String toString() { return name; }
}
