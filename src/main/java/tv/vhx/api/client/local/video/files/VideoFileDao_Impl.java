/*
 * Backs VideoFileDao with Room. One replacing insert adapter flattens each file into fifteen
 * columns, and two shared delete statements remove either one video's files or all of them. Dates
 * pass through DateTypeConverter and the four links through LinkTypeConverter. The null-aware
 * helpers at the end store absent values as NULL. This class has no read methods, so its rows are
 * only written and removed here.
 */
package tv.vhx.api.client.local.video.files;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import tv.vhx.api.models.DateTypeConverter;
import tv.vhx.api.models.LinkTypeConverter;
import tv.vhx.api.models.video.Size;
import tv.vhx.api.models.video.VideoFile;
import tv.vhx.api.models.video.VideoFileLinks;

/**
 * Stores the files of videos in video_files; the size and the links are flattened into columns.
 */
@SuppressWarnings("unchecked")
public final class VideoFileDao_Impl implements VideoFileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VideoFile> __insertionAdapterOfVideoFile;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByVideo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

  private final LinkTypeConverter __linkTypeConverter = new LinkTypeConverter();

  public VideoFileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoFile = new EntityInsertionAdapter<VideoFile>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a file that conflicts with a stored row on a unique key overwrites that row.
        // Files dropped from a video's list stay stored unless deleteByVideo runs before the save.
        return "INSERT OR REPLACE INTO `video_files` (`id`,`videoId`,`format`,`method`,`quality`,`mimeType`,`createdAt`,`updatedAt`,`codec`,`bytes`,`formatted`,`self`,`video`,`source`,`signature`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoFile value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getVideoId());
        __bindString(stmt, 3, value.getFormat());
        __bindString(stmt, 4, value.getMethod());
        __bindString(stmt, 5, value.getQuality());
        __bindString(stmt, 6, value.getMimeType());
        // toLong returns a boxed Long, so a missing date goes through __bindLong as NULL instead
        // of being unboxed.
        __bindLong(stmt, 7, __dateTypeConverter.toLong(value.getCreatedAt()));
        __bindLong(stmt, 8, __dateTypeConverter.toLong(value.getUpdatedAt()));
        __bindString(stmt, 9, value.getCodec());
        final Size _tmpSize = value.getSize();
        // A null size leaves both bytes and formatted as NULL. A present size always stores bytes
        // as a number, while formatted may still be NULL.
        if (_tmpSize != null) {
          stmt.bindLong(10, _tmpSize.getBytes());
          __bindString(stmt, 11, _tmpSize.getFormatted());
        } else {
          stmt.bindNull(10);
          stmt.bindNull(11);
        }
        final VideoFileLinks _tmpLinks = value.getLinks();
        // A null links object stores all four link columns as NULL. Otherwise each link is
        // converted on its own, and any one of them may still end up NULL through __bindString.
        if (_tmpLinks != null) {
          __bindString(stmt, 12, __linkTypeConverter.toString(_tmpLinks.getSelf()));
          __bindString(stmt, 13, __linkTypeConverter.toString(_tmpLinks.getVideo()));
          __bindString(stmt, 14, __linkTypeConverter.toString(_tmpLinks.getSource()));
          __bindString(stmt, 15, __linkTypeConverter.toString(_tmpLinks.getSignature()));
        } else {
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
        }
      }
    };
    this.__preparedStmtOfDeleteByVideo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM video_files WHERE videoId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM video_files";
        return _query;
      }
    };
  }

  @Override
  public void save(final VideoFile... files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All files go in under one transaction, so a failing row rolls back the whole batch.
      __insertionAdapterOfVideoFile.insert(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByVideo(final long videoId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVideo.acquire();
    // The id is bound before the transaction opens. A video with no stored files deletes zero rows
    // and raises no error.
    _stmt.bindLong(1, videoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement is handed back in finally, even when the delete throws.
      __preparedStmtOfDeleteByVideo.release(_stmt);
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
      // Returned to the pool in finally, so the next deleteAll can reuse the compiled statement.
      __preparedStmtOfDeleteAll.release(_stmt);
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
   * The Long counterpart of __bindString, for values such as converted dates that may be absent.
   */
  private static void __bindLong(SupportSQLiteStatement stmt, int index, Long value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value);
    }
  }
}
