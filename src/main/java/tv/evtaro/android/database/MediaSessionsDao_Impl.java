/*
 * Maps MediaSession objects to rows of the media_sessions table, with session_id as the lookup key
 * for delete and update. The constructor builds the insert, delete, update and clear statements
 * once; the write methods reuse them inside a transaction, and getAll reads every row back into
 * new MediaSession objects. Service type and till pass through a single MediaSessionTypeConverters
 * instance, stored as text and as a long respectively. Each public method first checks that the
 * caller is not inside a suspending Room transaction.
 */
package tv.evtaro.android.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tv.evtaro.android.Storage;

/**
 * Room DAO for the media_sessions table. Each write runs in its own transaction, which is rolled
 * back if the statement throws.
 */
public final class MediaSessionsDao_Impl implements MediaSessionsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MediaSession> __insertionAdapterOfMediaSession;

  private final EntityDeletionOrUpdateAdapter<MediaSession> __deletionAdapterOfMediaSession;

  private final EntityDeletionOrUpdateAdapter<MediaSession> __updateAdapterOfMediaSession;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  /**
   * Shared by every bind and by getAll, so writes and reads use the same conversions.
   */
  private final MediaSessionTypeConverters __mediaSessionTypeConverters = new MediaSessionTypeConverters();

  public MediaSessionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaSession = new EntityInsertionAdapter<MediaSession>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT turns a constraint violation into an exception, so create leaves its
        // transaction unmarked and the insert is rolled back.
        return "INSERT OR ABORT INTO `media_sessions` (`session_id`,`media_content_code`,`service_type`,`till`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, MediaSession value) {
        stmt.bindString(1, value.getSessionId());
        // The int content code is bound as a long; getAll reads it back with getInt.
        stmt.bindLong(2, value.getMediaContentCode());
        stmt.bindString(3, __mediaSessionTypeConverters.from(value.getServiceType()));
        stmt.bindLong(4, __mediaSessionTypeConverters.from(value.getTill()));
      }
    };
    this.__deletionAdapterOfMediaSession = new EntityDeletionOrUpdateAdapter<MediaSession>(__db) {
      @Override
      protected String createQuery() {
        // Only the session id of the passed object is used; deleting an id with no row changes
        // nothing.
        return "DELETE FROM `media_sessions` WHERE `session_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, MediaSession value) {
        stmt.bindString(1, value.getSessionId());
      }
    };
    this.__updateAdapterOfMediaSession = new EntityDeletionOrUpdateAdapter<MediaSession>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `media_sessions` SET `session_id` = ?,`media_content_code` = ?,`service_type` = ?,`till` = ? WHERE `session_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, MediaSession value) {
        stmt.bindString(1, value.getSessionId());
        stmt.bindLong(2, value.getMediaContentCode());
        stmt.bindString(3, __mediaSessionTypeConverters.from(value.getServiceType()));
        stmt.bindLong(4, __mediaSessionTypeConverters.from(value.getTill()));
        // The id is bound twice, as the new value and as the WHERE key, so this update can rewrite
        // every other column but never move a row to a different id.
        stmt.bindString(5, value.getSessionId());
      }
    };
    // One compiled statement shared across calls; clear must acquire it and release it when done.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM media_sessions";
        return _query;
      }
    };
  }

  @Override
  public void create(final MediaSession mediaSession) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaSession.insert(mediaSession);
      // Reached only if the insert did not throw; endTransaction then commits, otherwise it rolls
      // back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MediaSession mediaSession) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMediaSession.handle(mediaSession);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MediaSession mediaSession) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMediaSession.handle(mediaSession);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // Acquired outside the transaction and released in the outer finally, so the statement is
    // returned even when the delete or the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<MediaSession> getAll() {
    final String _sql = "SELECT * FROM media_sessions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the column order of SELECT * does not matter; a missing
      // column throws before any row is read.
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfMediaContentCode = CursorUtil.getColumnIndexOrThrow(_cursor, "media_content_code");
      final int _cursorIndexOfServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "service_type");
      final int _cursorIndexOfTill = CursorUtil.getColumnIndexOrThrow(_cursor, "till");
      // Sized from the row count; an empty table yields an empty list, never null.
      final List<MediaSession> _result = new ArrayList<MediaSession>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MediaSession _item;
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        final int _tmpMediaContentCode;
        _tmpMediaContentCode = _cursor.getInt(_cursorIndexOfMediaContentCode);
        final Storage.ServiceType _tmpServiceType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfServiceType);
        _tmpServiceType = __mediaSessionTypeConverters.toServiceType(_tmp);
        final Date _tmpTill;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfTill);
        // The stored long is turned back into the Date that was bound through the same converter
        // on write.
        _tmpTill = __mediaSessionTypeConverters.toDate(_tmp_1);
        _item = new MediaSession(_tmpSessionId,_tmpMediaContentCode,_tmpServiceType,_tmpTill);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if a conversion throws, closing the cursor and returning the query object to
      // Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // Empty because no converter has to be provided from outside; the one used here is built in a
    // field.
    return Collections.emptyList();
  }
}
