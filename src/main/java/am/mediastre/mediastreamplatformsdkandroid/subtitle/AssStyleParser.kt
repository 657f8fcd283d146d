package am.mediastre.mediastreamplatformsdkandroid.subtitle

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log

/**
 * Minimal ASS style tag parser for Android subtitle rendering.
 *
 * Handles the primary fill color override:
 *   {\1c&HAABBGGRR&} — set primary fill color for the following text
 *
 * Every other override block in braces is stripped; \N and \n become line
 * breaks and \h becomes a non-breaking space.
 */
object AssStyleParser {

    private val BRACES_PATTERN = Regex("""\{([^}]*)\}""")

    fun parseDialogueText(rawText: String): CharSequence {
        return try {
            // Only text with a primary color tag builds spans; anything else takes the cheaper
            // regex path.
            if (rawText.contains("\\1c&H")) {
                parseColorSpans(rawText)
            } else {
                stripAllOverrideTags(rawText)
            }
        } catch (e: Exception) {
            Log.e("AssStyleParser", "Parse error: ${e.message}")
            stripAllOverrideTags(rawText)
        }
    }

    private fun parseColorSpans(rawText: String): SpannableString {
        data class ColorSpan(val start: Int, val end: Int, val color: Int)

        val finalText = StringBuilder()
        val colorSpans = mutableListOf<ColorSpan>()
        var currentColor: Int? = null
        var colorStartPos: Int? = null
        var i = 0

        while (i < rawText.length) {
            when {
                rawText.startsWith("{\\1c&H", i) -> {
                    // Six is the length of "{\1c&H", so the hex starts right after it and ends at
                    // "&" or at the next override; the rest of the block is dropped. Without "}"
                    // the brace is skipped one char at a time.
                    val tagEnd = rawText.indexOf("}", i + 6)
                    if (tagEnd == -1) {
                        i++
                        continue
                    }
                    val colorHex = rawText.substring(i + 6, tagEnd).substringBefore('&').substringBefore('\\')
                    val newColor = parseAssColor(colorHex)
                    // A new color closes the running span at the current output length, so spans
                    // never overlap.
                    if (currentColor != null && colorStartPos != null) {
                        colorSpans.add(ColorSpan(colorStartPos, finalText.length, currentColor))
                    }
                    currentColor = newColor
                    colorStartPos = finalText.length
                    i = tagEnd + 1
                }
                rawText.startsWith("{", i) -> {
                    val tagEnd = rawText.indexOf("}", i)
                    // An unclosed brace drops only the "{" and keeps the rest as text.
                    i = if (tagEnd == -1) i + 1 else tagEnd + 1
                }
                rawText.startsWith("\\N", i) || rawText.startsWith("\\n", i) -> {
                    finalText.append('\n')
                    i += 2
                }
                rawText.startsWith("\\h", i) -> {
                    finalText.append('\u00A0')
                    i += 2
                }
                else -> {
                    finalText.append(rawText[i])
                    i++
                }
            }
        }

        // The last color runs to the end of the text.
        if (currentColor != null && colorStartPos != null) {
            colorSpans.add(ColorSpan(colorStartPos, finalText.length, currentColor))
        }

        val spannable = SpannableString(finalText.toString())
        for (span in colorSpans) {
            // A tag at the very end gives start equal to end and is skipped.
            if (span.start < span.end && span.start < spannable.length) {
                val safeStart = span.start.coerceAtLeast(0)
                val safeEnd = span.end.coerceAtMost(spannable.length)
                if (safeStart < safeEnd) {
                    spannable.setSpan(
                        ForegroundColorSpan(span.color),
                        safeStart,
                        safeEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        return spannable
    }

    private fun parseAssColor(assColorHex: String): Int {
        return try {
            // Short values are left-padded, so "FF" reads as 000000FF, which is opaque pure red.
            val aabbggrr = assColorHex.padStart(8, '0').toLong(16)
            // Example: 80FF0000 gives a=0x80, b=0xFF, so the result is argb(127, 0, 0, 255),
            // half-transparent blue.
            val a = ((aabbggrr shr 24) and 0xFF).toInt()
            val b = ((aabbggrr shr 16) and 0xFF).toInt()
            val g = ((aabbggrr shr 8) and 0xFF).toInt()
            val r = (aabbggrr and 0xFF).toInt()
            // ASS alpha is inverted: 00 is opaque, FF is transparent
            Color.argb(255 - a, r, g, b)
        } catch (e: Exception) {
            Log.w("AssStyleParser", "Color parse error: $assColorHex")
            // An unreadable color falls back to white.
            Color.WHITE
        }
    }

    /**
     * Braces are removed before escapes, so a "\N" inside a tag never becomes a line break.
     */
    private fun stripAllOverrideTags(text: String): String =
        text.replace(BRACES_PATTERN, "")
            .replace("\\N", "\n")
            .replace("\\n", "\n")
            .replace("\\h", "\u00A0")
}
