/*
 * Backs PurchaseDao with Room against the purchases table, and joins purchase_items to
 * offline_videos for getInfo. Writes go through three entity adapters (insert, update, and delete
 * by id) and three shared statements, and each write runs in its own transaction. The insert and
 * update adapters share __bind, so both fill the fifteen columns in one order. Every Purchase
 * built from a row goes through the one cursor converter at the end. The Single and Flowable reads
 * wrap a pooled RoomSQLiteQuery in a callable, which releases it when finalized. The shared
 * statements all run through __execute, which also returns them to their pool.
 */
package tv.vhx.api.client.local.purchase;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import tv.vhx.api.models.DateTypeConverter;
import tv.vhx.api.models.Thumbnail;
import tv.vhx.api.models.purchase.Purchase;
import tv.vhx.api.models.purchase.PurchaseInfo;

/**
 * Stores purchases in the purchases table (expiresAt in expirationDate, the thumbnail in small ...
 * blurred). getInfo sums up the offline videos that came with a purchase.
 */
@SuppressWarnings("unchecked")
public final class PurchaseDao_Impl implements PurchaseDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Purchase> __insertionAdapterOfPurchase;

  /**
   * Matches by id alone, so no other field of the purchase passed in affects which row goes.
   */
  private final EntityDeletionOrUpdateAdapter<Purchase> __deletionAdapterOfPurchase;

  private final EntityDeletionOrUpdateAdapter<Purchase> __updateAdapterOfPurchase;

  private final SharedSQLiteStatement __preparedStmtOfUpdateExpirationDate;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

  public PurchaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurchase = new EntityInsertionAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: if a new row conflicts with a stored one on a unique key, the insert throws
        // instead of replacing it. Changing an existing purchase goes through update.
        return "INSERT OR ABORT INTO `purchases` (`id`,`name`,`description`,`small`,`medium`,`large`,`source`,`blurred`,`createdAt`,`updatedAt`,`siteId`,`videosUrl`,`videosCount`,`purchaseType`,`expirationDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        // Uses the same binding as the update adapter, so parameters 1 to 15 line up with both
        // column lists.
        __bind(stmt, value);
      }
    };
    this.__deletionAdapterOfPurchase = new EntityDeletionOrUpdateAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `purchases` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfPurchase = new EntityDeletionOrUpdateAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `purchases` SET `id` = ?,`name` = ?,`description` = ?,`small` = ?,`medium` = ?,`large` = ?,`source` = ?,`blurred` = ?,`createdAt` = ?,`updatedAt` = ?,`siteId` = ?,`videosUrl` = ?,`videosCount` = ?,`purchaseType` = ?,`expirationDate` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        __bind(stmt, value);
        // The UPDATE has sixteen parameters: the fifteen column values, then the id again for the
        // WHERE clause. That is why index 16 is bound after __bind fills 1 to 15.
        stmt.bindLong(16, value.getId());
      }
    };
    this.__preparedStmtOfUpdateExpirationDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only the expiration of one purchase and leaves the other columns as they are.
        final String _query = "UPDATE purchases SET expirationDate = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM purchases WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM purchases";
        return _query;
      }
    };
  }

  @Override
  public long save(final Purchase purchase) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the new row's id. If the insert aborts, the exception skips
      // setTransactionSuccessful and the transaction rolls back.
      long _result = __insertionAdapterOfPurchase.insertAndReturnId(purchase);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] save(final Purchase... purchases) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All purchases go in under one transaction. If any insert aborts, none of them are kept. On
      // success the ids come back in argument order.
      long[] _result = __insertionAdapterOfPurchase.insertAndReturnIdsArray(purchases);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows changed: 0 when the purchase is not stored.
   */
  @Override
  public int update(final Purchase purchase) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows the UPDATE changed, which is 0 when no stored row has
      // that id.
      _total += __updateAdapterOfPurchase.handle(purchase);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final Purchase... purchases) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple adds up the rows changed over all purchases. For example, three purchases
      // of which one is not stored give 2.
      _total += __updateAdapterOfPurchase.handleMultiple(purchases);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Purchase purchase) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows is dropped, so deleting a purchase that is not stored does
      // nothing and reports nothing.
      __deletionAdapterOfPurchase.handle(purchase);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateExpirationDate(final long purchaseId, final Date expirationDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateExpirationDate.acquire();
    // When the converter yields null, NULL is bound. A NULL expirationDate never satisfies the
    // less-than test in getExpiredPurchases, so that purchase stops counting as expired.
    final Long _tmp = __dateTypeConverter.toLong(expirationDate);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, _tmp);
    }
    // Parameters are bound in the order of the SQL: the date first, then the id for the WHERE
    // clause.
    _stmt.bindLong(2, purchaseId);
    __execute(__preparedStmtOfUpdateExpirationDate, _stmt);
  }

  @Override
  public void delete(final long purchaseId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    _stmt.bindLong(1, purchaseId);
    __execute(__preparedStmtOfDelete, _stmt);
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // A statement without parameters can be acquired and run at once.
    __execute(__preparedStmtOfDeleteAll, __preparedStmtOfDeleteAll.acquire());
  }

  @Override
  public Single<List<Purchase>> getAll() {
    // Each call takes a fresh pooled query and hands it to __listCallable, which releases it once
    // the callable is finalized.
    return RxRoom.createSingle(__listCallable(RoomSQLiteQuery.acquire("SELECT * FROM purchases", 0)));
  }

  @Override
  public Flowable<List<Purchase>> getAllAsFlowable() {
    // createFlowable re-runs the query and emits the whole list again whenever Room reports a
    // change to the purchases table.
    return RxRoom.createFlowable(__db, false, new String[]{"purchases"}, __listCallable(RoomSQLiteQuery.acquire("SELECT * FROM purchases", 0)));
  }

  /**
   * Rentals whose expiration date (epoch milliseconds) is past; a purchase without one never
   * expires.
   */
  @Override
  public Single<List<Purchase>> getExpiredPurchases() {
    // strftime('%s','now') is the current Unix time in seconds, and times 1000 it is compared with
    // stored milliseconds. For example, with now at 1,000,000 s, an expirationDate of 999,999,000
    // is expired and 1,000,001,000 is not.
    return RxRoom.createSingle(__listCallable(RoomSQLiteQuery.acquire("SELECT * FROM purchases WHERE expirationDate < strftime('%s','now') * 1000", 0)));
  }

  /**
   * Fails with EmptyResultSetException for an unknown id.
   */
  @Override
  public Single<Purchase> get(final long purchaseId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM purchases WHERE id = ?", 1);
    _statement.bindLong(1, purchaseId);
    return RxRoom.createSingle(new Callable<Purchase>() {
      @Override
      public Purchase call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Only the first row of the result is turned into a Purchase.
          if(_cursor.moveToFirst()) {
            return __entityCursorConverter_tvVhxApiModelsPurchasePurchase(_cursor);
          }
          // An empty result becomes an error on the Single, because a Single cannot emit null.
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

  /**
   * The purchase's offline videos: how many, how many completed (status 8), and their bytes.
   */
  @Override
  public Single<PurchaseInfo> getInfo(final long purchaseId) {
    // COUNT skips NULLs. The CASE gives 1 for a matching status and NULL otherwise, so only those
    // rows add to numberOfItemsDownloaded. IFNULL turns the NULL sum over no rows into 0. Because
    // the join is inner, items without a row in offline_videos are not counted. For example, two
    // items of which one has a video with status 8 and 40 of 100 bytes give 1, 1, 40 and 100.
    final String _sql = "SELECT COUNT(o.id) AS numberOfItems, COUNT(CASE WHEN o.status = 8 THEN 1 END) AS numberOfItemsDownloaded, "
        + "IFNULL(SUM(o.currentBytes), 0) AS currentBytes, IFNULL(SUM(o.totalBytes), 0) AS totalBytes "
        + "FROM purchase_items AS i INNER JOIN offline_videos AS o ON o.id = i.itemId WHERE i.purchaseId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, purchaseId);
    return RxRoom.createSingle(new Callable<PurchaseInfo>() {
      @Override
      public PurchaseInfo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An aggregate without GROUP BY always returns exactly one row, even for an unknown
          // purchase, so the result of moveToFirst need not be checked. That row then reads 0, 0,
          // 0, 0.
          _cursor.moveToFirst();
          // Columns are read by position, in the order of the SELECT list: the two counts as ints,
          // the two byte sums as longs.
          return new PurchaseInfo(purchaseId, _cursor.getInt(0), _cursor.getInt(1), _cursor.getLong(2), _cursor.getLong(3));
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
   * Pages over the purchases, newest id first; the pages are invalidated when the table changes.
   */
  @Override
  public DataSource.Factory<Integer, Purchase> getPurchasesDataSource() {
    // This single query is shared by every data source the factory creates, since the factory is
    // the unit the paging library rebuilds from.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM purchases ORDER BY id DESC", 0);
    return new DataSource.Factory<Integer, Purchase>() {
      @Override
      public LimitOffsetDataSource<Purchase> create() {
        // The source reads each page by applying a limit and an offset to this query. The ORDER BY
        // keeps pages in a stable order, and the last argument names the table whose changes
        // invalidate the source.
        return new LimitOffsetDataSource<Purchase>(__db, _statement, false, true, "purchases") {
          @Override
          protected List<Purchase> convertRows(Cursor cursor) {
            // convertRows walks the rows of the current page only, building each one through the
            // shared converter.
            final List<Purchase> _res = new ArrayList<Purchase>(cursor.getCount());
            while(cursor.moveToNext()) {
              _res.add(__entityCursorConverter_tvVhxApiModelsPurchasePurchase(cursor));
            }
            return _res;
          }
        };
      }
    };
  }

  @Override
  public Single<Integer> count() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM purchases", 0);
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // COUNT(*) always returns one row, holding 0 for an empty table, so the result of
          // moveToFirst need not be checked.
          _cursor.moveToFirst();
          return _cursor.getInt(0);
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
   * Callers must acquire the statement and bind it before calling. The update or delete runs in
   * its own transaction, which rolls back if it throws. The statement always goes back to its
   * SharedSQLiteStatement, so the next caller can acquire it.
   */
  private void __execute(SharedSQLiteStatement statement, SupportSQLiteStatement _stmt) {
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      statement.release(_stmt);
    }
  }

  private Callable<List<Purchase>> __listCallable(final RoomSQLiteQuery _statement) {
    return new Callable<List<Purchase>>() {
      @Override
      public List<Purchase> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the row count. An empty table yields an empty list rather than an
          // error, unlike get.
          final List<Purchase> _result = new ArrayList<Purchase>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_tvVhxApiModelsPurchasePurchase(_cursor));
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
    };
  }

  /**
   * Binds the fifteen columns in the order of both the INSERT and the UPDATE column lists. A null
   * thumbnail stores all five image columns as NULL.
   */
  private void __bind(SupportSQLiteStatement stmt, Purchase value) {
    stmt.bindLong(1, value.getId());
    __bindString(stmt, 2, value.getName());
    __bindString(stmt, 3, value.getDescription());
    final Thumbnail _tmpThumbnail = value.getThumbnail();
    __bindString(stmt, 4, _tmpThumbnail == null ? null : _tmpThumbnail.getSmall());
    __bindString(stmt, 5, _tmpThumbnail == null ? null : _tmpThumbnail.getMedium());
    __bindString(stmt, 6, _tmpThumbnail == null ? null : _tmpThumbnail.getLarge());
    __bindString(stmt, 7, _tmpThumbnail == null ? null : _tmpThumbnail.getSource());
    __bindString(stmt, 8, _tmpThumbnail == null ? null : _tmpThumbnail.getBlurred());
    stmt.bindLong(9, __dateTypeConverter.toLong(value.getCreatedAt()));
    stmt.bindLong(10, __dateTypeConverter.toLong(value.getUpdatedAt()));
    __bindString(stmt, 11, value.getSiteId());
    __bindString(stmt, 12, value.getVideosUrl());
    stmt.bindLong(13, value.getVideosCount());
    __bindString(stmt, 14, value.getPurchaseType());
    // A purchase without expiresAt is stored with a NULL expirationDate.
    final Long _tmp = __dateTypeConverter.toLong(value.getExpiresAt());
    if (_tmp == null) {
      stmt.bindNull(15);
    } else {
      stmt.bindLong(15, _tmp);
    }
  }

  /**
   * Maps a null string to SQL NULL, because bindString does not take null.
   */
  private static void __bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Column indexes are looked up by name on each call. The five image columns are resolved first
   * so they can be tested together.
   */
  private Purchase __entityCursorConverter_tvVhxApiModelsPurchasePurchase(Cursor cursor) {
    final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(cursor, "small");
    final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(cursor, "medium");
    final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(cursor, "large");
    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(cursor, "source");
    final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(cursor, "blurred");
    final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(cursor, "expirationDate");
    final Thumbnail _tmpThumbnail;
    // The thumbnail is null only when all five columns are NULL. If any one of them holds a value,
    // the thumbnail is rebuilt with the others as null. So a thumbnail saved with five null fields
    // reads back as a null thumbnail.
    if (cursor.isNull(_cursorIndexOfSmall) && cursor.isNull(_cursorIndexOfMedium) && cursor.isNull(_cursorIndexOfLarge) && cursor.isNull(_cursorIndexOfSource) && cursor.isNull(_cursorIndexOfBlurred)) {
      _tmpThumbnail = null;
    } else {
      _tmpThumbnail = new Thumbnail(cursor.getString(_cursorIndexOfSmall), cursor.getString(_cursorIndexOfMedium), cursor.getString(_cursorIndexOfLarge), cursor.getString(_cursorIndexOfSource), cursor.getString(_cursorIndexOfBlurred));
    }
    // expirationDate is tested for NULL before getLong and passes null to toDate, which mirrors
    // how __bind writes it.
    return new Purchase(
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "id")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "name")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "description")),
        _tmpThumbnail,
        __dateTypeConverter.toDate(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "createdAt"))),
        __dateTypeConverter.toDate(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt"))),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "siteId")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "videosUrl")),
        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "videosCount")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "purchaseType")),
        __dateTypeConverter.toDate(cursor.isNull(_cursorIndexOfExpirationDate) ? null : cursor.getLong(_cursorIndexOfExpirationDate)));
  }
}
