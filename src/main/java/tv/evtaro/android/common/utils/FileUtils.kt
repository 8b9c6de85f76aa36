/*
 * Reads a whole file as text and returns null instead of throwing on any failure.
 */
package tv.evtaro.android.common.utils

import java.io.File

object FileUtils {

    @JvmStatic
    fun loadFileAsString(file: File): String? {
        return try {
            file.readText()
        } catch (e: Throwable) {
            null
        }
    }
}
