/*
 * Applies and persists the app's language choice, taking one of two routes depending on whether
 * the package is a system app. For other apps it starts Lingver with the saved language, or the
 * default one, and switches languages through it. For system apps it changes the system-wide
 * configuration by reflection. init must be called first, since every path uses the stored
 * Application context.
 */
package tv.evtaro.android.common.utils

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager
import com.yariksoffice.lingver.Lingver
import java.util.Locale
import tv.evtaro.android.Utils

object LocaleManager {

    private lateinit var context: Application

    @JvmStatic
    fun init(context: Application) {
        this.context = context
        // System apps never initialise Lingver, so Lingver.getInstance in setLocale is reached
        // only on the non-system branch.
        if (isSystemApp()) return
        Lingver.init(context, getSavedLocale() ?: Locale.getDefault().language)
    }

    @JvmStatic
    fun setLocale(locale: Locale) {
        if (isSystemApp()) {
            try {
                setSystemLocale(locale)
                // Saved only after the reflective call returns; any exception leaves the stored
                // language unchanged.
                setSavedLocale(locale.language)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else {
            Lingver.getInstance().setLocale(context, locale)
            setSavedLocale(locale.language)
        }
    }

    private fun setSystemLocale(locale: Locale) {
        var amReflactClass = Class.forName("android.app.ActivityManagerNative")
        val methodGetDefault = amReflactClass.getMethod("getDefault")
        methodGetDefault.isAccessible = true
        var iamInstance = methodGetDefault.invoke(amReflactClass)

        if (Build.VERSION.SDK_INT >= 26)
            // On API 26 and later, the later methods are looked up on the returned instance's own
            // class instead of ActivityManagerNative.
            amReflactClass = Class.forName(iamInstance::class.java.name)

        val methodGetConfiguration = amReflactClass.getMethod("getConfiguration")
        methodGetConfiguration.isAccessible = true
        val configuration = methodGetConfiguration.invoke(iamInstance) as Configuration

        val configurationReflactClass = configuration::class.java
        val userSetLocaleField = configurationReflactClass.getField("userSetLocale")
        // userSetLocale is set to true on the fetched configuration before the locale is changed,
        // and the result is pushed back through updateConfiguration.
        userSetLocaleField.setBoolean(configuration, true)
        configuration.setLocale(locale)

        val methodUpdateConfiguration = amReflactClass.getMethod("updateConfiguration", Configuration::class.java)
        methodUpdateConfiguration.isAccessible = true
        methodUpdateConfiguration.invoke(iamInstance, configuration)
    }

    /**
     * Only the language code is stored, e.g. "de" for Locale.GERMANY, so the country is not kept.
     */
    private fun getSavedLocale() =
        PreferenceManager.getDefaultSharedPreferences(context).getString("applicationLocale", null)

    private fun setSavedLocale(value: String?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPreferences.edit()
        editor.putString("applicationLocale", value)
        editor.apply()
    }

    private fun isSystemApp(): Boolean = Utils.isSystemApp(context.packageName)
}
