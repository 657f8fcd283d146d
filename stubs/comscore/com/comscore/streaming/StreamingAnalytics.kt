// Stand-in, on the test and example classpath only, for the comScore SDK's streaming classes,
// whose work happens in the SDK's native core (libcomScore.so, built for Android devices only):
// on the JVM that hosts Robolectric here the core can't load, and the served class's constructor
// then throws. The rest of the served SDK (Analytics, PublisherConfiguration) runs as it is. This
// keeps, per playback session, the labels and the events the player reports; nothing is sent.
package com.comscore.streaming

import java.util.concurrent.CopyOnWriteArrayList

class StreamingAnalytics {
    /** One playback session: its content's labels and the events reported in it. */
    class Session {
        var labels: Map<String, String> = emptyMap()
        val events = CopyOnWriteArrayList<String>()
    }

    val sessions = CopyOnWriteArrayList<Session>()

    init {
        created += this
    }

    fun createPlaybackSession() {
        sessions += Session()
    }

    fun setMetadata(metadata: AssetMetadata) {
        sessions.last().labels = metadata.labels
    }

    fun notifyPlay() = report("play")
    fun notifyPause() = report("pause")
    fun notifyEnd() = report("end")
    fun notifyBufferStart() = report("bufferStart")
    fun notifyBufferStop() = report("bufferStop")
    fun notifySeekStart() = report("seekStart")
    fun notifyChangePlaybackRate(rate: Float) = report("rate:$rate")

    private fun report(event: String) {
        if (sessions.isEmpty()) createPlaybackSession()
        sessions.last().events += event
    }

    companion object {
        /** Every instance, in the order the SDK created them. */
        val created = CopyOnWriteArrayList<StreamingAnalytics>()
    }
}
