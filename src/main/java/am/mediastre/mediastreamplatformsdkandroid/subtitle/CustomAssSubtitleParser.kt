/*
 * Parses SSA/ASS subtitle data with media3's SsaParser and replaces the text of cues whose source
 * Dialogue line contains a \1c override with the result of AssStyleParser.parseDialogueText. Both
 * parse paths scan the raw bytes for Dialogue lines and build a map from each line's stripped text
 * field to its raw text field. Each delegate cue's trimmed text is then looked up in that map. The
 * modern path restyles each CuesWithTiming as the delegate emits it, while the legacy path wraps
 * the delegate's Subtitle and restyles on every getCues call. Errors fall back to the delegate's
 * unstyled output.
 */
package am.mediastre.mediastreamplatformsdkandroid.subtitle

import android.util.Log
import androidx.media3.common.text.Cue
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.Subtitle
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.ssa.SsaParser

/**
 * Wraps SsaParser and recolours cues whose source Dialogue line has a \1c colour override. The
 * initialization data is the format line and header of an SSA track carried in a container.
 */
@UnstableApi
class CustomAssSubtitleParser(initializationData: List<ByteArray>? = null) : SubtitleParser {

    /**
     * The modern path, the legacy path and reset all use this single SsaParser instance.
     */
    private val delegateParser = SsaParser(initializationData)

    override fun parse(
        data: ByteArray,
        outputOptions: SubtitleParser.OutputOptions,
        output: Consumer<CuesWithTiming>
    ) {
        parse(data, 0, data.size, outputOptions, output)
    }

    // ✅ Modern path
    override fun parse(
        data: ByteArray,
        offset: Int,
        length: Int,
        outputOptions: SubtitleParser.OutputOptions,
        output: Consumer<CuesWithTiming>
    ) {

        try {

            // The copy bounds the Dialogue scan to the requested slice, while the delegate still
            // receives the original array with its offset and length.
            val segment = data.copyOfRange(offset, offset + length)

            val dialogueLines = extractDialogueLines(segment)

            // ✅ BUILD MAP ONCE
            val dialogueByStripped = buildDialogueByStrippedMap(dialogueLines)

            // Each CuesWithTiming the delegate emits is restyled before it reaches the caller's
            // consumer, so output order matches the delegate's.
            delegateParser.parse(
                data,
                offset,
                length,
                outputOptions
            ) { cuesWithTiming ->

                val styled = processAndStyleCues(
                    cuesWithTiming,
                    dialogueByStripped
                )

                output.accept(styled)
            }

        } catch (e: Exception) {

            Log.e("CustomAssParser", "Error parsing: ${e.message}")

            // Any exception raised before or during delegation ends here, and the delegate's
            // output is passed through without styling.
            delegateParser.parse(
                data,
                offset,
                length,
                outputOptions,
                output
            )
        }
    }

    // ✅ Legacy path → wrap into Subtitle & reuse styling logic safely
    override fun parseToLegacySubtitle(
        data: ByteArray,
        offset: Int,
        length: Int
    ): Subtitle {

        return try {

            val baseSubtitle = delegateParser.parseToLegacySubtitle(data, offset, length)

            val segment = data.copyOfRange(offset, offset + length)

            // The wrapper builds its lookup map once at construction, not on each getCues call.
            StyledAssSubtitle(baseSubtitle, segment)

        } catch (e: Exception) {

            Log.e("CustomAssParser", "Legacy parse error: ${e.message}")

            delegateParser.parseToLegacySubtitle(data, offset, length)
        }
    }

    override fun getCueReplacementBehavior(): Int =
        delegateParser.cueReplacementBehavior

    override fun reset() = delegateParser.reset()

    // -----------------------------------------------------------------
    // CORE: styling logic
    // -----------------------------------------------------------------
    private fun processAndStyleCues(
        cuesWithTiming: CuesWithTiming,
        dialogueByStripped: Map<String, String>
    ): CuesWithTiming {

        return try {

            val styledCues = cuesWithTiming.cues.map { cue ->

                val strippedText = cue.text?.toString()?.trim().orEmpty()

                // A match happens only when the delegate's trimmed cue text equals the key
                // produced by stripDialogueForMatching.
                val dialogue = dialogueByStripped[strippedText]

                // Cues whose Dialogue line has no \1c&H override, and cues with no matching line,
                // pass through unchanged.
                if (dialogue != null && dialogue.contains("\\1c&H")) {

                    val styledText = AssStyleParser.parseDialogueText(dialogue)

                    cue.buildUpon()
                        .setText(styledText)
                        .build()

                } else {
                    cue
                }
            }

            // Only the cue texts change; the start time and duration are copied from the input.
            CuesWithTiming(
                styledCues,
                cuesWithTiming.startTimeUs,
                cuesWithTiming.durationUs
            )

        } catch (e: Exception) {
            Log.w("CustomAssParser", "Style error: ${e.message}")
            // If styling fails, the whole batch is returned unstyled rather than partially styled.
            cuesWithTiming
        }
    }

    // -----------------------------------------------------------------
    // MAP BUILDER (FAST LOOKUP)
    // -----------------------------------------------------------------
    private fun buildDialogueByStrippedMap(dialogueLines: List<String>): Map<String, String> {

        // If two Dialogue lines strip to the same text, the later one overwrites the earlier, so
        // the last line wins.
        val map = mutableMapOf<String, String>()

        for (line in dialogueLines) {

            // A Dialogue line has ten fields, and the tenth holds the text. The limit keeps commas
            // inside the text, so for "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,{\b1}Hi,
            // you" parts[9] is "{\b1}Hi, you".
            val parts = line.split(",", limit = 10)

            if (parts.size < 10) continue

            val dialogueText = parts[9]
            val strippedText = stripDialogueForMatching(dialogueText)

            map[strippedText] = dialogueText
        }

        return map
    }

    private fun stripDialogueForMatching(dialogueText: String): String {

        // The {…} override blocks are removed, \N and \n become newlines, and \h becomes a
        // non-breaking space. For example, "{\b1}Hi, you" becomes the key "Hi, you".
        return dialogueText
            .replace("\\{[^}]*\\}".toRegex(), "")
            .replace("\\N", "\n")
            .replace("\\n", "\n")
            .replace("\\h", "\u00A0")
            .trim()
    }

    // -----------------------------------------------------------------
    // EXTRACT DIALOGUE LINES FROM SEGMENT
    // -----------------------------------------------------------------
    private fun extractDialogueLines(rawData: ByteArray): List<String> {

        return try {

            val text = String(rawData, Charsets.UTF_8)

            // lines() splits on both \n and \r\n. Leading whitespace is ignored and the
            // "Dialogue:" prefix is matched case-insensitively.
            text.lines()
                .filter { it.trim().startsWith("Dialogue:", ignoreCase = true) }

        } catch (e: Exception) {
            emptyList()
        }
    }

    // -----------------------------------------------------------------
    // STYLED SUBTITLE WRAPPER (LEGACY PATH)
    // -----------------------------------------------------------------
    private inner class StyledAssSubtitle(
        private val delegate: Subtitle,
        private val rawData: ByteArray
    ) : Subtitle {

        // ✅ BUILD MAP ONCE
        private val dialogueByStripped: Map<String, String> =
            buildDialogueByStrippedMap(extractDialogueLines(rawData))

        override fun getNextEventTimeIndex(timeUs: Long): Int =
            delegate.getNextEventTimeIndex(timeUs)

        override fun getEventTimeCount(): Int =
            delegate.eventTimeCount

        override fun getEventTime(index: Int): Long =
            delegate.getEventTime(index)

        /**
         * The mapping runs again on every call, so the same timestamp produces new Cue objects
         * each time.
         */
        override fun getCues(timeUs: Long): List<Cue> {

            val baseCues = delegate.getCues(timeUs)

            return baseCues.map { cue ->

                val strippedText = cue.text?.toString()?.trim().orEmpty()

                val dialogue = dialogueByStripped[strippedText]

                if (dialogue != null && dialogue.contains("\\1c&H")) {

                    val styledText = AssStyleParser.parseDialogueText(dialogue)

                    cue.buildUpon()
                        .setText(styledText)
                        .build()

                } else {
                    cue
                }

            }
        }
    }
}
