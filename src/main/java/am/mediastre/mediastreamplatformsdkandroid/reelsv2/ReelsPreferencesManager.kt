package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import android.content.Context

/**
 * Singleton manager for reels V2 user preferences.
 * Keeps user settings like mute state and metadata visibility in memory.
 */
class ReelsPreferencesManager private constructor() {

    companion object {
        /**
         * Volatile makes a newly assigned instance visible to other threads that read it outside
         * the lock.
         */
        @Volatile
        private var instance: ReelsPreferencesManager? = null

        /**
         * Get the singleton instance of ReelsPreferencesManager.
         * @param context Not used; the preferences are held in memory only
         */
        fun getInstance(context: Context): ReelsPreferencesManager {
            // Double-checked locking: the unlocked read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads that both saw null from each
            // creating a manager.
            return instance ?: synchronized(this) {
                instance ?: ReelsPreferencesManager().also { instance = it }
            }
        }
    }

    /**
     * Defaults apply again whenever the process restarts.
     */
    var isMuted: Boolean = false

    var isMetadataVisible: Boolean = true

    /**
     * Toggle the mute state and return the new state.
     * @return New mute state (true = muted, false = unmuted)
     */
    fun toggleMute(): Boolean {
        // Read and write are not atomic, so concurrent toggles can lose an update.
        isMuted = !isMuted
        return isMuted
    }

    /**
     * Toggle the metadata visibility state and return the new state.
     * @return New metadata visibility state (true = visible, false = hidden)
     */
    fun toggleMetadataVisibility(): Boolean {
        isMetadataVisible = !isMetadataVisible
        return isMetadataVisible
    }
}
