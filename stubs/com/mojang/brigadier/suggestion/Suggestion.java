// Stand-in for Brigadier's Suggestion: one completion text replacing a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.Objects;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) { this(range, text, null); }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }

    /** The input with this suggestion's span replaced by its text. */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    /**
     * Ignores case, unlike Brigadier, whose compareTo is case-sensitive and which offers
     * compareToIgnoreCase separately.
     */
    @Override public int compareTo(Suggestion o) { return text.compareToIgnoreCase(o.text); }
    /**
     * Leaves the tooltip out, while Brigadier's equals compares it too.
     */
    @Override public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text);
    }
    @Override public int hashCode() { return Objects.hash(range, text); }
    @Override public String toString() { return text; }
}
