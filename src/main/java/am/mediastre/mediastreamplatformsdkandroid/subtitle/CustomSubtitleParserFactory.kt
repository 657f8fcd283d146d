package am.mediastre.mediastreamplatformsdkandroid.subtitle

import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

@UnstableApi
class CustomSubtitleParserFactory : SubtitleParser.Factory {

    private val defaultFactory = DefaultSubtitleParserFactory()

    override fun supportsFormat(format: Format): Boolean =
        defaultFactory.supportsFormat(format)

    override fun getCueReplacementBehavior(format: Format): Int =
        when (format.sampleMimeType) {
            "text/x-ssa",
            "application/vnd.ms-sstr+xml" -> Format.CUE_REPLACEMENT_BEHAVIOR_MERGE
            else -> defaultFactory.getCueReplacementBehavior(format)
        }

    override fun create(format: Format): SubtitleParser =
        when (format.sampleMimeType) {
            "text/x-ssa",
            "application/vnd.ms-sstr+xml" -> CustomAssSubtitleParser(format.initializationData)
            else -> defaultFactory.create(format)
        }
}
