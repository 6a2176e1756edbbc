/*
 * Implements the offline subtitle queries on a RoomDatabase. Writes run blocking on the caller's
 * thread, each in its own transaction. Both reads go through __list, which wraps the query in a
 * Single that runs it on subscription and maps every cursor row to an OfflineSubtitle. The insert
 * adapter and the delete statement are built once in the constructor and reused by every call.
 */
package tv.vhx.api.client.local.video.subtitle;

import android.database.Cursor;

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

import tv.vhx.api.models.video.subtitle.OfflineSubtitle;

/**
 * Stores the subtitles of offline videos in offline_subtitles; a row without a path is still
 * queued for download.
 */
@SuppressWarnings("unchecked")
public final class OfflineSubtitleDao_Impl implements OfflineSubtitleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfflineSubtitle> __insertionAdapterOfOfflineSubtitle;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public OfflineSubtitleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineSubtitle = new EntityInsertionAdapter<OfflineSubtitle>(__db) {
      @Override
      public String createQuery() {
        // The column order here must match the bind indices below, 1 to 6; a conflicting row is
        // removed and the new one inserted in its place.
        return "INSERT OR REPLACE INTO `offline_subtitles` (`id`,`offlineVideoId`,`label`,`language`,`url`,`path`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineSubtitle value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOfflineVideoId());
        // The four text columns may be null; a subtitle saved with a null path is stored as SQL
        // NULL, so getQueuedSubtitles still returns it.
        __bindString(stmt, 3, value.getLabel());
        __bindString(stmt, 4, value.getLanguage());
        __bindString(stmt, 5, value.getUrl());
        __bindString(stmt, 6, value.getPath());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM offline_subtitles";
        return _query;
      }
    };
  }

  @Override
  public void save(final OfflineSubtitle offlineSubtitle) {
    __db.assertNotSuspendingTransaction();
    // The insert commits only if setTransactionSuccessful is reached; if insert throws,
    // endTransaction in the finally block rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfflineSubtitle.insert(offlineSubtitle);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and handed back in the finally block,
    // so it is returned for reuse even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<List<OfflineSubtitle>> getByOfflineVideoId(final long offlineVideoId) {
    // The 1 is the number of placeholders; the id is bound here, before the statement is handed to
    // __list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM offline_subtitles WHERE offlineVideoId = ?", 1);
    _statement.bindLong(1, offlineVideoId);
    return __list(_statement);
  }

  @Override
  public Single<List<OfflineSubtitle>> getQueuedSubtitles() {
    // No placeholders, so the argument count is 0.
    return __list(RoomSQLiteQuery.acquire("SELECT * FROM offline_subtitles WHERE path IS NULL", 0));
  }

  /**
   * Columns are found by name, so their order in the table does not matter; a missing column makes
   * getColumnIndexOrThrow throw. No match gives an empty list, not an error, and the cursor is
   * closed in the finally block whether mapping succeeds or throws.
   */
  private Single<List<OfflineSubtitle>> __list(final RoomSQLiteQuery _statement) {
    return RxRoom.createSingle(new Callable<List<OfflineSubtitle>>() {
      @Override
      public List<OfflineSubtitle> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOfflineVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineVideoId");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final List<OfflineSubtitle> _result = new ArrayList<OfflineSubtitle>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(new OfflineSubtitle(_cursor.getLong(_cursorIndexOfId), _cursor.getLong(_cursorIndexOfOfflineVideoId),
                _cursor.getString(_cursorIndexOfLabel), _cursor.getString(_cursorIndexOfLanguage),
                _cursor.getString(_cursorIndexOfUrl), _cursor.getString(_cursorIndexOfPath)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is released only when this callable is garbage-collected, not after call,
      // because the Single may be subscribed again and each subscription reruns the same bound
      // statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Binds SQL NULL for a null value, because bindString does not accept null.
   */
  private static void __bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }
}
