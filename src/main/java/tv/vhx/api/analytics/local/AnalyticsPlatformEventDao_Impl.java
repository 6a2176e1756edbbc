/*
 * Maps AnalyticsPlatformEvent objects to rows of platform_events and back. The constructor builds
 * the insert adapter and two delete statements once, against the same database, and every write
 * reuses them inside its own transaction. The two reads hand RxRoom a Callable that queries, then
 * passes each row through one converter. That converter's column names mirror the insert's column
 * list.
 */
package tv.vhx.api.analytics.local;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.vhx.api.analytics.models.AnalyticsPlatformEvent;

/**
 * Stores AnalyticsPlatformEvent rows in the platform_events table (screenName in the view column)
 * and reads them back newest first. Writes block the calling thread; reads run when the Single is
 * subscribed.
 */
@SuppressWarnings("unchecked")
public final class AnalyticsPlatformEventDao_Impl implements AnalyticsPlatformEventDao {
  private final RoomDatabase __db;

  /**
   * The bind order in bind() must match the column order in createQuery, one index per column.
   */
  private final EntityInsertionAdapter<AnalyticsPlatformEvent> __insertionAdapterOfAnalyticsPlatformEvent;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Each acquire of a shared statement must be paired with a release, as delete and deleteAll do
   * in their finally blocks.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AnalyticsPlatformEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnalyticsPlatformEvent = new EntityInsertionAdapter<AnalyticsPlatformEvent>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is bound as NULL, so SQLite gives a new event the next rowid.
        return "INSERT OR REPLACE INTO `platform_events` (`id`,`timestamp`,`name`,`type`,`platformId`,`userId`,`userEmail`,`deviceId`,`sessionId`,`device`,`platform`,`platformVersion`,`view`,`productId`,`siteId`,`videoId`,`collectionId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AnalyticsPlatformEvent value) {
        // When a non-zero id already exists, OR REPLACE removes that row and writes this event in
        // its place.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTimestamp());
        __bindString(stmt, 3, value.getName());
        __bindString(stmt, 4, value.getType());
        // The converter reads this column back with getInt.
        stmt.bindLong(5, value.getPlatformId());
        __bindString(stmt, 6, value.getUserId());
        __bindString(stmt, 7, value.getUserEmail());
        __bindString(stmt, 8, value.getDeviceId());
        __bindString(stmt, 9, value.getSessionId());
        __bindString(stmt, 10, value.getDevice());
        __bindString(stmt, 11, value.getPlatform());
        __bindString(stmt, 12, value.getPlatformVersion());
        __bindString(stmt, 13, value.getScreenName());
        // The four ids are nullable Longs and go through __bindLong, so a missing id is stored as
        // NULL rather than 0.
        __bindLong(stmt, 14, value.getProductId());
        __bindLong(stmt, 15, value.getSiteId());
        __bindLong(stmt, 16, value.getVideoId());
        __bindLong(stmt, 17, value.getCollectionId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM platform_events WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM platform_events";
        return _query;
      }
    };
  }

  @Override
  public long save(final AnalyticsPlatformEvent event) {
    // Room rejects this blocking call when it runs inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Gives the rowid of the written row: a fresh one when the id was 0, else the id the event
      // carried.
      long _result = __insertionAdapterOfAnalyticsPlatformEvent.insertAndReturnId(event);
      // Without this, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // A missing id deletes nothing and raises no error.
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction, even when the delete throws, so it can be
      // acquired again.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; on an empty table it changes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Newest first; an empty table gives an empty list.
   */
  @Override
  public Single<List<AnalyticsPlatformEvent>> all() {
    // SQL leaves the order of rows that share a timestamp undefined.
    final String _sql = "SELECT * FROM platform_events ORDER BY timestamp DESC";
    // The query takes no bind arguments, hence 0. It goes back to the pool only in finalize, so
    // every subscription reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<AnalyticsPlatformEvent>>() {
      @Override
      public List<AnalyticsPlatformEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized from the cursor's row count, and moveToNext visits each row once.
          final List<AnalyticsPlatformEvent> _result = new ArrayList<AnalyticsPlatformEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_tvVhxApiAnalyticsModelsAnalyticsPlatformEvent(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The release runs when the garbage collector finalizes this Callable, not after each run.
        _statement.release();
      }
    });
  }

  /**
   * The newest event, or EmptyResultSetException when none is stored.
   */
  @Override
  public Single<AnalyticsPlatformEvent> latest() {
    // LIMIT 1 after the descending sort keeps the largest timestamp; when several rows share it,
    // SQLite picks one.
    final String _sql = "SELECT * FROM platform_events ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<AnalyticsPlatformEvent>() {
      @Override
      public AnalyticsPlatformEvent call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          if(_cursor.moveToFirst()) {
            return __entityCursorConverter_tvVhxApiAnalyticsModelsAnalyticsPlatformEvent(_cursor);
          }
          // The Single delivers this exception through onError, so subscribers see an error rather
          // than a null.
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private AnalyticsPlatformEvent __entityCursorConverter_tvVhxApiAnalyticsModelsAnalyticsPlatformEvent(Cursor cursor) {
    final AnalyticsPlatformEvent _entity = new AnalyticsPlatformEvent();
    // getColumnIndexOrThrow throws when the result lacks the column, rather than reading index -1.
    _entity.setId(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "id")));
    _entity.setTimestamp(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "timestamp")));
    _entity.setName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "name")));
    _entity.setType(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "type")));
    _entity.setPlatformId(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "platformId")));
    _entity.setUserId(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "userId")));
    _entity.setUserEmail(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "userEmail")));
    _entity.setDeviceId(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "deviceId")));
    _entity.setSessionId(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "sessionId")));
    _entity.setDevice(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "device")));
    _entity.setPlatform(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "platform")));
    _entity.setPlatformVersion(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "platformVersion")));
    _entity.setScreenName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "view")));
    _entity.setProductId(__getLong(cursor, "productId"));
    _entity.setSiteId(__getLong(cursor, "siteId"));
    _entity.setVideoId(__getLong(cursor, "videoId"));
    _entity.setCollectionId(__getLong(cursor, "collectionId"));
    return _entity;
  }

  private static Long __getLong(Cursor cursor, String column) {
    final int _index = CursorUtil.getColumnIndexOrThrow(cursor, column);
    // isNull is checked first because Cursor.getLong gives 0 for a NULL column, which would hide a
    // missing id.
    return cursor.isNull(_index) ? null : cursor.getLong(_index);
  }

  private static void __bindString(SupportSQLiteStatement stmt, int index, String value) {
    // A null string becomes SQL NULL, because bindString does not take null.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  private static void __bindLong(SupportSQLiteStatement stmt, int index, Long value) {
    // A null Long becomes SQL NULL, because unboxing it for bindLong would throw a
    // NullPointerException.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value);
    }
  }
}
