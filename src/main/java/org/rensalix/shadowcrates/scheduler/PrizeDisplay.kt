package org.rensalix.shadowcrates.scheduler

import kotlin.jvm.JvmStatic
import net.minecraft.class_1799
import net.minecraft.class_2583
import net.minecraft.class_3222
import net.minecraft.class_9280
import net.minecraft.class_9334
import org.rensalix.shadowcrates.config.CratesConfig
import org.rensalix.shadowcrates.integration.CobblemonItemFactory
import org.rensalix.shadowcrates.integration.ModDetector
import org.rensalix.shadowcrates.utils.CustomColorParser
import org.rensalix.shadowcrates.utils.ItemParser

/**
 * PrizeDisplay is a utility object for creating ItemStacks that visually represent CratePrizes.
 */
object PrizeDisplay {
    /**
     * Create an ItemStack for a prize. Item-type prizes use their own fields, other prizes use their display item.
     * When Cobblemon is loaded, its display item is used if one can be created.
     */
    @JvmStatic
    fun fromPrize(
        prize: CratesConfig.CratePrize,
        player: class_3222,
        allowItalics: Boolean = false
    ): class_1799 {
        // Cobblemon-type prize
        if (ModDetector.isCobblemonLoaded()) {
            // A non-null Cobblemon item is returned as is, so the name, italics and model-data
            // handling below never run for it; null falls through to the generic path.
            CobblemonItemFactory.createCobblemonDisplayItem(prize, player)?.let { return it }
        }
        val isItem = prize.type.equals("item", true)
        val material = if (isItem) prize.material ?: "minecraft:paper" else prize
            .displayItem?.material ?: "minecraft:paper"
        val amount = if (isItem) prize.amount ?: 1 else prize.displayItem?.amount ?: 1
        val name = if (isItem) prize.displayname ?: "???" else prize.displayItem?.displayname ?: "???"
        val customModelData = if (isItem) prize.customModelData else prize.displayItem?.customModelData
        val item = ItemParser.resolve(material, amount, player.field_13995)
        val processedDisplayname = CustomColorParser.processAllFormats(name)
        val displayname = if (allowItalics) {
            processedDisplayname
        } else {
            // Custom item names render in italics unless the style sets italic off explicitly;
            // children that set italic themselves, such as an <i> tag, keep it.
            processedDisplayname.method_10862(class_2583.field_24360.method_10978(false))
        }
        item.method_57379(class_9334.field_49631, displayname)
        // When no custom model data is configured, the resolved item keeps its default model.
        customModelData?.let { cmd ->
            item.method_57379(class_9334.field_49637, class_9280(cmd))
        }
        return item
    }
}
