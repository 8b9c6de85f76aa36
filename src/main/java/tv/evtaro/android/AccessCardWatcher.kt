/*
 * Keeps the access card number in the default shared preferences and copies each change into a
 * .info file in the app's external files directory. init must run first, because the lazy
 * preferences read the stored application. refreshCardNumber downloads the personal account info
 * and saves the card number from it, and checkSavedCardNumber does this only when nothing is
 * stored yet.
 */
package tv.evtaro.android

import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.io.File

object AccessCardWatcher {
    private const val KEY_CARD_NUMBER = "ACCESS_CARD_NUMBER"

    private lateinit var context: Application
    private val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    @JvmStatic
    fun init(application: Application) {
        context = application
    }

    @JvmStatic
    fun saveCardNumber(cardNumber: String?) {
        // An unchanged value skips both the preference write and the file write.
        if (cardNumber == getCardNumber())
             return

        preferences.edit().putString(KEY_CARD_NUMBER, cardNumber).apply()
        saveCardNumberOnInfoFile(cardNumber)
    }

    @JvmStatic
    fun getCardNumber(): String? {
        return preferences.getString(KEY_CARD_NUMBER, null)
    }

    @JvmStatic
    fun clear() {
        // Stores null through the normal save path, so the info file is rewritten as well.
        saveCardNumber(null)
    }

    @JvmStatic
    fun checkSavedCardNumber() {
        if (getCardNumber() != null)
            return

        refreshCardNumber()
    }

    @JvmStatic
    fun refreshCardNumber() {
        Storage.downloadPersonalAccountInfo { account_info, _, _ ->
            saveCardNumber(account_info.access_card_number.toString())
        }
    }

    private fun saveCardNumberOnInfoFile(cardNumber: String?) {
        val file = File(Storage.context.getExternalFilesDir(null), ".info")

        file.parentFile!!.mkdirs()
        // Overwrites the whole file each time, and a null number is written as the text null.
        file.writeText("ACCESS_CARD_NUMBER=$cardNumber\n")
    }
}
