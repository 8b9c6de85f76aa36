/*
 * Keeps the device clock and timezone in line with values the app is given, and stores the last
 * timezone it asked for in default shared preferences. init must run first, because the
 * preferences and system services are reached through the stored Application context.
 * setDeviceTimezone tries AlarmManager on an IO coroutine, falls back to a root shell command, and
 * restores the previously stored id if both fail. The nested Receiver compares an incoming
 * timezone broadcast with that stored id to flag changes made by the user, and it can also run the
 * root shell path for an id passed as an extra.
 */
package tv.evtaro.android.common.utils

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Log
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tv.evtaro.android.Application

object DeviceTimeHandler {

    private const val TAG = "DeviceTimeHandler"
    private const val EXTRA_SU_COMMAND = "su_timezone"

    // Characters allowed in a timezone id before it is passed to the root shell
    private val TIMEZONE_ID_REGEX = Regex("[A-Za-z0-9_+\\-/]+")

    /**
     * Set by init; any member that reads preferences or system services before that throws the
     * lateinit access exception.
     */
    private lateinit var context: Application

    private val sp: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Written before the system change is attempted, so a broadcast that reports this same id is
     * not counted as a user change; rolled back if both routes fail.
     */
    private var lastTimezoneId: String?
        get() = sp.getString("lastTimezoneId", null)
        set(value) = sp.edit().putString("lastTimezoneId", value).apply()

    @JvmStatic
    var isTimeZoneChangedByUser: Boolean
        get() = sp.getBoolean("isTimeZoneChangedByUser", false)
        /**
         * Only the Receiver sets this, and nothing in this object resets it to false.
         */
        private set(value) = sp.edit().putBoolean("isTimeZoneChangedByUser", value).apply()

    @JvmStatic
    fun init(context: Application) {
        this.context = context
    }

    fun onServerTime(timestamp: String) {
    }

    fun setDeviceSystemClockTime(timeInMillis: Long) {
        SystemClock.setCurrentTimeMillis(timeInMillis)
    }

    fun setDeviceTime(timeInMillis: Long) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setTime(timeInMillis)
    }

    @Suppress("PrivateApi")
    @JvmStatic
    fun setDeviceTimezone(timezoneId: String?) {
        // Returns before any coroutine starts for null or blank ids, or when the id already equals
        // the default, e.g. "UTC" while the device is already on UTC.
        if (timezoneId.isNullOrBlank() || TimeZone.getDefault().id == timezoneId) return

        // Captured on the caller's thread before the coroutine overwrites the stored value, so the
        // rollback restores the earlier id.
        val oldTimezoneId = lastTimezoneId

        GlobalScope.launch(Dispatchers.IO) {
            lastTimezoneId = timezoneId

            try {
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setTimeZone(timezoneId)
            } catch (e: Throwable) {
                Log.w(TAG, "setDeviceTimezone", e)
                try {
                    setDeviceTimezoneSu(timezoneId)
                } catch (e: Throwable) {
                    Log.w(TAG, "setDeviceTimezone", e)
                    lastTimezoneId = oldTimezoneId
                }
            }
        }
    }

    private suspend fun setDeviceTimezoneSu(timezoneId: String) {
        // Ids containing spaces or any character outside the pattern fail the match and return
        // silently, so only pattern characters reach the command string.
        if (!timezoneId.matches(TIMEZONE_ID_REGEX)) return
        SuUtils.exec("su 0 service call alarm 3 s16 $timezoneId")
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extraCommand = intent.getStringExtra(EXTRA_SU_COMMAND)
            val extraTimezone = intent.getStringExtra(Intent.EXTRA_TIMEZONE)

            Log.d(
                TAG,
                "onReceive action = ${intent.action}, EXTRA_TIMEZONE = $extraTimezone, EXTRA_SU_COMMAND  = $extraCommand, lastTimezoneId = $lastTimezoneId"
            )

            // The flag turns true only when the broadcast's id differs from the one the app
            // stored.
            if (!extraTimezone.isNullOrBlank() && lastTimezoneId != extraTimezone) {
                isTimeZoneChangedByUser = true
            }

            if (!extraCommand.isNullOrBlank()) {
                GlobalScope.launch(Dispatchers.IO) {
                    setDeviceTimezoneSu(extraCommand)
                }
            }
        }
    }
}
