/*
 * Holds one DAO per table, all sharing the Database given to the constructor. Each DAO is built on
 * its own copy of the passed-in DaoConfig, set up with the requested identity scope type.
 * registerDao links each entity class to its DAO so that AbstractDaoSession's generic insert, load
 * and delete calls can find it, and clear empties all six scopes together.
 */
package com.elbetec.praxis_app.core.database;

import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.account.model.SharedKey;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.messages.model.Message;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The DAOs of all six tables on one database, each with its own identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These copies hold the identity scopes that clear() empties; the DAOs below are built on
     * them.
     */
    private final DaoConfig chatDaoConfig;
    private final DaoConfig cryptoKeyBundleDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig settingDaoConfig;
    private final DaoConfig sharedKeyDaoConfig;

    private final ChatDao chatDao;
    private final CryptoKeyBundleDao cryptoKeyBundleDao;
    private final EventDao eventDao;
    private final MessageDao messageDao;
    private final SettingDao settingDao;
    private final SharedKeyDao sharedKeyDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The configs must be ready before the DAOs below, which take them in their constructors.
        chatDaoConfig = config(daoConfigMap, ChatDao.class, type);
        cryptoKeyBundleDaoConfig = config(daoConfigMap, CryptoKeyBundleDao.class, type);
        eventDaoConfig = config(daoConfigMap, EventDao.class, type);
        messageDaoConfig = config(daoConfigMap, MessageDao.class, type);
        settingDaoConfig = config(daoConfigMap, SettingDao.class, type);
        sharedKeyDaoConfig = config(daoConfigMap, SharedKeyDao.class, type);

        chatDao = new ChatDao(chatDaoConfig, this);
        cryptoKeyBundleDao = new CryptoKeyBundleDao(cryptoKeyBundleDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        settingDao = new SettingDao(settingDaoConfig, this);
        sharedKeyDao = new SharedKeyDao(sharedKeyDaoConfig, this);

        // Keyed by entity class, so passing a Chat to a generic session method reaches chatDao;
        // each class is registered once.
        registerDao(Chat.class, chatDao);
        registerDao(CryptoKeyBundle.class, cryptoKeyBundleDao);
        registerDao(Event.class, eventDao);
        registerDao(Message.class, messageDao);
        registerDao(Setting.class, settingDao);
        registerDao(SharedKey.class, sharedKeyDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap, Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning makes initIdentityScope touch only this session's copy, not the map's config. A
        // DAO class missing from the map makes get return null and the clone call throw.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    /**
     * Forgets every cached entity, so the next reads come from the database.
     */
    public void clear() {
        // Clears only the caches: no rows are deleted and the DAOs stay usable.
        chatDaoConfig.clearIdentityScope();
        cryptoKeyBundleDaoConfig.clearIdentityScope();
        eventDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        settingDaoConfig.clearIdentityScope();
        sharedKeyDaoConfig.clearIdentityScope();
    }

    public ChatDao getChatDao() {
        return chatDao;
    }

    public CryptoKeyBundleDao getCryptoKeyBundleDao() {
        return cryptoKeyBundleDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public SettingDao getSettingDao() {
        return settingDao;
    }

    public SharedKeyDao getSharedKeyDao() {
        return sharedKeyDao;
    }
}
