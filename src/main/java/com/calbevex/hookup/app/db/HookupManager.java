/*
 * Stores and queries hookup rows through a singleton that holds the session's hookup DAO and is
 * created on first use. Single-row finders match a fixed set of hashed-phone, message or id
 * columns and return the first row or null. Most list queries go through one private helper, which
 * filters one hashed-phone column and splits on whether Status equals accepted, newest Timestamp
 * first. The incoming list instead builds its own query, adding a raw subselect against
 * USER_CONTACT that drops senders who are mutual Beep friends.
 */
package com.calbevex.hookup.app.db;

import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.models.DaoSession;
import com.calbevex.hookup.models.Hookup;
import com.calbevex.hookup.models.HookupDao;
import com.calbevex.hookup.models.UserContactDao;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class HookupManager {
    /**
     * Status strings stored in the Status column; the list filters here compare only against
     * HOOKUP_STATUS_ACCEPTED.
     */
    public static final String HOOKUP_STATUS_INIT = "init";
    public static final String HOOKUP_STATUS_ACCEPTED = "accepted";
    private static HookupManager instance;
    private final HookupDao hookupDao;
    private final UserContactDao userContactDao;

    private HookupManager(final DaoSession daoSession) {
        hookupDao = daoSession.getHookupDao();
        userContactDao = daoSession.getUserContactDao();
    }

    /**
     * Only the first call creates the manager; any session passed by a later call is ignored.
     */
    public static void init(final DaoSession daoSession) {
        if (instance == null) {
            instance = new HookupManager(daoSession);
        }
    }

    /**
     * If init was never called, it uses the DatabaseManager singleton's session, so both paths
     * share one instance.
     */
    public static HookupManager getInstance() {
        if (instance == null) {
            init(DatabaseManager.getInstance().daoSession);
        }

        return instance;
    }

    public void saveHookup(Hookup hookup) {
        hookupDao.insert(hookup);
    }

    /**
     * A null id returns null without querying; otherwise returns the first hookup with that
     * MessageId.
     */
    public Hookup findByMessageId(final String id) {
        if (id != null) {
            List<Hookup> hookups = hookupDao.queryBuilder().where(HookupDao.Properties.MessageId.eq(id)).limit(1).list();

            if (hookups.size() > 0) {
                return hookups.get(0);
            }
        }

        return null;
    }

    public Hookup findByRef(final String ref) {
        if (ref != null) {
            List<Hookup> hookups = hookupDao.queryBuilder().where(HookupDao.Properties.HookupRef.eq(ref)).limit(1).list();

            if (hookups.size() > 0) {
                return hookups.get(0);
            }
        }

        return null;
    }

    public void updateHookup(Hookup hookup) {
        hookupDao.update(hookup);
    }

    /**
     * Hookups sent from hashedPhone whose Status is not accepted; the accepted ones come from
     * getHookupsSentAccepted.
     */
    public List<Hookup> getHookupsSent(Long hashedPhone) {
        return getHookups(HookupDao.Properties.FromHashedPhone, hashedPhone);
    }

    /**
     * A null hash returns null. Otherwise it filters prop = hash plus either Status = accepted or
     * Status != accepted, newest first. A row whose Status is null fails both in SQL, so neither
     * variant of this helper returns it.
     */
    private List<Hookup> getHookups(Property prop, Long hashedPhone, boolean onlyAccepted) {
        return (hashedPhone == null) ? null :
                hookupDao.queryBuilder()
                        .where(prop.eq(hashedPhone))
                        .where(onlyAccepted ?
                                HookupDao.Properties.Status.eq(HOOKUP_STATUS_ACCEPTED) :
                                HookupDao.Properties.Status.notEq(HOOKUP_STATUS_ACCEPTED))
                        .orderDesc(HookupDao.Properties.Timestamp)
                        .list();
    }

    /**
     * Defaults to the not-accepted side of the split.
     */
    private List<Hookup> getHookups(Property prop, Long hashedPhone) {
        return getHookups(prop, hashedPhone, false);
    }

    /**
     * Not-accepted hookups whose common contact is commonPhone.
     */
    public List<Hookup> getHookupsThrough(final Long commonPhone) {
        return getHookups(HookupDao.Properties.CommonContactHashedPhone, commonPhone);
    }

    /**
     * Unlike the helper-based lists, this keeps rows whose Status is null through an explicit
     * isNull branch and drops senders who are mutual Beep friends. A null hash returns null.
     */
    public List<Hookup> getHookupsToMe(final Long hashedPhone) {
        if (hashedPhone == null) {
            return null;
        }

        // Exclude senders that are already mutual friends
        StringBuilder sb = new StringBuilder()
                .append(HookupDao.Properties.FromHashedPhone.columnName).append(" not in (select ")
                .append(UserContactDao.Properties.HashedPhone.columnName)
                .append(" from ").append("USER_CONTACT")
                .append(" where (").append(UserContactDao.Properties.IsBeepUser.columnName).append("=");
        // The finished text reads FromHashedPhone not in (select HashedPhone from USER_CONTACT
        // where (IsBeepUser=1 and FriendType=3)), with the DAO's column names filled in.
        sb.append(1)
                .append(" and ").append(UserContactDao.Properties.FriendType.columnName).append("=").append(ContactManager.FRIEND_TYPE_MUTUAL).append(")")
                .append(")");

        // All three parts are ANDed: the recipient matches, Status is not accepted or is null, and
        // the sender is not excluded; results are newest first.
        return hookupDao.queryBuilder().where(HookupDao.Properties.ToHashedPhone.eq(hashedPhone))
                .whereOr(HookupDao.Properties.Status.notEq(HOOKUP_STATUS_ACCEPTED), HookupDao.Properties.Status.isNull())
                .where(new WhereCondition.StringCondition(sb.toString())).orderDesc(HookupDao.Properties.Timestamp).list();
    }

    /**
     * Accepted counterpart of getHookupsSent.
     */
    public List<Hookup> getHookupsSentAccepted(Long hashedPhone) {
        return getHookups(HookupDao.Properties.FromHashedPhone, hashedPhone, true);
    }

    /**
     * Accepted counterpart of getHookupsThrough.
     */
    public List<Hookup> getHookupsThroughAccepted(final Long commonPhone) {
        return getHookups(HookupDao.Properties.CommonContactHashedPhone, commonPhone, true);
    }

    /**
     * Goes through the helper, so unlike getHookupsToMe it keeps senders who are mutual friends
     * and has no isNull branch.
     */
    public List<Hookup> getHookupsToMeAccepted(final Long hashedPhone) {
        return getHookups(HookupDao.Properties.ToHashedPhone, hashedPhone, true);
    }

    /**
     * Reads the current user's hashed phone from UserSettings at call time and returns the first
     * hookup from that user to hashedPhone, whatever its status.
     */
    public Hookup getHookupToFriend(final Long hashedPhone) {
        if (hashedPhone != null) {
            List<Hookup> hookups = hookupDao.queryBuilder()
                    .where(HookupDao.Properties.FromHashedPhone.eq(UserSettings.getInstance().getHashedPhone()))
                    .where(HookupDao.Properties.ToHashedPhone.eq(hashedPhone))
                    .limit(1).list();

            if (hookups.size() > 0) {
                return hookups.get(0);
            }
        }

        return null;
    }

    /**
     * Deletes every hookup row; ContactManager.reset does not touch this table, so both resets are
     * needed to clear all of this data.
     */
    public void reset() {
        hookupDao.deleteAll();
    }

    /**
     * Returns the first hookup whose MessageLongId matches, or null.
     */
    public Hookup findByMessageLongId(final Long longId) {
        List<Hookup> hookups = hookupDao.queryBuilder()
                .where(HookupDao.Properties.MessageLongId.eq(longId))
                .limit(1).list();

        return hookups.size() > 0 ? hookups.get(0) : null;
    }

    /**
     * All three columns must match, and direction matters: swapping from and to looks up a
     * different hookup.
     */
    public Hookup findByFromToCommon(final Long from, final Long to, final Long commonContact) {
        List<Hookup> hookups = hookupDao.queryBuilder()
                .where(HookupDao.Properties.FromHashedPhone.eq(from))
                .where(HookupDao.Properties.ToHashedPhone.eq(to))
                .where(HookupDao.Properties.CommonContactHashedPhone.eq(commonContact))
                .limit(1).list();

        return hookups.size() > 0 ? hookups.get(0) : null;
    }

    /**
     * Ignores the common contact, so when the same pair has hookups through several contacts, the
     * first row the database returns is the one used.
     */
    public Hookup findByFromTo(final Long from, final Long to) {
        List<Hookup> hookups = hookupDao.queryBuilder()
                .where(HookupDao.Properties.FromHashedPhone.eq(from))
                .where(HookupDao.Properties.ToHashedPhone.eq(to))
                .limit(1).list();

        return hookups.size() > 0 ? hookups.get(0) : null;
    }

    /**
     * Matches on common contact and recipient regardless of sender.
     */
    public Hookup findByThroughTo(final Long throughContact, final Long to) {
        List<Hookup> hookups = hookupDao.queryBuilder()
                .where(HookupDao.Properties.CommonContactHashedPhone.eq(throughContact))
                .where(HookupDao.Properties.ToHashedPhone.eq(to))
                .limit(1).list();

        return hookups.size() > 0 ? hookups.get(0) : null;
    }

    /**
     * Matches on sender and common contact regardless of recipient.
     */
    public Hookup findByFromThrough(final Long from, final Long throughContact) {
        List<Hookup> hookups = hookupDao.queryBuilder()
                .where(HookupDao.Properties.CommonContactHashedPhone.eq(throughContact))
                .where(HookupDao.Properties.FromHashedPhone.eq(from))
                .limit(1).list();

        return hookups.size() > 0 ? hookups.get(0) : null;
    }

    /**
     * Id lookup through a limited query; returns null when no row has that Id.
     */
    public Hookup findById(Long hookupId) {
        List<Hookup> hookups = hookupDao.queryBuilder()
                .where(HookupDao.Properties.Id.eq(hookupId))
                .limit(1).list();

        return hookups.size() > 0 ? hookups.get(0) : null;
    }
}
