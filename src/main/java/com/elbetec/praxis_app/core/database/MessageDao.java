/*
 * Maps Message objects to rows of the MESSAGE table for greenDAO's AbstractDao, which calls these
 * hooks for inserts, updates, loads and key handling. Writes go through bindValues, which binds
 * each field by column position, and reads go through readEntity, which copies cursor columns back
 * into fields. createTable defines the schema that both rely on. The uid field doubles as the row
 * key: it is null before the first insert and is set from the new row id by updateKeyAfterInsert.
 */
package com.elbetec.praxis_app.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elbetec.praxis_app.messages.model.Message;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for Message rows in MESSAGE. Column order must match in Properties, readEntity,
 * bindValues and createTable: ordinal n is cursor offset + n and bind index n + 1.
 */
public class MessageDao extends AbstractDao<Message, Long> {

        /**
         * Only the bare table name; createTable and dropTable spell out the quoted "MESSAGE"
         * themselves, so a rename has to change all three.
         */
        public static final String TABLENAME = "MESSAGE";

        /**
         * Properties of entity Message.<br/>
         * Can be used for QueryBuilder and for referencing column names.
         */
        public static class Properties {
            /**
             * Each Property gives ordinal, Java type, field name, whether it is the primary key,
             * and column name; Uid is the only key and maps to the _id column.
             */
            public final static Property Uid = new Property(0, Long.class, "uid", true, "_id");
            /**
             * Primitive long, so the column is declared NOT NULL and bindValues binds it on every
             * write; the four boolean properties follow the same rule.
             */
            public final static Property Message_id = new Property(1, long.class, "message_id", false, "MESSAGE_ID");
            public final static Property Patient_id = new Property(2, String.class, "patient_id", false, "PATIENT_ID");
            public final static Property Name = new Property(3, String.class, "name", false, "NAME");
            public final static Property Doctor_id = new Property(4, String.class, "doctor_id", false, "DOCTOR_ID");
            public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
            public final static Property Type = new Property(6, String.class, "type", false, "TYPE");
            public final static Property ConfirmText = new Property(7, String.class, "confirmText", false, "CONFIRM_TEXT");
            public final static Property RawAttachments = new Property(8, String.class, "rawAttachments", false, "RAW_ATTACHMENTS");
            public final static Property PatientName = new Property(9, String.class, "patientName", false, "PATIENT_NAME");
            public final static Property Appointment_date = new Property(10, String.class, "appointment_date", false, "APPOINTMENT_DATE");
            /**
             * Boxed Long, unlike Message_id, so this column may hold NULL.
             */
            public final static Property Appointment_id = new Property(11, Long.class, "appointment_id", false, "APPOINTMENT_ID");
            /**
             * Stored as an INTEGER of epoch milliseconds, not as text.
             */
            public final static Property Date = new Property(12, Date.class, "date", false, "DATE");
            public final static Property IsRead = new Property(13, boolean.class, "isRead", false, "IS_READ");
            public final static Property IsConfirmable = new Property(14, boolean.class, "isConfirmable", false, "IS_CONFIRMABLE");
            public final static Property IsConfirmed = new Property(15, boolean.class, "isConfirmed", false, "IS_CONFIRMED");
            public final static Property IsDeleted = new Property(16, boolean.class, "isDeleted", false, "IS_DELETED");
        }


        /**
         * Builds the DAO from its config alone; the second constructor also passes the DaoSession
         * to the base class.
         */
        public MessageDao(DaoConfig config) {
            super(config);
        }

        public MessageDao(DaoConfig config, DaoSession daoSession) {
            super(config, daoSession);
        }

        /** @inheritdoc */
        @Override
        public Long getKey(Message entity) {
            // Returns null both for a null entity and for one not yet inserted, since uid is only
            // filled in after the insert.
            if(entity != null) {
                return entity.uid;
            } else {
                return null;
            }
        }

        /** @inheritdoc */
        @Override
        public boolean hasKey(Message entity) {
            // A null uid means the entity has not been inserted yet.
            return entity.uid != null;
        }

        /** @inheritdoc */
        @Override
        protected final boolean isEntityUpdateable() {
            // Returning true lets greenDAO write the new row id back into the entity through
            // updateKeyAfterInsert.
            return true;
        }

        /** @inheritdoc */
        @Override
        public Long readKey(Cursor cursor, int offset) {
            // Reads only the key column; offset is non-zero when other columns come before the
            // MESSAGE columns in the cursor.
            return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        }

        /** @inheritdoc */
        @Override
        public Message readEntity(Cursor cursor, int offset) {
            // Allocates a fresh Message and lets the three-argument overload fill it, so both
            // paths share one column mapping.
            Message entity = new Message();
            readEntity(cursor, entity, offset);
            return entity;
        }

        /** @inheritdoc */
        @Override
        public void readEntity(Cursor cursor, Message entity, int offset) {
            // isNull is checked first so a NULL key stays null rather than becoming whatever
            // getLong yields for NULL; this overload overwrites every field, so it can also reload
            // an existing entity in place.
            entity.uid = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
            // No null check is needed here because MESSAGE_ID is declared NOT NULL.
            entity.message_id = cursor.getLong(offset + 1);
            entity.patient_id = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
            entity.name = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
            // doctor_id, confirmText and appointment_id are never null in a Message: the detail
            // screen calls equals/contains on them and unboxes the id.
            entity.doctor_id = cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4);
            entity.content = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
            entity.type = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
            entity.confirmText = cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7);
            entity.rawAttachments = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
            entity.patientName = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
            entity.appointment_date = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
            entity.appointment_id = cursor.isNull(offset + 11) ? 0L : cursor.getLong(offset + 11);
            // Rebuilds the Date from the epoch milliseconds written by bindValues; a stored 0
            // reads back as the epoch start, while NULL gives a null date.
            entity.date = cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12));
            // Any non-zero stored value reads as true; bindValues only ever writes 1 or 0 for
            // these four flags.
            entity.isRead = cursor.getShort(offset + 13) != 0;
            entity.isConfirmable = cursor.getShort(offset + 14) != 0;
            entity.isConfirmed = cursor.getShort(offset + 15) != 0;
            entity.isDeleted = cursor.getShort(offset + 16) != 0;
        }

         /** @inheritdoc */
        @Override
        protected final Long updateKeyAfterInsert(Message entity, long rowId) {
            // _id is an INTEGER PRIMARY KEY, which SQLite makes an alias of rowid.
            entity.uid = rowId;
            return rowId;
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(SQLiteStatement statement, Message entity) {
            // The statement is reused between entities, so old parameters are cleared first; a
            // field skipped below for being null then binds as NULL instead of keeping the
            // previous entity's value.
            statement.clearBindings();

            // A null uid leaves _id as NULL, so on insert SQLite assigns the next row id, which
            // updateKeyAfterInsert then stores in uid.
            if (entity.uid != null) {
                statement.bindLong(1, entity.uid);
            }
            // The bind index is the ordinal plus one: message_id, ordinal 1, goes to parameter 2,
            // and is always bound because the field is primitive.
            statement.bindLong(2, entity.message_id);
            if (entity.patient_id != null) {
                statement.bindString(3, entity.patient_id);
            }
            if (entity.name != null) {
                statement.bindString(4, entity.name);
            }
            if (entity.doctor_id != null) {
                statement.bindString(5, entity.doctor_id);
            }
            if (entity.content != null) {
                statement.bindString(6, entity.content);
            }
            if (entity.type != null) {
                statement.bindString(7, entity.type);
            }
            if (entity.confirmText != null) {
                statement.bindString(8, entity.confirmText);
            }
            if (entity.rawAttachments != null) {
                statement.bindString(9, entity.rawAttachments);
            }
            if (entity.patientName != null) {
                statement.bindString(10, entity.patientName);
            }
            if (entity.appointment_date != null) {
                statement.bindString(11, entity.appointment_date);
            }
            if (entity.appointment_id != null) {
                statement.bindLong(12, entity.appointment_id);
            }
            if (entity.date != null) {
                // Stored as epoch milliseconds from getTime; readEntity turns the value back into
                // a Date with new Date(long).
                statement.bindLong(13, entity.date.getTime());
            }
            // Booleans are bound as 1 or 0 because SQLite has no boolean type; these columns are
            // NOT NULL, so they are bound for every entity.
            statement.bindLong(14, entity.isRead ? 1L : 0L);
            statement.bindLong(15, entity.isConfirmable ? 1L : 0L);
            statement.bindLong(16, entity.isConfirmed ? 1L : 0L);
            statement.bindLong(17, entity.isDeleted ? 1L : 0L);
        }

        /** @inheritdoc */
        @Override
        protected final void bindValues(DatabaseStatement stmt, Message entity) {
            // Same binding as the SQLiteStatement overload, for greenDAO's Database wrapper. Keep
            // both in step.
            stmt.clearBindings();

            if (entity.uid != null) {
                stmt.bindLong(1, entity.uid);
            }
            stmt.bindLong(2, entity.message_id);
            if (entity.patient_id != null) {
                stmt.bindString(3, entity.patient_id);
            }
            if (entity.name != null) {
                stmt.bindString(4, entity.name);
            }
            if (entity.doctor_id != null) {
                stmt.bindString(5, entity.doctor_id);
            }
            if (entity.content != null) {
                stmt.bindString(6, entity.content);
            }
            if (entity.type != null) {
                stmt.bindString(7, entity.type);
            }
            if (entity.confirmText != null) {
                stmt.bindString(8, entity.confirmText);
            }
            if (entity.rawAttachments != null) {
                stmt.bindString(9, entity.rawAttachments);
            }
            if (entity.patientName != null) {
                stmt.bindString(10, entity.patientName);
            }
            if (entity.appointment_date != null) {
                stmt.bindString(11, entity.appointment_date);
            }
            if (entity.appointment_id != null) {
                stmt.bindLong(12, entity.appointment_id);
            }
            if (entity.date != null) {
                stmt.bindLong(13, entity.date.getTime());
            }
            stmt.bindLong(14, entity.isRead ? 1L : 0L);
            stmt.bindLong(15, entity.isConfirmable ? 1L : 0L);
            stmt.bindLong(16, entity.isConfirmed ? 1L : 0L);
            stmt.bindLong(17, entity.isDeleted ? 1L : 0L);
        }

        /** Creates the underlying database table. */
        public static void createTable(Database db, boolean ifNotExists) {
            // With ifNotExists true the statement does nothing when MESSAGE already exists, so
            // calling it twice does no harm; with false, an existing table makes execSQL throw.
            String constraint = ifNotExists? "IF NOT EXISTS ": "";
            // AUTOINCREMENT on _id keeps SQLite from handing out the id of a deleted row again.
            // The columns declared without NOT NULL are exactly the ones readEntity checks with
            // isNull.
            db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uid
                    "\"MESSAGE_ID\" INTEGER NOT NULL ," + // 1: message_id
                    "\"PATIENT_ID\" TEXT," + // 2: patient_id
                    "\"NAME\" TEXT," + // 3: name
                    "\"DOCTOR_ID\" TEXT," + // 4: doctor_id
                    "\"CONTENT\" TEXT," + // 5: content
                    "\"TYPE\" TEXT," + // 6: type
                    "\"CONFIRM_TEXT\" TEXT," + // 7: confirmText
                    "\"RAW_ATTACHMENTS\" TEXT," + // 8: rawAttachments
                    "\"PATIENT_NAME\" TEXT," + // 9: patientName
                    "\"APPOINTMENT_DATE\" TEXT," + // 10: appointment_date
                    "\"APPOINTMENT_ID\" INTEGER," + // 11: appointment_id
                    "\"DATE\" INTEGER," + // 12: date
                    "\"IS_READ\" INTEGER NOT NULL ," + // 13: isRead
                    "\"IS_CONFIRMABLE\" INTEGER NOT NULL ," + // 14: isConfirmable
                    "\"IS_CONFIRMED\" INTEGER NOT NULL ," + // 15: isConfirmed
                    "\"IS_DELETED\" INTEGER NOT NULL );"); // 16: isDeleted
        }

        /** Drops the underlying database table. */
        public static void dropTable(Database db, boolean ifExists) {
            // With ifExists false, dropping a table that is not there makes execSQL throw; with
            // true the statement is a no-op.
            String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
            db.execSQL(sql);
        }
    }
