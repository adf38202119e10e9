/*
 * Wraps the contact, contact-friend, contact-and-friend and intro-request DAOs of one greenDAO
 * session behind a singleton that is created on first use. Callers use it to look up, insert and
 * update those rows and to run filtered contact lists. Single-row finders query with limit 1 and
 * return null when there is no match, and some of them also return null for a null key. Several
 * queries build raw SQL subselects as strings that join CONTACT_AND_FRIEND and USER_CONTACT by
 * hashed phone, and splice the caller's hash into the text. An in-memory map of online flags sits
 * beside the tables: setIsOnline fills it, isOnline reads it, and reset does not touch it.
 */
package com.calbevex.hookup.app.db;

import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.models.ContactAndFriend;
import com.calbevex.hookup.models.ContactAndFriendDao;
import com.calbevex.hookup.models.ContactFriend;
import com.calbevex.hookup.models.ContactFriendDao;
import com.calbevex.hookup.models.DaoSession;
import com.calbevex.hookup.models.IntroRequest;
import com.calbevex.hookup.models.IntroRequestDao;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.models.UserContactDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ContactManager {
    /**
     * Friend-type codes compared against the FriendType and Friend_type columns; MUTUAL (3) and
     * NO_HOOKUP (5) are the two codes the friend lists accept, and BLOCKED (7) is used to exclude
     * hashes in the raw subselects.
     */
    public static final int FRIEND_TYPE_PARTIAL = 1;
    public static final int FRIEND_TYPE_BLOCKED = 7;
    public static final int FRIEND_TYPE_USER = 9;
    public static final int FRIEND_TYPE_MUTUAL = 3;
    public static final int FRIEND_TYPE_NO_HOOKUP = 5;
    private static final String TAG = "ContactManager";
    /**
     * Set by the first init call only; a later init with a different session leaves this instance
     * and its DAOs unchanged.
     */
    private static ContactManager instance;
    private static HashMap<Long, UserContact> dummyFriends;
    /**
     * Built on the first getFriends call and reused afterwards; each use goes through
     * forCurrentThread because a greenDAO Query instance belongs to the thread that built it.
     */
    private static Query<UserContact> friendsQuery;
    private static Query<UserContact> friendsNotificationQuery;
    private static Query<UserContact> connectedThroughQuery;
    private static Query<ContactFriend> contactFriendQuery;
    /**
     * Maps a hashed phone to its online flag in memory only; it never holds a null key or value
     * because setIsOnline filters both.
     */
    private final HashMap<Long, Boolean> onlineFriends = new HashMap<>();
    private UserContactDao contactDao;
    private ContactFriendDao contactFriendDao;
    private ContactAndFriendDao contactAndFriendDao;
    private IntroRequestDao introRequestDao;

    /**
     * Takes the four DAOs from the session once, so every query and write in this manager goes
     * through that session.
     */
    private ContactManager(DaoSession daoSession) {
        contactDao = daoSession.getUserContactDao();
        contactFriendDao = daoSession.getContactFriendDao();
        contactAndFriendDao = daoSession.getContactAndFriendDao();
        introRequestDao = daoSession.getIntroRequestDao();
    }

    public static void init(DaoSession daoSession) {
        if (instance == null) {
            instance = new ContactManager(daoSession);
        }
    }

    /**
     * If init was never called, it falls back to the DatabaseManager singleton's session, so both
     * paths end with the same single instance.
     */
    public static ContactManager getInstance() {
        if (instance == null) {
            init(DatabaseManager.getInstance().daoSession);
        }

        return instance;
    }

    /**
     * Deletes every row from the four tables; the online map and the cached friendsQuery are left
     * as they are.
     */
    public void reset() {
        contactDao.deleteAll();
        contactFriendDao.deleteAll();
        contactAndFriendDao.deleteAll();
        introRequestDao.deleteAll();
    }

    /**
     * A null hash returns null without querying; otherwise the first contact whose HashedPhone
     * matches is returned, or null if none does.
     */
    public UserContact findByHashedPhone(final Long hashedPhone) {
        if (hashedPhone != null) {
            List<UserContact> contacts = contactDao.queryBuilder()
                    .where(UserContactDao.Properties.HashedPhone.eq(hashedPhone))
                    .limit(1)
                    .list();

            if (contacts.size() > 0) {
                return contacts.get(0);
            }
        }

        return null;
    }

    public void saveContact(UserContact contact) {
        contactDao.insert(contact);
    }

    public void updateContact(UserContact contact) {
        contactDao.update(contact);
    }

    public void saveContactFriend(ContactFriend contactFriend) {
        contactFriendDao.insert(contactFriend);
    }

    public void updateContactFriend(ContactFriend contactFriend) {
        contactFriendDao.update(contactFriend);
    }

    /**
     * Both where calls are ANDed, so the lookup is directional: (contact 5, friend 9) finds only
     * the row with ContactHashPhone 5 and FriendHashPhone 9, not its reverse. A null for either
     * hash returns null.
     */
    public ContactAndFriend getFriendship(final Long contactHash, final Long friendHash) {
        if (contactHash != null && friendHash != null) {
            Log(TAG, "Getting friendship with contact: " + contactHash + " friend: " + friendHash);

            List<ContactAndFriend> contacts = contactAndFriendDao.queryBuilder()
                    .where(ContactAndFriendDao.Properties.ContactHashPhone.eq(contactHash))
                    .where(ContactAndFriendDao.Properties.FriendHashPhone.eq(friendHash))
                    .limit(1)
                    .list();

            if (contacts.size() > 0) {
                return contacts.get(0);
            }
        }

        return null;
    }

    /**
     * Static passthrough to the application logger; the methods here call it with TAG.
     */
    public static void Log(final String tag, final String s) {
        BeepApplication.Log(tag, s);
    }

    public void addContactFriendship(ContactAndFriend contactAndFriend) {
        contactAndFriendDao.insert(contactAndFriend);
    }

    public void updateContactFriendship(ContactAndFriend contactAndFriend) {
        contactAndFriendDao.update(contactAndFriend);
    }

    /**
     * Same pattern as findByHashedPhone, applied to the contact-friend table: a null hash or no
     * match returns null.
     */
    public ContactFriend findContactFriendByHash(Long hashedPhone) {
        if (hashedPhone != null) {
            List<ContactFriend> contactFriends = contactFriendDao.queryBuilder()
                    .where(ContactFriendDao.Properties.HashedPhone.eq(hashedPhone))
                    .limit(1)
                    .list();

            if (contactFriends.size() > 0) {
                return contactFriends.get(0);
            }
        }

        return null;
    }

    /**
     * Every stored contact, whether a Beep user or not, in ascending Name order as the database
     * sorts it.
     */
    public List<UserContact> getAllContacts() {
        return contactDao.queryBuilder().orderAsc(UserContactDao.Properties.Name).list();
    }

    /**
     * Beep users whose FriendType is MUTUAL or NO_HOOKUP, newest Timestamp first; unlike
     * getFriends, it does not filter on Blocked and it builds a fresh query on each call.
     */
    public List<UserContact> getFriendsForNotification() {

        return contactDao.queryBuilder()
                .where(UserContactDao.Properties.IsBeepUser.eq(1))

                .whereOr(UserContactDao.Properties.FriendType.eq(FRIEND_TYPE_MUTUAL), UserContactDao.Properties.FriendType.eq(FRIEND_TYPE_NO_HOOKUP))
                .orderDesc(UserContactDao.Properties.Timestamp)
                .list();
    }

    /**
     * The three conditions are ANDed: IsBeepUser = 1, Blocked null or 0, and FriendType MUTUAL or
     * NO_HOOKUP; each whereOr group becomes its own parenthesised OR.
     */
    public List<UserContact> getFriends() {
        if (friendsQuery == null) {
            friendsQuery = contactDao.queryBuilder()
                    .where(UserContactDao.Properties.IsBeepUser.eq(1))
                    .whereOr(UserContactDao.Properties.Blocked.isNull(), UserContactDao.Properties.Blocked.eq(0))
                    .whereOr(UserContactDao.Properties.FriendType.eq(FRIEND_TYPE_MUTUAL), UserContactDao.Properties.FriendType.eq(FRIEND_TYPE_NO_HOOKUP))
                    .orderAsc(UserContactDao.Properties.Name, UserContactDao.Properties.UserName).build();
        }

        // The database ordering by Name then UserName is overridden by the in-memory sort that
        // follows.
        List<UserContact> friends = friendsQuery.forCurrentThread().list();

        // Sorts case-insensitively on nameOrUsername; a comparison that throws returns 0, and
        // because Collections.sort is stable that pair keeps its database order.
        Collections.sort(friends, new Comparator<UserContact>() {
            public int compare(UserContact a, UserContact b) {
                try {
                    return a.nameOrUsername().compareToIgnoreCase(b.nameOrUsername());
                } catch (Exception e) {
                }

                return 0;
            }
        });

        return friends;
    }

    /**
     * Hashes that were never stored, including null, read as offline; a stored flag is returned as
     * stored.
     */
    public boolean isOnline(Long hashedPhone) {
        return (onlineFriends != null && onlineFriends.containsKey(hashedPhone)) ? onlineFriends.get(hashedPhone) : false;
    }

    /**
     * Clears every flag, so each contact reads offline until setIsOnline runs for it again.
     */
    public void resetOnlineFriends() {
        if (onlineFriends != null) {
            onlineFriends.clear();
        }
    }

    /**
     * Counts contact-friend rows whose hash appears as the friend side of any CONTACT_AND_FRIEND
     * row with friend type MUTUAL and status 0, excluding hashes of contacts whose FriendType is
     * BLOCKED. If the query throws, the stack trace is printed and -1 is returned, so callers must
     * expect a negative count.
     */
    public long getTotalPossibleFriends() {
        long count = -1;

        try {
            String friendsTableName = "CONTACT_AND_FRIEND";
            String contactsTableName = "USER_CONTACT";

            // Column names come from the DAO properties, but the table names are plain strings
            // above, so a renamed table has to be changed here by hand.
            StringBuilder whereSqlPostion = new StringBuilder().append(ContactFriendDao.Properties.HashedPhone.columnName)
                    .append(" in (select ")
                    .append(ContactAndFriendDao.Properties.FriendHashPhone.columnName)
                    .append(" from ").append(friendsTableName)
                    .append(" where ")
                    .append(ContactAndFriendDao.Properties.Friend_type.columnName).append("=").append(ContactManager.FRIEND_TYPE_MUTUAL)
                    .append(" and ")
                    .append(ContactAndFriendDao.Properties.Status.columnName).append("=0")
                    .append(") and ")
                    .append(ContactFriendDao.Properties.HashedPhone.columnName).append(" not in (select ")
                    .append(UserContactDao.Properties.HashedPhone.columnName)
                    .append(" from ").append(contactsTableName)
                    .append(" where ")
                    .append(UserContactDao.Properties.FriendType.columnName).append("=").append(ContactManager.FRIEND_TYPE_BLOCKED)
                    .append(")");

            // StringCondition places the built text verbatim into the WHERE clause, ANDed with
            // nothing else.
            count = contactFriendDao.queryBuilder()
                    .where(new WhereCondition.StringCondition(whereSqlPostion.toString())).count();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Applies the same filter as getTotalPossibleFriends, narrowed to link rows whose contact side
     * is contactHashedPhone, and returns the rows instead of a count.
     */
    public List<ContactFriend> getContactFriends(final Long contactHashedPhone) {
        String friendsTableName = "CONTACT_AND_FRIEND";
        String contactsTableName = "USER_CONTACT";

        StringBuilder whereSqlPostion = new StringBuilder().append(ContactFriendDao.Properties.HashedPhone.columnName)
                .append(" in (select ")
                .append(ContactAndFriendDao.Properties.FriendHashPhone.columnName)
                .append(" from ").append(friendsTableName)
                .append(" where ")
                .append(ContactAndFriendDao.Properties.ContactHashPhone.columnName).append("=? and ")
                .append(ContactAndFriendDao.Properties.Friend_type.columnName).append("=").append(ContactManager.FRIEND_TYPE_MUTUAL).append(" and ")
                .append(ContactAndFriendDao.Properties.Status.columnName).append("=0)")
                .append(" and ")
                .append(ContactFriendDao.Properties.HashedPhone.columnName).append(" not in (select ")
                .append(UserContactDao.Properties.HashedPhone.columnName)
                .append(" from ").append(contactsTableName)
                .append(" where ")
                .append(UserContactDao.Properties.FriendType.columnName).append("=").append(ContactManager.FRIEND_TYPE_BLOCKED)
                .append(")");

        // The single ? is replaced as text rather than bound. For hash 42 the clause reads
        // ContactHashPhone=42; a null hash becomes =null, which is never true in SQL, so the list
        // comes back empty.
        Query<ContactFriend> query = contactFriendDao.queryBuilder()
                .where(new WhereCondition.StringCondition(whereSqlPostion.toString().replace("?", "" + contactHashedPhone)))
                .build();

        return query.list();
    }

    /**
     * Contacts that list friendHash as a friend in CONTACT_AND_FRIEND, leaving out
     * exceptContactHash.
     */
    public List<UserContact> getConnectedThroughContacts(final Long friendHash, final Long exceptContactHash) {
        String tableName = "CONTACT_AND_FRIEND";

        StringBuilder whereSqlPostion = new StringBuilder().append(UserContactDao.Properties.HashedPhone.columnName)
                .append(" in (select ")
                .append(ContactAndFriendDao.Properties.ContactHashPhone.columnName)
                .append(" from ").append(tableName)
                .append(" where ")
                .append(ContactAndFriendDao.Properties.FriendHashPhone.columnName).append("=? and ")
                .append(ContactAndFriendDao.Properties.ContactHashPhone.columnName).append("!=#")
                .append(")");

        // ? and # are replaced as text. For friendHash 42 and except 7 the subselect ends
        // FriendHashPhone=42 and ContactHashPhone!=7. A null except value gives !=null, which
        // never matches, so the result is empty.
        Query<UserContact> contactQuery = contactDao.queryBuilder()
                .where(new WhereCondition.StringCondition(whereSqlPostion.toString().replace("?", "" + friendHash).replace("#", "" + exceptContactHash)))
                .build();

        return contactQuery.list();
    }

    /**
     * Like the two-argument overload but with no exclusion: every contact that has
     * contactHashedPhone on its friend side.
     */
    public List<UserContact> getConnectedThroughContacts(final Long contactHashedPhone) {
        String tableName = "CONTACT_AND_FRIEND";

        StringBuilder whereSqlPostion = new StringBuilder().append(UserContactDao.Properties.HashedPhone.columnName)
                .append(" in (select ")
                .append(ContactAndFriendDao.Properties.ContactHashPhone.columnName)
                .append(" from ").append(tableName)
                .append(" where ")
                .append(ContactAndFriendDao.Properties.FriendHashPhone.columnName).append("=?")
                .append(")");

        Query<UserContact> contactQuery = contactDao.queryBuilder()
                .where(new WhereCondition.StringCondition(whereSqlPostion.toString().replace("?", "" + contactHashedPhone)))
                .build();

        return contactQuery.list();
    }

    /**
     * Contacts whose Id is above the last sync Id stored in UserSettings and whose IsBeepUser is
     * null or 0, in ascending Id order, so the last element carries the highest Id.
     */
    public List<UserContact> unSyncedContacts() {
        long startFromId = UserSettings.getInstance().getLastSyncId();
        Log(TAG, "un synced contacts starting from " + startFromId);

        return contactDao.queryBuilder()
                .where(UserContactDao.Properties.Id.gt(startFromId))
                .whereOr(UserContactDao.Properties.IsBeepUser.isNull(), UserContactDao.Properties.IsBeepUser.eq(0))
                .orderAsc(UserContactDao.Properties.Id)
                .list();
    }

    /**
     * A null hash is ignored and a null flag is stored as false.
     */
    public void setIsOnline(final Long hashedPhone, final Boolean isOnline) {
        if (hashedPhone != null) {
            onlineFriends.put(hashedPhone, isOnline != null ? isOnline : false);
        }
    }

    /**
     * Matches one direction only, from fromUserHash to toUserHash, and returns the first match or
     * null.
     */
    public IntroRequest findIntroBySender(final Long fromUserHash, final Long toUserHash) {
        List<IntroRequest> introRequests = introRequestDao.queryBuilder()
                .where(IntroRequestDao.Properties.FromUserHashedPhone.eq(fromUserHash))
                .where(IntroRequestDao.Properties.ToUserHashedPhone.eq(toUserHash))
                .limit(1).list();

        if (introRequests != null && introRequests.size() > 0) {
            return introRequests.get(0);
        }

        return null;
    }

    /**
     * Does nothing, and raises no error, when the request is null or lacks either hashed phone.
     */
    public void saveIntroRequest(final IntroRequest introRequest) {
        if (introRequest != null && introRequest.getFromUserHashedPhone() != null && introRequest.getToUserHashedPhone() != null) {
            introRequestDao.insert(introRequest);
        }
    }

    /**
     * Same guard as saveIntroRequest before updating by the entity's key.
     */
    public void updateIntroRequest(final IntroRequest request) {
        if (request != null && request.getFromUserHashedPhone() != null && request.getToUserHashedPhone() != null) {
            introRequestDao.update(request);
        }
    }

    /**
     * Beep users of friend type MUTUAL or NO_HOOKUP whose FeelingStatus equals 3; this query does
     * not check the Blocked flag.
     */
    public List<UserContact> luckyContacts() {
        return contactDao.queryBuilder()
                .where(UserContactDao.Properties.IsBeepUser.eq(1))
                .whereOr(UserContactDao.Properties.FriendType.eq(ContactManager.FRIEND_TYPE_MUTUAL),
                        UserContactDao.Properties.FriendType.eq(ContactManager.FRIEND_TYPE_NO_HOOKUP))
                .where(UserContactDao.Properties.FeelingStatus.eq(3))
                .list();
    }

    /**
     * Counts Beep users with Blocked = 1. This is the Blocked column, not FriendType BLOCKED, and
     * the two are filtered separately elsewhere.
     */
    public Long blockedContactsCount() {
        return contactDao.queryBuilder()
                .where(UserContactDao.Properties.Blocked.eq(1))
                .where(UserContactDao.Properties.IsBeepUser.eq(1))
                .count();
    }

    /**
     * Same filter as blockedContactsCount, returning the rows themselves.
     */
    public List<UserContact> blockedContacts() {
        return contactDao.queryBuilder()
                .where(UserContactDao.Properties.Blocked.eq(1))
                .where(UserContactDao.Properties.IsBeepUser.eq(1))
                .list();
    }

    /**
     * Requests with Status 1 and Mine not equal to 1; in SQL a row whose Mine is null fails notEq,
     * so it is left out as well.
     */
    public List<IntroRequest> availableIntroductions() {
        return introRequestDao.queryBuilder()
                .where(IntroRequestDao.Properties.Status.eq(1))
                .where(IntroRequestDao.Properties.Mine.notEq(1))
                .list();
    }

    /**
     * Id lookup through a limited query; returns null when no row has that Id.
     */
    public IntroRequest findIntroById(Long id) {
        List<IntroRequest> requests = introRequestDao.queryBuilder()
                .where(IntroRequestDao.Properties.Id.eq(id))
                .limit(1)
                .list();

        return requests.size() > 0 ? requests.get(0) : null;
    }

    /**
     * All contacts of friend type NO_HOOKUP, ordered by Name then UserName, with no Beep-user or
     * Blocked filter.
     */
    public List<UserContact> getPrivateContacts() {

        return contactDao.queryBuilder()
                .where(UserContactDao.Properties.FriendType.eq(ContactManager.FRIEND_TYPE_NO_HOOKUP))
                .orderAsc(UserContactDao.Properties.Name, UserContactDao.Properties.UserName)
                .list();
    }

    /**
     * All contacts of friend type MUTUAL, ordered like getPrivateContacts and also unfiltered by
     * Beep-user or Blocked.
     */
    public List<UserContact> getNonPrivateFriends() {
        return contactDao.queryBuilder()
                .where(UserContactDao.Properties.FriendType.eq(ContactManager.FRIEND_TYPE_MUTUAL))
                .orderAsc(UserContactDao.Properties.Name, UserContactDao.Properties.UserName)
                .list();
    }

    /**
     * Every link row whose friend side is contactHash, which gives one row per contact that has
     * this person as a friend; a null hash returns null rather than an empty list.
     */
    public List<ContactAndFriend> getCommonFriends(final Long contactHash) {
        return (contactHash == null) ? null : contactAndFriendDao.queryBuilder()
                .where(ContactAndFriendDao.Properties.FriendHashPhone.eq(contactHash))
                .list();
    }
}
