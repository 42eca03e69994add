// Stand-in for Minecraft's Style (class_2583): only what ShadowCrates calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Immutable text style; null fields are unset (inherited). Value equality. */
public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null);

    /**
     * This stub keeps no insertion or font, unlike Minecraft's Style, so those two never take part
     * in equality, hashing or toString here.
     */
    private final class_5251 color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                       Boolean obfuscated, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** withColor(TextColor) */
    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withBold */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withItalic */
    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withUnderline */
    public class_2583 method_30938(Boolean underlined) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withStrikethrough */
    public class_2583 method_36140(Boolean strikethrough) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withObfuscated */
    public class_2583 method_36141(Boolean obfuscated) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withFormatting: a color sets the color, a modifier sets its flag, reset gives EMPTY. */
    public class_2583 method_27706(class_124 f) {
        return switch (f) {
            case field_1070 -> field_24360;
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1073 -> method_30938(true);
            case field_1055 -> method_36140(true);
            case field_1051 -> method_36141(true);
            default -> method_27703(class_5251.method_27718(f));
        };
    }

    /** getColor (null if unset) */
    public class_5251 method_10973() {
        return color;
    }

    /** isBold */
    public boolean method_10984() {
        return bold == Boolean.TRUE;
    }

    /** isItalic */
    public boolean method_10966() {
        return italic == Boolean.TRUE;
    }

    /** isUnderlined */
    public boolean method_10965() {
        return underlined == Boolean.TRUE;
    }

    /** isStrikethrough */
    public boolean method_10986() {
        return strikethrough == Boolean.TRUE;
    }

    /** isObfuscated */
    public boolean method_10987() {
        return obfuscated == Boolean.TRUE;
    }

    /** getClickEvent (null if unset) */
    public class_2558 method_10970() {
        return clickEvent;
    }

    /** getHoverEvent (null if unset) */
    public class_2568 method_10969() {
        return hoverEvent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** e.g. Style{color=#FF0000, bold=true, clickEvent=ClickEvent{action=run_command, value=/x}} */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        if (color != null) parts.add("color=" + color);
        if (bold != null) parts.add("bold=" + bold);
        if (italic != null) parts.add("italic=" + italic);
        if (underlined != null) parts.add("underlined=" + underlined);
        if (strikethrough != null) parts.add("strikethrough=" + strikethrough);
        if (obfuscated != null) parts.add("obfuscated=" + obfuscated);
        if (clickEvent != null) parts.add("clickEvent=" + clickEvent);
        if (hoverEvent != null) parts.add("hoverEvent=" + hoverEvent);
        return "Style{" + String.join(", ", parts) + "}";
    }
}
