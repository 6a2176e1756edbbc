/*
 * Stores `Collection` objects in the SQLite table `collections` through Room and reads them back.
 * The constructor builds three reusable statements: an insert adapter and two deletes. `save`,
 * `delete` and `deleteAll` each run their write inside a database transaction on the calling
 * thread. `get` returns an RxJava `Single` that runs its SELECT only when subscribed. Nested
 * thumbnail, banner, link and additional-image objects are flattened into plain columns on write
 * and rebuilt from them on read. The insert column list, the bind indexes 1 to 46 and the column
 * names read in `get` must stay in step, and the date, type and link converters are shared by both
 * directions.
 */
package tv.vhx.api.client.local.collection;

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

import tv.vhx.api.models.AdditionalImages;
import tv.vhx.api.models.DateTypeConverter;
import tv.vhx.api.models.Link;
import tv.vhx.api.models.LinkTypeConverter;
import tv.vhx.api.models.Thumbnail;
import tv.vhx.api.models.collection.Collection;
import tv.vhx.api.models.collection.CollectionLinks;
import tv.vhx.api.models.collection.CollectionType;

/**
 * Every method reaches SQLite through the one `RoomDatabase` passed to the constructor, and all
 * three statement holders are bound to that same database.
 */
@SuppressWarnings("unchecked")
public final class CollectionDao_Impl implements CollectionDao {
  /**
   * Database used for transactions, for acquiring shared statements and for running the read query
   * in `get`.
   */
  private final RoomDatabase __db;

  /**
   * Turns one `Collection` into the 46 positional parameters of an INSERT OR REPLACE and runs it.
   * It is reused by both `save` overloads.
   */
  private final EntityInsertionAdapter<Collection> __insertionAdapterOfCollection;

  /**
   * Holds one compiled DELETE-by-id statement that `delete` acquires, binds and releases on each
   * call, so the SQL is not recompiled every time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Shared statement for clearing the whole table, acquired and released by `deleteAll` in the
   * same way as the delete-by-id statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Converts the created and updated dates to a nullable `Long` for storage and back to a date on
   * read. A null `Long` is written as SQL NULL.
   */
  private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

  /**
   * Converts a `CollectionType` to the string kept in the `type` column. `fromString` reverses
   * this in `get`.
   */
  private final CollectionType.Converter __converter = new CollectionType.Converter();

  /**
   * Serialises each `Link` to a string for the `self`, `items` and `collectionPage` columns, and
   * parses it back with `toLink` on read.
   */
  private final LinkTypeConverter __linkTypeConverter = new LinkTypeConverter();

  /**
   * Only stores the database and builds the statement holders. No SQL runs here.
   */
  public CollectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter pairs the insert SQL with a `bind` method. Each `?` position in the SQL must
    // match the index used in `bind`.
    this.__insertionAdapterOfCollection = new EntityInsertionAdapter<Collection>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes with an existing unique or primary key replaces that
        // row instead of failing the insert. Column position in this list is the bind index: id is
        // 1, `thumbnailsmall` is 14, `bannersmall` is 19, `self` is 24 and the last 16_14 column
        // is 46.
        return "INSERT OR REPLACE INTO `collections` (`id`,`name`,`description`,`createdAt`,`updatedAt`,`slug`,`hasFreeVideos`,`type`,`itemsCount`,`filesCount`,`videosCount`,`seasonsCount`,`isFeatured`,`thumbnailsmall`,`thumbnailmedium`,`thumbnaillarge`,`thumbnailsource`,`thumbnailblurred`,`bannersmall`,`bannermedium`,`bannerlarge`,`bannersource`,`bannerblurred`,`self`,`items`,`collectionPage`,`additional_aspect_ratio_1_1_small`,`additional_aspect_ratio_1_1_medium`,`additional_aspect_ratio_1_1_large`,`additional_aspect_ratio_1_1_source`,`additional_aspect_ratio_1_1_blurred`,`additional_aspect_ratio_2_3_small`,`additional_aspect_ratio_2_3_medium`,`additional_aspect_ratio_2_3_large`,`additional_aspect_ratio_2_3_source`,`additional_aspect_ratio_2_3_blurred`,`additional_aspect_ratio_16_6_small`,`additional_aspect_ratio_16_6_medium`,`additional_aspect_ratio_16_6_large`,`additional_aspect_ratio_16_6_source`,`additional_aspect_ratio_16_6_blurred`,`additional_aspect_ratio_16_14_small`,`additional_aspect_ratio_16_14_medium`,`additional_aspect_ratio_16_14_large`,`additional_aspect_ratio_16_14_source`,`additional_aspect_ratio_16_14_blurred`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Collection value) {
        // The id is a primitive long, so slot 1 is never NULL.
        stmt.bindLong(1, value.getId());
        // Nullable strings bind NULL when absent. A null passed to `bindString` would throw
        // instead.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        // Dates are stored as the `Long` the converter returns. When it returns null, for example
        // for a missing date, the column gets NULL.
        final Long _tmp = __dateTypeConverter.toLong(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final Long _tmp_1 = __dateTypeConverter.toLong(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        if (value.getSlug() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSlug());
        }
        // Booleans are stored as 1 or 0. `get` maps any non-zero value back to true.
        final int _tmp_2 = value.getHasFreeVideos() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        // The type goes through the shared converter, and a null string from it is written as
        // NULL.
        final String _tmp_3 = __converter.toString(value.getType());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        // The four counts are primitive ints and are bound directly, so they are never NULL.
        stmt.bindLong(9, value.getItemsCount());
        stmt.bindLong(10, value.getFilesCount());
        stmt.bindLong(11, value.getVideosCount());
        stmt.bindLong(12, value.getSeasonsCount());
        final int _tmp_4 = value.isFeatured() ? 1 : 0;
        stmt.bindLong(13, _tmp_4);
        // The thumbnail is flattened into five columns, 14 to 18, in the order small, medium,
        // large, source, blurred. A null thumbnail writes NULL to all five. Because `get` treats
        // five NULLs as "no thumbnail", a non-null `Thumbnail` whose five fields are all null
        // comes back as null.
        final Thumbnail _tmpThumbnail = value.getThumbnail();
        if (_tmpThumbnail != null) {
          if (_tmpThumbnail.getSmall() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpThumbnail.getSmall());
          }
          if (_tmpThumbnail.getMedium() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpThumbnail.getMedium());
          }
          if (_tmpThumbnail.getLarge() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpThumbnail.getLarge());
          }
          if (_tmpThumbnail.getSource() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpThumbnail.getSource());
          }
          if (_tmpThumbnail.getBlurred() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpThumbnail.getBlurred());
          }
        } else {
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
        // The banner uses the same five-column layout as the thumbnail, at slots 19 to 23, with
        // the same all-NULL rule when it is absent.
        final Thumbnail _tmpBanner = value.getBanner();
        if (_tmpBanner != null) {
          if (_tmpBanner.getSmall() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpBanner.getSmall());
          }
          if (_tmpBanner.getMedium() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpBanner.getMedium());
          }
          if (_tmpBanner.getLarge() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpBanner.getLarge());
          }
          if (_tmpBanner.getSource() == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmpBanner.getSource());
          }
          if (_tmpBanner.getBlurred() == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindString(23, _tmpBanner.getBlurred());
          }
        } else {
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
        }
        // The three links take slots 24 to 26. Each is serialised separately by the link
        // converter, so one missing link does not blank the other two.
        final CollectionLinks _tmpLinks = value.getLinks();
        if (_tmpLinks != null) {
          final String _tmp_5 = __linkTypeConverter.toString(_tmpLinks.getSelf());
          if (_tmp_5 == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindString(24, _tmp_5);
          }
          final String _tmp_6 = __linkTypeConverter.toString(_tmpLinks.getItems());
          if (_tmp_6 == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindString(25, _tmp_6);
          }
          final String _tmp_7 = __linkTypeConverter.toString(_tmpLinks.getCollectionPage());
          if (_tmp_7 == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindString(26, _tmp_7);
          }
        } else {
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
        }
        // The additional images fill slots 27 to 46 as four groups of five. The 1by1 group is 27
        // to 31, 2by3 is 32 to 36, 16by6 is 37 to 41 and 16by14 is 42 to 46, and each group keeps
        // the small, medium, large, source, blurred order.
        final AdditionalImages _tmpAdditionalImages = value.getAdditionalImages();
        if (_tmpAdditionalImages != null) {
          // A null ratio inside non-null additional images blanks only its own five slots.
          final Thumbnail _tmpAspectRatio1by1 = _tmpAdditionalImages.getAspectRatio1by1();
          if (_tmpAspectRatio1by1 != null) {
            if (_tmpAspectRatio1by1.getSmall() == null) {
              stmt.bindNull(27);
            } else {
              stmt.bindString(27, _tmpAspectRatio1by1.getSmall());
            }
            if (_tmpAspectRatio1by1.getMedium() == null) {
              stmt.bindNull(28);
            } else {
              stmt.bindString(28, _tmpAspectRatio1by1.getMedium());
            }
            if (_tmpAspectRatio1by1.getLarge() == null) {
              stmt.bindNull(29);
            } else {
              stmt.bindString(29, _tmpAspectRatio1by1.getLarge());
            }
            if (_tmpAspectRatio1by1.getSource() == null) {
              stmt.bindNull(30);
            } else {
              stmt.bindString(30, _tmpAspectRatio1by1.getSource());
            }
            if (_tmpAspectRatio1by1.getBlurred() == null) {
              stmt.bindNull(31);
            } else {
              stmt.bindString(31, _tmpAspectRatio1by1.getBlurred());
            }
          } else {
            stmt.bindNull(27);
            stmt.bindNull(28);
            stmt.bindNull(29);
            stmt.bindNull(30);
            stmt.bindNull(31);
          }
          // The 2by3 group starts at slot 32, five after the 1by1 group's first slot of 27.
          final Thumbnail _tmpAspectRatio2by3 = _tmpAdditionalImages.getAspectRatio2by3();
          if (_tmpAspectRatio2by3 != null) {
            if (_tmpAspectRatio2by3.getSmall() == null) {
              stmt.bindNull(32);
            } else {
              stmt.bindString(32, _tmpAspectRatio2by3.getSmall());
            }
            if (_tmpAspectRatio2by3.getMedium() == null) {
              stmt.bindNull(33);
            } else {
              stmt.bindString(33, _tmpAspectRatio2by3.getMedium());
            }
            if (_tmpAspectRatio2by3.getLarge() == null) {
              stmt.bindNull(34);
            } else {
              stmt.bindString(34, _tmpAspectRatio2by3.getLarge());
            }
            if (_tmpAspectRatio2by3.getSource() == null) {
              stmt.bindNull(35);
            } else {
              stmt.bindString(35, _tmpAspectRatio2by3.getSource());
            }
            if (_tmpAspectRatio2by3.getBlurred() == null) {
              stmt.bindNull(36);
            } else {
              stmt.bindString(36, _tmpAspectRatio2by3.getBlurred());
            }
          } else {
            stmt.bindNull(32);
            stmt.bindNull(33);
            stmt.bindNull(34);
            stmt.bindNull(35);
            stmt.bindNull(36);
          }
          // The 16by6 group occupies slots 37 to 41.
          final Thumbnail _tmpAspectRatio16by6 = _tmpAdditionalImages.getAspectRatio16by6();
          if (_tmpAspectRatio16by6 != null) {
            if (_tmpAspectRatio16by6.getSmall() == null) {
              stmt.bindNull(37);
            } else {
              stmt.bindString(37, _tmpAspectRatio16by6.getSmall());
            }
            if (_tmpAspectRatio16by6.getMedium() == null) {
              stmt.bindNull(38);
            } else {
              stmt.bindString(38, _tmpAspectRatio16by6.getMedium());
            }
            if (_tmpAspectRatio16by6.getLarge() == null) {
              stmt.bindNull(39);
            } else {
              stmt.bindString(39, _tmpAspectRatio16by6.getLarge());
            }
            if (_tmpAspectRatio16by6.getSource() == null) {
              stmt.bindNull(40);
            } else {
              stmt.bindString(40, _tmpAspectRatio16by6.getSource());
            }
            if (_tmpAspectRatio16by6.getBlurred() == null) {
              stmt.bindNull(41);
            } else {
              stmt.bindString(41, _tmpAspectRatio16by6.getBlurred());
            }
          } else {
            stmt.bindNull(37);
            stmt.bindNull(38);
            stmt.bindNull(39);
            stmt.bindNull(40);
            stmt.bindNull(41);
          }
          // The 16by14 group occupies the last five slots, 42 to 46.
          final Thumbnail _tmpAspectRatio16by14 = _tmpAdditionalImages.getAspectRatio16by14();
          if (_tmpAspectRatio16by14 != null) {
            if (_tmpAspectRatio16by14.getSmall() == null) {
              stmt.bindNull(42);
            } else {
              stmt.bindString(42, _tmpAspectRatio16by14.getSmall());
            }
            if (_tmpAspectRatio16by14.getMedium() == null) {
              stmt.bindNull(43);
            } else {
              stmt.bindString(43, _tmpAspectRatio16by14.getMedium());
            }
            if (_tmpAspectRatio16by14.getLarge() == null) {
              stmt.bindNull(44);
            } else {
              stmt.bindString(44, _tmpAspectRatio16by14.getLarge());
            }
            if (_tmpAspectRatio16by14.getSource() == null) {
              stmt.bindNull(45);
            } else {
              stmt.bindString(45, _tmpAspectRatio16by14.getSource());
            }
            if (_tmpAspectRatio16by14.getBlurred() == null) {
              stmt.bindNull(46);
            } else {
              stmt.bindString(46, _tmpAspectRatio16by14.getBlurred());
            }
          } else {
            stmt.bindNull(42);
            stmt.bindNull(43);
            stmt.bindNull(44);
            stmt.bindNull(45);
            stmt.bindNull(46);
          }
        } else {
          // With no additional images at all, all twenty slots from 27 to 46 are set to NULL.
          stmt.bindNull(27);
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
          stmt.bindNull(32);
          stmt.bindNull(33);
          stmt.bindNull(34);
          stmt.bindNull(35);
          stmt.bindNull(36);
          stmt.bindNull(37);
          stmt.bindNull(38);
          stmt.bindNull(39);
          stmt.bindNull(40);
          stmt.bindNull(41);
          stmt.bindNull(42);
          stmt.bindNull(43);
          stmt.bindNull(44);
          stmt.bindNull(45);
          stmt.bindNull(46);
        }
      }
    };
    // Deletes at most the rows whose id equals the bound value. Its single `?` is bound in
    // `delete`.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM collections WHERE id = ?";
        return _query;
      }
    };
    // Has no parameters and removes every row in `collections`.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM collections";
        return _query;
      }
    };
  }

  @Override
  public void save(final Collection collection) {
    // Room throws here if the call is made inside a coroutine-based transaction, because this
    // method blocks the calling thread.
    __db.assertNotSuspendingTransaction();
    // `setTransactionSuccessful` is called only after the insert returns. If the insert throws,
    // `endTransaction` in the finally block rolls back instead of committing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCollection.insert(collection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All the given collections are inserted in one transaction, so a failure on any one of them
   * rolls back the whole batch. An empty array commits a transaction that changes nothing.
   */
  @Override
  public void save(final Collection... collections) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCollection.insert(collections);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the row with this id. An id with no row deletes nothing and raises no error.
   */
  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    // `acquire` hands back the shared compiled statement, and the id is bound before the
    // transaction opens.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // The number of deleted rows that this call returns is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, in the finally block, so it goes
      // back to the holder even when the delete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Empties the table inside one transaction. The acquire, execute and release order is the same
   * as in `delete`.
   */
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

  /**
   * Looks up one collection by id. The query is built and bound when `get` is called, but it only
   * runs when the returned `Single` is subscribed, and it runs again on each subscription.
   */
  @Override
  public Single<Collection> get(final long id) {
    final String _sql = "SELECT * FROM collections WHERE id = ?";
    // The second argument reserves one bind slot for the id placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return RxRoom.createSingle(new Callable<Collection>() {
      @Override
      public Collection call() throws Exception {
        // Runs the SELECT against the database. The cursor it returns must be closed, which the
        // finally block below does.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name because `SELECT *` fixes no order. A missing
          // column throws at once instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfHasFreeVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFreeVideos");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfItemsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsCount");
          final int _cursorIndexOfFilesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filesCount");
          final int _cursorIndexOfVideosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "videosCount");
          final int _cursorIndexOfSeasonsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonsCount");
          final int _cursorIndexOfIsFeatured = CursorUtil.getColumnIndexOrThrow(_cursor, "isFeatured");
          // Suffixes on these index names mark the group: none is the thumbnail, 1 the banner, 2
          // the 1by1 images, 3 the 2by3 images, 4 the 16by6 images and 5 the 16by14 images.
          final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailsmall");
          final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailmedium");
          final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnaillarge");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailsource");
          final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailblurred");
          final int _cursorIndexOfSmall1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannersmall");
          final int _cursorIndexOfMedium1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannermedium");
          final int _cursorIndexOfLarge1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannerlarge");
          final int _cursorIndexOfSource1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannersource");
          final int _cursorIndexOfBlurred1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannerblurred");
          final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "self");
          final int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
          final int _cursorIndexOfCollectionPage = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionPage");
          final int _cursorIndexOfSmall2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
          final int _cursorIndexOfMedium2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
          final int _cursorIndexOfLarge2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
          final int _cursorIndexOfSource2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
          final int _cursorIndexOfBlurred2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
          final int _cursorIndexOfSmall3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
          final int _cursorIndexOfMedium3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
          final int _cursorIndexOfLarge3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
          final int _cursorIndexOfSource3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
          final int _cursorIndexOfBlurred3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
          final int _cursorIndexOfSmall4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
          final int _cursorIndexOfMedium4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
          final int _cursorIndexOfLarge4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
          final int _cursorIndexOfSource4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
          final int _cursorIndexOfBlurred4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
          final int _cursorIndexOfSmall5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
          final int _cursorIndexOfMedium5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
          final int _cursorIndexOfLarge5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
          final int _cursorIndexOfSource5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
          final int _cursorIndexOfBlurred5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
          final Collection _result;
          // Only the first row is read, and any further rows are ignored. With no row the result
          // stays null and becomes an error below.
          if(_cursor.moveToFirst()) {
            final Thumbnail _tmpThumbnail;
            // A nested object is rebuilt only if at least one of its columns is non-NULL. For
            // example, with only `thumbnailmedium` set to "m", the result is `Thumbnail(null, "m",
            // null, null, null)`, and with all five NULL the thumbnail is null.
            if (!(_cursor.isNull(_cursorIndexOfSmall)
                && _cursor.isNull(_cursorIndexOfMedium)
                && _cursor.isNull(_cursorIndexOfLarge)
                && _cursor.isNull(_cursorIndexOfSource)
                && _cursor.isNull(_cursorIndexOfBlurred))) {
              final String _tmpSmall;
              _tmpSmall = _cursor.getString(_cursorIndexOfSmall);
              final String _tmpMedium;
              _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
              final String _tmpLarge;
              _tmpLarge = _cursor.getString(_cursorIndexOfLarge);
              final String _tmpSource;
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
              final String _tmpBlurred;
              _tmpBlurred = _cursor.getString(_cursorIndexOfBlurred);
              _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
            }  else  {
              _tmpThumbnail = null;
            }
            final Thumbnail _tmpBanner;
            // The banner follows the same rule over its five banner columns.
            if (!(_cursor.isNull(_cursorIndexOfSmall1)
                && _cursor.isNull(_cursorIndexOfMedium1)
                && _cursor.isNull(_cursorIndexOfLarge1)
                && _cursor.isNull(_cursorIndexOfSource1)
                && _cursor.isNull(_cursorIndexOfBlurred1))) {
              final String _tmpSmall_1;
              _tmpSmall_1 = _cursor.getString(_cursorIndexOfSmall1);
              final String _tmpMedium_1;
              _tmpMedium_1 = _cursor.getString(_cursorIndexOfMedium1);
              final String _tmpLarge_1;
              _tmpLarge_1 = _cursor.getString(_cursorIndexOfLarge1);
              final String _tmpSource_1;
              _tmpSource_1 = _cursor.getString(_cursorIndexOfSource1);
              final String _tmpBlurred_1;
              _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBlurred1);
              _tmpBanner = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
            }  else  {
              _tmpBanner = null;
            }
            final CollectionLinks _tmpLinks;
            // The links object exists if any of the three link columns is non-NULL. Each stored
            // string, NULL included, is passed through `toLink`.
            if (!(_cursor.isNull(_cursorIndexOfSelf)
                && _cursor.isNull(_cursorIndexOfItems)
                && _cursor.isNull(_cursorIndexOfCollectionPage))) {
              final Link _tmpSelf;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfSelf);
              _tmpSelf = __linkTypeConverter.toLink(_tmp);
              final Link _tmpItems;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfItems);
              _tmpItems = __linkTypeConverter.toLink(_tmp_1);
              final Link _tmpCollectionPage;
              final String _tmp_2;
              _tmp_2 = _cursor.getString(_cursorIndexOfCollectionPage);
              _tmpCollectionPage = __linkTypeConverter.toLink(_tmp_2);
              _tmpLinks = new CollectionLinks(_tmpSelf,_tmpItems,_tmpCollectionPage);
            }  else  {
              _tmpLinks = null;
            }
            final AdditionalImages _tmpAdditionalImages;
            // The outer check spans all twenty additional-image columns. If all are NULL, the
            // additional images are null. Otherwise each ratio group is tested again on its own,
            // so only `additional_aspect_ratio_2_3_small` being set gives `AdditionalImages(null,
            // Thumbnail(small, null, null, null, null), null, null)`.
            if (!(_cursor.isNull(_cursorIndexOfSmall2)
                && _cursor.isNull(_cursorIndexOfMedium2)
                && _cursor.isNull(_cursorIndexOfLarge2)
                && _cursor.isNull(_cursorIndexOfSource2)
                && _cursor.isNull(_cursorIndexOfBlurred2)
                && _cursor.isNull(_cursorIndexOfSmall3)
                && _cursor.isNull(_cursorIndexOfMedium3)
                && _cursor.isNull(_cursorIndexOfLarge3)
                && _cursor.isNull(_cursorIndexOfSource3)
                && _cursor.isNull(_cursorIndexOfBlurred3)
                && _cursor.isNull(_cursorIndexOfSmall4)
                && _cursor.isNull(_cursorIndexOfMedium4)
                && _cursor.isNull(_cursorIndexOfLarge4)
                && _cursor.isNull(_cursorIndexOfSource4)
                && _cursor.isNull(_cursorIndexOfBlurred4)
                && _cursor.isNull(_cursorIndexOfSmall5)
                && _cursor.isNull(_cursorIndexOfMedium5)
                && _cursor.isNull(_cursorIndexOfLarge5)
                && _cursor.isNull(_cursorIndexOfSource5)
                && _cursor.isNull(_cursorIndexOfBlurred5))) {
              final Thumbnail _tmpAspectRatio1by1;
              if (!(_cursor.isNull(_cursorIndexOfSmall2)
                  && _cursor.isNull(_cursorIndexOfMedium2)
                  && _cursor.isNull(_cursorIndexOfLarge2)
                  && _cursor.isNull(_cursorIndexOfSource2)
                  && _cursor.isNull(_cursorIndexOfBlurred2))) {
                final String _tmpSmall_2;
                _tmpSmall_2 = _cursor.getString(_cursorIndexOfSmall2);
                final String _tmpMedium_2;
                _tmpMedium_2 = _cursor.getString(_cursorIndexOfMedium2);
                final String _tmpLarge_2;
                _tmpLarge_2 = _cursor.getString(_cursorIndexOfLarge2);
                final String _tmpSource_2;
                _tmpSource_2 = _cursor.getString(_cursorIndexOfSource2);
                final String _tmpBlurred_2;
                _tmpBlurred_2 = _cursor.getString(_cursorIndexOfBlurred2);
                _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
              }  else  {
                _tmpAspectRatio1by1 = null;
              }
              final Thumbnail _tmpAspectRatio2by3;
              if (!(_cursor.isNull(_cursorIndexOfSmall3)
                  && _cursor.isNull(_cursorIndexOfMedium3)
                  && _cursor.isNull(_cursorIndexOfLarge3)
                  && _cursor.isNull(_cursorIndexOfSource3)
                  && _cursor.isNull(_cursorIndexOfBlurred3))) {
                final String _tmpSmall_3;
                _tmpSmall_3 = _cursor.getString(_cursorIndexOfSmall3);
                final String _tmpMedium_3;
                _tmpMedium_3 = _cursor.getString(_cursorIndexOfMedium3);
                final String _tmpLarge_3;
                _tmpLarge_3 = _cursor.getString(_cursorIndexOfLarge3);
                final String _tmpSource_3;
                _tmpSource_3 = _cursor.getString(_cursorIndexOfSource3);
                final String _tmpBlurred_3;
                _tmpBlurred_3 = _cursor.getString(_cursorIndexOfBlurred3);
                _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
              }  else  {
                _tmpAspectRatio2by3 = null;
              }
              final Thumbnail _tmpAspectRatio16by6;
              if (!(_cursor.isNull(_cursorIndexOfSmall4)
                  && _cursor.isNull(_cursorIndexOfMedium4)
                  && _cursor.isNull(_cursorIndexOfLarge4)
                  && _cursor.isNull(_cursorIndexOfSource4)
                  && _cursor.isNull(_cursorIndexOfBlurred4))) {
                final String _tmpSmall_4;
                _tmpSmall_4 = _cursor.getString(_cursorIndexOfSmall4);
                final String _tmpMedium_4;
                _tmpMedium_4 = _cursor.getString(_cursorIndexOfMedium4);
                final String _tmpLarge_4;
                _tmpLarge_4 = _cursor.getString(_cursorIndexOfLarge4);
                final String _tmpSource_4;
                _tmpSource_4 = _cursor.getString(_cursorIndexOfSource4);
                final String _tmpBlurred_4;
                _tmpBlurred_4 = _cursor.getString(_cursorIndexOfBlurred4);
                _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
              }  else  {
                _tmpAspectRatio16by6 = null;
              }
              final Thumbnail _tmpAspectRatio16by14;
              if (!(_cursor.isNull(_cursorIndexOfSmall5)
                  && _cursor.isNull(_cursorIndexOfMedium5)
                  && _cursor.isNull(_cursorIndexOfLarge5)
                  && _cursor.isNull(_cursorIndexOfSource5)
                  && _cursor.isNull(_cursorIndexOfBlurred5))) {
                final String _tmpSmall_5;
                _tmpSmall_5 = _cursor.getString(_cursorIndexOfSmall5);
                final String _tmpMedium_5;
                _tmpMedium_5 = _cursor.getString(_cursorIndexOfMedium5);
                final String _tmpLarge_5;
                _tmpLarge_5 = _cursor.getString(_cursorIndexOfLarge5);
                final String _tmpSource_5;
                _tmpSource_5 = _cursor.getString(_cursorIndexOfSource5);
                final String _tmpBlurred_5;
                _tmpBlurred_5 = _cursor.getString(_cursorIndexOfBlurred5);
                _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_5,_tmpMedium_5,_tmpLarge_5,_tmpSource_5,_tmpBlurred_5);
              }  else  {
                _tmpAspectRatio16by14 = null;
              }
              // Constructor argument order is 1by1, 2by3, 16by6, 16by14, matching the getter order
              // used in `bind`.
              _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
            }  else  {
              _tmpAdditionalImages = null;
            }
            // The result is built with the no-argument constructor and then filled through
            // setters. The nested objects were assembled first, above.
            _result = new Collection();
            _result.setId(_cursor.getLong(_cursorIndexOfId));
            _result.setName(_cursor.getString(_cursorIndexOfName));
            _result.setDescription(_cursor.getString(_cursorIndexOfDescription));
            final Long _tmp_3;
            // NULL is checked before reading, because `getLong` on a NULL column would give 0 and
            // the date would not come back as null.
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _result.setCreatedAt(__dateTypeConverter.toDate(_tmp_3));
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _result.setUpdatedAt(__dateTypeConverter.toDate(_tmp_4));
            _result.setSlug(_cursor.getString(_cursorIndexOfSlug));
            final boolean _tmpHasFreeVideos;
            // Any non-zero stored value reads as true, matching the 1 or 0 written by `bind`.
            _tmpHasFreeVideos = _cursor.getInt(_cursorIndexOfHasFreeVideos) != 0;
            _result.setHasFreeVideos(_tmpHasFreeVideos);
            final CollectionType _tmpType;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfType);
            // The stored string, possibly null, goes back through the same type converter that
            // wrote it.
            _tmpType = __converter.fromString(_tmp_5);
            _result.setType(_tmpType);
            final int _tmpItemsCount;
            // Counts are read with `getInt` without a NULL check, so a NULL count reads as 0.
            _tmpItemsCount = _cursor.getInt(_cursorIndexOfItemsCount);
            _result.setItemsCount(_tmpItemsCount);
            final int _tmpFilesCount;
            _tmpFilesCount = _cursor.getInt(_cursorIndexOfFilesCount);
            _result.setFilesCount(_tmpFilesCount);
            final int _tmpVideosCount;
            _tmpVideosCount = _cursor.getInt(_cursorIndexOfVideosCount);
            _result.setVideosCount(_tmpVideosCount);
            final int _tmpSeasonsCount;
            _tmpSeasonsCount = _cursor.getInt(_cursorIndexOfSeasonsCount);
            _result.setSeasonsCount(_tmpSeasonsCount);
            final boolean _tmpIsFeatured;
            _tmpIsFeatured = _cursor.getInt(_cursorIndexOfIsFeatured) != 0;
            _result.setFeatured(_tmpIsFeatured);
            _result.setThumbnail(_tmpThumbnail);
            _result.setBanner(_tmpBanner);
            _result.setLinks(_tmpLinks);
            _result.setAdditionalImages(_tmpAdditionalImages);
          } else {
            _result = null;
          }
          // A missing row becomes an `EmptyResultSetException` carrying the SQL text. Subscribers
          // then receive an error rather than a null value, which a `Single` cannot emit.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed whether the row was built, missing, or the read threw.
          _cursor.close();
        }
      }

      // The bound query is handed back to Room's pool only when this callable is
      // garbage-collected. Until then every subscription reuses the same bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
