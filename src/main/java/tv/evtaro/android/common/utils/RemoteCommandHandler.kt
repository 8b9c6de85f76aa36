package tv.evtaro.android.common.utils

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the emergency message that AlertActivity shows: an HTML page, or empty when there is none.
 * A StateFlow replays its current value, so an AlertActivity started while a message is set shows
 * it at once, and setting it back to empty closes the activity.
 */
object RemoteCommandHandler {
    val emergencyMessage = MutableStateFlow("")
}
