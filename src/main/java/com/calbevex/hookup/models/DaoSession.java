/*
 * Builds one unit of work over the database by giving each of the thirteen DAOs its own config and
 * identity scope and binding every DAO to this session. The constructor takes the master's config
 * map, clones the entry for each DAO, initializes that clone's identity scope with the requested
 * type, constructs the DAO on the clone, and then registers the DAO under its entity class.
 * Callers reach the DAOs through the getters. clear() empties all thirteen entity caches at once,
 * while the DAOs stay usable.
 */
package com.calbevex.hookup.models;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs. Each one owns the identity scope that caches
     * entities for one table in this session only.
     */
    private final DaoConfig userContactDaoConfig;
    private final DaoConfig photoDaoConfig;
    private final DaoConfig statusMessageDaoConfig;
    private final DaoConfig chatMessageDaoConfig;
    private final DaoConfig chatSessionDaoConfig;
    private final DaoConfig questionDaoConfig;
    private final DaoConfig contributionDaoConfig;
    private final DaoConfig contactFriendDaoConfig;
    private final DaoConfig contactAndFriendDaoConfig;
    private final DaoConfig photoLikeDaoConfig;
    private final DaoConfig introRequestDaoConfig;
    private final DaoConfig hookupDaoConfig;
    private final DaoConfig recommendationDaoConfig;

    /**
     * Built once in the constructor and returned by the getters for the whole life of the session,
     * so every caller in a session shares the same DAO and cache.
     */
    private final UserContactDao userContactDao;
    private final PhotoDao photoDao;
    private final StatusMessageDao statusMessageDao;
    private final ChatMessageDao chatMessageDao;
    private final ChatSessionDao chatSessionDao;
    private final QuestionDao questionDao;
    private final ContributionDao contributionDao;
    private final ContactFriendDao contactFriendDao;
    private final ContactAndFriendDao contactAndFriendDao;
    private final PhotoLikeDao photoLikeDao;
    private final IntroRequestDao introRequestDao;
    private final HookupDao hookupDao;
    private final RecommendationDao recommendationDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Stores the database in the base session, which the DAOs below are bound to through
        // "this".
        super(db);

        // The map lookup returns null for any DAO class DaoMaster did not register, and clone()
        // then throws a NullPointerException. Cloning before initIdentityScope keeps the scope on
        // this session's config, so sessions do not share caches through the master's map.
        userContactDaoConfig = daoConfigMap.get(UserContactDao.class).clone();
        userContactDaoConfig.initIdentityScope(type);

        photoDaoConfig = daoConfigMap.get(PhotoDao.class).clone();
        photoDaoConfig.initIdentityScope(type);

        statusMessageDaoConfig = daoConfigMap.get(StatusMessageDao.class).clone();
        statusMessageDaoConfig.initIdentityScope(type);

        chatMessageDaoConfig = daoConfigMap.get(ChatMessageDao.class).clone();
        chatMessageDaoConfig.initIdentityScope(type);

        chatSessionDaoConfig = daoConfigMap.get(ChatSessionDao.class).clone();
        chatSessionDaoConfig.initIdentityScope(type);

        questionDaoConfig = daoConfigMap.get(QuestionDao.class).clone();
        questionDaoConfig.initIdentityScope(type);

        contributionDaoConfig = daoConfigMap.get(ContributionDao.class).clone();
        contributionDaoConfig.initIdentityScope(type);

        contactFriendDaoConfig = daoConfigMap.get(ContactFriendDao.class).clone();
        contactFriendDaoConfig.initIdentityScope(type);

        contactAndFriendDaoConfig = daoConfigMap.get(ContactAndFriendDao.class).clone();
        contactAndFriendDaoConfig.initIdentityScope(type);

        photoLikeDaoConfig = daoConfigMap.get(PhotoLikeDao.class).clone();
        photoLikeDaoConfig.initIdentityScope(type);

        introRequestDaoConfig = daoConfigMap.get(IntroRequestDao.class).clone();
        introRequestDaoConfig.initIdentityScope(type);

        hookupDaoConfig = daoConfigMap.get(HookupDao.class).clone();
        hookupDaoConfig.initIdentityScope(type);

        recommendationDaoConfig = daoConfigMap.get(RecommendationDao.class).clone();
        recommendationDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its identity scope, so each DAO starts on a
        // fully prepared config. Passing "this" ties the DAO to this session.
        userContactDao = new UserContactDao(userContactDaoConfig, this);
        photoDao = new PhotoDao(photoDaoConfig, this);
        statusMessageDao = new StatusMessageDao(statusMessageDaoConfig, this);
        chatMessageDao = new ChatMessageDao(chatMessageDaoConfig, this);
        chatSessionDao = new ChatSessionDao(chatSessionDaoConfig, this);
        questionDao = new QuestionDao(questionDaoConfig, this);
        contributionDao = new ContributionDao(contributionDaoConfig, this);
        contactFriendDao = new ContactFriendDao(contactFriendDaoConfig, this);
        contactAndFriendDao = new ContactAndFriendDao(contactAndFriendDaoConfig, this);
        photoLikeDao = new PhotoLikeDao(photoLikeDaoConfig, this);
        introRequestDao = new IntroRequestDao(introRequestDaoConfig, this);
        hookupDao = new HookupDao(hookupDaoConfig, this);
        recommendationDao = new RecommendationDao(recommendationDaoConfig, this);

        // Maps each entity class to its DAO so that AbstractDaoSession's entity-generic calls,
        // such as insert or delete on an entity object, can find the matching DAO.
        registerDao(UserContact.class, userContactDao);
        registerDao(Photo.class, photoDao);
        registerDao(StatusMessage.class, statusMessageDao);
        registerDao(ChatMessage.class, chatMessageDao);
        registerDao(ChatSession.class, chatSessionDao);
        registerDao(Question.class, questionDao);
        registerDao(Contribution.class, contributionDao);
        registerDao(ContactFriend.class, contactFriendDao);
        registerDao(ContactAndFriend.class, contactAndFriendDao);
        registerDao(PhotoLike.class, photoLikeDao);
        registerDao(IntroRequest.class, introRequestDao);
        registerDao(Hookup.class, hookupDao);
        registerDao(Recommendation.class, recommendationDao);
    }
    
    /**
     * Only the in-memory caches are emptied and the database is left untouched. Entity objects
     * callers still hold keep their values, but a later load of the same key builds a new object
     * instead of returning the held one.
     */
    public void clear() {
        userContactDaoConfig.getIdentityScope().clear();
        photoDaoConfig.getIdentityScope().clear();
        statusMessageDaoConfig.getIdentityScope().clear();
        chatMessageDaoConfig.getIdentityScope().clear();
        chatSessionDaoConfig.getIdentityScope().clear();
        questionDaoConfig.getIdentityScope().clear();
        contributionDaoConfig.getIdentityScope().clear();
        contactFriendDaoConfig.getIdentityScope().clear();
        contactAndFriendDaoConfig.getIdentityScope().clear();
        photoLikeDaoConfig.getIdentityScope().clear();
        introRequestDaoConfig.getIdentityScope().clear();
        hookupDaoConfig.getIdentityScope().clear();
        recommendationDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the DAO built in the constructor. Every call on one session returns the same
     * instance.
     */
    public UserContactDao getUserContactDao() {
        return userContactDao;
    }

    public PhotoDao getPhotoDao() {
        return photoDao;
    }

    public StatusMessageDao getStatusMessageDao() {
        return statusMessageDao;
    }

    public ChatMessageDao getChatMessageDao() {
        return chatMessageDao;
    }

    public ChatSessionDao getChatSessionDao() {
        return chatSessionDao;
    }

    public QuestionDao getQuestionDao() {
        return questionDao;
    }

    public ContributionDao getContributionDao() {
        return contributionDao;
    }

    public ContactFriendDao getContactFriendDao() {
        return contactFriendDao;
    }

    public ContactAndFriendDao getContactAndFriendDao() {
        return contactAndFriendDao;
    }

    public PhotoLikeDao getPhotoLikeDao() {
        return photoLikeDao;
    }

    public IntroRequestDao getIntroRequestDao() {
        return introRequestDao;
    }

    public HookupDao getHookupDao() {
        return hookupDao;
    }

    public RecommendationDao getRecommendationDao() {
        return recommendationDao;
    }

}
