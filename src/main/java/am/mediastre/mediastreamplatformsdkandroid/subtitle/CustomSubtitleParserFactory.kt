/*
 * Supplies media3 subtitle parsers, routing SSA mime types to CustomAssSubtitleParser with the
 * format's initialization data. Every other format is delegated to DefaultSubtitleParserFactory.
 */
package am.mediastre.mediastreamplatformsdkandroid.subtitle

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

@UnstableApi
class CustomSubtitleParserFactory : SubtitleParser.Factory {

    private val defaultFactory = DefaultSubtitleParserFactory()

    /**
     * Support is decided entirely by the default factory, so this factory adds no formats of its
     * own.
     */
    override fun supportsFormat(format: Format): Boolean =
        defaultFactory.supportsFormat(format)

    override fun getCueReplacementBehavior(format: Format): Int =
        when (format.sampleMimeType) {
            // For SSA tracks this reports merge behaviour, matching what the created parser
            // forwards from SsaParser.
            MimeTypes.TEXT_SSA,
            MimeTypes.APPLICATION_SS -> Format.CUE_REPLACEMENT_BEHAVIOR_MERGE
            else -> defaultFactory.getCueReplacementBehavior(format)
        }

    override fun create(format: Format): SubtitleParser =
        when (format.sampleMimeType) {
            MimeTypes.TEXT_SSA,
            MimeTypes.APPLICATION_SS -> CustomAssSubtitleParser(format.initializationData)
            else -> defaultFactory.create(format)
        }
}
