package org.rensalix.shadowcrates.utils

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2287
import net.minecraft.class_2960
import net.minecraft.class_7157
import net.minecraft.class_7701
import net.minecraft.class_7924
import net.minecraft.server.MinecraftServer

object ItemParser {

    /**
     * Returns null with no server, with no '{' in material, on a syntax error, or when text is
     * left after the item.
     */
    fun parse(material: String, amount: Int, server: MinecraftServer?): class_1799? {
        if (server == null) return null

        if (!material.contains('{')) return null

        val reader = StringReader(material)
        val argType = class_2287.method_9776(
            class_7157.method_46722(server.method_30611(), class_7701.field_40182)
        )

        return try {
            val result = argType.method_9778(reader)

            // Trailing input rejects the whole string rather than using the parsed prefix.
            if (!reader.canRead()) result.method_9781(amount, false) else null

        } catch (_: CommandSyntaxException) {
            null
        }
    }


    /**
     * Plain ids skip parsing and use the item registry. If the lookup throws or finds no registered
     * item, the item is "minecraft:paper". method_17966 gives empty for an unknown id, where
     * method_10223 of the defaulted item registry would give air.
     */
    fun resolve(material: String, amount: Int, server: MinecraftServer): class_1799 {
        parse(material, amount, server)?.let { return it }

        val reg = server.method_30611().method_30530(class_7924.field_41197)
        val item = runCatching {
            reg.method_17966(class_2960.method_60654(material)).orElse(null) as class_1792
        }.getOrNull()
            ?: (reg.method_10223(class_2960.method_60654("minecraft:paper")) as class_1792)

        return class_1799(item, amount)
    }
}
