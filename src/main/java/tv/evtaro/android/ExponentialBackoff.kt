package tv.evtaro.android

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Reconnect delay of WebSocketClient: each fail() doubles the wait of delay(), from 1 s after the
 * first failure up to 1 min; reset() (after a successful open or stop) starts over.
 */
class ExponentialBackoff {
    private var failures = 0

    fun reset() {
        failures = 0
    }

    fun fail() {
        failures++
    }

    suspend fun delay() {
        kotlinx.coroutines.delay(currentDelay())
    }

    private fun currentDelay(): Duration {
        if (failures == 0) return Duration.ZERO
        // The shift is capped so it cannot overflow; 1 s shl 6 is already above the maximum.
        val delay = INITIAL_DELAY * (1 shl minOf(failures - 1, 6))
        return minOf(delay, MAX_DELAY)
    }

    companion object {
        private val INITIAL_DELAY = 1.seconds
        private val MAX_DELAY = 1.minutes
    }
}
