/*
 * Stores playback analytics events in the SQLite table video_events through Room and reads them
 * back as AnalyticsVideoEvent objects. The writes (save, delete and deleteAll) run on the caller's
 * thread, each in its own transaction on the shared RoomDatabase. They reuse statement holders
 * that the constructor creates once. The reads (all and latest) return RxJava Singles that run
 * their query on subscription and map each row to an event by column name. The column list in the
 * insert SQL and the bind indexes must stay in step, but the read paths do not depend on column
 * order.
 */
package tv.vhx.api.analytics.local;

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

import tv.vhx.api.analytics.models.AnalyticsVideoEvent;

/**
 * Holds only the database and three statement helpers built in the constructor, so every method
 * works through the same RoomDatabase and shares its transactions.
 */
@SuppressWarnings("unchecked")
public final class AnalyticsVideoEventDao_Impl implements AnalyticsVideoEventDao {
  /**
   * Database that owns every transaction, statement and query in this class; the helpers below are
   * all created against it.
   */
  private final RoomDatabase __db;

  /**
   * Compiled insert-or-replace for a whole event, used only by save; it maps every model field to
   * its column position.
   */
  private final EntityInsertionAdapter<AnalyticsVideoEvent> __insertionAdapterOfAnalyticsVideoEvent;

  /**
   * Reusable single-id delete, acquired and released around each delete call rather than rebuilt
   * each time.
   */
  private final SharedSQLiteStatement __deleteStatement;

  /**
   * Reusable statement that empties the table, used only by deleteAll.
   */
  private final SharedSQLiteStatement __deleteAllStatement;

  /**
   * Builds only the statement holders; each holder's SQL is compiled when that statement is first
   * acquired, not here.
   */
  public AnalyticsVideoEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter supplies both the SQL and the binding; the two must agree on column
    // count and order.
    this.__insertionAdapterOfAnalyticsVideoEvent = new EntityInsertionAdapter<AnalyticsVideoEvent>(__db) {
      @Override
      public String createQuery() {
        // The 27 placeholders map one-to-one, in order, to the listed columns, and bind fills them
        // by index, so adding or reordering a column means changing both. nullif(?, 0) stores an
        // id of 0 as NULL, so an event with no id yet is not written with key 0. Any other id that
        // matches an existing row's key makes OR REPLACE overwrite that row rather than fail.
        return "INSERT OR REPLACE INTO `video_events` (`id`,`timestamp`,`name`,`type`,`platformId`,`userId`,`userEmail`,`deviceId`,`sessionId`,`device`,`platform`,`platformVersion`,`seconds`,`videoId`,`collectionId`,`currentSrc`,`currentType`,`currentSubtitle`,`timecode`,`duration`,`isDrm`,`isFullscreen`,`isLive`,`isTrailer`,`isChromecast`,`productId`,`siteId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AnalyticsVideoEvent value) {
        // Index 1 is the value nullif inspects: an event with id 0 is inserted with a NULL id,
        // while one with id 42 replaces any stored row whose key is 42.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTimestamp());
        // Reference-typed fields are checked first and bound as SQL NULL when absent, because
        // bindString and bindLong take a real value and cannot be handed null.
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        // Primitive fields such as platformId, timecode and duration are bound directly, so this
        // path never writes NULL into their columns.
        stmt.bindLong(5, value.getPlatformId());
        if (value.getUserId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUserId());
        }
        if (value.getUserEmail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUserEmail());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDeviceId());
        }
        if (value.getSessionId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getSessionId());
        }
        if (value.getDevice() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getDevice());
        }
        if (value.getPlatform() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPlatform());
        }
        if (value.getPlatformVersion() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getPlatformVersion());
        }
        // seconds, videoId, collectionId, productId and siteId are boxed numbers, so they get the
        // same null check as the strings; the read paths use isNull so that the null survives a
        // round trip.
        if (value.getSeconds() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getSeconds());
        }
        if (value.getVideoId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getVideoId());
        }
        if (value.getCollectionId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getCollectionId());
        }
        if (value.getCurrentSrc() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getCurrentSrc());
        }
        if (value.getCurrentType() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCurrentType());
        }
        if (value.getCurrentSubtitle() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getCurrentSubtitle());
        }
        stmt.bindLong(19, value.getTimecode());
        stmt.bindLong(20, value.getDuration());
        // The flag fields are ints bound as integers, and all() and latest() read them back with
        // getInt, so a stored 1 or 0 returns as the same int rather than as a boolean.
        stmt.bindLong(21, value.isDrm());
        stmt.bindLong(22, value.isFullscreen());
        stmt.bindLong(23, value.isLive());
        stmt.bindLong(24, value.isTrailer());
        stmt.bindLong(25, value.isChromecast());
        if (value.getProductId() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, value.getProductId());
        }
        if (value.getSiteId() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, value.getSiteId());
        }
      }
    };
    // Deletes only rows whose id equals the bound value; an unmatched id changes nothing.
    this.__deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM video_events WHERE id = ?";
        return _query;
      }
    };
    // No WHERE clause, so running it removes every row in video_events.
    this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM video_events";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one event in its own transaction and returns the row id reported by the
   * insert. setTransactionSuccessful runs only after the insert returns, so if the insert throws,
   * endTransaction rolls it back.
   */
  @Override
  public long save(final AnalyticsVideoEvent analyticsVideoEvent) {
    // Room's check that this blocking call is not made while a suspending transaction holds the
    // database from another thread; it throws instead of proceeding.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The result is the SQLite row id of the inserted row, which is how a caller learns the
      // stored key of an event that was saved with id 0.
      long _result = __insertionAdapterOfAnalyticsVideoEvent.insertAndReturnId(analyticsVideoEvent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on every path; without the earlier setTransactionSuccessful the insert is discarded.
      __db.endTransaction();
    }
  }

  /**
   * Removes the event with the given id; an id with no matching row deletes nothing and raises no
   * error.
   */
  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement, or a fresh one if the shared one is in use, and binds
    // the id before the transaction starts.
    final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, inside the finally, so the statement returns to the pool
      // even when the delete throws; skipping this would leave the shared statement marked in use,
      // and later calls would each compile a new one.
      __deleteStatement.release(_stmt);
    }
  }

  /**
   * Empties the table in one transaction, following the same acquire, execute and release order as
   * delete but with nothing to bind.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteAllStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteAllStatement.release(_stmt);
    }
  }

  /**
   * Emits every stored event oldest first; an empty table yields an empty list, not an error.
   * SQLite gives rows with equal timestamps no fixed order.
   */
  @Override
  public Single<List<AnalyticsVideoEvent>> all() {
    final String _sql = "SELECT * FROM video_events ORDER BY timestamp ASC";
    // The query object is taken from Room's pool when all() is called, but it runs only when the
    // Single is subscribed; it is returned in finalize below, so the same Single can be subscribed
    // again and rerun it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<AnalyticsVideoEvent>>() {
      @Override
      public List<AnalyticsVideoEvent> call() throws Exception {
        // Executes the query on the subscribing thread; the finally block closes the cursor
        // whether the mapping succeeds or throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because the query uses SELECT *, so the mapping ignores
          // the table's column order; a missing column throws before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPlatformId = CursorUtil.getColumnIndexOrThrow(_cursor, "platformId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
          final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
          final int _cursorIndexOfPlatformVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "platformVersion");
          final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
          final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
          final int _cursorIndexOfCurrentSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "currentSrc");
          final int _cursorIndexOfCurrentType = CursorUtil.getColumnIndexOrThrow(_cursor, "currentType");
          final int _cursorIndexOfCurrentSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "currentSubtitle");
          final int _cursorIndexOfTimecode = CursorUtil.getColumnIndexOrThrow(_cursor, "timecode");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfIsDrm = CursorUtil.getColumnIndexOrThrow(_cursor, "isDrm");
          final int _cursorIndexOfIsFullscreen = CursorUtil.getColumnIndexOrThrow(_cursor, "isFullscreen");
          final int _cursorIndexOfIsLive = CursorUtil.getColumnIndexOrThrow(_cursor, "isLive");
          final int _cursorIndexOfIsTrailer = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrailer");
          final int _cursorIndexOfIsChromecast = CursorUtil.getColumnIndexOrThrow(_cursor, "isChromecast");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          // Sized from the cursor's row count, so three stored events give a list of capacity 3
          // that holds them in ascending timestamp order.
          final List<AnalyticsVideoEvent> _result = new ArrayList<AnalyticsVideoEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AnalyticsVideoEvent _item;
            // A fresh event is built for each row through the no-argument constructor and then
            // filled by setters, so the model must keep both.
            _item = new AnalyticsVideoEvent();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final String _tmpName;
            // Text columns go straight to the setters without a null check, unlike the boxed
            // numeric columns below.
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            _item.setType(_tmpType);
            final int _tmpPlatformId;
            _tmpPlatformId = _cursor.getInt(_cursorIndexOfPlatformId);
            _item.setPlatformId(_tmpPlatformId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            _item.setUserId(_tmpUserId);
            final String _tmpUserEmail;
            _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail);
            _item.setUserEmail(_tmpUserEmail);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            _item.setDeviceId(_tmpDeviceId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.setSessionId(_tmpSessionId);
            final String _tmpDevice;
            _tmpDevice = _cursor.getString(_cursorIndexOfDevice);
            _item.setDevice(_tmpDevice);
            final String _tmpPlatform;
            _tmpPlatform = _cursor.getString(_cursorIndexOfPlatform);
            _item.setPlatform(_tmpPlatform);
            final String _tmpPlatformVersion;
            _tmpPlatformVersion = _cursor.getString(_cursorIndexOfPlatformVersion);
            _item.setPlatformVersion(_tmpPlatformVersion);
            final Integer _tmpSeconds;
            // isNull is checked before getInt because getInt has no null result, so a NULL seconds
            // value would otherwise come back as a number instead of null.
            if (_cursor.isNull(_cursorIndexOfSeconds)) {
              _tmpSeconds = null;
            } else {
              _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
            }
            _item.setSeconds(_tmpSeconds);
            final Long _tmpVideoId;
            // The Long ids use the same null-preserving read, so a NULL videoId stays null rather
            // than turning into a number.
            if (_cursor.isNull(_cursorIndexOfVideoId)) {
              _tmpVideoId = null;
            } else {
              _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            }
            _item.setVideoId(_tmpVideoId);
            final Long _tmpCollectionId;
            if (_cursor.isNull(_cursorIndexOfCollectionId)) {
              _tmpCollectionId = null;
            } else {
              _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
            }
            _item.setCollectionId(_tmpCollectionId);
            final String _tmpCurrentSrc;
            _tmpCurrentSrc = _cursor.getString(_cursorIndexOfCurrentSrc);
            _item.setCurrentSrc(_tmpCurrentSrc);
            final String _tmpCurrentType;
            _tmpCurrentType = _cursor.getString(_cursorIndexOfCurrentType);
            _item.setCurrentType(_tmpCurrentType);
            final String _tmpCurrentSubtitle;
            _tmpCurrentSubtitle = _cursor.getString(_cursorIndexOfCurrentSubtitle);
            _item.setCurrentSubtitle(_tmpCurrentSubtitle);
            final int _tmpTimecode;
            _tmpTimecode = _cursor.getInt(_cursorIndexOfTimecode);
            _item.setTimecode(_tmpTimecode);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final int _tmpIsDrm;
            // The flags come back as the raw integers that bind stored, so a stored 1 produces
            // setIsDrm(1).
            _tmpIsDrm = _cursor.getInt(_cursorIndexOfIsDrm);
            _item.setIsDrm(_tmpIsDrm);
            final int _tmpIsFullscreen;
            _tmpIsFullscreen = _cursor.getInt(_cursorIndexOfIsFullscreen);
            _item.setIsFullscreen(_tmpIsFullscreen);
            final int _tmpIsLive;
            _tmpIsLive = _cursor.getInt(_cursorIndexOfIsLive);
            _item.setIsLive(_tmpIsLive);
            final int _tmpIsTrailer;
            _tmpIsTrailer = _cursor.getInt(_cursorIndexOfIsTrailer);
            _item.setIsTrailer(_tmpIsTrailer);
            final int _tmpIsChromecast;
            _tmpIsChromecast = _cursor.getInt(_cursorIndexOfIsChromecast);
            _item.setIsChromecast(_tmpIsChromecast);
            final Long _tmpProductId;
            // productId and siteId follow the same rule: NULL in the table becomes a null Long on
            // the event.
            if (_cursor.isNull(_cursorIndexOfProductId)) {
              _tmpProductId = null;
            } else {
              _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
            }
            _item.setProductId(_tmpProductId);
            final Long _tmpSiteId;
            if (_cursor.isNull(_cursorIndexOfSiteId)) {
              _tmpSiteId = null;
            } else {
              _tmpSiteId = _cursor.getLong(_cursorIndexOfSiteId);
            }
            _item.setSiteId(_tmpSiteId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing here frees the cursor even if a column lookup or a setter throws partway
          // through the rows.
          _cursor.close();
        }
      }

      // Returns the pooled query object only when this callable is garbage-collected; it is not
      // released after each run, so resubscribing still finds it valid.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Emits the event with the largest timestamp; on an empty table the Single fails with
   * EmptyResultSetException instead of emitting, because a Single cannot carry null.
   */
  @Override
  public Single<AnalyticsVideoEvent> latest() {
    // Sorting descending and keeping one row selects the newest event: stored timestamps 100, 250
    // and 180 give the row with 250. On a tie, one of the tied rows is returned with no fixed
    // rule.
    final String _sql = "SELECT * FROM video_events ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<AnalyticsVideoEvent>() {
      @Override
      public AnalyticsVideoEvent call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPlatformId = CursorUtil.getColumnIndexOrThrow(_cursor, "platformId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
          final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
          final int _cursorIndexOfPlatformVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "platformVersion");
          final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
          final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
          final int _cursorIndexOfCurrentSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "currentSrc");
          final int _cursorIndexOfCurrentType = CursorUtil.getColumnIndexOrThrow(_cursor, "currentType");
          final int _cursorIndexOfCurrentSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "currentSubtitle");
          final int _cursorIndexOfTimecode = CursorUtil.getColumnIndexOrThrow(_cursor, "timecode");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfIsDrm = CursorUtil.getColumnIndexOrThrow(_cursor, "isDrm");
          final int _cursorIndexOfIsFullscreen = CursorUtil.getColumnIndexOrThrow(_cursor, "isFullscreen");
          final int _cursorIndexOfIsLive = CursorUtil.getColumnIndexOrThrow(_cursor, "isLive");
          final int _cursorIndexOfIsTrailer = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrailer");
          final int _cursorIndexOfIsChromecast = CursorUtil.getColumnIndexOrThrow(_cursor, "isChromecast");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
          final AnalyticsVideoEvent _result;
          // moveToFirst is false only when the query returned no rows, which leaves _result null
          // for the check below.
          if(_cursor.moveToFirst()) {
            _result = new AnalyticsVideoEvent();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            _result.setType(_tmpType);
            final int _tmpPlatformId;
            _tmpPlatformId = _cursor.getInt(_cursorIndexOfPlatformId);
            _result.setPlatformId(_tmpPlatformId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            _result.setUserId(_tmpUserId);
            final String _tmpUserEmail;
            _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail);
            _result.setUserEmail(_tmpUserEmail);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            _result.setDeviceId(_tmpDeviceId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            _result.setSessionId(_tmpSessionId);
            final String _tmpDevice;
            _tmpDevice = _cursor.getString(_cursorIndexOfDevice);
            _result.setDevice(_tmpDevice);
            final String _tmpPlatform;
            _tmpPlatform = _cursor.getString(_cursorIndexOfPlatform);
            _result.setPlatform(_tmpPlatform);
            final String _tmpPlatformVersion;
            _tmpPlatformVersion = _cursor.getString(_cursorIndexOfPlatformVersion);
            _result.setPlatformVersion(_tmpPlatformVersion);
            final Integer _tmpSeconds;
            if (_cursor.isNull(_cursorIndexOfSeconds)) {
              _tmpSeconds = null;
            } else {
              _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
            }
            _result.setSeconds(_tmpSeconds);
            final Long _tmpVideoId;
            if (_cursor.isNull(_cursorIndexOfVideoId)) {
              _tmpVideoId = null;
            } else {
              _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            }
            _result.setVideoId(_tmpVideoId);
            final Long _tmpCollectionId;
            if (_cursor.isNull(_cursorIndexOfCollectionId)) {
              _tmpCollectionId = null;
            } else {
              _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
            }
            _result.setCollectionId(_tmpCollectionId);
            final String _tmpCurrentSrc;
            _tmpCurrentSrc = _cursor.getString(_cursorIndexOfCurrentSrc);
            _result.setCurrentSrc(_tmpCurrentSrc);
            final String _tmpCurrentType;
            _tmpCurrentType = _cursor.getString(_cursorIndexOfCurrentType);
            _result.setCurrentType(_tmpCurrentType);
            final String _tmpCurrentSubtitle;
            _tmpCurrentSubtitle = _cursor.getString(_cursorIndexOfCurrentSubtitle);
            _result.setCurrentSubtitle(_tmpCurrentSubtitle);
            final int _tmpTimecode;
            _tmpTimecode = _cursor.getInt(_cursorIndexOfTimecode);
            _result.setTimecode(_tmpTimecode);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            _result.setDuration(_tmpDuration);
            final int _tmpIsDrm;
            _tmpIsDrm = _cursor.getInt(_cursorIndexOfIsDrm);
            _result.setIsDrm(_tmpIsDrm);
            final int _tmpIsFullscreen;
            _tmpIsFullscreen = _cursor.getInt(_cursorIndexOfIsFullscreen);
            _result.setIsFullscreen(_tmpIsFullscreen);
            final int _tmpIsLive;
            _tmpIsLive = _cursor.getInt(_cursorIndexOfIsLive);
            _result.setIsLive(_tmpIsLive);
            final int _tmpIsTrailer;
            _tmpIsTrailer = _cursor.getInt(_cursorIndexOfIsTrailer);
            _result.setIsTrailer(_tmpIsTrailer);
            final int _tmpIsChromecast;
            _tmpIsChromecast = _cursor.getInt(_cursorIndexOfIsChromecast);
            _result.setIsChromecast(_tmpIsChromecast);
            final Long _tmpProductId;
            if (_cursor.isNull(_cursorIndexOfProductId)) {
              _tmpProductId = null;
            } else {
              _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
            }
            _result.setProductId(_tmpProductId);
            final Long _tmpSiteId;
            if (_cursor.isNull(_cursorIndexOfSiteId)) {
              _tmpSiteId = null;
            } else {
              _tmpSiteId = _cursor.getLong(_cursorIndexOfSiteId);
            }
            _result.setSiteId(_tmpSiteId);
          } else {
            _result = null;
          }
          if (_result == null) {
            // The message carries the SQL text of this query, so the error shows which lookup came
            // back empty.
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed here on both the success path and the empty-result throw.
          _cursor.close();
        }
      }

      // This query is released late in the same way as in all(): it stays acquired for as long as
      // this Single can still be subscribed.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
