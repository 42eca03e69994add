/*
 * Checks CustomColorParser.processAllFormats by flattening the returned text tree into its
 * non-empty pieces and their styles, so each assertion fixes both where the text splits and the
 * style of every run. The cases cover ampersand codes, hex and style tags, gradients, and click,
 * hover and link events, and a last test checks stripColorTags on mixed input.
 */
package org.rensalix.shadowcrates

import kotlin.test.assertEquals
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_5250
import org.junit.jupiter.api.Test
import org.rensalix.shadowcrates.utils.CustomColorParser

/** CustomColorParser: every format it reads, as styled pieces of the text stand-in, and stripColorTags. */
class IntegrationColorTest {
    /** The non-empty literal pieces in order, each as "text|Style{...}". */
    private fun pieces(input: String, base: class_2583 = class_2583.field_24360): List<String> {
        val out = mutableListOf<String>()
        fun walk(t: class_2561) {
            // Every node is cast to class_5250 to read content(); a node of another type would
            // fail with a ClassCastException.
            val content = (t as class_5250).content()
            // Nodes with empty content are skipped, so containers that only hold children leave no
            // piece.
            if (content.isNotEmpty()) out.add("$content|${t.method_10866()}")
            // Children are visited after the node itself, depth-first, which keeps the pieces in
            // reading order.
            t.method_10855().forEach { walk(it) }
        }
        walk(CustomColorParser.processAllFormats(input, base))
        return out
    }

    @Test
    fun `ampersand codes colour and format, and reset returns to the style the segment was entered with`() {
        // Every piece carries the base italic=false. &r in the outer text drops green and bold
        // back to that base, while &r inside <b> keeps bold, the style <b> was entered with, and
        // drops only red. &z is no code and stays in the text as &zz.
        assertEquals(listOf("Hi |Style{color=green, italic=false}", "Bold|Style{color=green, bold=true, italic=false}",
            " plain|Style{italic=false}", "x|Style{color=red, bold=true, italic=false}", "y|Style{bold=true, italic=false}",
            "&zz|Style{italic=false}"),
            pieces("&aHi &lBold&r plain<b>&cx&ry</b>&zz", class_2583.field_24360.method_10978(false)))
    }

    @Test
    fun `tags set hex colour, the simple styles, reset, and unknown tags are dropped`() {
        // </#> ends the hex colour, so u, s and o carry only their own style; <reset> inside <b>
        // gives b an empty style; <foo> is dropped with its text kept; the lone < in "1 < 2" stays
        // literal but starts a new piece.
        assertEquals(listOf("red|Style{color=#FF0000}", "bold|Style{color=#FF0000, bold=true}",
            "both|Style{color=#FF0000, bold=true, italic=true}", "u|Style{underlined=true}", "s|Style{strikethrough=true}",
            "o|Style{obfuscated=true}", "a|Style{bold=true}", "b|Style{}", "t|Style{}", "1 |Style{}", "< 2|Style{}"),
            pieces("<#FF0000>red<b>bold<i>both</i></b></#><u>u</u><strike>s</strike><obf>o</obf><b>a<reset>b</b><foo>t</foo>1 < 2"))
    }

    @Test
    fun `a colour tag with digits that are not hexadecimal is dropped and its text kept`() {
        assertEquals(listOf("a |Style{}", "b|Style{}"), pieces("a <#GG0000>b</#>"))
    }

    @Test
    fun `gradient colours each character between the valid colours`() {
        // zz is not a colour and is skipped, leaving #FF0000 to #0000FF over three characters; b
        // at the midpoint gets 255/2 rounded down to 127 (7F) in red and blue, so #7F007F. The &c
        // and <i> inside are dropped while the outer bold holds.
        assertEquals(listOf("a|Style{color=#FF0000, bold=true}", "b|Style{color=#7F007F, bold=true}", "c|Style{color=#0000FF, bold=true}"),
            pieces("<b><gradient:#FF0000:zz:0000FF>a&cb<i>c</i></gradient></b>"))
    }

    @Test
    fun `click, hover and link tags put their events on the enclosed text`() {
        // Quoted values keep their spaces, so '/crate ' keeps its trailing space; hover text stays
        // raw with &a unparsed; <link> opens a URL and colour codes inside it still apply; an
        // unknown click action drops the tag and keeps the text.
        assertEquals(listOf("run|Style{clickEvent=ClickEvent{action=run_command, value=/crate list}}",
            "sug|Style{clickEvent=ClickEvent{action=suggest_command, value=/crate }}",
            "url|Style{clickEvent=ClickEvent{action=open_url, value=https://a.b}}",
            "copy|Style{clickEvent=ClickEvent{action=copy_to_clipboard, value=k}}",
            "tip|Style{hoverEvent=HoverEvent{action=show_text, value=Hello &a}}",
            "site|Style{color=gold, clickEvent=ClickEvent{action=open_url, value=https://x.y/z}}", "bad|Style{}"),
            pieces("<click:run_command:'/crate list'>run</click><click:suggest_command:'/crate '>sug</click>" +
                "<click:open_url:'https://a.b'>url</click><click:copy_to_clipboard:'k'>copy</click>" +
                "<hover:show_text:'Hello &a'>tip</hover><link:https://x.y/z>&6site</link><click:nope>bad</click>"))
    }

    @Test
    fun `stripColorTags removes codes and tags`() {
        // Both & and § codes are removed, § even with an upper-case letter, and every tag goes
        // while its enclosed text stays.
        assertEquals("Hi there red g c site tip",
            CustomColorParser.stripColorTags("&aHi §Lthere <#FF0000>red</#> <gradient:#FF0000:#00FF00>g</gradient> " +
                "<click:run_command:'/x'>c</click> <link:https://x.y>site</link> <hover:show_text:'T'><b>tip</b></hover>"))
    }
}
