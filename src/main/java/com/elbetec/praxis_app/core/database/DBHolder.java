/*
 * Builds the single DaoSession on one SQLiteOpenHelper connection, using a session-wide identity
 * scope. Callers reach every DAO through getInstance().getDefSession(), and the file is opened on
 * the first getInstance call.
 */
package com.elbetec.praxis_app.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbetec.praxis_app.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Opens the app's one SQLite database, creating all tables on first use, and holds its session.
 */
public class DBHolder {

    private static final String DB_NAME = "praxis-db";
    private static final int DB_VERSION = 1;

    private static DBHolder instance;

    private final DaoSession defSession;

    /**
     * synchronized so that concurrent first calls build only one DBHolder and one open connection.
     */
    public static synchronized DBHolder getInstance() {
        if (instance == null) {
            instance = new DBHolder(MyApplication.getAppContext());
        }
        return instance;
    }

    private DBHolder(Context context) {
        // On first use getWritableDatabase creates the file, and SQLiteOpenHelper calls onCreate
        // before it returns.
        Database db = new StandardDatabase(new OpenHelper(context).getWritableDatabase());
        // One DaoConfig per DAO class, all on the same Database; DaoSession clones each one and
        // adds the identity scope.
        Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs = new HashMap<>();
        configs.put(ChatDao.class, new DaoConfig(db, ChatDao.class));
        configs.put(CryptoKeyBundleDao.class, new DaoConfig(db, CryptoKeyBundleDao.class));
        configs.put(EventDao.class, new DaoConfig(db, EventDao.class));
        configs.put(MessageDao.class, new DaoConfig(db, MessageDao.class));
        configs.put(SettingDao.class, new DaoConfig(db, SettingDao.class));
        configs.put(SharedKeyDao.class, new DaoConfig(db, SharedKeyDao.class));
        // With IdentityScopeType.Session, a row loaded twice through this session comes back as
        // the same Java object.
        defSession = new DaoSession(db, IdentityScopeType.Session, configs);
    }

    public DaoSession getDefSession() {
        return defSession;
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            // SQLiteOpenHelper compares DB_VERSION with the version stored in the file to choose
            // between onCreate and onUpgrade.
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            Database db = new StandardDatabase(sqLiteDatabase);
            // false, because this runs only on a new file where none of the tables exist yet.
            ChatDao.createTable(db, false);
            CryptoKeyBundleDao.createTable(db, false);
            EventDao.createTable(db, false);
            MessageDao.createTable(db, false);
            SettingDao.createTable(db, false);
            SharedKeyDao.createTable(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
