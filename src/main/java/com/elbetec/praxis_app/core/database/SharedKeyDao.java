/*
 * Maps SharedKey entities to rows of the SHARED_KEY SQLite table for greenDAO's AbstractDao, which
 * calls these methods for inserts, updates and queries. Reading goes column by column from a
 * cursor offset in the fixed order id, serverId, date, myKey, partnerKey. Writing binds the same
 * fields to statement parameters 1 to 5 in that same order. The Properties ordinals, cursor
 * offsets, bind indexes and the column order in createTable must stay in step, so a new column
 * needs a change in each place. The SQLite row id is the key and is written back to the entity
 * after insert.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.account.model.SharedKey;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.internal.DaoConfig;

public class SharedKeyDao extends AbstractDao<SharedKey, Long> {

        public static final String TABLENAME = "SHARED_KEY";

        /**
         * Properties of entity SharedKey.<br/>
         * Can be used for QueryBuilder and for referencing column names.
         */
        public static class Properties {
            /**
             * Ordinal 0 marks the primary key. Each ordinal equals the cursor offset used in
             * readEntity, and the last argument is the column name used in createTable.
             */
            public final static Property Id = new Property(0, Long.class, "id", true, "_id");
            public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
                    /**
                     * Date is kept as an INTEGER of epoch milliseconds, not as text; see
                     * bindValues and readEntity.
                     */
                    public final static Property Date = new Property(2, Date.class, "date", false, "DATE");
            public final static Property MyKey = new Property(3, String.class, "myKey", false, "MY_KEY");
            public final static Property PartnerKey = new Property(4, String.class, "partnerKey", false, "PARTNER_KEY");
        }


        public SharedKeyDao(DaoConfig config) {
            super(config);
        }

        public SharedKeyDao(DaoConfig config, DaoSession daoSession) {
            super(config, daoSession);
        }

        /** @inheritdoc */
        @Override
        public Long getKey(SharedKey entity) {
            // A null entity yields a null key instead of an exception.
            if(entity != null) {
                return entity.getId();
            } else {
                return null;
            }
        }

        /** @inheritdoc */
        @Override
        public boolean hasKey(SharedKey entity) {
            // A null id means the entity has not been inserted yet; updateKeyAfterInsert fills it
            // in afterwards.
            return entity.getId() != null;
        }

        /** @inheritdoc */
        @Override    
        protected final boolean isEntityUpdateable() {
            return true;
        }

        /** @inheritdoc */
        @Override
        public Long readKey(Cursor cursor, int offset) {
            // The key is the first column of the row slice that starts at offset, so a NULL _id
            // gives a null key.
            return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        }    
        
        /** @inheritdoc */
        @Override
        public SharedKey readEntity(Cursor cursor, int offset) {
            SharedKey entity = new SharedKey();
            readEntity(cursor, entity, offset);
            return entity;
        }
         
        /** @inheritdoc */
        @Override
        public void readEntity(Cursor cursor, SharedKey entity, int offset) {
            entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
            entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
            // There is no null check because DATE is declared NOT NULL. The long goes straight
            // into Date, matching getTime() in bindValues.
            entity.setDate(new Date(cursor.getLong(offset + 2)));
            entity.setMyKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
            entity.setPartnerKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        }
        
         /** @inheritdoc */
        @Override
        protected final Long updateKeyAfterInsert(SharedKey entity, long rowId) {
            // The SQLite row id becomes the entity's id, so an entity inserted without an id can
            // later be updated or deleted by key.
            entity.setId(rowId);
            return rowId;
        }
        
        /** @inheritdoc */
        @Override
        protected final void bindValues(SQLiteStatement statement, SharedKey entity) {
            // Clearing comes first because a null field skips its bind. Without clearing, the
            // parameter would keep the previous entity's value instead of becoming NULL.
            statement.clearBindings();
 
            Long id = entity.getId();
            // When id is null, _id stays unbound (NULL), and the AUTOINCREMENT primary key lets
            // SQLite assign the next row id.
            if (id != null) {
                statement.bindLong(1, id);
            }
 
            Long serverId = entity.getServerId();
            if (serverId != null) {
                statement.bindLong(2, serverId);
            }
            // This is bound unconditionally, so the entity's date must be set before an insert or
            // update. That matches the NOT NULL DATE column.
            statement.bindLong(3, entity.getDate().getTime());

            String myKey = entity.getMyKey();
            if (myKey != null) {
                statement.bindString(4, myKey);
            }
 
            String partnerKey = entity.getPartnerKey();
            if (partnerKey != null) {
                statement.bindString(5, partnerKey);
            }
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(DatabaseStatement stmt, SharedKey entity) {
            // This does the same binding as the SQLiteStatement variant, through greenDAO's
            // statement interface; the two bodies must be changed together.
            stmt.clearBindings();
 
            Long id = entity.getId();
            if (id != null) {
                stmt.bindLong(1, id);
            }
 
            Long serverId = entity.getServerId();
            if (serverId != null) {
                stmt.bindLong(2, serverId);
            }
            stmt.bindLong(3, entity.getDate().getTime());

            String myKey = entity.getMyKey();
            if (myKey != null) {
                stmt.bindString(4, myKey);
            }
 
            String partnerKey = entity.getPartnerKey();
            if (partnerKey != null) {
                stmt.bindString(5, partnerKey);
            }
        }

        /** Creates the underlying database table. */
        public static void createTable(Database db, boolean ifNotExists) {
            // With ifNotExists true, an existing table is kept and no error is raised; with false,
            // creating it twice fails in SQLite.
            String constraint = ifNotExists? "IF NOT EXISTS ": "";
            db.execSQL("CREATE TABLE " + constraint + "\"SHARED_KEY\" (" + //
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "\"SERVER_ID\" INTEGER," + // 1: serverId
                    "\"DATE\" INTEGER NOT NULL ," + // 2: date
                    "\"MY_KEY\" TEXT," + // 3: myKey
                    "\"PARTNER_KEY\" TEXT);"); // 4: partnerKey
        }

        /** Drops the underlying database table. */
        public static void dropTable(Database db, boolean ifExists) {
            // With ifExists false, dropping a table that is absent raises an SQLite error.
            String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHARED_KEY\"";
            db.execSQL(sql);
        }
    }
