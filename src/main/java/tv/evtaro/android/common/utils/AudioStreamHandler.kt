/*
 * Maps the device's media stream volume to and from a 0–100 percent scale and makes it the stream
 * that hardware volume keys adjust. init must run before anything else: it fills the lateinit
 * AudioManager and context. It also registers lifecycle callbacks that set volumeControlStream on
 * each activity created afterwards, and a receiver that only logs volume changes.
 * getBaseStreamVolume and setVolume convert between percent and the stream's own steps, so values
 * are rounded in both directions.
 */
package tv.evtaro.android.common.utils

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import kotlin.math.roundToInt

object AudioStreamHandler {
    private const val TAG = "AudioStreamHandler"
    private lateinit var audioManager: AudioManager
    private lateinit var context: Application
    /**
     * The single stream used for the volume keys, for reading and for setting.
     */
    private const val baseStreamType = AudioManager.STREAM_MUSIC

    @JvmStatic
    fun init(context: Application) {
        this.context = context
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        context.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Runs only for activities created after init, so earlier activities keep their
                // own stream.
                activity.volumeControlStream = baseStreamType
            }
        })
        context.registerReceiver(VolumeChangeReceiver(), IntentFilter(VolumeChangeReceiver.VOLUME_CHANGED_ACTION))
    }

    fun getBaseStreamVolume(): Int {
        return getStreamVolume(baseStreamType)
    }

    // Volume of the stream in percent of its maximum.
    private fun getStreamVolume (streamType: Int): Int {
        // Converts steps to percent. For example, step 7 of a 15-step maximum gives 100/15*7 ≈
        // 46.67, which rounds to 47.
        val volume = audioManager.getStreamVolume(streamType)
        val max = audioManager.getStreamMaxVolume(streamType)
        return (100f/max * volume).roundToInt()
    }

    /**
     * Converts percent to the nearest step. For example, 50 percent of a 15-step maximum gives
     * 7.5, which roundToInt rounds to 8, and that reads back as 53 percent. Flags 0 requests no
     * volume panel and no sound.
     */
    fun setVolume(volume: Int) {
        Log.d(TAG, "setVolume: $volume, baseStreamType: $baseStreamType")
        audioManager.setStreamVolume(
            baseStreamType,
            (audioManager.getStreamMaxVolume(baseStreamType)/100f*volume).roundToInt(),
            0)
    }

    /**
     * Reads the stream type and the old and new step values from each volume-changed broadcast.
     */
    private class VolumeChangeReceiver : BroadcastReceiver() {
        companion object {
            const val TAG = "VolumeChangeReceiver"
            const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"
            const val EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"
            const val EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE"
            const val EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE"
        }
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == VOLUME_CHANGED_ACTION) {
                // Extras that are missing read as -1.
                val streamType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1)
                val prevVolume = intent.getIntExtra(EXTRA_PREV_VOLUME_STREAM_VALUE, -1)
                val volume = intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, -1)
                // The broadcast is only logged here; no state changes.
                Log.d(TAG, "VOLUME_CHANGED_ACTION streamType: $streamType, volume: $volume, prefVolume:$prevVolume, max: ${audioManager.getStreamMaxVolume(streamType)}");
            }
        }
    }
}
