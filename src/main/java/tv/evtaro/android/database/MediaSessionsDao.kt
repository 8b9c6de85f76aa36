/*
 * Room access to the media_sessions table: read all rows, insert, delete or update one row, or
 * clear the whole table.
 */
package tv.evtaro.android.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface MediaSessionsDao {
    @Query("SELECT * FROM media_sessions")
    fun getAll(): List<MediaSession?>?

    @Insert
    fun create(mediaSession: MediaSession?)

    /**
     * Delete and update find the row by its sessionId primary key.
     */
    @Delete
    fun delete(mediaSession: MediaSession?)

    @Update
    fun update(mediaSession: MediaSession?)

    @Query("DELETE FROM media_sessions")
    fun clear()
}
