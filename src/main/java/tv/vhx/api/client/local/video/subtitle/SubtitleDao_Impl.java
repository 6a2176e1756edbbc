/*
 * Implements the video subtitle queries on a RoomDatabase. save and both deletes run blocking on
 * the caller's thread inside a transaction, and each reuses a statement prepared once in the
 * constructor. get and listByVideo return Singles that query on subscription and share one row
 * converter, so a change to the subtitles columns needs only that converter, the insert query and
 * bind to change.
 */
package tv.vhx.api.client.local.video.subtitle;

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

import tv.vhx.api.models.video.subtitle.Subtitle;

/**
 * Stores the subtitles of videos in the subtitles table.
 */
@SuppressWarnings("unchecked")
public final class SubtitleDao_Impl implements SubtitleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Subtitle> __insertionAdapterOfSubtitle;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByVideo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SubtitleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubtitle = new EntityInsertionAdapter<Subtitle>(__db) {
      @Override
      public String createQuery() {
        // Five columns; unlike offline subtitles there is no path, so every row here points only
        // at the remote url.
        return "INSERT OR REPLACE INTO `subtitles` (`id`,`videoId`,`label`,`language`,`url`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Subtitle value) {
        // Ids are bound as plain longs; the text fields go through __bindString so nulls are
        // stored as SQL NULL.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getVideoId());
        __bindString(stmt, 3, value.getLabel());
        __bindString(stmt, 4, value.getLanguage());
        __bindString(stmt, 5, value.getUrl());
      }
    };
    this.__preparedStmtOfDeleteByVideo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // One placeholder, bound to the video id on each call.
        final String _query = "DELETE FROM subtitles WHERE videoId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM subtitles";
        return _query;
      }
    };
  }

  @Override
  public void save(final Subtitle... subtitles) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubtitle.insert(subtitles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByVideo(final long videoId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVideo.acquire();
    // The statement object is reused between calls, so the id is bound again on each one before
    // the transaction starts.
    _stmt.bindLong(1, videoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByVideo.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in the finally block, so the shared statement
    // is freed even when the delete throws.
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

  /**
   * Fails with EmptyResultSetException for an unknown id.
   */
  @Override
  public Single<Subtitle> get(final long subtitleId) {
    final String _sql = "SELECT * FROM subtitles WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, subtitleId);
    return RxRoom.createSingle(new Callable<Subtitle>() {
      @Override
      public Subtitle call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Only the first row is read; any further rows matching the same id are ignored.
          if(_cursor.moveToFirst()) {
            return __entityCursorConverter_tvVhxApiModelsVideoSubtitleSubtitle(_cursor);
          }
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        } finally {
          _cursor.close();
        }
      }

      // Released on garbage collection rather than after call, so a second subscription to the
      // same Single can still run the bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Subtitle>> listByVideo(final long videoId) {
    final String _sql = "SELECT * FROM subtitles WHERE videoId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, videoId);
    return RxRoom.createSingle(new Callable<List<Subtitle>>() {
      @Override
      public List<Subtitle> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is pre-sized to the row count; a video with no subtitles yields an empty list
          // rather than an error.
          final List<Subtitle> _result = new ArrayList<Subtitle>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_tvVhxApiModelsVideoSubtitleSubtitle(_cursor));
          }
          return _result;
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

  /**
   * Looks up every column index by name on each call, so it works at any cursor position and
   * throws if a column is missing; a null text column reads back as null.
   */
  private Subtitle __entityCursorConverter_tvVhxApiModelsVideoSubtitleSubtitle(Cursor cursor) {
    return new Subtitle(
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "id")),
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "videoId")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "label")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "language")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "url")));
  }

  /**
   * bindString does not accept null, so a null value is bound as SQL NULL.
   */
  private static void __bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }
}
