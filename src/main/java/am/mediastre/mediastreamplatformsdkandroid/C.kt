/*
 * Buffer sizes expressed as whole multiples of one segment of 64 * 1024 = 65,536, scaled for each
 * kind of track.
 */
package am.mediastre.mediastreamplatformsdkandroid

object C {
    const val DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024
    /**
     * 200 segments: 200 * 65,536 = 13,107,200.
     */
    const val DEFAULT_VIDEO_BUFFER_SIZE = 200 * DEFAULT_BUFFER_SEGMENT_SIZE
    const val DEFAULT_AUDIO_BUFFER_SIZE = 54 * DEFAULT_BUFFER_SEGMENT_SIZE
    const val DEFAULT_TEXT_BUFFER_SIZE = 2 * DEFAULT_BUFFER_SEGMENT_SIZE
    const val DEFAULT_METADATA_BUFFER_SIZE = 2 * DEFAULT_BUFFER_SEGMENT_SIZE
    const val DEFAULT_CAMERA_MOTION_BUFFER_SIZE = 2 * DEFAULT_BUFFER_SEGMENT_SIZE
    /**
     * 256 segments, 16,777,216, the largest of these sizes.
     */
    const val DEFAULT_MUXED_BUFFER_SIZE = 256 * DEFAULT_BUFFER_SEGMENT_SIZE
}
