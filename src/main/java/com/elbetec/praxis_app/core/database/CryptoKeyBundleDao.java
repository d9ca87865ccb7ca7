/*
 * Maps CryptoKeyBundle objects to and from rows of CRYPTO_KEY_BUNDLE for greenDAO, going through
 * the entity's getters and setters rather than its fields. readEntity fills a bundle from a cursor
 * row. The two bindValues overloads fill an insert or update statement from one.
 * updateKeyAfterInsert writes the new row id back through setUid. DBHolder runs createTable when
 * the database file is first created, and DaoSession builds the DAO with its identity scope.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for CryptoKeyBundle rows in CRYPTO_KEY_BUNDLE. Column order must match in Properties,
 * readEntity, bindValues and createTable: ordinal n is cursor offset + n and bind index n + 1.
 * The transient encryptedPartnerKey is not stored.
 */
public class CryptoKeyBundleDao extends AbstractDao<CryptoKeyBundle, Long> {

        /**
         * greenDAO reads this name to build its statements, so it must equal the name in
         * createTable and dropTable.
         */
        public static final String TABLENAME = "CRYPTO_KEY_BUNDLE";

        /**
         * Properties of entity CryptoKeyBundle.<br/>
         * Can be used for QueryBuilder and for referencing column names.
         */
        public static class Properties {
            /**
             * The only primary-key property; it is a Long so uid can be null before the bundle is
             * inserted.
             */
            public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
            public final static Property Id = new Property(1, long.class, "id", false, "ID");
            public final static Property UserType = new Property(2, String.class, "userType", false, "USER_TYPE");
            /**
             * Both key ids are primitive long, so their columns are NOT NULL and an id that was
             * never set is stored as 0.
             */
            public final static Property My_pk_id = new Property(3, long.class, "my_pk_id", false, "MY_PK_ID");
            public final static Property Partner_pk_id = new Property(4, long.class, "partner_pk_id", false, "PARTNER_PK_ID");
            public final static Property EncryptedKey = new Property(5, String.class, "encryptedKey", false, "ENCRYPTED_KEY");
            /**
             * Stored as getTime() milliseconds; a null date is kept as NULL.
             */
            public final static Property Date = new Property(6, Date.class, "date", false, "DATE");
        }


        public CryptoKeyBundleDao(DaoConfig config) {
            super(config);
        }

        public CryptoKeyBundleDao(DaoConfig config, DaoSession daoSession) {
            super(config, daoSession);
        }

        /** @inheritdoc */
        @Override
        public Long getKey(CryptoKeyBundle entity) {
            if(entity != null) {
                return entity.getUid();
            } else {
                return null;
            }
        }

        /** @inheritdoc */
        @Override
        public boolean hasKey(CryptoKeyBundle entity) {
            // A null uid means the entity has not been inserted yet.
            return entity.getUid() != null;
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
        public CryptoKeyBundle readEntity(Cursor cursor, int offset) {
            CryptoKeyBundle entity = new CryptoKeyBundle();
            readEntity(cursor, entity, offset);
            return entity;
        }

        /** @inheritdoc */
        @Override
        public void readEntity(Cursor cursor, CryptoKeyBundle entity, int offset) {
            // With offset 0 encryptedKey comes from column 5; with offset 3, as when three other
            // columns precede this table's, it comes from column 8.
            entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
            entity.setId(cursor.getLong(offset + 1));
            entity.setUserType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
            // No null checks for the two key ids, as NOT NULL guarantees a value.
            entity.setMy_pk_id(cursor.getLong(offset + 3));
            entity.setPartner_pk_id(cursor.getLong(offset + 4));
            entity.setEncryptedKey(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
            // NULL becomes a null date; otherwise the stored milliseconds become a Date again.
            entity.setDate(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        }

         /** @inheritdoc */
        @Override
        protected final Long updateKeyAfterInsert(CryptoKeyBundle entity, long rowId) {
            // _id is an INTEGER PRIMARY KEY, which SQLite makes an alias of rowid.
            entity.setUid(rowId);
            return rowId;
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(SQLiteStatement statement, CryptoKeyBundle entity) {
            // On a reused statement, parameters skipped below for null values must not keep the
            // previous bundle's values, so all are cleared first and unbound ones are NULL.
            statement.clearBindings();

            Long uid = entity.getUid();
            // A null uid leaves _id NULL, and SQLite then picks the next row id on insert.
            if (uid != null) {
                statement.bindLong(1, uid);
            }
            statement.bindLong(2, entity.getId());
            String userType = entity.getUserType();
            if (userType != null) {
                statement.bindString(3, userType);
            }
            // The key ids are bound unconditionally, matching their NOT NULL columns.
            statement.bindLong(4, entity.getMy_pk_id());
            statement.bindLong(5, entity.getPartner_pk_id());
            String encryptedKey = entity.getEncryptedKey();
            if (encryptedKey != null) {
                statement.bindString(6, encryptedKey);
            }
            Date date = entity.getDate();
            // Only a set date is bound, as its getTime() milliseconds.
            if (date != null) {
                statement.bindLong(7, date.getTime());
            }
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(DatabaseStatement stmt, CryptoKeyBundle entity) {
            // Same binding as the SQLiteStatement overload, for greenDAO's Database wrapper. Keep
            // both in step.
            stmt.clearBindings();

            Long uid = entity.getUid();
            if (uid != null) {
                stmt.bindLong(1, uid);
            }
            stmt.bindLong(2, entity.getId());
            String userType = entity.getUserType();
            if (userType != null) {
                stmt.bindString(3, userType);
            }
            stmt.bindLong(4, entity.getMy_pk_id());
            stmt.bindLong(5, entity.getPartner_pk_id());
            String encryptedKey = entity.getEncryptedKey();
            if (encryptedKey != null) {
                stmt.bindString(6, encryptedKey);
            }
            Date date = entity.getDate();
            if (date != null) {
                stmt.bindLong(7, date.getTime());
            }
        }

        /** Creates the underlying database table. */
        public static void createTable(Database db, boolean ifNotExists) {
            // DBHolder passes false since onCreate runs only on a new database; true would also
            // allow a repeated call.
            String constraint = ifNotExists? "IF NOT EXISTS ": "";
            // AUTOINCREMENT stops SQLite from handing out the row id of a deleted bundle again.
            db.execSQL("CREATE TABLE " + constraint + "\"CRYPTO_KEY_BUNDLE\" (" + //
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uid
                    "\"ID\" INTEGER NOT NULL ," + // 1: id
                    "\"USER_TYPE\" TEXT," + // 2: userType
                    "\"MY_PK_ID\" INTEGER NOT NULL ," + // 3: my_pk_id
                    "\"PARTNER_PK_ID\" INTEGER NOT NULL ," + // 4: partner_pk_id
                    "\"ENCRYPTED_KEY\" TEXT," + // 5: encryptedKey
                    "\"DATE\" INTEGER);"); // 6: date
        }

        /** Drops the underlying database table. */
        public static void dropTable(Database db, boolean ifExists) {
            // With ifExists true a missing table is no error.
            String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CRYPTO_KEY_BUNDLE\"";
            db.execSQL(sql);
        }
    }
