package am.mediastre.mediastreamplatformsdkandroid

// Function reference to `onConnectionStateUpdated` of the given
// `MediastreamPlayerServiceWithSync` receiver; the integer argument is passed on unchanged.
internal class OnCreateConnectionStateRef(private val receiver: Any?) :
    Function1<Int, Unit> {

    /**
     * The receiver must be a MediastreamPlayerServiceWithSync, or the cast throws
     * ClassCastException at invoke time rather than at construction.
     */
    override fun invoke(connectionState: Int) {
        (receiver as MediastreamPlayerServiceWithSync).onConnectionStateUpdated(connectionState)
    }
}
