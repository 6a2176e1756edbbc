/*
 * Carries out CollectionEmbeddedDao on the Room database passed in. Writes run on the calling
 * thread inside a transaction, while the lookup is deferred into an RxJava Maybe that queries only
 * when subscribed. The insertion adapter and the shared delete statement are built once in the
 * constructor and reused on every call.
 */
package tv.vhx.api.client.local.collection;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Maybe;

import java.util.concurrent.Callable;

import tv.vhx.api.models.collection.CollectionEmbedded;

/**
 * Stores a collection's embedded data (its trailer id) in collection_embedded, one row per
 * collection.
 */
@SuppressWarnings("unchecked")
public final class CollectionEmbeddedDao_Impl implements CollectionEmbeddedDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CollectionEmbedded> __insertionAdapterOfCollectionEmbedded;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CollectionEmbeddedDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCollectionEmbedded = new EntityInsertionAdapter<CollectionEmbedded>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `collection_embedded` (`collectionId`,`trailerId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionEmbedded value) {
        // collectionId is bound as a plain long, while the nullable trailerId is bound as NULL
        // when absent, so a missing trailer reads back as null.
        stmt.bindLong(1, value.getCollectionId());
        if (value.getTrailerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getTrailerId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM collection_embedded";
        return _query;
      }
    };
  }

  @Override
  public void save(final CollectionEmbedded embedded) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCollectionEmbedded.insert(embedded);
      // Marked successful only after the insert returns; if insert throws, endTransaction rolls
      // back and no row is written.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in the finally block after endTransaction,
    // which hands the statement back to SharedSQLiteStatement for reuse.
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
   * Completes without a value when the collection has no row.
   */
  @Override
  public Maybe<CollectionEmbedded> getByCollection(final long collectionId) {
    final String _sql = "SELECT * FROM collection_embedded WHERE collectionId = ?";
    // The query is prepared and bound now but runs only on subscription, and each subscription
    // reruns it with the same id. The statement is released only in the callable's finalize, so it
    // stays held until the callable is garbage collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, collectionId);
    return Maybe.fromCallable(new Callable<CollectionEmbedded>() {
      @Override
      public CollectionEmbedded call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
          final int _cursorIndexOfTrailerId = CursorUtil.getColumnIndexOrThrow(_cursor, "trailerId");
          final CollectionEmbedded _result;
          // Only the first row is read. When there is none, the result is null, and
          // Maybe.fromCallable turns that into an empty completion.
          if(_cursor.moveToFirst()) {
            _result = new CollectionEmbedded();
            _result.setCollectionId(_cursor.getLong(_cursorIndexOfCollectionId));
            _result.setTrailerId(_cursor.isNull(_cursorIndexOfTrailerId) ? null : _cursor.getLong(_cursorIndexOfTrailerId));
          } else {
            _result = null;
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
}
