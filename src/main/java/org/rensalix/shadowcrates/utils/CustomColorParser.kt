package org.rensalix.shadowcrates.utils

import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_5250
import net.minecraft.class_5251

object CustomColorParser {

    fun processAllFormats(
        input: String,
        baseStyle: class_2583 = class_2583.field_24360
    ): class_5250 {
        // With endTag null, no closing tag is ever matched at the top level, so stray closing tags
        // are dropped as unrecognized.
        val (component, _) = parseSegment(input, 0, baseStyle, endTag = null)
        return component
    }

    /**
     * parseSegment continues until either end of `text` or the closing tag `</$endTag>`.
     *
     * @return Pair(parsed subtree, indexJustAfterClosing)
     */
    private fun parseSegment(
        text: String,
        startIndex: Int,
        incomingStyle: class_2583,
        endTag: String?
    ): Pair<class_5250, Int> {
        var currentStyle = incomingStyle
        // The root has no style of its own; each piece is appended as a sibling carrying its own
        // style.
        val result = class_2561.method_43470("")
        var i = startIndex
        var lastAppendIndex = i

        // Helper: append any pending literal text between lastAppendIndex and upToIndex.
        fun flushPending(upToIndex: Int) {
            if (upToIndex <= lastAppendIndex) return
            val literal = text.substring(lastAppendIndex, upToIndex)
            if (literal.isNotEmpty()) {
                result.method_10852(class_2561.method_43470(literal).method_10862(currentStyle))
            }
            lastAppendIndex = upToIndex
        }

        while (i < text.length) {
            // 1) If we see an explicit closing tag for *this* parent (e.g. "</b>" or "</#>"):
            if (endTag != null && text.startsWith("</", i)) {
                val closeBracket = text.indexOf('>', i + 2)
                if (closeBracket != -1) {
                    val closeContent = text.substring(i + 2, closeBracket)
                    if (closeContent == endTag) {
                        // Flush whatever literal has accumulated, then return subtree here.
                        flushPending(i)
                        return Pair(result, closeBracket + 1)
                    }
                }
            }

            // 2) If we see an opening XML-like tag `<…>`:
            if (text[i] == '<') {
                // First flush any pending literal (text BEFORE this tag)
                flushPending(i)

                val closeAngle = text.indexOf('>', i + 1)
                if (closeAngle == -1) {
                    // Unclosed `<`: treat '<' as literal. Leave lastAppendIndex pointing at '<'.
                    // We'll advance i by one character; the next flush will include '<'.
                    lastAppendIndex = i
                    // No '>' follows anywhere, so the rest of the text is treated as literal apart
                    // from & codes.
                    i++
                    continue
                }

                // Extract tag content, e.g. "b" for "<b>" or "#FF004D" for "<#FF004D>"
                val tagContent = text.substring(i + 1, closeAngle).trim()
                // Advance i past the '>'.
                i = closeAngle + 1

                // 2a) Reset
                if (tagContent == "reset" || tagContent == "r") {
                    // This resets to the empty style, which also drops baseStyle and any style
                    // inherited from enclosing tags.
                    currentStyle = class_2583.field_24360
                    lastAppendIndex = i
                    continue
                }

                // 2b) Simple formatting (b, i, u, obf, strike)
                val simpleTags = setOf("b", "i", "u", "strike", "obf")
                if (tagContent in simpleTags) {
                    val newStyle = when (tagContent) {
                        "b" -> currentStyle.method_10982(true)
                        "i" -> currentStyle.method_10978(true)
                        "u" -> currentStyle.method_30938(true)
                        "strike" -> currentStyle.method_36140(true)
                        "obf" -> currentStyle.method_36141(true)
                        else -> currentStyle
                    }
                    // If the closing tag never appears, the child parses to the end of the text
                    // and returns text.length, which also ends every enclosing loop.
                    val (inner, nextIdx) = parseSegment(text, i, newStyle, tagContent)
                    i = nextIdx
                    result.method_10852(inner)
                    lastAppendIndex = i
                    continue
                }

                // 2c) Custom hex color: <#RRGGBB>. A tag whose digits are not hexadecimal is dropped
                //     as unrecognized.
                if (Regex("^#[A-Fa-f0-9]{6}$").matches(tagContent)) {
                    val rgbValue = tagContent.substring(1).toInt(16)
                    val color = class_5251.method_27717(rgbValue)
                    val newStyle = currentStyle.method_27703(color)
                    // This is closed only by the literal "</#>", not by "</#FF004D>".
                    val (inner, nextIdx) = parseSegment(text, i, newStyle, "#")
                    i = nextIdx
                    result.method_10852(inner)
                    lastAppendIndex = i
                    continue
                }

                // 2d) Gradient: <gradient:#FFAA00:#00AAFF>
                if (tagContent.startsWith("gradient:")) {
                    // Colors are accepted with or without '#', invalid ones are dropped and the
                    // rest get a leading '#'. For example "gradient:FFAA00:zz:#00AAFF" gives
                    // ["#FFAA00", "#00AAFF"].
                    val hexRegex = Regex("^#?[A-Fa-f0-9]{6}$")
                    val colors = tagContent.removePrefix("gradient:")
                        .split(":")
                        .map { it.trim() }
                        .filter { hexRegex.matches(it) }
                        .map { if (it.startsWith("#")) it else "#$it" }

                    val (subtree, nextIdx) = parseSegment(text, i, currentStyle, "gradient")
                    i = nextIdx
                    // Only the plain string of the inner subtree is kept. Nested tags, & codes,
                    // click and hover styles inside a gradient are lost; each character gets
                    // currentStyle plus its own color.
                    val plain = subtree.string
                    result.method_10852(applyGradient(colors, plain, currentStyle))
                    lastAppendIndex = i
                    continue
                }

                // 2e) Click event: <click:run_command:'cmd'> or <click:open_url:'url'> etc.
                if (tagContent.startsWith("click:")) {
                    val splitRegex = Regex("(run_command|suggest_command|open_url|copy_to_clipboard):'(.+)'")
                    val rawTag = tagContent.removePrefix("click:")
                    // Without a match, the tag also fails the checks below and is dropped as
                    // unrecognized. Its "</click>" is dropped the same way, so the text stays but
                    // gets no event.
                    val matchResult = splitRegex.find(rawTag)
                    if (matchResult != null) {
                        val action = matchResult.groupValues[1]
                        val value = matchResult.groupValues[2]
                        val clickEvent = when (action) {
                            "run_command" -> class_2558(class_2558.class_2559.field_11750, value)
                            "suggest_command" -> class_2558(class_2558.class_2559.field_11745, value)
                            "open_url" -> class_2558(class_2558.class_2559.field_11749, value)
                            "copy_to_clipboard" -> class_2558(class_2558.class_2559.field_21462, value)
                            else -> null
                        }
                        val styledWithEvent = if (clickEvent != null) {
                            currentStyle.method_10958(clickEvent)
                        } else currentStyle

                        val (inner, nextIdx) = parseSegment(text, i, styledWithEvent, "click")
                        i = nextIdx
                        result.method_10852(inner)
                        lastAppendIndex = i
                        continue
                    }
                }

                // 2f) Hover event: <hover:show_text:'Some text'>
                if (tagContent.startsWith("hover:show_text:")) {
                    val hoverRegex = Regex("show_text:'(.+)'")
                    val rawTag = tagContent.removePrefix("hover:")
                    val hoverMatch = hoverRegex.find(rawTag)
                    if (hoverMatch != null) {
                        val hoverText = hoverMatch.groupValues[1]
                        // The hover text is taken as a plain literal; tags and & codes inside it
                        // are not parsed.
                        val hoverEvent = class_2568(
                            class_2568.class_5247.field_24342,
                            class_2561.method_43470(hoverText)
                        )
                        val styledWithHover = currentStyle.method_10949(hoverEvent)
                        val (inner, nextIdx) = parseSegment(text, i, styledWithHover, "hover")
                        i = nextIdx
                        result.method_10852(inner)
                        lastAppendIndex = i
                        continue
                    }
                }

                // 2g) Link shorthand: <link:https://...>
                if (tagContent.startsWith("link:")) {
                    // The URL is everything after "link:" up to the first '>'. The tag is closed
                    // by "</link>".
                    val url = tagContent.removePrefix("link:")
                    val clickEvent = class_2558(class_2558.class_2559.field_11749, url)
                    val styledWithEvent = currentStyle.method_10958(clickEvent)
                    val (inner, nextIdx) = parseSegment(text, i, styledWithEvent, "link")
                    i = nextIdx
                    result.method_10852(inner)
                    lastAppendIndex = i
                    continue
                }

                // 2h) Unrecognized tag: drop the entire “<…>”.
                //    The text before the tag has already been flushed; we simply push
                //    lastAppendIndex = i so we continue after the ‘>’.
                lastAppendIndex = i
                continue
            }

            // 3) Vanilla `&x` color/format codes (e.g. “&a” for green). An '&' before any other
            //    character is plain text.
            if (text[i] == '&' && i + 1 < text.length && class_124.method_544(text[i + 1]) != null) {
                // Flush any pending literal up to i
                flushPending(i)
                val codeChar = text[i + 1]
                // &r returns incomingStyle, the style this segment was entered with, so inside <b>
                // it clears colors but keeps bold. This differs from the <reset> tag.
                currentStyle = applyVanillaFormatting(currentStyle, incomingStyle, codeChar)
                i += 2
                lastAppendIndex = i
                continue
            }

            // 4) If we reach here, it’s a normal character (no tag, no ampersand code).
            //    We simply advance i; later, flushPending() or final flush will append it as literal.
            i++
        }

        // We reached end‐of‐string without finding an endTag for this recursion. Just append whatever remains:
        flushPending(i)
        return Pair(result, i)
    }

    // ───────────────────────────────────────────────────────
    // Helper: apply a list of hex colors as a linear gradient
    // ───────────────────────────────────────────────────────
    private fun applyGradient(
        colors: List<String>,
        text: String,
        baseStyle: class_2583
    ): class_5250 {
        val result = class_2561.method_43470("")
        if (text.isEmpty()) return result
        // This avoids dividing by zero on a one-character text. For "abc", lastIndex is 2 and the
        // ratios are 0, 0.5 and 1.
        val lastIndex = (text.length - 1).coerceAtLeast(1)

        for (idx in text.indices) {
            val tRatio = idx.toFloat() / lastIndex
            val interpolated = interpolateColors(colors, tRatio)
            val rgbValue = interpolated.substring(1).toInt(16)
            val textColor = class_5251.method_27717(rgbValue)

            val ch = text[idx].toString()
            result.method_10852(
                class_2561.method_43470(ch)
                    .method_10862(baseStyle.method_27703(textColor))
            )
        }
        return result
    }

    // ───────────────────────────────────────────────────────
    // Helper: interpolate between multiple hex colors at ratio ∈ [0..1]
    // ───────────────────────────────────────────────────────
    private fun interpolateColors(colors: List<String>, ratio: Float): String {
        // With no valid gradient colors, every character is white.
        if (colors.isEmpty()) return "#FFFFFF"
        if (colors.size == 1) return colors[0]

        val totalSpan = (colors.size - 1).coerceAtLeast(1)
        val scaled = ratio * totalSpan
        // The clamp makes ratio 1.0 use the last segment with localT 1, which lands exactly on the
        // last color. With 3 colors, a ratio of 0.75 gives scaled 1.5, segment 1 and localT 0.5.
        val segIndex = scaled.toInt().coerceIn(0, colors.size - 2)
        val localT = scaled - segIndex

        val (r1, g1, b1) = parseHex(colors[segIndex])
        val (r2, g2, b2) = parseHex(colors[segIndex + 1])

        // Fractions are truncated. Halfway from 0xFF to 0x00 gives 255 - 127.5 = 127.5, which
        // becomes 127 (0x7F).
        val nr = (r1 + (r2 - r1) * localT).toInt()
        val ng = (g1 + (g2 - g1) * localT).toInt()
        val nb = (b1 + (b2 - b1) * localT).toInt()

        return "#%02X%02X%02X".format(nr, ng, nb)
    }

    private fun parseHex(hex: String): Triple<Int, Int, Int> {
        val stripped = hex.removePrefix("#")
        // This expects six hex digits. Gradient colors always meet that because they pass the
        // regex filter.
        val colorInt = stripped.toInt(16)
        val r = (colorInt shr 16) and 0xFF
        val g = (colorInt shr 8) and 0xFF
        val b = colorInt and 0xFF
        return Triple(r, g, b)
    }

    /** Strips all known formatting tags/codes for label stripping. */
    fun stripColorTags(text: String): String {
        // This matches § or & followed by 0-9, a-f, k-o or r, in either case.
        val legacyCodesRegex = Regex("§[0-9a-fk-or]|&[0-9a-fk-or]", RegexOption.IGNORE_CASE)
        val xmlTagPattern = Regex("<(\\/)?[a-zA-Z0-9#:_\\-]+(:(.*?)?)?>")
        return text.replace(legacyCodesRegex, "").replace(xmlTagPattern, "")
    }

    /**
     * Applies a vanilla & code to currentStyle; returns updated Style.
     */
    private fun applyVanillaFormatting(
        currentStyle: class_2583,
        incomingStyle: class_2583,
        code: Char
    ): class_2583 {
        // Code characters with no formatting match leave the style unchanged.
        val fmt = class_124.method_544(code) ?: return currentStyle
        return if (fmt == class_124.field_1070) incomingStyle else currentStyle.method_27706(fmt)
    }
}
