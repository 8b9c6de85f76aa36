/*
 * Lets Room store MediaSession columns: the service type enum maps to and from its constant name,
 * and Date maps to and from epoch milliseconds.
 */
package tv.evtaro.android.database

import androidx.room.TypeConverter
import java.util.Date

import tv.evtaro.android.Storage

class MediaSessionTypeConverters {
    @TypeConverter
    fun from(serviceType: Storage.ServiceType): String? {
        return serviceType.name
    }

    @TypeConverter
    fun from(date: Date): Long {
        return date.time
    }

    @TypeConverter
    fun toServiceType(serviceType: String): Storage.ServiceType? {
        // valueOf throws IllegalArgumentException when the stored text matches no current constant
        // name.
        return Storage.ServiceType.valueOf(serviceType)
    }

    @TypeConverter
    fun toDate(date: Long): Date? {
        return Date(date)
    }
}
