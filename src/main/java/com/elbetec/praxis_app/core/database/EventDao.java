/*
 * Maps Event objects to and from rows of the EVENT table for greenDAO, reading and writing the
 * entity's fields directly. readKey and readEntity turn a cursor row into an Event. The two
 * bindValues overloads fill an insert or update statement from one. updateKeyAfterInsert stores
 * the new row id in uid. DBHolder runs createTable when the database file is first created, and
 * DaoSession builds the DAO with its identity scope.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.logbook.model.Event;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for Event rows in EVENT. Column order must match in Properties, readEntity,
 * bindValues and createTable: ordinal n is cursor offset + n and bind index n + 1.
 */
public class EventDao extends AbstractDao<Event, Long> {

        /**
         * greenDAO reads this name to build its statements, so it must equal the name in
         * createTable and dropTable.
         */
        public static final String TABLENAME = "EVENT";

        /**
         * Properties of entity Event.<br/>
         * Can be used for QueryBuilder and for referencing column names.
         */
        public static class Properties {
            /**
             * The only primary-key property; it is a Long so uid can be null before the event is
             * inserted.
             */
            public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
            public final static Property Syncid = new Property(1, long.class, "syncid", false, "SYNCID");
            public final static Property Logbook_id = new Property(2, String.class, "logbook_id", false, "LOGBOOK_ID");
            public final static Property Lzdid = new Property(3, String.class, "lzdid", false, "LZDID");
            /**
             * LASTMOD, START and FINISH are Date properties stored as milliseconds: a start whose
             * getTime() is 60000 is written as 60000 and read back as new Date(60000).
             */
            public final static Property Lastmod = new Property(4, Date.class, "lastmod", false, "LASTMOD");
            public final static Property Start = new Property(5, Date.class, "start", false, "START");
            public final static Property Finish = new Property(6, Date.class, "finish", false, "FINISH");
            public final static Property Typ = new Property(7, String.class, "typ", false, "TYP");
            public final static Property Comment = new Property(8, String.class, "comment", false, "COMMENT");
            /**
             * Integer, not int, so ivalue can be absent: its column has no NOT NULL and a missing
             * value stays null.
             */
            public final static Property Ivalue = new Property(9, Integer.class, "ivalue", false, "IVALUE");
            /**
             * Two booleans, each kept in an INTEGER column as 1 or 0.
             */
            public final static Property IsLocalDeleted = new Property(10, boolean.class, "isLocalDeleted", false, "IS_LOCAL_DELETED");
            public final static Property IsLZDSyncRequired = new Property(11, boolean.class, "isLZDSyncRequired", false, "IS_LZDSYNC_REQUIRED");
        }


        public EventDao(DaoConfig config) {
            super(config);
        }

        public EventDao(DaoConfig config, DaoSession daoSession) {
            super(config, daoSession);
        }

        /** @inheritdoc */
        @Override
        public Long getKey(Event entity) {
            if(entity != null) {
                return entity.uid;
            } else {
                return null;
            }
        }

        /** @inheritdoc */
        @Override
        public boolean hasKey(Event entity) {
            // A null uid means the entity has not been inserted yet.
            return entity.uid != null;
        }

        /** @inheritdoc */
        @Override
        protected final boolean isEntityUpdateable() {
            return true;
        }

        /** @inheritdoc */
        @Override
        public Long readKey(Cursor cursor, int offset) {
            // A NULL _id at the offset gives a null key.
            return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        }

        /** @inheritdoc */
        @Override
        public Event readEntity(Cursor cursor, int offset) {
            // Creates an empty Event and fills it with the overload below, so both reading paths
            // share one column mapping.
            Event entity = new Event();
            readEntity(cursor, entity, offset);
            return entity;
        }

        /** @inheritdoc */
        @Override
        public void readEntity(Cursor cursor, Event entity, int offset) {
            // offset 0 puts lastmod at column 4; with offset 2, as when two other columns come
            // first, it is at column 6.
            entity.uid = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
            // syncid has no null check because its column is NOT NULL.
            entity.syncid = cursor.getLong(offset + 1);
            entity.logbook_id = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
            // lzdid is never null in an Event: LogbookSource calls equals on it.
            entity.lzdid = cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3);
            entity.lastmod = cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4));
            entity.start = cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5));
            entity.finish = cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6));
            entity.typ = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
            entity.comment = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
            // A NULL IVALUE stays null; only a stored number is boxed into the Integer.
            entity.ivalue = cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9);
            // Any non-zero value reads as true.
            entity.isLocalDeleted = cursor.getShort(offset + 10) != 0;
            entity.isLZDSyncRequired = cursor.getShort(offset + 11) != 0;
        }

         /** @inheritdoc */
        @Override
        protected final Long updateKeyAfterInsert(Event entity, long rowId) {
            // _id is an INTEGER PRIMARY KEY, which SQLite makes an alias of rowid.
            entity.uid = rowId;
            return rowId;
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(SQLiteStatement statement, Event entity) {
            // greenDAO reuses its statements, so clearing first makes each parameter skipped below
            // NULL instead of the previous event's value.
            statement.clearBindings();

            // A null uid leaves _id NULL, and SQLite assigns the next row id on insert.
            if (entity.uid != null) {
                statement.bindLong(1, entity.uid);
            }
            statement.bindLong(2, entity.syncid);
            if (entity.logbook_id != null) {
                statement.bindString(3, entity.logbook_id);
            }
            // A null lzdid is stored as NULL but comes back from readEntity as an empty string.
            if (entity.lzdid != null) {
                statement.bindString(4, entity.lzdid);
            }
            // Each date is bound only when set; an unset one leaves its column NULL, which
            // readEntity turns back into null.
            if (entity.lastmod != null) {
                statement.bindLong(5, entity.lastmod.getTime());
            }
            if (entity.start != null) {
                statement.bindLong(6, entity.start.getTime());
            }
            if (entity.finish != null) {
                statement.bindLong(7, entity.finish.getTime());
            }
            if (entity.typ != null) {
                statement.bindString(8, entity.typ);
            }
            if (entity.comment != null) {
                statement.bindString(9, entity.comment);
            }
            // Bound as a long; a null ivalue leaves the column NULL.
            if (entity.ivalue != null) {
                statement.bindLong(10, entity.ivalue);
            }
            // The booleans become 1 or 0 and are always bound, matching their NOT NULL columns.
            statement.bindLong(11, entity.isLocalDeleted ? 1L : 0L);
            statement.bindLong(12, entity.isLZDSyncRequired ? 1L : 0L);
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(DatabaseStatement stmt, Event entity) {
            // Same binding as the SQLiteStatement overload, for greenDAO's Database wrapper. Keep
            // both in step.
            stmt.clearBindings();

            if (entity.uid != null) {
                stmt.bindLong(1, entity.uid);
            }
            stmt.bindLong(2, entity.syncid);
            if (entity.logbook_id != null) {
                stmt.bindString(3, entity.logbook_id);
            }
            if (entity.lzdid != null) {
                stmt.bindString(4, entity.lzdid);
            }
            if (entity.lastmod != null) {
                stmt.bindLong(5, entity.lastmod.getTime());
            }
            if (entity.start != null) {
                stmt.bindLong(6, entity.start.getTime());
            }
            if (entity.finish != null) {
                stmt.bindLong(7, entity.finish.getTime());
            }
            if (entity.typ != null) {
                stmt.bindString(8, entity.typ);
            }
            if (entity.comment != null) {
                stmt.bindString(9, entity.comment);
            }
            if (entity.ivalue != null) {
                stmt.bindLong(10, entity.ivalue);
            }
            stmt.bindLong(11, entity.isLocalDeleted ? 1L : 0L);
            stmt.bindLong(12, entity.isLZDSyncRequired ? 1L : 0L);
        }

        /** Creates the underlying database table. */
        public static void createTable(Database db, boolean ifNotExists) {
            // DBHolder passes false since onCreate runs only on a new database; true would also
            // allow a repeated call.
            String constraint = ifNotExists? "IF NOT EXISTS ": "";
            // AUTOINCREMENT keeps a deleted event's row id from being reused. The NOT NULL columns
            // are exactly those of the primitive fields syncid, isLocalDeleted and
            // isLZDSyncRequired.
            db.execSQL("CREATE TABLE " + constraint + "\"EVENT\" (" + //
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uid
                    "\"SYNCID\" INTEGER NOT NULL ," + // 1: syncid
                    "\"LOGBOOK_ID\" TEXT," + // 2: logbook_id
                    "\"LZDID\" TEXT," + // 3: lzdid
                    "\"LASTMOD\" INTEGER," + // 4: lastmod
                    "\"START\" INTEGER," + // 5: start
                    "\"FINISH\" INTEGER," + // 6: finish
                    "\"TYP\" TEXT," + // 7: typ
                    "\"COMMENT\" TEXT," + // 8: comment
                    "\"IVALUE\" INTEGER," + // 9: ivalue
                    "\"IS_LOCAL_DELETED\" INTEGER NOT NULL ," + // 10: isLocalDeleted
                    "\"IS_LZDSYNC_REQUIRED\" INTEGER NOT NULL );"); // 11: isLZDSyncRequired
        }

        /** Drops the underlying database table. */
        public static void dropTable(Database db, boolean ifExists) {
            // With ifExists true a missing table is no error.
            String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT\"";
            db.execSQL(sql);
        }
    }
