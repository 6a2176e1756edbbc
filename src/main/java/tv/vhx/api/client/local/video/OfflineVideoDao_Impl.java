/*
 * Stores and reads offline video download records in the offline_videos table, mapping each row to
 * an OfflineVideo across 23 columns. Whole-object writes go through adapters built once in the
 * constructor. Narrow updates reuse shared prepared statements: each is acquired, bound, run in a
 * transaction and released. Reads return RxJava Singles or a Flowable, a LiveData, or a plain int,
 * and each builds OfflineVideo objects from a cursor by column name. One
 * DownloadStatusTypeConverter turns the status into the integer stored in the status column and
 * back, so the literal status numbers in queries are compared against those stored integers.
 */
package tv.vhx.api.client.local.video;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.vhx.api.models.DownloadStatusTypeConverter;
import tv.vhx.api.models.video.OfflineVideo;

/**
 * Every field is final and set in the constructor, so one instance keeps one compiled statement
 * per write shape for as long as it lives. It keeps no per-call state outside the local cursors
 * and statements.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineVideoDao_Impl implements OfflineVideoDao {
  // Database that every adapter, shared statement and query below runs against; transactions are
  // opened and closed on it around each write.
  private final RoomDatabase __db;

  // Binds an OfflineVideo's 23 fields to the insert-or-replace statement that save uses, one
  // placeholder per column in table order.
  private final EntityInsertionAdapter<OfflineVideo> __insertionAdapterOfOfflineVideo;

  // Single converter instance used both when binding status for inserts and updates and when
  // rebuilding status from the integer column in every read. Any change to its mapping changes
  // which rows the literal status filters below match.
  private final DownloadStatusTypeConverter downloadStatusTypeConverter = new DownloadStatusTypeConverter();

  // Deletes one row by primary key; only the video's id takes part, and all other fields of the
  // object passed in are ignored.
  private final EntityDeletionOrUpdateAdapter<OfflineVideo> __deletionAdapterOfOfflineVideo;

  // Rewrites every column of the row whose id matches the object's id; delete(long) and the other
  // narrow updates do not use it.
  private final EntityDeletionOrUpdateAdapter<OfflineVideo> __updateAdapterOfOfflineVideo;

  // Reused single-statement wrappers for the targeted writes; each must be acquired before binding
  // and released afterwards so that later calls can reuse the compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Rewrites only the license-related columns of one row, leaving download progress, path and
  // status untouched.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLicense;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePath;

  // Sets status and byte progress together in one statement, so readers never see a new status
  // paired with old byte counts for that row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDownload;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  // Builds every adapter and shared statement up front from the given database; no SQL is compiled
  // or run here, only the query text and binding logic are set.
  public OfflineVideoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The column list in createQuery and the bind indices below must stay in the same order:
    // placeholder n receives the nth bound value, so inserting a column means shifting every later
    // index.
    this.__insertionAdapterOfOfflineVideo = new EntityInsertionAdapter<OfflineVideo>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means saving a video whose id already exists replaces that row rather than
        // failing, so save works both as insert and as overwrite.
        return "INSERT OR REPLACE INTO `offline_videos` (`id`,`path`,`format`,`quality`,`mimeType`,`videoTitle`,`duration`,`currentBytes`,`totalBytes`,`thumbnailUrl`,`downloadId`,`licenseUrl`,`assetId`,`merchant`,`offlineLicenseId`,`qualitySelfUrl`,`method`,`codec`,`drmExpirationDate`,`parentName`,`downloadOrder`,`reason`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 23 from the object; each nullable reference field gets an explicit
      // bindNull, because a placeholder left unbound from an earlier use of the statement is not
      // cleared here.
      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineVideo value) {
        // The id comes from a primitive getter, so it is always bound as a number and is the key
        // for the replace.
        stmt.bindLong(1, value.getId());
        // Pattern used for every nullable text column: null becomes SQL NULL, otherwise the string
        // is bound; reads later get these values back through getString.
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        if (value.getFormat() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFormat());
        }
        if (value.getQuality() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getQuality());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMimeType());
        }
        if (value.getVideoTitle() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVideoTitle());
        }
        // Duration, current and total byte counts come from primitive getters and are bound
        // directly as integers without a null check.
        stmt.bindLong(7, value.getDuration());
        stmt.bindLong(8, value.getCurrentBytes());
        stmt.bindLong(9, value.getTotalBytes());
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getThumbnailUrl());
        }
        // The downloadId is bound as a plain number, like the byte counts, with no null branch.
        stmt.bindLong(11, value.getDownloadId());
        if (value.getLicenseUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLicenseUrl());
        }
        if (value.getAssetId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getAssetId());
        }
        if (value.getMerchant() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMerchant());
        }
        // The offline license id is a byte array and is stored as a BLOB; reads restore it with
        // getBlob.
        if (value.getOfflineLicenseId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindBlob(15, value.getOfflineLicenseId());
        }
        if (value.getQualitySelfUrl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getQualitySelfUrl());
        }
        if (value.getMethod() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getMethod());
        }
        if (value.getCodec() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getCodec());
        }
        // The DRM expiration value is bound as a raw long, with no unit conversion here.
        stmt.bindLong(19, value.getDrmExpirationDate());
        if (value.getParentName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getParentName());
        }
        // Download order and reason are bound as numbers; downloadOrder is the sort key for the
        // ordered queries and the base for blockingGetNextDownloadOrder.
        stmt.bindLong(21, value.getDownloadOrder());
        stmt.bindLong(22, value.getReason());
        // Status is never bound as-is: the converter turns it into an integer, and that integer is
        // what the WHERE status filters in the queries compare against.
        stmt.bindLong(23, downloadStatusTypeConverter.toInt(value.getStatus()));
      }
    };
    // Delete adapter keyed only on id: an object whose other fields differ from the stored row
    // still removes that row.
    this.__deletionAdapterOfOfflineVideo = new EntityDeletionOrUpdateAdapter<OfflineVideo>(__db) {
      @Override
      public String createQuery() {
        // Backticked table and column names match the other adapters; a video whose id has no row
        // deletes nothing and raises no error.
        return "DELETE FROM `offline_videos` WHERE `id` = ?";
      }

      // Binds only the primary key into the single placeholder.
      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineVideo value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Update adapter covering every column, used by update; the WHERE clause matches on the
    // object's own id.
    this.__updateAdapterOfOfflineVideo = new EntityDeletionOrUpdateAdapter<OfflineVideo>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail this statement and throw, unlike the insert's
        // REPLACE; the id is both set and matched, so it normally rewrites the key to itself.
        return "UPDATE OR ABORT `offline_videos` SET `id` = ?,`path` = ?,`format` = ?,`quality` = ?,`mimeType` = ?,`videoTitle` = ?,`duration` = ?,`currentBytes` = ?,`totalBytes` = ?,`thumbnailUrl` = ?,`downloadId` = ?,`licenseUrl` = ?,`assetId` = ?,`merchant` = ?,`offlineLicenseId` = ?,`qualitySelfUrl` = ?,`method` = ?,`codec` = ?,`drmExpirationDate` = ?,`parentName` = ?,`downloadOrder` = ?,`reason` = ?,`status` = ? WHERE `id` = ?";
      }

      // Same 23 bindings as the insert in the same order, plus a 24th for the WHERE id. Any change
      // to the insert's binding order has to be copied here.
      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineVideo value) {
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        if (value.getFormat() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFormat());
        }
        if (value.getQuality() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getQuality());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMimeType());
        }
        if (value.getVideoTitle() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVideoTitle());
        }
        stmt.bindLong(7, value.getDuration());
        stmt.bindLong(8, value.getCurrentBytes());
        stmt.bindLong(9, value.getTotalBytes());
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getThumbnailUrl());
        }
        stmt.bindLong(11, value.getDownloadId());
        if (value.getLicenseUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLicenseUrl());
        }
        if (value.getAssetId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getAssetId());
        }
        if (value.getMerchant() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMerchant());
        }
        if (value.getOfflineLicenseId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindBlob(15, value.getOfflineLicenseId());
        }
        if (value.getQualitySelfUrl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getQualitySelfUrl());
        }
        if (value.getMethod() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getMethod());
        }
        if (value.getCodec() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getCodec());
        }
        stmt.bindLong(19, value.getDrmExpirationDate());
        if (value.getParentName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getParentName());
        }
        stmt.bindLong(21, value.getDownloadOrder());
        stmt.bindLong(22, value.getReason());
        stmt.bindLong(23, downloadStatusTypeConverter.toInt(value.getStatus()));
        // Placeholder 24 is the WHERE id; binding the same id as placeholder 1 keeps the row's key
        // unchanged. For example, id 42 gives SET id = 42 ... WHERE id = 42.
        stmt.bindLong(24, value.getId());
      }
    };
    // Deletes by a bare id without needing a loaded object; used by delete(long).
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM offline_videos WHERE id = ?";
        return _query;
      }
    };
    // Removes every row in offline_videos with no filter; used by deleteAll.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM offline_videos";
        return _query;
      }
    };
    // Placeholders run licenseUrl, merchant, assetId, offlineLicenseId, drmExpirationDate, then
    // id. This is not the parameter order of updateLicense, which binds each by index to match.
    this.__preparedStmtOfUpdateLicense = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE offline_videos\n"
                + "        SET\n"
                + "        licenseUrl = ?,\n"
                + "        merchant = ?,\n"
                + "        assetId = ?,\n"
                + "        offlineLicenseId = ?,\n"
                + "        drmExpirationDate = ?\n"
                + "        WHERE id = ?\n"
                + "    ";
        return _query;
      }
    };
    // Changes only the stored path of one row; a null path is bound as SQL NULL.
    this.__preparedStmtOfUpdatePath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE offline_videos SET path = ? WHERE id = ?";
        return _query;
      }
    };
    // Placeholders are status, currentBytes, totalBytes, then the row id.
    this.__preparedStmtOfUpdateDownload = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE offline_videos\n"
                + "        SET\n"
                + "        status = ?,\n"
                + "        currentBytes = ?,\n"
                + "        totalBytes = ?\n"
                + "        WHERE id = ?\n"
                + "    ";
        return _query;
      }
    };
    // Changes only the status integer of one row; progress and every other column stay as they
    // are.
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE offline_videos SET status = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts or replaces all given videos in one transaction, so either all rows are written or, if
  // binding or execution throws, none are.
  @Override
  public void save(final OfflineVideo... videos) {
    // Check that this blocking call is not being made from inside a suspending transaction; every
    // write and the blocking reads start with it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the insert-or-replace once per array element, reusing one compiled statement; an
      // empty array writes nothing but still commits.
      __insertionAdapterOfOfflineVideo.insert(videos);
      // Marks success only after every insert returned; if an exception skips this line,
      // endTransaction rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, whether it commits or rolls back, so the database is not left
      // with an open transaction after an exception.
      __db.endTransaction();
    }
  }

  // Removes the row whose id matches video.getId(); the rest of the object is not checked against
  // the stored row.
  @Override
  public void delete(final OfflineVideo video) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the delete for this one object inside the surrounding transaction.
      __deletionAdapterOfOfflineVideo.handle(video);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites every column of each given video's row by id, all inside one transaction. A video
  // whose id has no row changes nothing; a constraint failure aborts and rolls back all of them.
  @Override
  public void update(final OfflineVideo... videos) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple applies the update to each element in array order.
      __updateAdapterOfOfflineVideo.handleMultiple(videos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by primary key using the shared statement; deleting an id that is not stored is not an
  // error and changes no row.
  @Override
  public void delete(final long offlineVideoId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement; it must be paired with release in the
    // finally block or later callers cannot reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // Binding happens before the transaction opens; only execution sits inside it.
    _stmt.bindLong(_argIndex, offlineVideoId);
    // A transaction around a single statement still gives commit or rollback semantics and fits
    // the same pattern as the multi-row writes.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction and inside finally, so the statement is returned even
      // when execution throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Empties offline_videos in one statement and transaction; only the database rows are removed
  // here, and no file at any stored path is touched.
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

  // Updates licenseUrl, merchant, assetId, offlineLicenseId and drmExpirationDate for one id.
  // Arguments are bound by SQL placeholder position, not by parameter order, so the blob goes to
  // index 4 and the expiration to index 5.
  @Override
  public void updateLicense(final long offlineVideoId, final String licenseUrl, final String merchant,
      final String assetId, final long drmExpirationDate, final byte[] offlineLicenseId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLicense.acquire();
    int _argIndex = 1;
    // Each nullable string is bound as NULL when null, which clears that column rather than
    // leaving its old value in place.
    if (licenseUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, licenseUrl);
    }
    _argIndex = 2;
    if (merchant == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, merchant);
    }
    _argIndex = 3;
    if (assetId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, assetId);
    }
    _argIndex = 4;
    // A null license id clears the stored BLOB; otherwise the bytes are written as given.
    if (offlineLicenseId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, offlineLicenseId);
    }
    // Expiration is a primitive long and so always writes a number; there is no way to clear it to
    // NULL through this method.
    _argIndex = 5;
    _stmt.bindLong(_argIndex, drmExpirationDate);
    _argIndex = 6;
    // Index 6 is the WHERE id; an id with no row updates nothing without error.
    _stmt.bindLong(_argIndex, offlineVideoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLicense.release(_stmt);
    }
  }

  // Changes only the path column of one row in its own transaction; the other columns and any
  // pending status are unchanged.
  @Override
  public void updatePath(final long offlineVideoId, final String path) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePath.acquire();
    int _argIndex = 1;
    // A null path is stored as SQL NULL rather than skipped, so passing null clears the previous
    // path.
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, offlineVideoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePath.release(_stmt);
    }
  }

  // Writes status and byte progress for one row at once. Status here is the raw integer stored in
  // the column, not the value the converter works with, so callers must pass the same integer code
  // the converter produces.
  @Override
  public void updateDownload(final long offlineVideoId, final int status, final long currentBytes,
      final long totalBytes) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownload.acquire();
    int _argIndex = 1;
    // Indices 1 to 3 follow the SET order status, currentBytes, totalBytes; index 4 is the row id.
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, currentBytes);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, totalBytes);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, offlineVideoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownload.release(_stmt);
    }
  }

  // Sets only the raw integer status of one row; as with updateDownload, the value skips the
  // converter and must already be the stored integer code.
  @Override
  public void updateStatus(final long offlineVideoId, final int status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, offlineVideoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  // Lazily loads one video by id; nothing runs until subscription, and each subscription reruns
  // the query. A missing id ends the Single with EmptyResultSetException rather than a null value.
  @Override
  public Single<OfflineVideo> get(final long offlineVideoId) {
    final String _sql = "SELECT * FROM offline_videos WHERE id = ?";
    // Acquires a pooled query with one argument slot and binds the id now, so the Single captures
    // a ready statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, offlineVideoId);
    // The callable runs on whatever thread subscribes, so the caller picks the scheduler; the
    // blocking cursor work happens there.
    return RxRoom.createSingle(new Callable<OfflineVideo>() {
      @Override
      public OfflineVideo call() throws Exception {
        // Reads the cursor directly; the statement stays bound and can be queried again by later
        // subscriptions.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the physical column order of SELECT * does not
          // matter, but a renamed or dropped column throws here before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final OfflineVideo _result;
          // Only the first row is used; with id as the match, at most one row is expected.
          if(_cursor.moveToFirst()) {
            _result = new OfflineVideo();
            _result.setId(_cursor.getLong(_cursorIndexOfId));
            _result.setPath(_cursor.getString(_cursorIndexOfPath));
            _result.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _result.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _result.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _result.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _result.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _result.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _result.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _result.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _result.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _result.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _result.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _result.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            // The license id is read back as the raw bytes written by bindBlob.
            _result.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _result.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _result.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _result.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _result.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _result.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _result.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _result.setReason(_cursor.getInt(_cursorIndexOfReason));
            // The stored integer goes back through the converter, mirroring toInt in the insert
            // and update bindings.
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _result.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
          } else {
            _result = null;
          }
          // Turns "no row" into an error carrying the SQL text, so subscribers see onError instead
          // of receiving null.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed in every path, including when the empty-result exception is
          // thrown.
          _cursor.close();
        }
      }

      // The pooled statement is handed back only when the callable is garbage collected, not after
      // each run, which lets repeated subscriptions reuse the same bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Loads every row sorted by downloadOrder ascending; an empty table yields an empty list, not an
  // error. Rows with equal downloadOrder come in no order the query fixes.
  @Override
  public Single<List<OfflineVideo>> all() {
    final String _sql = "SELECT * FROM offline_videos ORDER BY downloadOrder ASC";
    // No arguments are bound, so zero argument slots are acquired.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          // Sizing the list to the cursor's row count avoids regrowth; for example, 3 rows give a
          // list of capacity 3.
          final List<OfflineVideo> _result = new ArrayList<OfflineVideo>(_cursor.getCount());
          // moveToNext from the initial position before the first row visits every row once, in
          // query order.
          while(_cursor.moveToNext()) {
            final OfflineVideo _item;
            _item = new OfflineVideo();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setPath(_cursor.getString(_cursorIndexOfPath));
            _item.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _item.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _item.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _item.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _item.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _item.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _item.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _item.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _item.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _item.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _item.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            _item.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _item.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _item.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _item.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _item.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _item.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _item.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _item.setReason(_cursor.getInt(_cursorIndexOfReason));
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
            _result.add(_item);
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

  // Emits the row for this id now and again whenever offline_videos changes. Tracking is per
  // table, so edits to any other row also trigger a requery and a fresh object.
  @Override
  public Flowable<OfflineVideo> getAsFlowable(final long offlineVideoId) {
    final String _sql = "SELECT * FROM offline_videos WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, offlineVideoId);
    // The table name array lists what invalidates this stream; a write to offline_videos through
    // this database reruns the callable below.
    return RxRoom.createFlowable(__db, false, new String[]{"offline_videos"}, new Callable<OfflineVideo>() {
      @Override
      public OfflineVideo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final OfflineVideo _result;
          if(_cursor.moveToFirst()) {
            _result = new OfflineVideo();
            _result.setId(_cursor.getLong(_cursorIndexOfId));
            _result.setPath(_cursor.getString(_cursorIndexOfPath));
            _result.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _result.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _result.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _result.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _result.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _result.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _result.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _result.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _result.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _result.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _result.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _result.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            _result.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _result.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _result.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _result.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _result.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _result.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _result.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _result.setReason(_cursor.getInt(_cursorIndexOfReason));
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _result.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
          } else {
            // Unlike get, there is no empty-result exception: a missing row makes the callable
            // return null instead of throwing.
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

  // Observable list of all rows in downloadOrder order that requeries when offline_videos is
  // invalidated, delivering a fresh list to active observers.
  @Override
  public LiveData<List<OfflineVideo>> allAsLiveData() {
    final String _sql = "SELECT * FROM offline_videos ORDER BY downloadOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list drives invalidation and false means the query is not wrapped in a
    // transaction; the callable body is the same mapping as all.
    return __db.getInvalidationTracker().createLiveData(new String[]{"offline_videos"}, false, new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<OfflineVideo> _result = new ArrayList<OfflineVideo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OfflineVideo _item;
            _item = new OfflineVideo();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setPath(_cursor.getString(_cursorIndexOfPath));
            _item.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _item.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _item.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _item.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _item.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _item.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _item.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _item.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _item.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _item.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _item.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            _item.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _item.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _item.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _item.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _item.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _item.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _item.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _item.setReason(_cursor.getInt(_cursorIndexOfReason));
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
            _result.add(_item);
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

  // Checks whether a row with this id exists. EXISTS always returns one row holding 0 or 1, so the
  // Single emits false for a missing id rather than failing.
  @Override
  public Single<Boolean> has(final long offlineVideoId) {
    // EXISTS stops at the first match and LIMIT 1 caps the inner scan, so no row data is loaded,
    // only a flag.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM offline_videos WHERE id = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, offlineVideoId);
    return RxRoom.createSingle(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // Column 0 is the EXISTS result; reading it through isNull first keeps a NULL distinct
            // from 0.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            // Any nonzero value counts as true: 1 becomes true, 0 becomes false, and NULL stays
            // null and falls to the check below.
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            _result = null;
          }
          // Reached only if there was no row or the flag was NULL; either way subscribers get an
          // error carrying the SQL.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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

  // Same existence check as has, but true only when the row also has status integer 8; a row with
  // any other status gives false.
  @Override
  public Single<Boolean> hasCompleted(final long offlineVideoId) {
    final String _sql = "\n"
            + "        SELECT EXISTS(SELECT 1 FROM offline_videos \n"
            + "        WHERE id = ? AND status = 8 LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, offlineVideoId);
    return RxRoom.createSingle(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            _result = null;
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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

  // All rows whose stored status integer is 8, with no ORDER BY, so the list order is whatever the
  // database returns.
  @Override
  public Single<List<OfflineVideo>> completedDownloads() {
    final String _sql = "SELECT * FROM offline_videos WHERE status = 8";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<OfflineVideo> _result = new ArrayList<OfflineVideo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OfflineVideo _item;
            _item = new OfflineVideo();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setPath(_cursor.getString(_cursorIndexOfPath));
            _item.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _item.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _item.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _item.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _item.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _item.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _item.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _item.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _item.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _item.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _item.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            _item.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _item.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _item.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _item.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _item.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _item.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _item.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _item.setReason(_cursor.getInt(_cursorIndexOfReason));
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
            _result.add(_item);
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

  // All rows whose status is not 8, unordered. Every write path in this class binds a non-null
  // integer status, so rows it wrote fall into exactly one of this list or completedDownloads.
  @Override
  public Single<List<OfflineVideo>> notCompletedDownloads() {
    final String _sql = "SELECT * FROM offline_videos WHERE status != 8";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<OfflineVideo> _result = new ArrayList<OfflineVideo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OfflineVideo _item;
            _item = new OfflineVideo();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setPath(_cursor.getString(_cursorIndexOfPath));
            _item.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _item.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _item.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _item.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _item.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _item.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _item.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _item.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _item.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _item.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _item.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            _item.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _item.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _item.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _item.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _item.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _item.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _item.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _item.setReason(_cursor.getInt(_cursorIndexOfReason));
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
            _result.add(_item);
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

  // The single row with status 64 that has the lowest downloadOrder; ties have no fixed winner.
  // When no row has status 64, the Single fails with EmptyResultSetException instead of emitting
  // null.
  @Override
  public Single<OfflineVideo> firstWaitingConnectionDownload() {
    final String _sql = "\n"
            + "        SELECT * FROM offline_videos\n"
            + "        WHERE status = 64\n"
            + "        ORDER BY downloadOrder ASC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<OfflineVideo>() {
      @Override
      public OfflineVideo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final OfflineVideo _result;
          if(_cursor.moveToFirst()) {
            _result = new OfflineVideo();
            _result.setId(_cursor.getLong(_cursorIndexOfId));
            _result.setPath(_cursor.getString(_cursorIndexOfPath));
            _result.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _result.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _result.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _result.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _result.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _result.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _result.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _result.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _result.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _result.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _result.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _result.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            _result.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _result.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _result.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _result.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _result.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _result.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _result.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _result.setReason(_cursor.getInt(_cursorIndexOfReason));
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _result.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
          } else {
            _result = null;
          }
          // An empty match is an error here, so callers that treat "nothing waiting" as normal
          // must handle onError.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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

  // The status-0 row with the smallest downloadOrder; ordering by downloadOrder makes rows with
  // lower values come out first. No such row ends the Single with EmptyResultSetException.
  @Override
  public Single<OfflineVideo> firstQueuedDownload() {
    final String _sql = "\n"
            + "        SELECT * FROM offline_videos\n"
            + "        WHERE status = 0\n"
            + "        ORDER BY downloadOrder ASC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<OfflineVideo>() {
      @Override
      public OfflineVideo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final OfflineVideo _result;
          if(_cursor.moveToFirst()) {
            _result = new OfflineVideo();
            _result.setId(_cursor.getLong(_cursorIndexOfId));
            _result.setPath(_cursor.getString(_cursorIndexOfPath));
            _result.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _result.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _result.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _result.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _result.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _result.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _result.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _result.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _result.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _result.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _result.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _result.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            _result.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _result.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _result.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _result.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _result.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _result.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _result.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _result.setReason(_cursor.getInt(_cursorIndexOfReason));
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _result.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
          } else {
            _result = null;
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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

  // All rows with status 2, sorted by downloadOrder; none gives an empty list rather than an
  // error.
  @Override
  public Single<List<OfflineVideo>> getInProgressDownloads() {
    final String _sql = "\n"
            + "        SELECT * FROM offline_videos\n"
            + "        WHERE status = 2\n"
            + "        ORDER BY downloadOrder ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<OfflineVideo> _result = new ArrayList<OfflineVideo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OfflineVideo _item;
            _item = new OfflineVideo();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setPath(_cursor.getString(_cursorIndexOfPath));
            _item.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _item.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _item.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _item.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _item.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _item.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _item.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _item.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _item.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _item.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _item.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            _item.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _item.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _item.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _item.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _item.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _item.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _item.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _item.setReason(_cursor.getInt(_cursorIndexOfReason));
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
            _result.add(_item);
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

  // Rows with a caller-given status integer, sorted by downloadOrder. The argument is compared to
  // the stored column directly, so it must be the converter's integer code, not some other
  // numbering.
  @Override
  public Single<List<OfflineVideo>> getByStatus(final int status) {
    final String _sql = "SELECT * FROM offline_videos WHERE status = ? ORDER BY downloadOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The status is bound as a query argument now, and every later subscription reuses that same
    // value.
    _statement.bindLong(_argIndex, status);
    return RxRoom.createSingle(new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfVideoTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "videoTitle");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCurrentBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "currentBytes");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseUrl");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineLicenseId");
          final int _cursorIndexOfQualitySelfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qualitySelfUrl");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfCodec = CursorUtil.getColumnIndexOrThrow(_cursor, "codec");
          final int _cursorIndexOfDrmExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "drmExpirationDate");
          final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(_cursor, "parentName");
          final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadOrder");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<OfflineVideo> _result = new ArrayList<OfflineVideo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OfflineVideo _item;
            _item = new OfflineVideo();
            _item.setId(_cursor.getLong(_cursorIndexOfId));
            _item.setPath(_cursor.getString(_cursorIndexOfPath));
            _item.setFormat(_cursor.getString(_cursorIndexOfFormat));
            _item.setQuality(_cursor.getString(_cursorIndexOfQuality));
            _item.setMimeType(_cursor.getString(_cursorIndexOfMimeType));
            _item.setVideoTitle(_cursor.getString(_cursorIndexOfVideoTitle));
            _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _item.setCurrentBytes(_cursor.getLong(_cursorIndexOfCurrentBytes));
            _item.setTotalBytes(_cursor.getLong(_cursorIndexOfTotalBytes));
            _item.setThumbnailUrl(_cursor.getString(_cursorIndexOfThumbnailUrl));
            _item.setDownloadId(_cursor.getLong(_cursorIndexOfDownloadId));
            _item.setLicenseUrl(_cursor.getString(_cursorIndexOfLicenseUrl));
            _item.setAssetId(_cursor.getString(_cursorIndexOfAssetId));
            _item.setMerchant(_cursor.getString(_cursorIndexOfMerchant));
            _item.setOfflineLicenseId(_cursor.getBlob(_cursorIndexOfOfflineLicenseId));
            _item.setQualitySelfUrl(_cursor.getString(_cursorIndexOfQualitySelfUrl));
            _item.setMethod(_cursor.getString(_cursorIndexOfMethod));
            _item.setCodec(_cursor.getString(_cursorIndexOfCodec));
            _item.setDrmExpirationDate(_cursor.getLong(_cursorIndexOfDrmExpirationDate));
            _item.setParentName(_cursor.getString(_cursorIndexOfParentName));
            _item.setDownloadOrder(_cursor.getInt(_cursorIndexOfDownloadOrder));
            _item.setReason(_cursor.getInt(_cursorIndexOfReason));
            final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(downloadStatusTypeConverter.toDownloadStatus(_tmp));
            _result.add(_item);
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

  // Runs on the calling thread and returns one more than the highest downloadOrder. For orders 0,
  // 1 and 4 it returns 5, so a new row saved with this value sorts after all existing ones.
  @Override
  public int blockingGetNextDownloadOrder() {
    // An aggregate without GROUP BY returns exactly one row even on an empty table, where MAX and
    // so the sum are NULL; how that NULL reads as an int is decided by the cursor.
    final String _sql = "SELECT MAX(downloadOrder) + 1 FROM offline_videos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Unlike the Rx reads, this blocks immediately, so the same check as the writes applies before
    // the query runs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The 0 fallback covers only a cursor with no row at all, which the aggregate query does not
      // normally produce.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Because the query is not deferred, the statement goes back to the pool right after use
      // instead of waiting for garbage collection.
      _statement.release();
    }
  }

  // Number of rows in offline_videos. COUNT(*) always produces one non-null row, so an empty table
  // emits 0 and the empty-result error path is not reached.
  @Override
  public Single<Integer> count() {
    final String _sql = "SELECT COUNT(*) FROM offline_videos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The read goes through an Integer so a NULL would be detected, but COUNT never yields
          // NULL.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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

  // Blocking count of rows with status 1 or status 2, run on the caller's thread; none gives 0.
  @Override
  public int countRunningDownloads() {
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM offline_videos\n"
            + "        WHERE status = 1\n"
            + "        OR status = 2\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same check as the other blocking calls, done before the cursor is opened; the cursor and
    // statement are both released in the finally block.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
