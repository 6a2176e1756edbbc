/*
 * Stores and reads per-video metadata in a Room database: cast, crew, genres, tags, release dates,
 * ratings and a canonical collection link. The constructor builds one insertion adapter per entity
 * type. Each adapter holds its table's INSERT text and binds entity fields to the placeholders.
 * The save methods run an adapter inside a transaction, the get methods map one parent id's rows
 * back into model objects, and the delete methods remove those rows through one shared helper.
 * getCanonicalCollection reads relation rows, collects their parent collection ids, loads those
 * collections with one IN query (batched above 999 keys) and attaches the match. All methods share
 * one database handle and three converter instances, and each public method asserts it is not
 * inside a suspending transaction before touching the database.
 */
package tv.vhx.api.client.local.video;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.vhx.api.models.AdditionalImages;
import tv.vhx.api.models.DateTypeConverter;
import tv.vhx.api.models.Link;
import tv.vhx.api.models.LinkTypeConverter;
import tv.vhx.api.models.Thumbnail;
import tv.vhx.api.models.collection.Collection;
import tv.vhx.api.models.collection.CollectionLinks;
import tv.vhx.api.models.collection.CollectionType;
import tv.vhx.api.models.video.Metadata;

/**
 * Implements MetadataDao over a single RoomDatabase. Beyond the database, the adapters and the
 * converters, the instance keeps no per-call state, so its methods need no particular calling
 * order.
 */
public final class MetadataDao_Impl implements MetadataDao {
    /**
     * The database that every adapter, query and delete goes through. The adapters are tied to it
     * at construction, so one instance of this class serves exactly one database.
     */
    private final RoomDatabase __db;
    /**
     * Each adapter reuses a compiled INSERT for one entity type and is used only by the matching
     * save overload below.
     */
    private final EntityInsertionAdapter<Metadata.CanonicalCollectionRelation> __insertionAdapterOfCanonicalCollectionRelation;
    private final EntityInsertionAdapter<Metadata.CastMember> __insertionAdapterOfCastMember;
    private final EntityInsertionAdapter<Metadata.CrewMember> __insertionAdapterOfCrewMember;
    private final EntityInsertionAdapter<Metadata.Genre> __insertionAdapterOfGenre;
    private final EntityInsertionAdapter<Metadata.Rating> __insertionAdapterOfRating;
    private final EntityInsertionAdapter<Metadata.ReleaseDate> __insertionAdapterOfReleaseDate;
    private final EntityInsertionAdapter<Metadata.Tag> __insertionAdapterOfTag;
    /**
     * Turns Date values into the Long stored in date columns and back again. It is used for
     * release dates and for collection createdAt and updatedAt.
     */
    private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();
    /**
     * Turns the text stored in the three collection link columns into Link objects while
     * collections are rebuilt.
     */
    private final LinkTypeConverter __linkTypeConverter = new LinkTypeConverter();
    /**
     * Maps a collection's stored type text to a CollectionType value when collections are loaded.
     */
    private final CollectionType.Converter __converter = new CollectionType.Converter();

    /**
     * Builds one insertion adapter per metadata entity. Each pairs a fixed INSERT statement with a
     * bind method that fills the placeholders in column order. Every nullable field goes through a
     * null check, so absent values are written as SQL NULL.
     */
    public MetadataDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCastMember = new EntityInsertionAdapter<Metadata.CastMember>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // INSERT OR ABORT makes a conflicting row, such as a duplicate key, fail the
                // statement and throw; inside save this rolls back the whole batch. The id passes
                // through nullif(?, 0), so an id of 0 is stored as NULL instead of the number 0,
                // while an id of 5 is stored as 5.
                return "INSERT OR ABORT INTO `cast_members` (`id`,`parentId`,`actor`,`character`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, Metadata.CastMember value) {
                // Placeholder 1 gets the raw id, even when it is 0. The nullif in the statement,
                // not this code, turns 0 into NULL.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getParentId());
                // Actor and character may be null. A null value goes through bindNull rather than
                // being passed to bindString as null text.
                if (value.getActor() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getActor());
                }
                if (value.getCharacter() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCharacter());
                }
            }
        };
        this.__insertionAdapterOfCrewMember = new EntityInsertionAdapter<Metadata.CrewMember>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // Crew rows have the same shape as cast rows: four columns, an id of 0 written as
                // NULL, and conflicts that abort and throw.
                return "INSERT OR ABORT INTO `crew_members` (`id`,`parentId`,`name`,`role`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, Metadata.CrewMember value) {
                // Placeholders 1 and 2 take the id and the parent video id. Name and role follow,
                // each bound as NULL when absent.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getParentId());
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getRole() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getRole());
                }
            }
        };
        this.__insertionAdapterOfGenre = new EntityInsertionAdapter<Metadata.Genre>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // Genres keep a name and a keyword beside the id and parent id. The insert rules
                // match the other metadata tables.
                return "INSERT OR ABORT INTO `genres` (`id`,`parentId`,`name`,`keyword`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, Metadata.Genre value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getParentId());
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                // The keyword is optional, so a null keyword is stored as NULL.
                if (value.getKeyword() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getKeyword());
                }
            }
        };
        this.__insertionAdapterOfTag = new EntityInsertionAdapter<Metadata.Tag>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // Tags have only three columns, so this statement has three placeholders and bind
                // fills exactly those three.
                return "INSERT OR ABORT INTO `tags` (`id`,`parentId`,`name`) VALUES (nullif(?, 0),?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, Metadata.Tag value) {
                // The id and parent id are primitives, so they are always bound as numbers and
                // never as NULL.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getParentId());
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
            }
        };
        this.__insertionAdapterOfReleaseDate = new EntityInsertionAdapter<Metadata.ReleaseDate>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // Release dates store the date as the number produced by the date converter. The
                // other rules match the remaining metadata inserts.
                return "INSERT OR ABORT INTO `release_dates` (`id`,`parentId`,`date`,`location`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, Metadata.ReleaseDate value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getParentId());
                // The converter decides the stored Long. If it yields null, the column is bound as
                // NULL; calling longValue on a null Long would throw a NullPointerException.
                Long _tmp = MetadataDao_Impl.this.__dateTypeConverter.toLong(value.getDate());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp.longValue());
                }
                if (value.getLocation() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getLocation());
                }
            }
        };
        this.__insertionAdapterOfRating = new EntityInsertionAdapter<Metadata.Rating>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // Ratings are written to the video_ratings table, with rating text and location
                // that may each be null.
                return "INSERT OR ABORT INTO `video_ratings` (`id`,`parentId`,`rating`,`location`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, Metadata.Rating value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getParentId());
                if (value.getRating() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getRating());
                }
                if (value.getLocation() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getLocation());
                }
            }
        };
        this.__insertionAdapterOfCanonicalCollectionRelation = new EntityInsertionAdapter<Metadata.CanonicalCollectionRelation>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // Unlike the other tables, canonical relations use INSERT OR REPLACE and bind the
                // id without nullif. A row that conflicts with a stored one replaces it instead of
                // throwing, and an id of 0 is stored as 0.
                return "INSERT OR REPLACE INTO `canonical_collections` (`id`,`videoId`,`parentCollectionId`,`name`,`href`) VALUES (?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement stmt, Metadata.CanonicalCollectionRelation value) {
                // The id and video id are primitive values bound directly, so neither is ever NULL
                // in this table's inserts.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getVideoId());
                // The parent collection id is a boxed Long and may be null. A null parent is
                // stored as NULL, and getCanonicalCollection then skips it when gathering keys to
                // load.
                if (value.getParentCollectionId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getParentCollectionId().longValue());
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                if (value.getHref() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getHref());
                }
            }
        };
    }

    /**
     * Inserts all given cast members in one transaction: either every row is written or, if any
     * insert throws, the whole batch is rolled back. An empty argument list opens and commits a
     * transaction that writes nothing.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public void save(Metadata.CastMember... values) {
        // The check runs before beginTransaction, so a call from the wrong context throws without
        // leaving a transaction open.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfCastMember.insert(values);
            // This line is reached only when every insert returned normally. A thrown constraint
            // error skips it, and endTransaction then discards all the inserts of this call.
            this.__db.setTransactionSuccessful();
        } finally {
            // endTransaction runs on both the success and the failure path. Without it, the
            // transaction would stay open for later calls on the database.
            this.__db.endTransaction();
        }
    }

    /**
     * Crew members are saved with the same all-or-nothing transaction. A duplicate key anywhere in
     * the batch aborts and rolls back every crew row of this call.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public void save(Metadata.CrewMember... values) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfCrewMember.insert(values);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Genres are saved the same way. The array may hold rows for several videos, since each row
     * carries its own parentId.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public void save(Metadata.Genre... values) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfGenre.insert(values);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Tags follow the same pattern: one transaction per call, rolled back entirely if any tag
     * insert fails.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public void save(Metadata.Tag... values) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfTag.insert(values);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Release dates are converted inside the adapter's bind. Any exception raised there, including
     * one from the date converter, also rolls back the batch.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public void save(Metadata.ReleaseDate... values) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfReleaseDate.insert(values);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Ratings are saved in one transaction, and a conflict on any rating aborts the whole call.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public void save(Metadata.Rating... values) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfRating.insert(values);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Canonical relations are saved in one transaction. Because their insert replaces on conflict,
     * a conflicting row overwrites the stored one instead of rolling back the batch.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public void save(Metadata.CanonicalCollectionRelation... values) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfCanonicalCollectionRelation.insert(values);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns every cast row whose parentId equals videoId, in SQLite's row order since the query
     * has no ORDER BY. An unmatched id yields an empty list, never null.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public List<Metadata.CastMember> getCastMembers(long videoId) {
        // The query object comes from a shared pool. The argument count of 1 matches its single
        // placeholder.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM cast_members WHERE parentId = ?", 1);
        _statement.bindLong(1, videoId);
        this.__db.assertNotSuspendingTransaction();
        // Passing false reads the cursor directly without copying it; the loop makes a single
        // forward pass.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Column indexes are resolved once before the loop. getColumnIndexOrThrow fails at
            // once if a column is missing rather than reading the wrong data.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
            int _cursorIndexOfActor = CursorUtil.getColumnIndexOrThrow(_cursor, "actor");
            int _cursorIndexOfCharacter = CursorUtil.getColumnIndexOrThrow(_cursor, "character");
            // The list is sized to the row count, so adding the rows never grows it.
            List<Metadata.CastMember> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                long _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
                // getString returns null for a NULL column, so an absent actor or character stays
                // null in the model.
                String _tmpActor = _cursor.getString(_cursorIndexOfActor);
                String _tmpCharacter = _cursor.getString(_cursorIndexOfCharacter);
                _result.add(new Metadata.CastMember(_tmpId, _tmpParentId, _tmpActor, _tmpCharacter));
            }
            return _result;
        } finally {
            // Both cleanup steps run even if mapping throws, so neither the cursor nor the pooled
            // query object is leaked.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Genres for one video are mapped with name and keyword, with the same empty-list and cleanup
     * behaviour as getCastMembers.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public List<Metadata.Genre> getGenres(long videoId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM genres WHERE parentId = ?", 1);
        _statement.bindLong(1, videoId);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "keyword");
            List<Metadata.Genre> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                long _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
                String _tmpName = _cursor.getString(_cursorIndexOfName);
                String _tmpKeyword = _cursor.getString(_cursorIndexOfKeyword);
                _result.add(new Metadata.Genre(_tmpId, _tmpParentId, _tmpName, _tmpKeyword));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Tags for one video; only the id, parent id and name columns are read.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public List<Metadata.Tag> getTags(long videoId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tags WHERE parentId = ?", 1);
        _statement.bindLong(1, videoId);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            List<Metadata.Tag> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                long _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
                String _tmpName = _cursor.getString(_cursorIndexOfName);
                _result.add(new Metadata.Tag(_tmpId, _tmpParentId, _tmpName));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Crew members for one video are mapped with name and role. A video with no crew gives an
     * empty list.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public List<Metadata.CrewMember> getCrewMembers(long videoId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM crew_members WHERE parentId = ?", 1);
        _statement.bindLong(1, videoId);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
            List<Metadata.CrewMember> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                long _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
                String _tmpName = _cursor.getString(_cursorIndexOfName);
                String _tmpRole = _cursor.getString(_cursorIndexOfRole);
                _result.add(new Metadata.CrewMember(_tmpId, _tmpParentId, _tmpName, _tmpRole));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Release dates for one video; this is the only list query that needs a value conversion.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public List<Metadata.ReleaseDate> getReleaseDates(long videoId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM release_dates WHERE parentId = ?", 1);
        _statement.bindLong(1, videoId);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            List<Metadata.ReleaseDate> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                long _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
                // isNull is checked first, so a NULL date reaches the converter as a null Long
                // rather than being read as a number. A stored value of 1000, for example, is
                // passed to toDate as Long 1000.
                Long _tmp = _cursor.isNull(_cursorIndexOfDate) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDate));
                Date _tmpDate = this.__dateTypeConverter.toDate(_tmp);
                String _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                _result.add(new Metadata.ReleaseDate(_tmpId, _tmpParentId, _tmpDate, _tmpLocation));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Ratings for one video, read from the video_ratings table with rating and location as
     * nullable text.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public List<Metadata.Rating> getRatings(long videoId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM video_ratings WHERE parentId = ?", 1);
        _statement.bindLong(1, videoId);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
            int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
            int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            List<Metadata.Rating> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                long _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
                String _tmpRating = _cursor.getString(_cursorIndexOfRating);
                String _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                _result.add(new Metadata.Rating(_tmpId, _tmpParentId, _tmpRating, _tmpLocation));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the canonical collection relation of one video with its parent Collection attached,
     * or null if the video has no relation row. The cursor is read twice: a first pass gathers
     * parent ids, the helper loads those collections, and then the first row is mapped.
     */
    @Override // tv.vhx.api.client.local.video.MetadataDao
    public Metadata.CanonicalCollection getCanonicalCollection(long videoId) {
        Metadata.CanonicalCollection _relation;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM canonical_collections WHERE videoId = ?", 1);
        _statement.bindLong(1, videoId);
        this.__db.assertNotSuspendingTransaction();
        RoomDatabase roomDatabase = this.__db;
        // Passing true lets DBUtil copy the result into memory when it decides to, before the
        // cursor is read and rewound.
        Cursor _cursor = DBUtil.query(roomDatabase, _statement, true, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
            int _cursorIndexOfParentCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentCollectionId");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfHref = CursorUtil.getColumnIndexOrThrow(_cursor, "href");
            // Keys are parent collection ids, each with a null placeholder value. Duplicate
            // parents collapse into one key, so rows with parents 7, 7 and NULL give the single
            // key 7, and collection 7 is fetched once.
            LongSparseArray<Collection> longSparseArray = new LongSparseArray<>();
            while (_cursor.moveToNext()) {
                // Rows without a parent collection add no key and later get a null parent.
                if (!_cursor.isNull(_cursorIndexOfParentCollectionId)) {
                    long _tmpKey = _cursor.getLong(_cursorIndexOfParentCollectionId);
                    longSparseArray.put(_tmpKey, null);
                }
            }
            _cursor.moveToPosition(-1);
            // The helper replaces each placeholder with the loaded Collection. A key with no row
            // in the collections table keeps its null value.
            __fetchRelationshipcollectionsAstvVhxApiModelsCollectionCollection(longSparseArray);
            // Only the first row becomes the result. Any further rows for the same video still
            // added keys to the fetch but are not returned.
            if (_cursor.moveToFirst()) {
                // The parent stays null when the row has no parent id or when that collection was
                // not found.
                Collection _tmpParent = !_cursor.isNull(_cursorIndexOfParentCollectionId) ? longSparseArray.get(_cursor.getLong(_cursorIndexOfParentCollectionId)) : null;
                _relation = new Metadata.CanonicalCollection(_tmpParent);
                _relation.setId(_cursor.getLong(_cursorIndexOfId));
                _relation.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
                // isNull is checked first so a NULL parent id becomes a null Long rather than a
                // number.
                _relation.setParentCollectionId(!_cursor.isNull(_cursorIndexOfParentCollectionId) ? Long.valueOf(_cursor.getLong(_cursorIndexOfParentCollectionId)) : null);
                _relation.setName(_cursor.getString(_cursorIndexOfName));
                _relation.setHref(_cursor.getString(_cursorIndexOfHref));
            } else {
                // With no rows, the result is null, and the cursor and query are still released in
                // the finally block.
                _relation = null;
            }
            return _relation;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Fills a map of collection id to Collection in place. Callers pass keys with null values, and
     * each key found in the collections table gets its built Collection. An empty map returns at
     * once without querying.
     */
    private void __fetchRelationshipcollectionsAstvVhxApiModelsCollectionCollection(LongSparseArray<Collection> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // Large key sets are fetched in batches of 999.
        if (_map.size() > 999) {
            // Above 999 keys, the keys are copied into inner maps of up to 999, each resolved by a
            // recursive call and merged back. 999 matches SQLite's long-standing default limit on
            // bound parameters per statement. For example, 2500 keys run as batches of 999, 999
            // and 502.
            LongSparseArray<Collection> _tmpInnerMap = new LongSparseArray<>(999);
            int _mapIndex = 0;
            int _tmpIndex = 0;
            int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                _mapIndex++;
                _tmpIndex++;
                // After 999 keys the batch is resolved, its results are copied into _map with
                // putAll, and a fresh inner map starts the next batch. A recursive call with
                // exactly 999 keys takes the direct path below, since 999 is not above the limit.
                if (_tmpIndex == 999) {
                    __fetchRelationshipcollectionsAstvVhxApiModelsCollectionCollection(_tmpInnerMap);
                    _map.putAll(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<>(999);
                    _tmpIndex = 0;
                }
            }
            // The leftover batch smaller than 999 is resolved after the loop. With exactly 1998
            // keys, _tmpIndex is 0 here and nothing remains to fetch.
            if (_tmpIndex > 0) {
                __fetchRelationshipcollectionsAstvVhxApiModelsCollectionCollection(_tmpInnerMap);
                _map.putAll(_tmpInnerMap);
                return;
            }
            return;
        }
        // This is the direct path: one SELECT with WHERE id IN and one placeholder per key. For 3
        // keys, appendPlaceholders adds "?,?,?".
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`name`,`description`,`createdAt`,`updatedAt`,`slug`,`hasFreeVideos`,`type`,`itemsCount`,`filesCount`,`videosCount`,`seasonsCount`,`isFeatured`,`thumbnailsmall`,`thumbnailmedium`,`thumbnaillarge`,`thumbnailsource`,`thumbnailblurred`,`bannersmall`,`bannermedium`,`bannerlarge`,`bannersource`,`bannerblurred`,`self`,`items`,`collectionPage`,`additional_aspect_ratio_1_1_small`,`additional_aspect_ratio_1_1_medium`,`additional_aspect_ratio_1_1_large`,`additional_aspect_ratio_1_1_source`,`additional_aspect_ratio_1_1_blurred`,`additional_aspect_ratio_2_3_small`,`additional_aspect_ratio_2_3_medium`,`additional_aspect_ratio_2_3_large`,`additional_aspect_ratio_2_3_source`,`additional_aspect_ratio_2_3_blurred`,`additional_aspect_ratio_16_6_small`,`additional_aspect_ratio_16_6_medium`,`additional_aspect_ratio_16_6_large`,`additional_aspect_ratio_16_6_source`,`additional_aspect_ratio_16_6_blurred`,`additional_aspect_ratio_16_14_small`,`additional_aspect_ratio_16_14_medium`,`additional_aspect_ratio_16_14_large`,`additional_aspect_ratio_16_14_source`,`additional_aspect_ratio_16_14_blurred` FROM `collections` WHERE `id` IN (");
        int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        // The argument count equals the key count, since the IN list holds the statement's only
        // parameters.
        int _argCount = 0 + _inputSize;
        RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
        int _argIndex = 1;
        // Keys are bound from index 1 in map order. LongSparseArray keeps its keys sorted, so the
        // placeholders receive ascending ids.
        for (int _i = 0; _i < _map.size(); _i++) {
            _stmt.bindLong(_argIndex, _map.keyAt(_i));
            _argIndex++;
        }
        // Rows come back in whatever order SQLite produces. They are matched to keys by id, not by
        // position.
        Cursor _cursor = DBUtil.query(this.__db, _stmt, false, null);
        try {
            // getColumnIndex returns -1 for a missing column instead of throwing. Without an id
            // column nothing can be matched, so the map keeps its null values.
            int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
            if (_itemKeyIndex == -1) {
                return;
            }
            // Every other column is treated as optional in the same way: each read below checks
            // for -1 and otherwise leaves the field at its default or null.
            int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
            int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            int _cursorIndexOfDescription = CursorUtil.getColumnIndex(_cursor, "description");
            int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "createdAt");
            int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndex(_cursor, "updatedAt");
            int _cursorIndexOfSlug = CursorUtil.getColumnIndex(_cursor, "slug");
            int _cursorIndexOfHasFreeVideos = CursorUtil.getColumnIndex(_cursor, "hasFreeVideos");
            int _cursorIndexOfType = CursorUtil.getColumnIndex(_cursor, "type");
            int _cursorIndexOfItemsCount = CursorUtil.getColumnIndex(_cursor, "itemsCount");
            int _cursorIndexOfFilesCount = CursorUtil.getColumnIndex(_cursor, "filesCount");
            int _cursorIndexOfVideosCount = CursorUtil.getColumnIndex(_cursor, "videosCount");
            int _cursorIndexOfSeasonsCount = CursorUtil.getColumnIndex(_cursor, "seasonsCount");
            int _cursorIndexOfIsFeatured = CursorUtil.getColumnIndex(_cursor, "isFeatured");
            int _cursorIndexOfThumbnailsmall = CursorUtil.getColumnIndex(_cursor, "thumbnailsmall");
            int _cursorIndexOfThumbnailmedium = CursorUtil.getColumnIndex(_cursor, "thumbnailmedium");
            int _cursorIndexOfThumbnaillarge = CursorUtil.getColumnIndex(_cursor, "thumbnaillarge");
            int _cursorIndexOfThumbnailsource = CursorUtil.getColumnIndex(_cursor, "thumbnailsource");
            int _cursorIndexOfThumbnailblurred = CursorUtil.getColumnIndex(_cursor, "thumbnailblurred");
            int _cursorIndexOfBannersmall = CursorUtil.getColumnIndex(_cursor, "bannersmall");
            int _cursorIndexOfBannermedium = CursorUtil.getColumnIndex(_cursor, "bannermedium");
            int _cursorIndexOfBannerlarge = CursorUtil.getColumnIndex(_cursor, "bannerlarge");
            int _cursorIndexOfBannersource = CursorUtil.getColumnIndex(_cursor, "bannersource");
            int _cursorIndexOfBannerblurred = CursorUtil.getColumnIndex(_cursor, "bannerblurred");
            int _cursorIndexOfSelf = CursorUtil.getColumnIndex(_cursor, "self");
            int _cursorIndexOfItems = CursorUtil.getColumnIndex(_cursor, "items");
            int _cursorIndexOfCollectionPage = CursorUtil.getColumnIndex(_cursor, "collectionPage");
            int _cursorIndexOfAdditionalAspectRatio11Small = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_small");
            int _cursorIndexOfAdditionalAspectRatio11Medium = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_medium");
            int _cursorIndexOfAdditionalAspectRatio11Large = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_large");
            int _cursorIndexOfAdditionalAspectRatio11Source = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_source");
            int _cursorIndexOfAdditionalAspectRatio11Blurred = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_1_1_blurred");
            int _cursorIndexOfAdditionalAspectRatio23Small = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_small");
            int _cursorIndexOfAdditionalAspectRatio23Medium = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_medium");
            int _cursorIndexOfAdditionalAspectRatio23Large = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_large");
            int _cursorIndexOfAdditionalAspectRatio23Source = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_source");
            int _cursorIndexOfAdditionalAspectRatio23Blurred = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_2_3_blurred");
            int _cursorIndexOfAdditionalAspectRatio166Small = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_small");
            int _cursorIndexOfAdditionalAspectRatio166Medium = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_medium");
            int _cursorIndexOfAdditionalAspectRatio166Large = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_large");
            int _cursorIndexOfAdditionalAspectRatio166Source = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_source");
            int _cursorIndexOfAdditionalAspectRatio166Blurred = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_6_blurred");
            int _cursorIndexOfAdditionalAspectRatio1614Small = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_small");
            int _cursorIndexOfAdditionalAspectRatio1614Medium = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_medium");
            int _cursorIndexOfAdditionalAspectRatio1614Large = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_large");
            int _cursorIndexOfAdditionalAspectRatio1614Source = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_source");
            int _cursorIndexOfAdditionalAspectRatio1614Blurred = CursorUtil.getColumnIndex(_cursor, "additional_aspect_ratio_16_14_blurred");
            while (_cursor.moveToNext()) {
                // Rows with a NULL id, or with an id that was not requested, are skipped.
                if (!_cursor.isNull(_itemKeyIndex)) {
                    long _tmpKey = _cursor.getLong(_itemKeyIndex);
                    if (_map.containsKey(_tmpKey)) {
                        Thumbnail _tmpThumbnail;
                        // A Thumbnail is built only if at least one of its five URL columns exists
                        // and is non-null. If all five are absent or NULL, the thumbnail is null
                        // rather than an object holding five nulls.
                        if ((_cursorIndexOfThumbnailsmall != -1 && !_cursor.isNull(_cursorIndexOfThumbnailsmall)) || (_cursorIndexOfThumbnailmedium != -1 && !_cursor.isNull(_cursorIndexOfThumbnailmedium)) || (_cursorIndexOfThumbnaillarge != -1 && !_cursor.isNull(_cursorIndexOfThumbnaillarge)) || (_cursorIndexOfThumbnailsource != -1 && !_cursor.isNull(_cursorIndexOfThumbnailsource)) || (_cursorIndexOfThumbnailblurred != -1 && !_cursor.isNull(_cursorIndexOfThumbnailblurred))) {
                            String _tmpSmall = _cursorIndexOfThumbnailsmall == -1 ? null : _cursor.getString(_cursorIndexOfThumbnailsmall);
                            String _tmpMedium = _cursorIndexOfThumbnailmedium == -1 ? null : _cursor.getString(_cursorIndexOfThumbnailmedium);
                            String _tmpLarge = _cursorIndexOfThumbnaillarge == -1 ? null : _cursor.getString(_cursorIndexOfThumbnaillarge);
                            String _tmpSource = _cursorIndexOfThumbnailsource == -1 ? null : _cursor.getString(_cursorIndexOfThumbnailsource);
                            String _tmpBlurred = _cursorIndexOfThumbnailblurred == -1 ? null : _cursor.getString(_cursorIndexOfThumbnailblurred);
                            _tmpThumbnail = new Thumbnail(_tmpSmall, _tmpMedium, _tmpLarge, _tmpSource, _tmpBlurred);
                        } else {
                            _tmpThumbnail = null;
                        }
                        Thumbnail _tmpBanner;
                        // The banner follows the same rule over the five banner columns.
                        if ((_cursorIndexOfBannersmall != -1 && !_cursor.isNull(_cursorIndexOfBannersmall)) || (_cursorIndexOfBannermedium != -1 && !_cursor.isNull(_cursorIndexOfBannermedium)) || (_cursorIndexOfBannerlarge != -1 && !_cursor.isNull(_cursorIndexOfBannerlarge)) || (_cursorIndexOfBannersource != -1 && !_cursor.isNull(_cursorIndexOfBannersource)) || (_cursorIndexOfBannerblurred != -1 && !_cursor.isNull(_cursorIndexOfBannerblurred))) {
                            String _tmpSmall = _cursorIndexOfBannersmall == -1 ? null : _cursor.getString(_cursorIndexOfBannersmall);
                            String _tmpMedium = _cursorIndexOfBannermedium == -1 ? null : _cursor.getString(_cursorIndexOfBannermedium);
                            String _tmpLarge = _cursorIndexOfBannerlarge == -1 ? null : _cursor.getString(_cursorIndexOfBannerlarge);
                            String _tmpSource = _cursorIndexOfBannersource == -1 ? null : _cursor.getString(_cursorIndexOfBannersource);
                            String _tmpBlurred = _cursorIndexOfBannerblurred == -1 ? null : _cursor.getString(_cursorIndexOfBannerblurred);
                            _tmpBanner = new Thumbnail(_tmpSmall, _tmpMedium, _tmpLarge, _tmpSource, _tmpBlurred);
                        } else {
                            _tmpBanner = null;
                        }
                        CollectionLinks _tmpLinks;
                        // Links are null only when all three link columns are missing or NULL.
                        // Once any one has a value, all three present columns pass through the
                        // link converter, and a NULL column reaches it as null text.
                        if ((_cursorIndexOfSelf == -1 || _cursor.isNull(_cursorIndexOfSelf)) && (_cursorIndexOfItems == -1 || _cursor.isNull(_cursorIndexOfItems)) && (_cursorIndexOfCollectionPage == -1 || _cursor.isNull(_cursorIndexOfCollectionPage))) {
                            _tmpLinks = null;
                        } else {
                            Link _tmpSelf;
                            if (_cursorIndexOfSelf == -1) {
                                _tmpSelf = null;
                            } else {
                                String _tmp = _cursor.getString(_cursorIndexOfSelf);
                                _tmpSelf = this.__linkTypeConverter.toLink(_tmp);
                            }
                            Link _tmpItems;
                            if (_cursorIndexOfItems == -1) {
                                _tmpItems = null;
                            } else {
                                String _tmp = _cursor.getString(_cursorIndexOfItems);
                                _tmpItems = this.__linkTypeConverter.toLink(_tmp);
                            }
                            Link _tmpCollectionPage;
                            if (_cursorIndexOfCollectionPage == -1) {
                                _tmpCollectionPage = null;
                            } else {
                                String _tmp = _cursor.getString(_cursorIndexOfCollectionPage);
                                _tmpCollectionPage = this.__linkTypeConverter.toLink(_tmp);
                            }
                            _tmpLinks = new CollectionLinks(_tmpSelf, _tmpItems, _tmpCollectionPage);
                        }
                        AdditionalImages _tmpAdditionalImages;
                        // Additional images collapse to null when all twenty aspect-ratio columns
                        // are missing or NULL. Otherwise each of the four ratios gets its own
                        // Thumbnail, or null, by the five-column rule.
                        if ((_cursorIndexOfAdditionalAspectRatio11Small == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Small)) && (_cursorIndexOfAdditionalAspectRatio11Medium == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Medium)) && (_cursorIndexOfAdditionalAspectRatio11Large == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Large)) && (_cursorIndexOfAdditionalAspectRatio11Source == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Source)) && (_cursorIndexOfAdditionalAspectRatio11Blurred == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Blurred)) && (_cursorIndexOfAdditionalAspectRatio23Small == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Small)) && (_cursorIndexOfAdditionalAspectRatio23Medium == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Medium)) && (_cursorIndexOfAdditionalAspectRatio23Large == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Large)) && (_cursorIndexOfAdditionalAspectRatio23Source == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Source)) && (_cursorIndexOfAdditionalAspectRatio23Blurred == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Blurred)) && (_cursorIndexOfAdditionalAspectRatio166Small == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Small)) && (_cursorIndexOfAdditionalAspectRatio166Medium == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Medium)) && (_cursorIndexOfAdditionalAspectRatio166Large == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Large)) && (_cursorIndexOfAdditionalAspectRatio166Source == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Source)) && (_cursorIndexOfAdditionalAspectRatio166Blurred == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Blurred)) && (_cursorIndexOfAdditionalAspectRatio1614Small == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Small)) && (_cursorIndexOfAdditionalAspectRatio1614Medium == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Medium)) && (_cursorIndexOfAdditionalAspectRatio1614Large == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Large)) && (_cursorIndexOfAdditionalAspectRatio1614Source == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Source)) && (_cursorIndexOfAdditionalAspectRatio1614Blurred == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Blurred))) {
                            _tmpAdditionalImages = null;
                        } else {
                            Thumbnail _tmpAspectRatio11;
                            if ((_cursorIndexOfAdditionalAspectRatio11Small != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Small)) || (_cursorIndexOfAdditionalAspectRatio11Medium != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Medium)) || (_cursorIndexOfAdditionalAspectRatio11Large != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Large)) || (_cursorIndexOfAdditionalAspectRatio11Source != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Source)) || (_cursorIndexOfAdditionalAspectRatio11Blurred != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio11Blurred))) {
                                String _tmpSmall = _cursorIndexOfAdditionalAspectRatio11Small == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio11Small);
                                String _tmpMedium = _cursorIndexOfAdditionalAspectRatio11Medium == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio11Medium);
                                String _tmpLarge = _cursorIndexOfAdditionalAspectRatio11Large == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio11Large);
                                String _tmpSource = _cursorIndexOfAdditionalAspectRatio11Source == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio11Source);
                                String _tmpBlurred = _cursorIndexOfAdditionalAspectRatio11Blurred == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio11Blurred);
                                _tmpAspectRatio11 = new Thumbnail(_tmpSmall, _tmpMedium, _tmpLarge, _tmpSource, _tmpBlurred);
                            } else {
                                _tmpAspectRatio11 = null;
                            }
                            Thumbnail _tmpAspectRatio23;
                            if ((_cursorIndexOfAdditionalAspectRatio23Small != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Small)) || (_cursorIndexOfAdditionalAspectRatio23Medium != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Medium)) || (_cursorIndexOfAdditionalAspectRatio23Large != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Large)) || (_cursorIndexOfAdditionalAspectRatio23Source != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Source)) || (_cursorIndexOfAdditionalAspectRatio23Blurred != -1 && !_cursor.isNull(_cursorIndexOfAdditionalAspectRatio23Blurred))) {
                                String _tmpSmall = _cursorIndexOfAdditionalAspectRatio23Small == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio23Small);
                                String _tmpMedium = _cursorIndexOfAdditionalAspectRatio23Medium == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio23Medium);
                                String _tmpLarge = _cursorIndexOfAdditionalAspectRatio23Large == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio23Large);
                                String _tmpSource = _cursorIndexOfAdditionalAspectRatio23Source == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio23Source);
                                String _tmpBlurred = _cursorIndexOfAdditionalAspectRatio23Blurred == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio23Blurred);
                                _tmpAspectRatio23 = new Thumbnail(_tmpSmall, _tmpMedium, _tmpLarge, _tmpSource, _tmpBlurred);
                            } else {
                                _tmpAspectRatio23 = null;
                            }
                            Thumbnail _tmpAspectRatio166;
                            // This test is the negated form of the test used for the two ratios
                            // above. It yields null only when all five columns are missing or
                            // NULL, so the outcome follows the same rule.
                            if ((_cursorIndexOfAdditionalAspectRatio166Small == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Small)) && (_cursorIndexOfAdditionalAspectRatio166Medium == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Medium)) && (_cursorIndexOfAdditionalAspectRatio166Large == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Large)) && (_cursorIndexOfAdditionalAspectRatio166Source == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Source)) && (_cursorIndexOfAdditionalAspectRatio166Blurred == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio166Blurred))) {
                                _tmpAspectRatio166 = null;
                            } else {
                                String _tmpSmall = _cursorIndexOfAdditionalAspectRatio166Small == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio166Small);
                                String _tmpMedium = _cursorIndexOfAdditionalAspectRatio166Medium == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio166Medium);
                                String _tmpLarge = _cursorIndexOfAdditionalAspectRatio166Large == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio166Large);
                                String _tmpSource = _cursorIndexOfAdditionalAspectRatio166Source == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio166Source);
                                String _tmpBlurred = _cursorIndexOfAdditionalAspectRatio166Blurred == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio166Blurred);
                                _tmpAspectRatio166 = new Thumbnail(_tmpSmall, _tmpMedium, _tmpLarge, _tmpSource, _tmpBlurred);
                            }
                            Thumbnail _tmpAspectRatio1614;
                            // The last ratio uses the same negated test, so it is null unless at
                            // least one of its five columns holds a value.
                            if ((_cursorIndexOfAdditionalAspectRatio1614Small == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Small)) && (_cursorIndexOfAdditionalAspectRatio1614Medium == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Medium)) && (_cursorIndexOfAdditionalAspectRatio1614Large == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Large)) && (_cursorIndexOfAdditionalAspectRatio1614Source == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Source)) && (_cursorIndexOfAdditionalAspectRatio1614Blurred == -1 || _cursor.isNull(_cursorIndexOfAdditionalAspectRatio1614Blurred))) {
                                _tmpAspectRatio1614 = null;
                            } else {
                                String _tmpSmall = _cursorIndexOfAdditionalAspectRatio1614Small == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio1614Small);
                                String _tmpMedium = _cursorIndexOfAdditionalAspectRatio1614Medium == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio1614Medium);
                                String _tmpLarge = _cursorIndexOfAdditionalAspectRatio1614Large == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio1614Large);
                                String _tmpSource = _cursorIndexOfAdditionalAspectRatio1614Source == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio1614Source);
                                String _tmpBlurred = _cursorIndexOfAdditionalAspectRatio1614Blurred == -1 ? null : _cursor.getString(_cursorIndexOfAdditionalAspectRatio1614Blurred);
                                _tmpAspectRatio1614 = new Thumbnail(_tmpSmall, _tmpMedium, _tmpLarge, _tmpSource, _tmpBlurred);
                            }
                            _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio11, _tmpAspectRatio23, _tmpAspectRatio166, _tmpAspectRatio1614);
                        }
                        // The Collection starts from its no-argument defaults, and fields whose
                        // column is missing are never set.
                        Collection _collection = new Collection();
                        if (_cursorIndexOfId != -1) {
                            _collection.setId(_cursor.getLong(_cursorIndexOfId));
                        }
                        if (_cursorIndexOfName != -1) {
                            _collection.setName(_cursor.getString(_cursorIndexOfName));
                        }
                        if (_cursorIndexOfDescription != -1) {
                            _collection.setDescription(_cursor.getString(_cursorIndexOfDescription));
                        }
                        if (_cursorIndexOfCreatedAt != -1) {
                            // createdAt and updatedAt pass through the date converter, with a NULL
                            // column turned into a null Long first.
                            Long _tmp = _cursor.isNull(_cursorIndexOfCreatedAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfCreatedAt));
                            _collection.setCreatedAt(this.__dateTypeConverter.toDate(_tmp));
                        }
                        if (_cursorIndexOfUpdatedAt != -1) {
                            Long _tmp2 = _cursor.isNull(_cursorIndexOfUpdatedAt) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfUpdatedAt));
                            _collection.setUpdatedAt(this.__dateTypeConverter.toDate(_tmp2));
                        }
                        if (_cursorIndexOfSlug != -1) {
                            _collection.setSlug(_cursor.getString(_cursorIndexOfSlug));
                        }
                        if (_cursorIndexOfHasFreeVideos != -1) {
                            // Booleans are stored as integers, and any nonzero value reads as
                            // true, so a stored 2 counts as true just like 1.
                            _collection.setHasFreeVideos(_cursor.getInt(_cursorIndexOfHasFreeVideos) != 0);
                        }
                        if (_cursorIndexOfType != -1) {
                            // The stored type text goes through the collection type converter,
                            // which decides how unknown or NULL text is handled.
                            _collection.setType(this.__converter.fromString(_cursor.getString(_cursorIndexOfType)));
                        }
                        if (_cursorIndexOfItemsCount != -1) {
                            // The four counts are read as plain ints whenever their columns are
                            // present.
                            _collection.setItemsCount(_cursor.getInt(_cursorIndexOfItemsCount));
                        }
                        if (_cursorIndexOfFilesCount != -1) {
                            _collection.setFilesCount(_cursor.getInt(_cursorIndexOfFilesCount));
                        }
                        if (_cursorIndexOfVideosCount != -1) {
                            _collection.setVideosCount(_cursor.getInt(_cursorIndexOfVideosCount));
                        }
                        if (_cursorIndexOfSeasonsCount != -1) {
                            _collection.setSeasonsCount(_cursor.getInt(_cursorIndexOfSeasonsCount));
                        }
                        if (_cursorIndexOfIsFeatured != -1) {
                            _collection.setFeatured(_cursor.getInt(_cursorIndexOfIsFeatured) != 0);
                        }
                        // The embedded objects built above are attached after the scalar fields;
                        // null means the whole group was empty.
                        _collection.setThumbnail(_tmpThumbnail);
                        _collection.setBanner(_tmpBanner);
                        _collection.setLinks(_tmpLinks);
                        _collection.setAdditionalImages(_tmpAdditionalImages);
                        // Replacing the key's null placeholder with the built Collection is how
                        // results reach the caller.
                        _map.put(_tmpKey, _collection);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

  /** Deletes a video's rows of one metadata table; the video id is bound as a parameter. */
  private void deleteByParent(final String table, final long videoId) {
    // The check runs before compiling, so a call from the wrong context fails before any statement
    // or transaction exists.
    __db.assertNotSuspendingTransaction();
    // Only the table name is joined into the SQL text; it comes from the fixed names passed by the
    // delete methods below. The statement is compiled anew on each call.
    final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM " + table + " WHERE parentId = ?");
    _stmt.bindLong(1, videoId);
    // The single delete runs in its own transaction, so it commits on its own, apart from any save
    // that follows.
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so deleting for a video with no rows completes
      // without error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The nested finally blocks close the statement even if endTransaction itself throws.
      try {
        __db.endTransaction();
      } finally {
        try {
          // close may throw IOException because the statement is Closeable. Catching it keeps a
          // failed close from replacing the outcome of the delete.
          _stmt.close();
        } catch (IOException ignored) {
          // Nothing further to release for this statement.
        }
      }
    }
  }

  /**
   * Removes every cast_members row whose parentId is videoId. Followed by a separate save, the two
   * steps run in separate transactions and are not atomic together.
   */
  @Override
  public void deleteCastMembers(final long videoId) {
    deleteByParent("cast_members", videoId);
  }

  /**
   * Removes every crew_members row of the given video in one transaction.
   */
  @Override
  public void deleteCrewMembers(final long videoId) {
    deleteByParent("crew_members", videoId);
  }

  /**
   * Removes every genres row of the given video; other videos' genres are untouched.
   */
  @Override
  public void deleteGenres(final long videoId) {
    deleteByParent("genres", videoId);
  }

  /**
   * Removes every tags row whose parentId matches the video id.
   */
  @Override
  public void deleteTags(final long videoId) {
    deleteByParent("tags", videoId);
  }

  /**
   * Removes the given video's release_dates rows, whatever dates they hold.
   */
  @Override
  public void deleteReleaseDates(final long videoId) {
    deleteByParent("release_dates", videoId);
  }

  @Override
  public void deleteRatings(final long videoId) {
    // Ratings live in video_ratings, so that is the table name passed to the shared delete helper.
    deleteByParent("video_ratings", videoId);
  }
}
