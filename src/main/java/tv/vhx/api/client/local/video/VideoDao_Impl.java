/*
 * Saves Video objects into a SQLite table named videos through Room, and reads one back by id.
 * Each nested part of a Video is flattened into 57 flat columns: the thumbnail, links, duration,
 * DRM data, metadata and four extra thumbnail sets. Writes go through one insertion adapter whose
 * bind method maps every field to a fixed parameter position. The read in get rebuilds the same
 * nested objects from those columns, looked up by name. Both directions share one
 * DateTypeConverter and one LinkTypeConverter, so dates and links are stored in whatever form
 * those converters produce. save, delete and deleteAll block and run inside a transaction, while
 * get returns an RxJava Single whose query runs only when it is subscribed.
 */
package tv.vhx.api.client.local.video;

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

import java.util.Date;
import java.util.concurrent.Callable;

import tv.vhx.api.models.AdditionalImages;
import tv.vhx.api.models.DateTypeConverter;
import tv.vhx.api.models.Link;
import tv.vhx.api.models.LinkTypeConverter;
import tv.vhx.api.models.Thumbnail;
import tv.vhx.api.models.video.DrmInfo;
import tv.vhx.api.models.video.Duration;
import tv.vhx.api.models.video.Metadata;
import tv.vhx.api.models.video.Video;
import tv.vhx.api.models.video.VideoLinks;
import tv.vhx.api.models.video.Widevine;
import tv.vhx.api.models.video.WidevineLinks;

/**
 * Every method works through __db. The three statement holders are created once in the constructor
 * and reused by every later call on this instance.
 */
public final class VideoDao_Impl implements VideoDao {
  /**
   * Database that every operation runs against. It supplies the transactions used by the write
   * methods and the connection that DBUtil.query reads from in get.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement built below. Its bind method must fill all 57
   * placeholders for each Video, in the same order as the column list, or values land in the wrong
   * columns.
   */
  private final EntityInsertionAdapter<Video> __insertionAdapterOfVideo;

  /**
   * Reusable single-row delete. acquire hands out the compiled statement and release gives it
   * back, so every use must pair the two, as delete does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Reusable statement that empties the whole table. Only deleteAll uses it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Shared by bind and get, so a Date written through toLong is read back through toDate of this
   * same converter instance.
   */
  private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

  /**
   * Turns each Link into one string column on write and back into a Link on read. bind and get
   * both go through this one instance.
   */
  private final LinkTypeConverter __linkTypeConverter = new LinkTypeConverter();

  /**
   * Each statement holder is tied to the given database here. Its SQL comes from createQuery when
   * a statement is needed, not when the holder is built.
   */
  public VideoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter owns both the SQL text and the mapping from a Video to its parameters. A column
    // added to the table therefore needs a matching change in createQuery, in bind and in the
    // column lookups of get.
    this.__insertionAdapterOfVideo = new EntityInsertionAdapter<Video>(__db) {
      @Override
      public String createQuery() {
        // SQLite's INSERT OR REPLACE deletes any existing row that the new one conflicts with on a
        // uniqueness constraint and then inserts, so saving a Video again overwrites it instead of
        // failing. The 57 placeholders map one-to-one onto this column list: bind's index n always
        // fills the n-th column named here, e.g. index 21 is video_linkscomments and index 57 is
        // additional_aspect_ratio_16_14_blurred.
        return "INSERT OR REPLACE INTO `videos` (`id`,`name`,`description`,`createdAt`,`updatedAt`,`title`,`status`,`uri`,`isDrmEnabled`,`isFree`,`shortDescription`,`isCommentingEnabled`,`isLiveStream`,`liveStatus`,`scheduledAt`,`small`,`medium`,`large`,`source`,`blurred`,`video_linkscomments`,`video_linksfiles`,`video_linksself`,`video_linkssite`,`video_linksvideoPage`,`video_linksadvertising`,`seconds`,`formatted`,`merchant`,`assetId`,`href`,`metadata_seasonName`,`metadata_seriesName`,`metadata_seasonNumber`,`metadata_episodeNumber`,`metadata_playlistName`,`metadata_movieName`,`additional_aspect_ratio_1_1_small`,`additional_aspect_ratio_1_1_medium`,`additional_aspect_ratio_1_1_large`,`additional_aspect_ratio_1_1_source`,`additional_aspect_ratio_1_1_blurred`,`additional_aspect_ratio_2_3_small`,`additional_aspect_ratio_2_3_medium`,`additional_aspect_ratio_2_3_large`,`additional_aspect_ratio_2_3_source`,`additional_aspect_ratio_2_3_blurred`,`additional_aspect_ratio_16_6_small`,`additional_aspect_ratio_16_6_medium`,`additional_aspect_ratio_16_6_large`,`additional_aspect_ratio_16_6_source`,`additional_aspect_ratio_16_6_blurred`,`additional_aspect_ratio_16_14_small`,`additional_aspect_ratio_16_14_medium`,`additional_aspect_ratio_16_14_large`,`additional_aspect_ratio_16_14_source`,`additional_aspect_ratio_16_14_blurred`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Called once per Video being inserted. Every one of the 57 indexes is bound on every path
      // through the method, so no parameter keeps a value left over from the previous Video.
      @Override
      public void bind(SupportSQLiteStatement stmt, Video value) {
        // id is read as a primitive long and always bound, so column 1 never receives NULL from
        // this method.
        stmt.bindLong(1, value.getId());
        // Each nullable string follows the same pattern: a null field binds SQL NULL, and any
        // other value is bound as text.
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
        // Dates go through __dateTypeConverter first. Only a null Long from the converter leads to
        // NULL, so how a null Date is stored is decided by that converter, not here.
        final Long _tmp;
        _tmp = __dateTypeConverter.toLong(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // updatedAt uses the same converter and null rule as createdAt, at index 5.
        final Long _tmp_1;
        _tmp_1 = __dateTypeConverter.toLong(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        if (value.getTitle() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTitle());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStatus());
        }
        if (value.getUri() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUri());
        }
        // Booleans are stored as 1 for true and 0 for false. get reads them back with != 0, so any
        // non-zero value in such a column would read as true.
        final int _tmp_2;
        _tmp_2 = value.isDrmEnabled() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isFree() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        if (value.getShortDescription() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getShortDescription());
        }
        final int _tmp_4;
        _tmp_4 = value.isCommentingEnabled() ? 1 : 0;
        stmt.bindLong(12, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isLiveStream() ? 1 : 0;
        stmt.bindLong(13, _tmp_5);
        if (value.getLiveStatus() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getLiveStatus());
        }
        // scheduledAt is the third date column, index 15. It follows the same null rule as
        // createdAt and updatedAt.
        final Long _tmp_6;
        _tmp_6 = __dateTypeConverter.toLong(value.getScheduledAt());
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, _tmp_6);
        }
        // The main thumbnail fills indexes 16 to 20 in the order small, medium, large, source,
        // blurred. A missing thumbnail and a thumbnail whose five strings are all null write the
        // same five NULLs. get turns five NULLs back into a null Thumbnail, so an empty Thumbnail
        // does not survive a round trip.
        final Thumbnail _tmpThumbnail = value.getThumbnail();
        if (_tmpThumbnail != null) {
          if (_tmpThumbnail.getSmall() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpThumbnail.getSmall());
          }
          if (_tmpThumbnail.getMedium() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpThumbnail.getMedium());
          }
          if (_tmpThumbnail.getLarge() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpThumbnail.getLarge());
          }
          if (_tmpThumbnail.getSource() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpThumbnail.getSource());
          }
          if (_tmpThumbnail.getBlurred() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpThumbnail.getBlurred());
          }
        } else {
          // No thumbnail at all: every column of its block still has to be bound, so all five are
          // set to NULL explicitly.
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
        }
        // Each of the six links is turned into a string by __linkTypeConverter before binding.
        // Whenever the converter returns null, the column at indexes 21 to 26 gets NULL.
        final VideoLinks _tmpLinks = value.getLinks();
        if (_tmpLinks != null) {
          final String _tmp_7;
          _tmp_7 = __linkTypeConverter.toString(_tmpLinks.getComments());
          if (_tmp_7 == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmp_7);
          }
          final String _tmp_8;
          _tmp_8 = __linkTypeConverter.toString(_tmpLinks.getFiles());
          if (_tmp_8 == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmp_8);
          }
          final String _tmp_9;
          _tmp_9 = __linkTypeConverter.toString(_tmpLinks.getSelf());
          if (_tmp_9 == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindString(23, _tmp_9);
          }
          final String _tmp_10;
          _tmp_10 = __linkTypeConverter.toString(_tmpLinks.getSite());
          if (_tmp_10 == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindString(24, _tmp_10);
          }
          final String _tmp_11;
          _tmp_11 = __linkTypeConverter.toString(_tmpLinks.getVideoPage());
          if (_tmp_11 == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindString(25, _tmp_11);
          }
          final String _tmp_12;
          _tmp_12 = __linkTypeConverter.toString(_tmpLinks.getAdvertising());
          if (_tmp_12 == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindString(26, _tmp_12);
          }
        } else {
          // With no VideoLinks object, all six link columns are NULL. get reads that back as a
          // null VideoLinks.
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
        }
        // seconds is a primitive, so a non-null Duration always writes a value into column 27.
        // That single non-NULL column is enough for get to rebuild a Duration. For example,
        // seconds 90 with a null formatted string reads back as a Duration with 90 seconds rather
        // than as null.
        final Duration _tmpDuration = value.getDuration();
        if (_tmpDuration != null) {
          stmt.bindLong(27, _tmpDuration.getSeconds());
          if (_tmpDuration.getFormatted() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindString(28, _tmpDuration.getFormatted());
          }
        } else {
          // Only a missing Duration leaves column 27 NULL, which is the case get turns back into
          // null when formatted is NULL too.
          stmt.bindNull(27);
          stmt.bindNull(28);
        }
        // Three DRM values are stored: merchant at 29, assetId at 30 and the license href at 31,
        // which is reached through drmInfo.widevine.links.license.
        final DrmInfo _tmpDrmInfo = value.getDrmInfo();
        if (_tmpDrmInfo != null) {
          if (_tmpDrmInfo.getMerchant() == null) {
            stmt.bindNull(29);
          } else {
            stmt.bindString(29, _tmpDrmInfo.getMerchant());
          }
          if (_tmpDrmInfo.getAssetId() == null) {
            stmt.bindNull(30);
          } else {
            stmt.bindString(30, _tmpDrmInfo.getAssetId());
          }
          // The Widevine chain is walked one level at a time. A null at any level (the Widevine,
          // its links or the license Link) leaves column 31 NULL instead of throwing.
          final Widevine _tmpWidevine = _tmpDrmInfo.getWidevine();
          if (_tmpWidevine != null) {
            final WidevineLinks _tmpLinks_13 = _tmpWidevine.getLinks();
            if (_tmpLinks_13 != null) {
              final Link _tmpLicense = _tmpLinks_13.getLicense();
              if (_tmpLicense != null) {
                if (_tmpLicense.getHref() == null) {
                  stmt.bindNull(31);
                } else {
                  stmt.bindString(31, _tmpLicense.getHref());
                }
              } else {
                stmt.bindNull(31);
              }
            } else {
              stmt.bindNull(31);
            }
          } else {
            stmt.bindNull(31);
          }
        } else {
          // With no DrmInfo, all three DRM columns are NULL, so get returns a null DrmInfo for
          // this row.
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
        }
        // Metadata.General is flattened into six text columns, indexes 32 to 37. seasonNumber and
        // episodeNumber are bound with bindString, so they are stored as text like the names.
        final Metadata.General _tmpMetadata = value.getMetadata();
        if (_tmpMetadata != null) {
          if (_tmpMetadata.getSeasonName() == null) {
            stmt.bindNull(32);
          } else {
            stmt.bindString(32, _tmpMetadata.getSeasonName());
          }
          if (_tmpMetadata.getSeriesName() == null) {
            stmt.bindNull(33);
          } else {
            stmt.bindString(33, _tmpMetadata.getSeriesName());
          }
          if (_tmpMetadata.getSeasonNumber() == null) {
            stmt.bindNull(34);
          } else {
            stmt.bindString(34, _tmpMetadata.getSeasonNumber());
          }
          if (_tmpMetadata.getEpisodeNumber() == null) {
            stmt.bindNull(35);
          } else {
            stmt.bindString(35, _tmpMetadata.getEpisodeNumber());
          }
          if (_tmpMetadata.getPlaylistName() == null) {
            stmt.bindNull(36);
          } else {
            stmt.bindString(36, _tmpMetadata.getPlaylistName());
          }
          if (_tmpMetadata.getMovieName() == null) {
            stmt.bindNull(37);
          } else {
            stmt.bindString(37, _tmpMetadata.getMovieName());
          }
        } else {
          // A missing Metadata.General writes six NULLs, which get reads back as null metadata.
          stmt.bindNull(32);
          stmt.bindNull(33);
          stmt.bindNull(34);
          stmt.bindNull(35);
          stmt.bindNull(36);
          stmt.bindNull(37);
        }
        // The four extra thumbnail sets fill consecutive blocks of five columns: 38-42, 43-47,
        // 48-52 and 53-57. Each block uses the same small, medium, large, source, blurred order as
        // the main thumbnail.
        final AdditionalImages _tmpAdditionalImages = value.getAdditionalImages();
        if (_tmpAdditionalImages != null) {
          // A missing set nulls only its own five columns, and the other sets are still written.
          // For example, with only the second set present, indexes 43 to 47 hold its values and
          // the other fifteen are NULL.
          final Thumbnail _tmpAspectRatio1by1 = _tmpAdditionalImages.getAspectRatio1by1();
          if (_tmpAspectRatio1by1 != null) {
            if (_tmpAspectRatio1by1.getSmall() == null) {
              stmt.bindNull(38);
            } else {
              stmt.bindString(38, _tmpAspectRatio1by1.getSmall());
            }
            if (_tmpAspectRatio1by1.getMedium() == null) {
              stmt.bindNull(39);
            } else {
              stmt.bindString(39, _tmpAspectRatio1by1.getMedium());
            }
            if (_tmpAspectRatio1by1.getLarge() == null) {
              stmt.bindNull(40);
            } else {
              stmt.bindString(40, _tmpAspectRatio1by1.getLarge());
            }
            if (_tmpAspectRatio1by1.getSource() == null) {
              stmt.bindNull(41);
            } else {
              stmt.bindString(41, _tmpAspectRatio1by1.getSource());
            }
            if (_tmpAspectRatio1by1.getBlurred() == null) {
              stmt.bindNull(42);
            } else {
              stmt.bindString(42, _tmpAspectRatio1by1.getBlurred());
            }
          } else {
            // Keeps every index bound even when this one set is absent.
            stmt.bindNull(38);
            stmt.bindNull(39);
            stmt.bindNull(40);
            stmt.bindNull(41);
            stmt.bindNull(42);
          }
          final Thumbnail _tmpAspectRatio2by3 = _tmpAdditionalImages.getAspectRatio2by3();
          if (_tmpAspectRatio2by3 != null) {
            if (_tmpAspectRatio2by3.getSmall() == null) {
              stmt.bindNull(43);
            } else {
              stmt.bindString(43, _tmpAspectRatio2by3.getSmall());
            }
            if (_tmpAspectRatio2by3.getMedium() == null) {
              stmt.bindNull(44);
            } else {
              stmt.bindString(44, _tmpAspectRatio2by3.getMedium());
            }
            if (_tmpAspectRatio2by3.getLarge() == null) {
              stmt.bindNull(45);
            } else {
              stmt.bindString(45, _tmpAspectRatio2by3.getLarge());
            }
            if (_tmpAspectRatio2by3.getSource() == null) {
              stmt.bindNull(46);
            } else {
              stmt.bindString(46, _tmpAspectRatio2by3.getSource());
            }
            if (_tmpAspectRatio2by3.getBlurred() == null) {
              stmt.bindNull(47);
            } else {
              stmt.bindString(47, _tmpAspectRatio2by3.getBlurred());
            }
          } else {
            stmt.bindNull(43);
            stmt.bindNull(44);
            stmt.bindNull(45);
            stmt.bindNull(46);
            stmt.bindNull(47);
          }
          final Thumbnail _tmpAspectRatio16by6 = _tmpAdditionalImages.getAspectRatio16by6();
          if (_tmpAspectRatio16by6 != null) {
            if (_tmpAspectRatio16by6.getSmall() == null) {
              stmt.bindNull(48);
            } else {
              stmt.bindString(48, _tmpAspectRatio16by6.getSmall());
            }
            if (_tmpAspectRatio16by6.getMedium() == null) {
              stmt.bindNull(49);
            } else {
              stmt.bindString(49, _tmpAspectRatio16by6.getMedium());
            }
            if (_tmpAspectRatio16by6.getLarge() == null) {
              stmt.bindNull(50);
            } else {
              stmt.bindString(50, _tmpAspectRatio16by6.getLarge());
            }
            if (_tmpAspectRatio16by6.getSource() == null) {
              stmt.bindNull(51);
            } else {
              stmt.bindString(51, _tmpAspectRatio16by6.getSource());
            }
            if (_tmpAspectRatio16by6.getBlurred() == null) {
              stmt.bindNull(52);
            } else {
              stmt.bindString(52, _tmpAspectRatio16by6.getBlurred());
            }
          } else {
            stmt.bindNull(48);
            stmt.bindNull(49);
            stmt.bindNull(50);
            stmt.bindNull(51);
            stmt.bindNull(52);
          }
          final Thumbnail _tmpAspectRatio16by14 = _tmpAdditionalImages.getAspectRatio16by14();
          if (_tmpAspectRatio16by14 != null) {
            if (_tmpAspectRatio16by14.getSmall() == null) {
              stmt.bindNull(53);
            } else {
              stmt.bindString(53, _tmpAspectRatio16by14.getSmall());
            }
            if (_tmpAspectRatio16by14.getMedium() == null) {
              stmt.bindNull(54);
            } else {
              stmt.bindString(54, _tmpAspectRatio16by14.getMedium());
            }
            if (_tmpAspectRatio16by14.getLarge() == null) {
              stmt.bindNull(55);
            } else {
              stmt.bindString(55, _tmpAspectRatio16by14.getLarge());
            }
            if (_tmpAspectRatio16by14.getSource() == null) {
              stmt.bindNull(56);
            } else {
              stmt.bindString(56, _tmpAspectRatio16by14.getSource());
            }
            if (_tmpAspectRatio16by14.getBlurred() == null) {
              stmt.bindNull(57);
            } else {
              stmt.bindString(57, _tmpAspectRatio16by14.getBlurred());
            }
          } else {
            stmt.bindNull(53);
            stmt.bindNull(54);
            stmt.bindNull(55);
            stmt.bindNull(56);
            stmt.bindNull(57);
          }
        } else {
          // With no AdditionalImages at all, the whole 20-column block from 38 to 57 is NULL. get
          // reads that back as a null AdditionalImages.
          stmt.bindNull(38);
          stmt.bindNull(39);
          stmt.bindNull(40);
          stmt.bindNull(41);
          stmt.bindNull(42);
          stmt.bindNull(43);
          stmt.bindNull(44);
          stmt.bindNull(45);
          stmt.bindNull(46);
          stmt.bindNull(47);
          stmt.bindNull(48);
          stmt.bindNull(49);
          stmt.bindNull(50);
          stmt.bindNull(51);
          stmt.bindNull(52);
          stmt.bindNull(53);
          stmt.bindNull(54);
          stmt.bindNull(55);
          stmt.bindNull(56);
          stmt.bindNull(57);
        }
      }
    };
    // The single parameter is the video id. delete binds it each time it acquires the statement.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM videos WHERE id = ?";
        return _query;
      }
    };
    // Takes no parameters, so deleteAll runs it without binding anything.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM videos";
        return _query;
      }
    };
  }

  /**
   * Inserts one Video inside a transaction and blocks until it finishes. If insert throws,
   * setTransactionSuccessful is skipped, so endTransaction rolls the write back and the exception
   * reaches the caller.
   */
  @Override
  public void save(final Video video) {
    // Room's check that this blocking call is not made from inside a suspending transaction. It
    // runs before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVideo.insert(video);
      // Marks the work to be committed. It must come after insert and before endTransaction, or
      // the insert is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs whether or not insert succeeded, so a transaction is never left open.
      __db.endTransaction();
    }
  }

  /**
   * Inserts all given videos in one transaction, so if any insert throws, none of them are kept.
   * When two entries conflict on a unique key, each insert replaces the row of the one before, so
   * the later entry is what remains.
   */
  @Override
  public void save(final Video... video) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVideo.insert(video);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long videoId) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled delete. The release in the finally block below gives it back even
    // if execution fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // The id is bound before the transaction starts. Binding does not touch the table, so its
    // order relative to beginTransaction does not change the outcome.
    _stmt.bindLong(_argIndex, videoId);
    __db.beginTransaction();
    try {
      // The affected-row count is not returned. Deleting an id with no row changes nothing and
      // raises no error, and the caller cannot tell the two cases apart.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction has ended, so it is not handed to
      // another caller while still in use here.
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
      // Like delete, gives the shared statement back on every path.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<Video> get(final long videoId) {
    final String _sql = "SELECT * FROM videos WHERE id = ?";
    // Takes a query object for one argument from Room's shared pool. It is returned through
    // release in finalize below, not after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    // RxRoom.createSingle runs this Callable when the Single is subscribed. A returned Video
    // becomes the success value, and any exception thrown, including EmptyResultSetException,
    // becomes the Single's error.
    return RxRoom.createSingle(new Callable<Video>() {
      @Override
      public Video call() throws Exception {
        // false asks DBUtil not to copy the cursor, and null means the query has no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name rather than by position, so the order in which SELECT *
          // returns them does not matter. If a column is missing, getColumnIndexOrThrow throws
          // before any row is read, and the cursor is still closed by the finally block.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
          final int _cursorIndexOfIsDrmEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDrmEnabled");
          final int _cursorIndexOfIsFree = CursorUtil.getColumnIndexOrThrow(_cursor, "isFree");
          final int _cursorIndexOfShortDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "shortDescription");
          final int _cursorIndexOfIsCommentingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isCommentingEnabled");
          final int _cursorIndexOfIsLiveStream = CursorUtil.getColumnIndexOrThrow(_cursor, "isLiveStream");
          final int _cursorIndexOfLiveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "liveStatus");
          final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledAt");
          final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "small");
          final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
          final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "large");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "blurred");
          final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linkscomments");
          final int _cursorIndexOfFiles = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linksfiles");
          final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linksself");
          final int _cursorIndexOfSite = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linkssite");
          final int _cursorIndexOfVideoPage = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linksvideoPage");
          final int _cursorIndexOfAdvertising = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linksadvertising");
          final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
          final int _cursorIndexOfFormatted = CursorUtil.getColumnIndexOrThrow(_cursor, "formatted");
          final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
          final int _cursorIndexOfHref = CursorUtil.getColumnIndexOrThrow(_cursor, "href");
          final int _cursorIndexOfSeasonName = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_seasonName");
          final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_seriesName");
          final int _cursorIndexOfSeasonNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_seasonNumber");
          final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_episodeNumber");
          final int _cursorIndexOfPlaylistName = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_playlistName");
          final int _cursorIndexOfMovieName = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_movieName");
          final int _cursorIndexOfAspectRatio1by1Small = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
          final int _cursorIndexOfAspectRatio1by1Medium = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
          final int _cursorIndexOfAspectRatio1by1Large = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
          final int _cursorIndexOfAspectRatio1by1Source = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
          final int _cursorIndexOfAspectRatio1by1Blurred = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
          final int _cursorIndexOfAspectRatio2by3Small = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
          final int _cursorIndexOfAspectRatio2by3Medium = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
          final int _cursorIndexOfAspectRatio2by3Large = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
          final int _cursorIndexOfAspectRatio2by3Source = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
          final int _cursorIndexOfAspectRatio2by3Blurred = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
          final int _cursorIndexOfAspectRatio16by6Small = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
          final int _cursorIndexOfAspectRatio16by6Medium = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
          final int _cursorIndexOfAspectRatio16by6Large = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
          final int _cursorIndexOfAspectRatio16by6Source = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
          final int _cursorIndexOfAspectRatio16by6Blurred = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
          final int _cursorIndexOfAspectRatio16by14Small = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
          final int _cursorIndexOfAspectRatio16by14Medium = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
          final int _cursorIndexOfAspectRatio16by14Large = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
          final int _cursorIndexOfAspectRatio16by14Source = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
          final int _cursorIndexOfAspectRatio16by14Blurred = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
          // Only the first row is used; any later rows are ignored.
          final Video _result;
          if(_cursor.moveToFirst()) {
            final Thumbnail _tmpThumbnail;
            // An embedded object is rebuilt only if at least one of its columns is non-NULL. For
            // example, a row where only large is set still yields a Thumbnail, and its other four
            // fields are read from NULL columns.
            if ((_cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred))) {
              _tmpThumbnail = null;
            } else {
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
            }
            final VideoLinks _tmpLinks;
            // Once any one of the six link columns is non-NULL, all six strings are passed to
            // toLink, including those from NULL columns. So toLink decides what a NULL link column
            // becomes inside a non-null VideoLinks.
            if ((_cursor.isNull(_cursorIndexOfComments) && _cursor.isNull(_cursorIndexOfFiles) && _cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfSite) && _cursor.isNull(_cursorIndexOfVideoPage) && _cursor.isNull(_cursorIndexOfAdvertising))) {
              _tmpLinks = null;
            } else {
              final Link _tmpComments;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfComments);
              _tmpComments = __linkTypeConverter.toLink(_tmp);
              final Link _tmpFiles;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfFiles);
              _tmpFiles = __linkTypeConverter.toLink(_tmp_1);
              final Link _tmpSelf;
              final String _tmp_2;
              _tmp_2 = _cursor.getString(_cursorIndexOfSelf);
              _tmpSelf = __linkTypeConverter.toLink(_tmp_2);
              final Link _tmpSite;
              final String _tmp_3;
              _tmp_3 = _cursor.getString(_cursorIndexOfSite);
              _tmpSite = __linkTypeConverter.toLink(_tmp_3);
              final Link _tmpVideoPage;
              final String _tmp_4;
              _tmp_4 = _cursor.getString(_cursorIndexOfVideoPage);
              _tmpVideoPage = __linkTypeConverter.toLink(_tmp_4);
              final Link _tmpAdvertising;
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfAdvertising);
              _tmpAdvertising = __linkTypeConverter.toLink(_tmp_5);
              _tmpLinks = new VideoLinks(_tmpComments,_tmpFiles,_tmpSelf,_tmpSite,_tmpVideoPage,_tmpAdvertising);
            }
            final Duration _tmpDuration;
            // bind always writes seconds for a non-null Duration, so this test is what brings such
            // a Duration back as non-null. Both columns are NULL only when the saved Video had no
            // Duration.
            if ((_cursor.isNull(_cursorIndexOfSeconds) && _cursor.isNull(_cursorIndexOfFormatted))) {
              _tmpDuration = null;
            } else {
              final long _tmpSeconds;
              // Read with getLong and no NULL check of its own. A non-null Duration written by
              // bind always has a value here.
              _tmpSeconds = _cursor.getLong(_cursorIndexOfSeconds);
              final String _tmpFormatted;
              _tmpFormatted = _cursor.getString(_cursorIndexOfFormatted);
              _tmpDuration = new Duration(_tmpSeconds,_tmpFormatted);
            }
            final DrmInfo _tmpDrmInfo;
            // DrmInfo is rebuilt if merchant, assetId or href is non-NULL. A DrmInfo whose three
            // stored values were all null, for example one with only a Widevine lacking a license
            // href, reads back as null.
            if ((_cursor.isNull(_cursorIndexOfMerchant) && _cursor.isNull(_cursorIndexOfAssetId) && _cursor.isNull(_cursorIndexOfHref))) {
              _tmpDrmInfo = null;
            } else {
              final String _tmpMerchant;
              _tmpMerchant = _cursor.getString(_cursorIndexOfMerchant);
              final String _tmpAssetId;
              _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
              final Widevine _tmpWidevine;
              // All three nested checks test the same href column, so they pass or fail together.
              // When href is present, the chain Link(href) inside WidevineLinks inside Widevine is
              // built in full, and otherwise the Widevine is null. As a result, a saved Widevine
              // without a license href reads back as null.
              if (!_cursor.isNull(_cursorIndexOfHref)) {
                final WidevineLinks _tmpLinks_1;
                if (!_cursor.isNull(_cursorIndexOfHref)) {
                  final Link _tmpLicense;
                  if (!_cursor.isNull(_cursorIndexOfHref)) {
                    final String _tmpHref;
                    _tmpHref = _cursor.getString(_cursorIndexOfHref);
                    _tmpLicense = new Link(_tmpHref);
                  } else {
                    _tmpLicense = null;
                  }
                  _tmpLinks_1 = new WidevineLinks(_tmpLicense);
                } else {
                  _tmpLinks_1 = null;
                }
                _tmpWidevine = new Widevine(_tmpLinks_1);
              } else {
                _tmpWidevine = null;
              }
              // The constructor takes merchant, widevine, assetId, an order that differs from the
              // column order merchant, assetId, href.
              _tmpDrmInfo = new DrmInfo(_tmpMerchant,_tmpWidevine,_tmpAssetId);
            }
            final Metadata.General _tmpMetadata;
            // Same all-NULL rule, applied to the six metadata columns.
            if ((_cursor.isNull(_cursorIndexOfSeasonName) && _cursor.isNull(_cursorIndexOfSeriesName) && _cursor.isNull(_cursorIndexOfSeasonNumber) && _cursor.isNull(_cursorIndexOfEpisodeNumber) && _cursor.isNull(_cursorIndexOfPlaylistName) && _cursor.isNull(_cursorIndexOfMovieName))) {
              _tmpMetadata = null;
            } else {
              final String _tmpSeasonName;
              _tmpSeasonName = _cursor.getString(_cursorIndexOfSeasonName);
              final String _tmpSeriesName;
              _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
              final String _tmpSeasonNumber;
              _tmpSeasonNumber = _cursor.getString(_cursorIndexOfSeasonNumber);
              final String _tmpEpisodeNumber;
              _tmpEpisodeNumber = _cursor.getString(_cursorIndexOfEpisodeNumber);
              final String _tmpPlaylistName;
              _tmpPlaylistName = _cursor.getString(_cursorIndexOfPlaylistName);
              final String _tmpMovieName;
              _tmpMovieName = _cursor.getString(_cursorIndexOfMovieName);
              _tmpMetadata = new Metadata.General(_tmpSeasonName,_tmpSeriesName,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpPlaylistName,_tmpMovieName);
            }
            final AdditionalImages _tmpAdditionalImages;
            // AdditionalImages is null only when all 20 of its columns are NULL. Otherwise each of
            // the four sets is checked again on its own five columns. For example, a row where
            // only additional_aspect_ratio_2_3_small is set yields an AdditionalImages whose
            // first, third and fourth sets are null.
            if ((_cursor.isNull(_cursorIndexOfAspectRatio1by1Small) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Medium) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Large) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Source) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Blurred) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Small) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Medium) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Large) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Source) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Blurred) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Small) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Medium) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Large) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Source) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Blurred) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Small) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Medium) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Large) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Source) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Blurred))) {
              _tmpAdditionalImages = null;
            } else {
              final Thumbnail _tmpAspectRatio1by1;
              if ((_cursor.isNull(_cursorIndexOfAspectRatio1by1Small) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Medium) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Large) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Source) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Blurred))) {
                _tmpAspectRatio1by1 = null;
              } else {
                final String _tmpSmall_1;
                _tmpSmall_1 = _cursor.getString(_cursorIndexOfAspectRatio1by1Small);
                final String _tmpMedium_1;
                _tmpMedium_1 = _cursor.getString(_cursorIndexOfAspectRatio1by1Medium);
                final String _tmpLarge_1;
                _tmpLarge_1 = _cursor.getString(_cursorIndexOfAspectRatio1by1Large);
                final String _tmpSource_1;
                _tmpSource_1 = _cursor.getString(_cursorIndexOfAspectRatio1by1Source);
                final String _tmpBlurred_1;
                _tmpBlurred_1 = _cursor.getString(_cursorIndexOfAspectRatio1by1Blurred);
                _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
              }
              final Thumbnail _tmpAspectRatio2by3;
              if ((_cursor.isNull(_cursorIndexOfAspectRatio2by3Small) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Medium) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Large) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Source) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Blurred))) {
                _tmpAspectRatio2by3 = null;
              } else {
                final String _tmpSmall_2;
                _tmpSmall_2 = _cursor.getString(_cursorIndexOfAspectRatio2by3Small);
                final String _tmpMedium_2;
                _tmpMedium_2 = _cursor.getString(_cursorIndexOfAspectRatio2by3Medium);
                final String _tmpLarge_2;
                _tmpLarge_2 = _cursor.getString(_cursorIndexOfAspectRatio2by3Large);
                final String _tmpSource_2;
                _tmpSource_2 = _cursor.getString(_cursorIndexOfAspectRatio2by3Source);
                final String _tmpBlurred_2;
                _tmpBlurred_2 = _cursor.getString(_cursorIndexOfAspectRatio2by3Blurred);
                _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
              }
              final Thumbnail _tmpAspectRatio16by6;
              if ((_cursor.isNull(_cursorIndexOfAspectRatio16by6Small) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Medium) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Large) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Source) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Blurred))) {
                _tmpAspectRatio16by6 = null;
              } else {
                final String _tmpSmall_3;
                _tmpSmall_3 = _cursor.getString(_cursorIndexOfAspectRatio16by6Small);
                final String _tmpMedium_3;
                _tmpMedium_3 = _cursor.getString(_cursorIndexOfAspectRatio16by6Medium);
                final String _tmpLarge_3;
                _tmpLarge_3 = _cursor.getString(_cursorIndexOfAspectRatio16by6Large);
                final String _tmpSource_3;
                _tmpSource_3 = _cursor.getString(_cursorIndexOfAspectRatio16by6Source);
                final String _tmpBlurred_3;
                _tmpBlurred_3 = _cursor.getString(_cursorIndexOfAspectRatio16by6Blurred);
                _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
              }
              final Thumbnail _tmpAspectRatio16by14;
              if ((_cursor.isNull(_cursorIndexOfAspectRatio16by14Small) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Medium) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Large) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Source) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Blurred))) {
                _tmpAspectRatio16by14 = null;
              } else {
                final String _tmpSmall_4;
                _tmpSmall_4 = _cursor.getString(_cursorIndexOfAspectRatio16by14Small);
                final String _tmpMedium_4;
                _tmpMedium_4 = _cursor.getString(_cursorIndexOfAspectRatio16by14Medium);
                final String _tmpLarge_4;
                _tmpLarge_4 = _cursor.getString(_cursorIndexOfAspectRatio16by14Large);
                final String _tmpSource_4;
                _tmpSource_4 = _cursor.getString(_cursorIndexOfAspectRatio16by14Source);
                final String _tmpBlurred_4;
                _tmpBlurred_4 = _cursor.getString(_cursorIndexOfAspectRatio16by14Blurred);
                _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
              }
              // Constructor order matches the column blocks: 1_1, 2_3, 16_6, 16_14.
              _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
            }
            // The Video is created empty and filled through setters. The embedded parts were built
            // above and are attached at the end.
            _result = new Video();
            final long _tmpId;
            // Read as a primitive with no NULL check, matching bind, which never writes NULL into
            // id.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _result.setDescription(_tmpDescription);
            final Long _tmp_6;
            // A NULL date column is passed to toDate as a null Long instead of being read with
            // getLong, so the converter sees that the value is absent.
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt;
            _tmpCreatedAt = __dateTypeConverter.toDate(_tmp_6);
            _result.setCreatedAt(_tmpCreatedAt);
            final Long _tmp_7;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt;
            _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp_7);
            _result.setUpdatedAt(_tmpUpdatedAt);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _result.setTitle(_tmpTitle);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            _result.setStatus(_tmpStatus);
            final String _tmpUri;
            _tmpUri = _cursor.getString(_cursorIndexOfUri);
            _result.setUri(_tmpUri);
            final boolean _tmpIsDrmEnabled;
            final int _tmp_8;
            // Reverses bind's 1/0 encoding: 1 gives true and 0 gives false.
            _tmp_8 = _cursor.getInt(_cursorIndexOfIsDrmEnabled);
            _tmpIsDrmEnabled = _tmp_8 != 0;
            _result.setDrmEnabled(_tmpIsDrmEnabled);
            final boolean _tmpIsFree;
            final int _tmp_9;
            _tmp_9 = _cursor.getInt(_cursorIndexOfIsFree);
            _tmpIsFree = _tmp_9 != 0;
            _result.setFree(_tmpIsFree);
            final String _tmpShortDescription;
            _tmpShortDescription = _cursor.getString(_cursorIndexOfShortDescription);
            _result.setShortDescription(_tmpShortDescription);
            final boolean _tmpIsCommentingEnabled;
            final int _tmp_10;
            _tmp_10 = _cursor.getInt(_cursorIndexOfIsCommentingEnabled);
            _tmpIsCommentingEnabled = _tmp_10 != 0;
            _result.setCommentingEnabled(_tmpIsCommentingEnabled);
            final boolean _tmpIsLiveStream;
            final int _tmp_11;
            _tmp_11 = _cursor.getInt(_cursorIndexOfIsLiveStream);
            _tmpIsLiveStream = _tmp_11 != 0;
            _result.setLiveStream(_tmpIsLiveStream);
            final String _tmpLiveStatus;
            _tmpLiveStatus = _cursor.getString(_cursorIndexOfLiveStatus);
            _result.setLiveStatus(_tmpLiveStatus);
            final Long _tmp_12;
            if (_cursor.isNull(_cursorIndexOfScheduledAt)) {
              _tmp_12 = null;
            } else {
              _tmp_12 = _cursor.getLong(_cursorIndexOfScheduledAt);
            }
            final Date _tmpScheduledAt;
            _tmpScheduledAt = __dateTypeConverter.toDate(_tmp_12);
            _result.setScheduledAt(_tmpScheduledAt);
            // Each of these six may be null, as decided by the all-NULL checks above. Their order
            // does not matter, since each has its own setter.
            _result.setThumbnail(_tmpThumbnail);
            _result.setLinks(_tmpLinks);
            _result.setDuration(_tmpDuration);
            _result.setDrmInfo(_tmpDrmInfo);
            _result.setMetadata(_tmpMetadata);
            _result.setAdditionalImages(_tmpAdditionalImages);
          } else {
            _result = null;
          }
          // No matching row leaves _result null, which becomes an EmptyResultSetException carrying
          // the SQL text. The Single therefore fails instead of emitting null, so callers must
          // handle that error for an unknown id.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closes the cursor on every path, including when a column lookup or the empty-result
          // check throws.
          _cursor.close();
        }
      }

      // Returns the pooled query object once the Callable itself is garbage-collected. The Single
      // may run the Callable on each subscription, so the statement cannot be released after a
      // single run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
