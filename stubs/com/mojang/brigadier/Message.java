// Stand-in for Brigadier's Message: a piece of text shown in errors and tooltips.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
