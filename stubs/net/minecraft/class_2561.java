// Stand-in for Minecraft's Text (class_2561): only what ShadowCrates calls.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    /** literal(text) */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** empty() */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** Plain text: own content followed by the siblings' strings (Kotlin: text.string). */
    String getString();

    /** getStyle */
    class_2583 method_10866();

    /** getSiblings */
    List<class_2561> method_10855();
}
