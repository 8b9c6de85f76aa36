/*
 * Builds and holds a single process-wide Room database for media sessions. init must run before
 * instance is read, because instance asserts that the stored reference is non-null and throws
 * otherwise.
 */
package tv.evtaro.android.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

private const val DB_NAME = "launcher-db"

@Database(entities = [MediaSession::class], version = 3, exportSchema = false)
@TypeConverters(MediaSessionTypeConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getMediaSessionsDao(): MediaSessionsDao?

    companion object {
        private var appDatabase: AppDatabase? = null

        @JvmStatic
        fun init(context: Context) {
            // Each call replaces the stored database. With destructive fallback, a version change
            // that has no migration drops and recreates the tables, so stored sessions are lost.
            appDatabase =
                Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                    .fallbackToDestructiveMigration()
                    .build()
        }

        @get:JvmStatic
        val instance: AppDatabase
            /**
             * getInstance
             *
             * @return AppDatabase
             */
            get() = appDatabase!!
    }
}
