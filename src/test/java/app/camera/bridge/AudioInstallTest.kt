/*
 * Checks TaggedDelegate's audio and install helpers under Robolectric. It covers how a usage is
 * mapped in an attributes builder, how a stream volume is set from a fraction of the maximum, how
 * install results are logged under the "ProfileInstaller" tag and set on the receiver, and how
 * batches are counted with the last partial batch rounded up.
 */
package app.camera.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.util.Log
import androidx.profileinstaller.ProfileInstallReceiver
import audio.AudioStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AudioInstallTest {
    @Test
    fun usageSixteenIsPassedOnAsTwelve() {
        // Usage 16 comes back as USAGE_ASSISTANCE_NAVIGATION_GUIDANCE (12), while usage 1 passes
        // through unchanged.
        val usages = listOf(16, 1).map { TaggedDelegate(0).applyUsage(it).build().getAudioAttributes().usage }
        assertEquals(listOf(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, 1), usages)
    }

    @Test
    fun streamVolumeIsTheTruncatedFractionOfTheMaximum() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        TaggedDelegate(manager, 0).setStreamVolume(0.5, true, AudioStream(AudioManager.STREAM_MUSIC))
        // The expected 7 is half the stream's maximum with the fractional part dropped, not
        // rounded.
        assertEquals(7, manager.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun installResultIsLoggedAndSetOnTheReceiver() {
        val receiver = ProfileInstallReceiver()
        // setResultCode writes into the receiver's pending result, so one has to be attached
        // before any result is reported.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0))
        val failure = IllegalStateException("unreadable")
        TaggedDelegate(receiver, 0).reportInstallResult(8, failure)
        assertEquals(8, receiver.resultCode)
        TaggedDelegate(receiver, 0).reportInstallResult(99, null)
        assertEquals(99, receiver.resultCode)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller").map { Triple(it.type, it.msg, it.throwable) }
        // Code 8 is logged as an error carrying the failure, while code 99 gives a debug entry
        // with an empty message and no throwable.
        assertEquals(listOf(Triple(Log.ERROR, "RESULT_PARSE_EXCEPTION", failure), Triple(Log.DEBUG, "", null)), logs)
    }

    @Test
    fun countBatchesCountsTheLastPartBatch() {
        // Each count is a ceiling division: 7/5 gives 2, 10/5 gives 2, 0/5 gives 0 and 1/5 gives
        // 1.
        assertEquals(listOf(2, 2, 0, 1), listOf(7 to 5, 10 to 5, 0 to 5, 1 to 5).map { TaggedDelegate.countBatches(it.first, it.second) })
    }
}
