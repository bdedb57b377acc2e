package audio

/** One of android.media.AudioManager's stream types, such as STREAM_MUSIC. */
class AudioStream(private val streamType: Int) {
    /**
     * The value as passed in; it is not checked against AudioManager's constants.
     */
    fun getStreamType(): Int = streamType
}
