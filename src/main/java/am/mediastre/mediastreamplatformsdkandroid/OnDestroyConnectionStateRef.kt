/*
 * Passes a connection state to the receiver's onConnectionStateUpdated; a receiver that is not a
 * MediastreamPlayerServiceWithSync makes the cast throw.
 */
package am.mediastre.mediastreamplatformsdkandroid

internal class OnDestroyConnectionStateRef(private val receiver: Any?) :
    Function1<Int, Unit> {

    override fun invoke(connectionState: Int) {
        (receiver as MediastreamPlayerServiceWithSync).onConnectionStateUpdated(connectionState)
    }
}
