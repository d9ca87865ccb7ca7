/*
 * Maps Chat objects to and from rows of the CHAT table for greenDAO, reading and writing the
 * entity's fields directly. readKey and readEntity turn a cursor row into a Chat. The two
 * bindValues overloads fill an insert or update statement from one. updateKeyAfterInsert stores
 * the new row id back in uid. createTable and dropTable hold the table's SQL, which DBHolder runs
 * when the database file is first created, and DaoSession builds the DAO with its identity scope.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.chat.model.Chat;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for Chat rows in CHAT. Column order must match in Properties, readEntity,
 * bindValues and createTable: ordinal n is cursor offset + n and bind index n + 1.
 */
public class ChatDao extends AbstractDao<Chat, Long> {

        /**
         * greenDAO reads this name to build its own SELECT, INSERT, UPDATE and DELETE statements,
         * so it must equal the name quoted in createTable and dropTable.
         */
        public static final String TABLENAME = "CHAT";

        /**
         * Properties of entity Chat.<br/>
         * Can be used for QueryBuilder and for referencing column names.
         */
        public static class Properties {
            /**
             * Only this property carries the primary-key flag (fourth argument true); its boxed
             * Long type lets uid be null until the row is inserted.
             */
            public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
            public final static Property Id = new Property(1, long.class, "id", false, "ID");
            public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
            /**
             * A Date property whose column holds getTime() milliseconds: a date 1500 ms after the
             * epoch is stored as 1500 and read back as new Date(1500).
             */
            public final static Property Date = new Property(3, Date.class, "date", false, "DATE");
            public final static Property IsRead = new Property(4, int.class, "isRead", false, "IS_READ");
            public final static Property IsDoctor = new Property(5, int.class, "isDoctor", false, "IS_DOCTOR");
            public final static Property DoctorID = new Property(6, String.class, "doctorID", false, "DOCTOR_ID");
            public final static Property Attachment = new Property(7, String.class, "attachment", false, "ATTACHMENT");
            public final static Property Attachment_name = new Property(8, String.class, "attachment_name", false, "ATTACHMENT_NAME");
            public final static Property IsDelivered = new Property(9, int.class, "isDelivered", false, "IS_DELIVERED");
            /**
             * Declared boolean but kept in an INTEGER column as 1 or 0; see bindValues and
             * readEntity.
             */
            public final static Property IsEncrypted = new Property(10, boolean.class, "isEncrypted", false, "IS_ENCRYPTED");
            public final static Property KeyBundleId = new Property(11, Long.class, "keyBundleId", false, "KEY_BUNDLE_ID");
            public final static Property Mark = new Property(12, String.class, "mark", false, "MARK");
        }


        public ChatDao(DaoConfig config) {
            super(config);
        }

        public ChatDao(DaoConfig config, DaoSession daoSession) {
            super(config, daoSession);
        }

        /** @inheritdoc */
        @Override
        public Long getKey(Chat entity) {
            if(entity != null) {
                return entity.uid;
            } else {
                return null;
            }
        }

        /** @inheritdoc */
        @Override
        public boolean hasKey(Chat entity) {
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
            // Reads only the _id column at the given offset; a NULL there gives a null key.
            return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        }

        /** @inheritdoc */
        @Override
        public Chat readEntity(Cursor cursor, int offset) {
            // Creates an empty Chat and fills it with the overload below, so both reading paths
            // share one column mapping.
            Chat entity = new Chat();
            readEntity(cursor, entity, offset);
            return entity;
        }

        /** @inheritdoc */
        @Override
        public void readEntity(Cursor cursor, Chat entity, int offset) {
            // offset is where this table's columns begin in the cursor: with offset 0 text is
            // column 2, and with offset 5, as when five other columns come first, text is column
            // 7.
            entity.uid = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
            // The primitive fields are read without a null check because their columns are NOT
            // NULL in createTable.
            entity.id = cursor.getLong(offset + 1);
            entity.text = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
            entity.date = cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3));
            entity.isRead = cursor.getInt(offset + 4);
            entity.isDoctor = cursor.getInt(offset + 5);
            entity.doctorID = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
            // attachment and mark are never null in a Chat: ChatService calls equals on them.
            entity.attachment = cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7);
            entity.attachment_name = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
            entity.isDelivered = cursor.getInt(offset + 9);
            // IS_ENCRYPTED holds 1 or 0; any non-zero value reads as true.
            entity.isEncrypted = cursor.getShort(offset + 10) != 0;
            entity.keyBundleId = cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11);
            entity.mark = cursor.isNull(offset + 12) ? "" : cursor.getString(offset + 12);
        }

         /** @inheritdoc */
        @Override
        protected final Long updateKeyAfterInsert(Chat entity, long rowId) {
            // _id is an INTEGER PRIMARY KEY, which SQLite makes an alias of rowid.
            entity.uid = rowId;
            return rowId;
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(SQLiteStatement statement, Chat entity) {
            // greenDAO reuses its statements, so clearing first makes a parameter skipped below
            // for a null field NULL instead of the previous entity's value.
            statement.clearBindings();

            // A null uid leaves parameter 1 unbound, so _id is NULL and SQLite assigns the next
            // row id on insert.
            if (entity.uid != null) {
                statement.bindLong(1, entity.uid);
            }
            statement.bindLong(2, entity.id);
            if (entity.text != null) {
                statement.bindString(3, entity.text);
            }
            // The date may still be null (a reloaded message is inserted first), so it is bound
            // only when set.
            if (entity.date != null) {
                statement.bindLong(4, entity.date.getTime());
            }
            statement.bindLong(5, entity.isRead);
            statement.bindLong(6, entity.isDoctor);
            if (entity.doctorID != null) {
                statement.bindString(7, entity.doctorID);
            }
            // A null attachment is stored as NULL, and readEntity turns it into an empty string,
            // so a Chat reloaded from the table may differ from the one bound here.
            if (entity.attachment != null) {
                statement.bindString(8, entity.attachment);
            }
            if (entity.attachment_name != null) {
                statement.bindString(9, entity.attachment_name);
            }
            statement.bindLong(10, entity.isDelivered);
            // true becomes 1 and false 0, matching the != 0 test in readEntity.
            statement.bindLong(11, entity.isEncrypted ? 1L : 0L);
            if (entity.keyBundleId != null) {
                // A null keyBundleId leaves the column NULL, which readEntity turns back into
                // null.
                statement.bindLong(12, entity.keyBundleId);
            }
            // Like attachment: a null mark is stored as NULL and comes back as an empty string.
            if (entity.mark != null) {
                statement.bindString(13, entity.mark);
            }
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(DatabaseStatement stmt, Chat entity) {
            // Same binding as the SQLiteStatement overload, for greenDAO's Database wrapper. Keep
            // both in step.
            stmt.clearBindings();

            if (entity.uid != null) {
                stmt.bindLong(1, entity.uid);
            }
            stmt.bindLong(2, entity.id);
            if (entity.text != null) {
                stmt.bindString(3, entity.text);
            }
            if (entity.date != null) {
                stmt.bindLong(4, entity.date.getTime());
            }
            stmt.bindLong(5, entity.isRead);
            stmt.bindLong(6, entity.isDoctor);
            if (entity.doctorID != null) {
                stmt.bindString(7, entity.doctorID);
            }
            if (entity.attachment != null) {
                stmt.bindString(8, entity.attachment);
            }
            if (entity.attachment_name != null) {
                stmt.bindString(9, entity.attachment_name);
            }
            stmt.bindLong(10, entity.isDelivered);
            stmt.bindLong(11, entity.isEncrypted ? 1L : 0L);
            if (entity.keyBundleId != null) {
                stmt.bindLong(12, entity.keyBundleId);
            }
            if (entity.mark != null) {
                stmt.bindString(13, entity.mark);
            }
        }

        /** Creates the underlying database table. */
        public static void createTable(Database db, boolean ifNotExists) {
            // DBHolder passes false because onCreate runs only on a new database; true would make
            // a repeated call harmless.
            String constraint = ifNotExists? "IF NOT EXISTS ": "";
            // AUTOINCREMENT keeps SQLite from handing out the row id of a deleted row again. The
            // NOT NULL columns are exactly those of the primitive fields, which bindValues always
            // binds.
            db.execSQL("CREATE TABLE " + constraint + "\"CHAT\" (" + //
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uid
                    "\"ID\" INTEGER NOT NULL ," + // 1: id
                    "\"TEXT\" TEXT," + // 2: text
                    "\"DATE\" INTEGER," + // 3: date
                    "\"IS_READ\" INTEGER NOT NULL ," + // 4: isRead
                    "\"IS_DOCTOR\" INTEGER NOT NULL ," + // 5: isDoctor
                    "\"DOCTOR_ID\" TEXT," + // 6: doctorID
                    "\"ATTACHMENT\" TEXT," + // 7: attachment
                    "\"ATTACHMENT_NAME\" TEXT," + // 8: attachment_name
                    "\"IS_DELIVERED\" INTEGER NOT NULL ," + // 9: isDelivered
                    "\"IS_ENCRYPTED\" INTEGER NOT NULL ," + // 10: isEncrypted
                    "\"KEY_BUNDLE_ID\" INTEGER," + // 11: keyBundleId
                    "\"MARK\" TEXT);"); // 12: mark
        }

        /** Drops the underlying database table. */
        public static void dropTable(Database db, boolean ifExists) {
            // With ifExists true a missing table is no error; with false SQLite reports one.
            String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT\"";
            db.execSQL(sql);
        }
    }
