/*
 * Maps Setting objects to rows of the SETTING table for greenDAO's AbstractDao: bindValues writes
 * fields by column position, readEntity copies them back, and createTable defines the schema both
 * depend on. The id field is the row key; it stays null until the first insert, when
 * updateKeyAfterInsert fills it from the new row id. Apart from the key, four text columns may be
 * NULL, and two flags are stored as 1 or 0.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.account.model.Setting;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for Setting rows in SETTING. Column order must match in Properties, readEntity,
 * bindValues and createTable: ordinal n is cursor offset + n and bind index n + 1.
 */
public class SettingDao extends AbstractDao<Setting, Long> {

        /**
         * Only the bare name; the SQL in createTable and dropTable repeats it in quotes.
         */
        public static final String TABLENAME = "SETTING";

        /**
         * Properties of entity Setting.<br/>
         * Can be used for QueryBuilder and for referencing column names.
         */
        public static class Properties {
            /**
             * Only Id is flagged as primary key; it maps to _id, the column SQLite treats as an
             * alias of rowid.
             */
            public final static Property Id = new Property(0, Long.class, "id", true, "_id");
            public final static Property Key = new Property(1, String.class, "key", false, "KEY");
            public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
            public final static Property Timestamp = new Property(3, String.class, "timestamp", false, "TIMESTAMP");
            public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
            /**
             * Primitive booleans, so both columns are NOT NULL and are always bound.
             */
            public final static Property Deleted = new Property(5, boolean.class, "deleted", false, "DELETED");
            public final static Property Syncronized = new Property(6, boolean.class, "syncronized", false, "SYNCRONIZED");
        }


        public SettingDao(DaoConfig config) {
            super(config);
        }

        public SettingDao(DaoConfig config, DaoSession daoSession) {
            super(config, daoSession);
        }

        /** @inheritdoc */
        @Override
        public Long getKey(Setting entity) {
            // Null for a null entity and for a Setting that was never inserted.
            if(entity != null) {
                return entity.id;
            } else {
                return null;
            }
        }

        /** @inheritdoc */
        @Override
        public boolean hasKey(Setting entity) {
            // A null id means the Setting has no row yet.
            return entity.id != null;
        }

        /** @inheritdoc */
        @Override
        protected final boolean isEntityUpdateable() {
            // Returning true lets greenDAO store the new row id in the entity via
            // updateKeyAfterInsert.
            return true;
        }

        /** @inheritdoc */
        @Override
        public Long readKey(Cursor cursor, int offset) {
            return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        }

        /** @inheritdoc */
        @Override
        public Setting readEntity(Cursor cursor, int offset) {
            Setting entity = new Setting();
            readEntity(cursor, entity, offset);
            return entity;
        }

        /** @inheritdoc */
        @Override
        public void readEntity(Cursor cursor, Setting entity, int offset) {
            // A NULL key stays null instead of becoming whatever getLong yields for NULL; the text
            // columns also map NULL to null, so none of them gets a default value.
            entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
            entity.key = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
            entity.value = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
            entity.timestamp = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
            entity.type = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
            // Any non-zero stored value reads as true; bindValues writes only 1 or 0.
            entity.deleted = cursor.getShort(offset + 5) != 0;
            entity.syncronized = cursor.getShort(offset + 6) != 0;
        }

        /** @inheritdoc */
        @Override
        protected final Long updateKeyAfterInsert(Setting entity, long rowId) {
            // _id is an INTEGER PRIMARY KEY, so the row id returned by the insert is the key
            // itself.
            entity.id = rowId;
            return rowId;
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(SQLiteStatement statement, Setting entity) {
            // The statement is reused, so old parameters are cleared first; a null field skipped
            // below then binds as NULL rather than as the previous entity's value.
            statement.clearBindings();

            // A null id leaves _id as NULL, so on insert SQLite picks the next id, which
            // updateKeyAfterInsert copies into the entity.
            if (entity.id != null) {
                statement.bindLong(1, entity.id);
            }
            if (entity.key != null) {
                statement.bindString(2, entity.key);
            }
            if (entity.value != null) {
                statement.bindString(3, entity.value);
            }
            if (entity.timestamp != null) {
                statement.bindString(4, entity.timestamp);
            }
            if (entity.type != null) {
                statement.bindString(5, entity.type);
            }
            // Flags are bound as 1 or 0; for example, deleted true binds 1 at parameter 6, its
            // ordinal 5 plus one.
            statement.bindLong(6, entity.deleted ? 1L : 0L);
            statement.bindLong(7, entity.syncronized ? 1L : 0L);
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(DatabaseStatement stmt, Setting entity) {
            // Same binding as the SQLiteStatement overload, for greenDAO's Database wrapper. Keep
            // both in step.
            stmt.clearBindings();

            if (entity.id != null) {
                stmt.bindLong(1, entity.id);
            }
            if (entity.key != null) {
                stmt.bindString(2, entity.key);
            }
            if (entity.value != null) {
                stmt.bindString(3, entity.value);
            }
            if (entity.timestamp != null) {
                stmt.bindString(4, entity.timestamp);
            }
            if (entity.type != null) {
                stmt.bindString(5, entity.type);
            }
            stmt.bindLong(6, entity.deleted ? 1L : 0L);
            stmt.bindLong(7, entity.syncronized ? 1L : 0L);
        }

        /** Creates the underlying database table. */
        public static void createTable(Database db, boolean ifNotExists) {
            // With ifNotExists true, an existing SETTING table is left as it is; with false,
            // execSQL throws if the table already exists.
            String constraint = ifNotExists? "IF NOT EXISTS ": "";
            db.execSQL("CREATE TABLE " + constraint + "\"SETTING\" (" + //
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "\"KEY\" TEXT," + // 1: key
                    "\"VALUE\" TEXT," + // 2: value
                    "\"TIMESTAMP\" TEXT," + // 3: timestamp
                    "\"TYPE\" TEXT," + // 4: type
                    "\"DELETED\" INTEGER NOT NULL ," + // 5: deleted
                    "\"SYNCRONIZED\" INTEGER NOT NULL );"); // 6: syncronized
        }

        /** Drops the underlying database table. */
        public static void dropTable(Database db, boolean ifExists) {
            // With ifExists true, a missing table is not an error; with false, execSQL throws.
            String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SETTING\"";
            db.execSQL(sql);
        }
    }
