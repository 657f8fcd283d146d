// Stand-in, on the test and example classpath only, for the comScore SDK's asset and content
// metadata, which the SDK's native core holds (see StreamingAnalytics.kt here): it keeps the
// custom labels.
package com.comscore.streaming

open class AssetMetadata(val labels: Map<String, String>)

class ContentMetadata private constructor(labels: Map<String, String>) : AssetMetadata(labels) {
    class Builder {
        private val labels = LinkedHashMap<String, String>()

        fun customLabels(labels: Map<String, String>): Builder = apply { this.labels.putAll(labels) }

        fun build() = ContentMetadata(LinkedHashMap(labels))
    }
}
