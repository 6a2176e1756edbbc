/*
 * Backs PurchaseItemDao with Room over the three-column purchase_items table. saveItems writes all
 * items in one replacing batch, and deleteAll empties the table through a shared statement. Both
 * reads bind their id into a pooled query that runs on each subscription to the returned Single,
 * and both build rows through one cursor converter. PurchaseDao.getInfo also reads this table,
 * through a join with offline_videos.
 */
package tv.vhx.api.client.local.purchase;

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

import tv.vhx.api.models.purchase.PurchaseItem;

/**
 * Stores which items came with which purchase in purchase_items.
 */
@SuppressWarnings("unchecked")
public final class PurchaseItemDao_Impl implements PurchaseItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PurchaseItem> __insertionAdapterOfPurchaseItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PurchaseItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurchaseItem = new EntityInsertionAdapter<PurchaseItem>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: an item saved again with a conflicting key overwrites its row, so repeated
        // saves do not fail.
        return "INSERT OR REPLACE INTO `purchase_items` (`purchaseId`,`itemId`,`itemType`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseItem value) {
        stmt.bindLong(1, value.getPurchaseId());
        stmt.bindLong(2, value.getItemId());
        // itemType goes to bindString with no null check, so each item needs a non-null type.
        stmt.bindString(3, value.getItemType());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM purchase_items";
        return _query;
      }
    };
  }

  @Override
  public void saveItems(final PurchaseItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole batch is one transaction, so one failing row rolls back all of them.
      __insertionAdapterOfPurchaseItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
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
      // The shared statement is handed back in finally, even when the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<List<PurchaseItem>> getForPurchase(final long purchaseId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM purchase_items WHERE purchaseId = ?", 1);
    _statement.bindLong(1, purchaseId);
    return RxRoom.createSingle(new Callable<List<PurchaseItem>>() {
      @Override
      public List<PurchaseItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the row count. An unknown purchase gives an empty list, not an
          // error.
          final List<PurchaseItem> _result = new ArrayList<PurchaseItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_tvVhxApiModelsPurchasePurchaseItem(_cursor));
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
   * Fails with EmptyResultSetException when the item came with no purchase.
   */
  @Override
  public Single<PurchaseItem> getForItem(final long itemId) {
    // LIMIT 1: when an item is tied to several purchases only one row comes back, and no ORDER BY
    // fixes which one.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM purchase_items WHERE itemId = ? LIMIT 1", 1);
    _statement.bindLong(1, itemId);
    return RxRoom.createSingle(new Callable<PurchaseItem>() {
      @Override
      public PurchaseItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          if(_cursor.moveToFirst()) {
            return __entityCursorConverter_tvVhxApiModelsPurchasePurchaseItem(_cursor);
          }
          // A Single cannot emit null, so an empty result becomes an EmptyResultSetException error
          // for the subscriber.
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this callable is garbage-collected, so every
        // subscription reuses the same bound id.
        _statement.release();
      }
    });
  }

  private PurchaseItem __entityCursorConverter_tvVhxApiModelsPurchasePurchaseItem(Cursor cursor) {
    // Columns are found by name, so the table's column order does not matter.
    return new PurchaseItem(
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "purchaseId")),
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "itemId")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "itemType")));
  }
}
