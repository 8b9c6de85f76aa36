/*
 * Contract for applying a downloaded update through the update engine and later cleaning up the
 * applied payload; it is marked deprecated as unused.
 */
package tv.evtaro.android.ab_firmware_updater

import java.io.IOException
import java.lang.reflect.InvocationTargetException

@Deprecated("Unused")
interface FirmwareUpdatePerformer {
    /**
     * Tells the caller which step follows a successful payload application.
     */
    enum class Result {
        REQUIRE_REBOOT, REQUIRE_CLEAN
    }

    @Throws(IOException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class)
    suspend fun performUpdate(): Result

    @Throws(IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class)
    suspend fun clear()
}
