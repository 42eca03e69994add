// Stand-in for Minecraft's MutableText (class_5250): only what ShadowCrates calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A literal text with a style and appended siblings. Value equality. */
public final class class_5250 implements class_2561 {
    private final String content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) {
        this.content = content;
    }

    /** The literal content of this node alone (without siblings). */
    public String content() {
        return content;
    }

    /** append(text) */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) {
        this.style = style == null ? class_2583.field_24360 : style;
        return this;
    }

    /** formatted(formatting) */
    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_27706(formatting));
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(content);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 other && content.equals(other.content) && style.equals(other.style)
                && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return (content.hashCode() * 31 + style.hashCode()) * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        // Gives only the plain string, while Minecraft's text toString also describes the content,
        // style and siblings.
        return getString();
    }
}
