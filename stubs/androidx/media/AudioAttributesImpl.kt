// Stand-in for androidx.media's AudioAttributesImpl and AudioAttributesImplApi21, whose served
// constructor is package-private. It keeps the AudioAttributes and hands it back.
package androidx.media

import android.media.AudioAttributes

interface AudioAttributesImpl {
    fun getAudioAttributes(): AudioAttributes
}

class AudioAttributesImplApi21(private val audioAttributes: AudioAttributes) : AudioAttributesImpl {
    override fun getAudioAttributes(): AudioAttributes = audioAttributes
}
