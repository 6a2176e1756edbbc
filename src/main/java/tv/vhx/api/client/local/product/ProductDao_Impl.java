/*
 * Backs ProductDao with Room through three pieces: a replacing insert adapter for save, a shared
 * delete statement for deleteAll, and a cursor read for get. A product is flattened into four
 * columns. Its nested Links keeps only the site link, which LinkTypeConverter turns into a string
 * on write and back into a Link on read. get binds its id at once, but runs the query only when
 * the Single is subscribed, and again on each later subscription.
 */
package tv.vhx.api.client.local.product;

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

import tv.vhx.api.models.Link;
import tv.vhx.api.models.LinkTypeConverter;
import tv.vhx.api.models.Product;

/**
 * Stores products in the products table; the site link is kept as its href in the site column.
 */
@SuppressWarnings("unchecked")
public final class ProductDao_Impl implements ProductDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Product> __insertionAdapterOfProduct;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * One converter instance serves both directions: bind uses it to write and get uses it to read.
   */
  private final LinkTypeConverter __linkTypeConverter = new LinkTypeConverter();

  public ProductDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProduct = new EntityInsertionAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a save that conflicts with a stored row on a unique key overwrites that row
        // instead of failing, which matches the REPLACE strategy declared on save.
        return "INSERT OR REPLACE INTO `products` (`id`,`platform`,`color`,`site`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Product value) {
        stmt.bindLong(1, value.getId());
        // platform may be null and is then stored as NULL. color is a primitive and is always
        // bound as a number.
        if (value.getPlatform() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPlatform());
        }
        stmt.bindLong(3, value.getColor());
        // When links is null, the site column is stored as NULL, and get later rebuilds the
        // product with null links rather than an empty Links.
        final Product.Links _tmpLinks = value.getLinks();
        final String _tmp = _tmpLinks == null ? null : __linkTypeConverter.toString(_tmpLinks.getSite());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM products";
        return _query;
      }
    };
  }

  @Override
  public void save(final Product product) {
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction. endTransaction in the finally block rolls it back
    // unless setTransactionSuccessful was reached, so a throwing insert leaves no row behind.
    __db.beginTransaction();
    try {
      __insertionAdapterOfProduct.insert(product);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // acquire borrows the shared compiled statement. The release in finally hands it back so the
    // next deleteAll can reuse it, even if the delete throws.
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
  public Single<Product> get(final long id) {
    final String _sql = "SELECT * FROM products WHERE id = ?";
    // The query comes from a pool, sized for one bound argument. It is returned to the pool only
    // by finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    return RxRoom.createSingle(new Callable<Product>() {
      @Override
      public Product call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the read does not depend on the table's column order. A
          // column missing from the result makes getColumnIndexOrThrow throw.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfSite = CursorUtil.getColumnIndexOrThrow(_cursor, "site");
          final Product _result;
          // Only the first row of the result is turned into a Product.
          if(_cursor.moveToFirst()) {
            final Product.Links _tmpLinks;
            // A NULL site gives null links, the inverse of what bind writes for null links.
            if (_cursor.isNull(_cursorIndexOfSite)) {
              _tmpLinks = null;
            } else {
              final Link _tmpSite = __linkTypeConverter.toLink(_cursor.getString(_cursorIndexOfSite));
              _tmpLinks = new Product.Links(_tmpSite);
            }
            _result = new Product(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfPlatform), _cursor.getInt(_cursorIndexOfColor), _tmpLinks);
          } else {
            _result = null;
          }
          // A Single cannot emit null, so an empty result becomes an EmptyResultSetException error
          // for the subscriber.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this callable is garbage-collected. Until then
        // the same bound query serves every subscription of the returned Single.
        _statement.release();
      }
    });
  }
}
