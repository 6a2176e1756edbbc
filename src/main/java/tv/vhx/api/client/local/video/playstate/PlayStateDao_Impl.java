/*
 * Stores and reads per-video playback state in the `play_states` table through Room. The writes
 * (`save`, `delete` and `deleteAll`) run synchronously on the caller's thread, each inside its own
 * transaction. `getByVideo` returns an RxJava `Single` whose query runs only when it is
 * subscribed. The constructor builds the insert adapter and two shared delete statements once, all
 * against the same database, and each delete acquires its statement before the transaction and
 * releases it afterwards.
 */
package tv.vhx.api.client.local.video.playstate;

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

import java.util.concurrent.Callable;

import tv.vhx.api.models.video.playstate.PlayState;

@SuppressWarnings("unchecked")
public final class PlayStateDao_Impl implements PlayStateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PlayState> __insertionAdapterOfPlayState;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PlayStateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a row that conflicts with an existing row replaces it instead of
    // failing, so `save` also updates.
    this.__insertionAdapterOfPlayState = new EntityInsertionAdapter<PlayState>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `play_states` (`videoId`,`timeCodeInSeconds`,`durationInSeconds`,`platform`,`timestamp`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlayState value) {
        // Bind indexes 1 to 5 follow the column order written in the INSERT text; changing one
        // side without the other would store values in the wrong columns.
        stmt.bindLong(1, value.getVideoId());
        stmt.bindLong(2, value.getTimeCodeInSeconds());
        stmt.bindLong(3, value.getDurationInSeconds());
        // Platform is the only nullable value bound here; a null platform is stored as SQL NULL.
        if (value.getPlatform() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPlatform());
        }
        stmt.bindLong(5, value.getTimestamp());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM play_states WHERE videoId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM play_states";
        return _query;
      }
    };
  }

  @Override
  public void save(final PlayState playState) {
    // Throws if called while a suspending transaction is open, so these blocking writes cannot run
    // inside one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlayState.insert(playState);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long videoId) {
    __db.assertNotSuspendingTransaction();
    // `acquire` hands out a shared compiled statement. The `finally` block releases it even when
    // the delete throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A videoId with no matching row deletes zero rows and is not an error.
    _stmt.bindLong(_argIndex, videoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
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
  public Single<PlayState> getByVideo(final long videoId) {
    final String _sql = "SELECT * FROM play_states WHERE videoId = ?";
    // The statement has one argument slot and is bound now, but it executes only on subscription.
    // It is released in `finalize`, when the callable is garbage-collected, so the same `Single`
    // can be subscribed more than once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    return RxRoom.createSingle(new Callable<PlayState>() {
      @Override
      public PlayState call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name rather than position, so `SELECT *` keeps working if the
          // column order changes; a missing column throws.
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
          final int _cursorIndexOfTimeCodeInSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "timeCodeInSeconds");
          final int _cursorIndexOfDurationInSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationInSeconds");
          final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final PlayState _result;
          // Only the first row is read; any further rows for the same videoId are ignored.
          if(_cursor.moveToFirst()) {
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final long _tmpTimeCodeInSeconds;
            _tmpTimeCodeInSeconds = _cursor.getLong(_cursorIndexOfTimeCodeInSeconds);
            final long _tmpDurationInSeconds;
            _tmpDurationInSeconds = _cursor.getLong(_cursorIndexOfDurationInSeconds);
            final String _tmpPlatform;
            _tmpPlatform = _cursor.getString(_cursorIndexOfPlatform);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result = new PlayState(_tmpVideoId,_tmpTimeCodeInSeconds,_tmpDurationInSeconds,_tmpPlatform,_tmpTimestamp);
          } else {
            _result = null;
          }
          // No matching row becomes an `EmptyResultSetException`, delivered as the `Single`'s
          // error, because a `Single` cannot emit null.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed on both the success and the exception paths.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
