/*
 * Finds an available Locale for a language. It prefers a country match, then any locale with a
 * country, then the bare language, and otherwise returns null.
 */
package tv.evtaro.android.common.utils

import java.util.Locale

object LocaleUtils {
    private val availableLocales = Locale.getAvailableLocales()

    @JvmStatic
    fun getLocale(language: String, prefCountry: String): Locale? {

        availableLocales.forEach {
            // The country comparison ignores case, so "us" matches US.
            if (it.language == language && it.country.equals(prefCountry, true)) return it
        }

        availableLocales.forEach {
            if (it.language == language && !it.country.isNullOrBlank()) return it
        }

        availableLocales.forEach {
            if (it.language == language) return it
        }

        return null
    }
}
