/*
 * Room row for one media session, keyed by sessionId; the enum and Date columns are stored through
 * MediaSessionTypeConverters.
 */
package tv.evtaro.android.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

import tv.evtaro.android.Storage

@Entity(tableName = "media_sessions")
data class MediaSession(
    @PrimaryKey
    val sessionId: String,
    val mediaContentCode: Int,
    val serviceType: Storage.ServiceType,
    val till: Date
)
