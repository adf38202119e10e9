/*
 * Opens the app's SQLite database through greenDAO and hands one DaoSession to the chat, contact,
 * photo, question, hookup, status message and recommendation managers. It also builds notification
 * list items from the data those managers hold. A single lazily created instance does all the
 * setup in its constructor, so init or getInstance must run before those managers are used through
 * getInstance. The notification methods read hookups, recommendations, lucky contacts, intro
 * requests and friends from the managers. They set titles, subtitles, images and counts on list
 * items and return them for display. getProfileNotifications reduces each source to one summary
 * item and sorts them newest first.
 */
package com.calbevex.hookup.app.db;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Config;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.models.ContactFriend;
import com.calbevex.hookup.models.DaoMaster;
import com.calbevex.hookup.models.DaoSession;
import com.calbevex.hookup.models.Hookup;
import com.calbevex.hookup.models.IntroRequest;
import com.calbevex.hookup.models.Recommendation;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;
import com.calbevex.hookup.websocket.WebSocketManager;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseManager {

    private static final String DB_PATH = "";
    private static final String TAG = "DatabaseManager";

    /**
     * Filled on first use by init or getInstance; holds the one object whose constructor opened
     * the database and initialised the managers.
     */
    private static DatabaseManager instance;

    /**
     * Raw handle; after the constructor it is the helper's writable database, which DaoMaster,
     * clear and close all work on.
     */
    private SQLiteDatabase db;

    private DaoMaster daoMaster;

    /**
     * Public session handed to every manager's init, so all of their DAO access goes through this
     * one session.
     */
    public DaoSession daoSession;

    /**
     * Owns the writable database; its getWritableDatabase call is where DevOpenHelper creates or
     * upgrades the schema.
     */
    private DaoMaster.OpenHelper dbHelper;

    /**
     * Routes logging through BeepApplication.Log with the given tag.
     */
    public static void Log(String tag, String message){
        BeepApplication.Log(tag, message);
    }

    /**
     * Creates the instance only when none exists, so a second call leaves the open database and
     * the managers' sessions untouched.
     */
    public static void init(){
        if(instance == null){
            instance = new DatabaseManager();
        }
    }

    /**
     * Relies on BeepApplication.applicationContext being set before it runs, since both the
     * database path and the helper come from it.
     */
    private DatabaseManager(){
        // An empty app directory path means the directory has not been set up yet, so it is
        // created first.
        if(TextUtils.isEmpty( BeepApplication.APP_DIR_FULL )){
            BeepApplication.createDir();;
        }
        File f = BeepApplication.applicationContext.getDatabasePath( Config.getDatabaseName() );
        String dbPath = null;
        dbPath = f.getAbsolutePath();
        // Cutting the database name out of the full path leaves its parent folder, e.g. a path
        // ending in /databases/app.db becomes one ending in /databases/. String.replace removes
        // every occurrence of the name, not only the last.
        dbPath = dbPath.replace(Config.getDatabaseName(), "");
        File dbFolder = new File(dbPath);
        // Creates the parent folder so openDatabase can create the file there; mkdirs returns
        // false without throwing when the folder already exists.
        dbFolder.mkdirs();
        // dbPath goes back to the full file path, which both openDatabase and the helper receive.
        dbPath = f.getAbsolutePath();
        try {
            // CREATE_IF_NECESSARY makes the file exist before the helper opens it; a failure here
            // is only logged and setup goes on with db still null.
            this.db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (Exception e){
            AppUtilities.logError(e);
        }
        Log(TAG, "Creating sql db :" + dbPath);
        // The helper is given the same full path that openDatabase used.
        dbHelper = new DaoMaster.DevOpenHelper(BeepApplication.applicationContext.getApplicationContext( ), dbPath, null);
        // From here on, db is the helper's writable handle. The handle from openDatabase above is
        // closed first.
        if (db != null) {
            db.close();
        }
        // Opens the file and, through DevOpenHelper, creates or upgrades the tables before the
        // DaoMaster is built on it.
        db = dbHelper.getWritableDatabase();
        daoMaster = new DaoMaster( db );
        daoSession = daoMaster.newSession();
        // Each manager is handed the same session; these inits must finish before clear or the
        // notification methods call getInstance on the managers.
        ChatManager.init(daoSession);
        ContactManager.init(daoSession);
        PhotoManager.init(daoSession);
        QuestionManger.init(daoSession);
        HookupManager.init(daoSession);
        StatusMessageManager.init(daoSession);
        RecommendationManager.init(daoSession);

        // Turns off greenDAO's logging of built SQL and of its bound values.
        QueryBuilder.LOG_SQL = false;
        QueryBuilder.LOG_VALUES = false;
    }

    /**
     * Same lazy creation as init, so whichever of the two is called first pays for opening the
     * database.
     */
    public static DatabaseManager getInstance(){
        if(instance == null){
            instance = new DatabaseManager( );
        }
        return instance;
    }

    private void createDb(){
        // Passing true makes createAllTables skip tables that already exist.
        DaoMaster.createAllTables(db, true);
    }

    private void close(){
        // Clears the session's identity scope, then closes the raw handle and then the helper that
        // owns it.
        daoSession.clear();
        db.close();
        dbHelper.close();
    }

    /**
     * Resets the in-memory state of six managers, then rebuilds the schema empty. The drop and the
     * create are guarded separately, so a failed drop is printed and the create is still tried.
     */
    public void clear(){
        ChatManager.getInstance( ).reset();
        ContactManager.getInstance( ).reset();
        PhotoManager.getInstance( ).reset();
        HookupManager.getInstance( ).reset();
        QuestionManger.getInstance( ).reset();
        StatusMessageManager.getInstance().reset();
        try {
            // true means ifExists, so tables that are not there do not cause an error.
            DaoMaster.dropAllTables(db, true);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            // true means ifNotExists, so after a partial drop only the missing tables are added.
            DaoMaster.createAllTables(db, true);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds at most one summary item for each of nine sources, in the order below, and each item
     * carries a 'count' of the entries behind it. Only the first entry of each source is shown in
     * detail; the list is then sorted newest first.
     */
    public List<BaseListItem> getProfileNotifications(){
        ArrayList<BaseListItem> notifications = new ArrayList<BaseListItem>();
        // Hashed phone of the current user, the key for every hookup and recommendation query
        // below.
        Long myHash = UserSettings.getInstance().getHashedPhone();

        List<Hookup> sent = HookupManager.getInstance().getHookupsSent(myHash);
        List<Hookup> incoming = HookupManager.getInstance().getHookupsToMe(myHash);
        List<Hookup> sentAccepted = HookupManager.getInstance().getHookupsSentAccepted(myHash);
        List<Hookup> incomingAccepted = HookupManager.getInstance().getHookupsToMeAccepted(myHash);

        List<Recommendation> sentRecs = RecommendationManager.getInstance().getRecommendationsSent(myHash);
        List<Recommendation> receivedRecs = RecommendationManager.getInstance().getRecommendationsReceived(myHash);

        // Summary for sent recommendations: title, subtitle and image come from the first one, and
        // count is the size of the whole list.
        if(sentRecs != null && sentRecs.size() > 0){
            BaseListAdapter.RecommendationBaseListItem item = null;
            Recommendation r = sentRecs.get(0);
            item = new BaseListAdapter.RecommendationBaseListItem(r, IBaseListItem.BaseListItemType.RECOMMENDATION_SENT);
            item.setNotificationSubTitle(AppUtilities.timeAgo(r.getTimestamp()));
            UserContact fromC = r.recommenedContact();
            UserContact toC = r.toContact();
            if(toC != null) {
                // The recipient's image goes into the recommendation's own map rather than through
                // item.put.
                r.getMap().put("image", toC.getProfileImageFile());
            }
            if(fromC != null && toC != null) {
                item.setNotificationTitle("You recommended " + fromC.formattedName(true) + " to " + toC.formattedName(true));
            } else {
                item.setNotificationTitle("You made a recommendation to friends.");
            }
            item.put("count", sentRecs.size() );
            notifications.add(item);
        }

        if(receivedRecs != null && receivedRecs.size() > 0){
            BaseListAdapter.RecommendationBaseListItem item = null;
            Recommendation r = receivedRecs.get(0);
            item = new BaseListAdapter.RecommendationBaseListItem(r, IBaseListItem.BaseListItemType.RECOMMENDATION_RECEIVED);
            // When the chat message that carried this recommendation is found, its timestamp
            // replaces the stored one and is saved, so the subtitle reflects the message time.
            ChatMessage msg = ChatManager.getInstance( ).getMessageByMessageId( r.getMessageId() );
            if(msg != null){
                r.setTimestamp( msg.getTimestamp() );
                RecommendationManager.getInstance( ).updateRecommendation( r );
            }
            item.setNotificationSubTitle(AppUtilities.timeAgo(r.getTimestamp()));
            // The sender is looked up as the shared contact and the subject as a ContactFriend.
            // With no sender the title is generic, and with no subject it reads 'a friend'.
            UserContact fromC = ContactManager.getInstance().findByHashedPhone(r.getCommonContactHashedPhone());
            ContactFriend toC = ContactManager.getInstance().findContactFriendByHash(r.getRecommendedHashedPhone());
            if(fromC != null) {
                item.setNotificationTitle(fromC.formattedName(true) + " recommended " + (toC != null ? toC.formattedName(true) : "a friend") + " to you.");
            } else {
                item.setNotificationTitle("Recommendation from a friend");
            }
            if(toC != null){
                item.getMap().put("image", toC.getProfilePicture());
            }
            item.put("count", receivedRecs.size() );
            notifications.add(item);
        }

        // Accepted incoming requests are not deduplicated, so count is the raw list size.
        if(incomingAccepted != null && incomingAccepted.size() > 0){
            BaseListAdapter.HookupBaseListItem item = null;
            Hookup hookup = incomingAccepted.get(0);

            item = new BaseListAdapter.HookupBaseListItem(IBaseListItem.BaseListItemType.HOOKUP_TO_ME_ACCEPTED, hookup);
            notifications.add(item);
            item.put("count", incomingAccepted.size() );

        }
        if(sentAccepted != null && sentAccepted.size() > 0){
            BaseListAdapter.HookupBaseListItem item = null;
            // Keep a single entry per recipient who accepted
            List<Long> currentPaired = new ArrayList<>( );
            // Walking from the end keeps the last entry for each recipient hash and removes the
            // earlier ones, e.g. recipients [A, B, A] become [B, A] with count 2. Entries with a
            // null hash are neither checked nor removed, and the removals change the list the
            // manager returned.
            for(int i = sentAccepted.size( ) - 1; i >=0; i--){
                Hookup h = sentAccepted.get( i );
                if(h == null || h.getToHashedPhone() == null) continue;
                if(currentPaired.contains( h.getToHashedPhone() )){
                    sentAccepted.remove( i );
                } else {
                    currentPaired.add( h.getToHashedPhone() );
                }
            }

            // The list cannot be empty here, because the walk keeps the first hash it sees and
            // leaves null-hash entries in place.
            Hookup hookup = sentAccepted.get(0);

            item = new BaseListAdapter.HookupBaseListItem( IBaseListItem.BaseListItemType.HOOKUP_SENT_ACCEPTED, hookup);
            item.put("count", sentAccepted.size() );
            notifications.add(item);
        }
        if(incoming != null && incoming.size() > 0){
            BaseListAdapter.HookupBaseListItem item = null;
            // Keep a single entry per sender
            List<Long> currentPaired = new ArrayList<>( );
            // Same backward walk keyed by sender hash: senders [X, X, Y] leave [X, Y], where the X
            // kept is the later one.
            for(int i = incoming.size( ) - 1; i >=0; i--){
                Hookup h = incoming.get( i );
                if(h == null || h.getFromHashedPhone() == null) continue;
                if(currentPaired.contains( h.getFromHashedPhone() )){
                    incoming.remove( i );
                } else {
                    currentPaired.add( h.getFromHashedPhone() );
                }
            }
            Hookup hookup = incoming.get(0);

            // No title, subtitle or image is set here; the item gets only its type, the chosen
            // hookup and the count.
            item = new BaseListAdapter.HookupBaseListItem( IBaseListItem.BaseListItemType.HOOKUP_TO_ME, hookup);
            item.put("count", incoming.size() );

            notifications.add(item);
        }
        if(sent != null && sent.size() > 0){
            BaseListAdapter.HookupBaseListItem item = null;

            // This loop works the same way as the ones above; like the accepted one, it is keyed by
            // the recipient hash, so each person a request was sent to appears once.
            List<Long> currentPaired = new ArrayList<>( );
            for(int i = sent.size( ) - 1; i >=0; i--){
                Hookup h = sent.get( i );
                if(h == null || h.getToHashedPhone() == null) continue;
                if(currentPaired.contains( h.getToHashedPhone() )){
                    sent.remove( i );
                } else {
                    currentPaired.add( h.getToHashedPhone() );
                }
            }

            Hookup hookup = sent.get(0);

            item = new BaseListAdapter.HookupBaseListItem( IBaseListItem.BaseListItemType.HOOKUP_SENT, hookup);
            notifications.add(item);
            item.put("count", sent.size() );

        }

        // Lucky contacts become one item named after the first, e.g. four contacts give 'You got
        // lucky with <b>Name</b> + 3 others'.
        List<UserContact> lucky = ContactManager.getInstance().luckyContacts();
        Log(TAG, "Lucky contacts: " + lucky.size());
        if(lucky != null && lucky.size() > 0){
            UserContact c = lucky.get(0);
            BaseListAdapter.GetLuckyBaseListItem luckyItem = new BaseListAdapter.GetLuckyBaseListItem( );
            // The item timestamp is the value the final sort compares.
            luckyItem.setItemTimestamp(c.getTimestamp());
            StringBuilder sb = new StringBuilder();
            sb.append("You got lucky with <b>").append(c.getFirstName()).append("</b>");
            if(lucky.size() > 1){
                if(lucky.size() == 2){
                    sb.append(" + 1 other");
                } else {
                    sb.append(" + ").append( lucky.size( ) - 1).append(" others");
                }
            }
            luckyItem.setNotificationTitle( sb.toString() );
            luckyItem.setNotificationSubTitle( "Congrats!" );
            // The contact's hashed phone travels in the item under 'hash'.
            luckyItem.put( "hash", c.getHashedPhone() );
            if(c.getProfileImageFile() != null) {
                luckyItem.put("image", c.getProfileImageFile());
            }

            notifications.add(luckyItem);
        }

        List<IntroRequest> introductions = ContactManager.getInstance().availableIntroductions();
        if(introductions != null && introductions.size() > 0){
            // Intro requests serve as list items themselves, so the title and subtitle are written
            // onto the first IntroRequest object.
            IntroRequest ir  = introductions.get(0);
            StringBuilder sb = new StringBuilder();
            sb.append("<b>").append(ir.getFromUsername()).append("</b> sent you a Beep request");
            if(introductions.size( ) >  1){
                if(introductions.size( ) == 2){
                    sb.append(" + 1 other");
                } else {
                    sb.append(" + ").append( introductions.size( ) - 1).append(" others");
                }
            }
            ir.setNotificationTitle(sb.toString());
            ir.setNotificationSubTitle(AppUtilities.timeAgo(ir.getTimestamp()));
            if(ir.getFromUserImage() != null){
                ir.put("image", ir.getFromUserImage());
            }
            notifications.add(ir);
        }

        List<UserContact> friends = ContactManager.getInstance().getFriendsForNotification();
        if(friends != null && friends.size() > 0){
            UserContact c = friends.get(0);
            // Friends are shown through a new ContactFriend that carries only the summary title,
            // time and image; with two friends the title ends in ' + 1 other'.
            ContactFriend friendsItem = new ContactFriend();
            StringBuilder sb = new StringBuilder();
            sb.append("Friends with <b>").append(c.getFirstName()).append("</b>");
            if(friends.size() > 1){
                if(friends.size() == 2){
                    sb.append(" + 1 other");
                } else {
                    sb.append(" + ").append( friends.size( ) - 1).append(" others");
                }
            }
            friendsItem.setNotificationTitle( sb.toString() );
            friendsItem.setNotificationSubTitle(AppUtilities.timeAgo(c.getTimestamp()));
            if(c.getProfileImageFile() != null) {
                // This item stores the image under 'file_id', while the other summaries use
                // 'image'.
                friendsItem.put( "file_id", c.getProfileImageFile() );
            }
            friendsItem.setItemTimestamp(c.getTimestamp());
            notifications.add(friendsItem);
        }

        // Newest first
        Collections.sort(notifications, new Comparator<BaseListItem>(){
            @Override
            public int compare(BaseListItem t1, BaseListItem t2) {
                // Returns 1 when t2 is newer, which puts t1 after it: timestamps 100 and 200 give
                // 1, so 200 sorts first. If reading a timestamp throws, the pair counts as equal
                // and Collections.sort keeps its relative order.
                int result = 0;
                try{
                    long x = t1.getItemTimestamp();
                    long y = t2.getItemTimestamp();
                    if(y > x){
                        result = 1;
                    } else if(y < x){
                        result = -1;
                    }
                } catch(Exception e){
                    AppUtilities.logError(e);
                }
                return result;
            }
        });
        return notifications;
    }

    /**
     * Returns the friend contacts themselves as list items without setting any titles; a null or
     * empty result gives an empty list.
     */
    public List<BaseListItem> getFrienshipNotifications(){
        ArrayList<BaseListItem> notifications = new ArrayList<BaseListItem>();

        List<UserContact> friends = ContactManager.getInstance().getFriendsForNotification();
        if(friends != null && friends.size() > 0){
            notifications.addAll(friends);
        }
        return notifications;
    }

    /**
     * Builds the full list for one hookup category, setting a title and usually an image on each
     * Hookup and returning the Hookup objects themselves. A null type, or a type outside the four
     * hookup cases, gives an empty list.
     */
    public List<BaseListItem> getHookupNotifications(IBaseListItem.BaseListItemType hookupType){
        ArrayList<BaseListItem> notifications = new ArrayList<BaseListItem>();
        Long myHash = UserSettings.getInstance().getHashedPhone();
        if(hookupType == null) return notifications;
        switch (hookupType){
            case HOOKUP_TO_ME:
                List<Hookup> incoming = HookupManager.getInstance().getHookupsToMe(myHash);
                if(incoming != null){
                    Log(TAG, "Requests to me: " + incoming.size());
                }
                // This forward walk keeps the first request per sender hash. A sender is recorded
                // before the mutual-friend check, so every request from a mutual friend is
                // dropped, and requests with no resolvable sender are never deduplicated.
                List<Long> paired = new ArrayList<>( );
                for(Hookup h : incoming){
                    StringBuilder sb = new StringBuilder( );
                    UserContact f = h.fromContact();
                    if(f != null && f.getHashedPhone() != null){
                        if(paired.contains( f.getHashedPhone() )) continue;
                        paired.add( f.getHashedPhone() );
                    }
                    // Requests from mutual friends are left out of this list.
                    if(f != null && f.isMutualFriend()) continue;
                    if(f != null){
                        if(f.getName() != null || f.getUserName() != null) {
                            sb.append(f.formattedName(true)).append(" sent you a Beep request");
                            h.put("image", f.getProfileImageFile());
                        } else {
                            // With no name or username known, the profile is requested over the
                            // websocket and a placeholder title is used for now.
                            WebSocketManager.getInstance().getUserProfileForUpdate(f.getHashedPhone());
                            sb.append("Somebody sent you a Beep request");
                            if(f.getProfileImageFile() != null) {
                                h.put( "image", f.getProfileImageFile() );
                            }
                        }

                    } else {
                        // With no contact at all, the profile is requested by the hookup's own
                        // sender hash.
                        WebSocketManager.getInstance().getUserProfileForUpdate(h.getFromHashedPhone());
                        sb.append("Somebody sent you a Beep request");
                    }
                    h.setNotificationTitle(sb.toString());
                    notifications.add(h);
                }
                break;
            case HOOKUP_SENT:
                List<Hookup> sent = HookupManager.getInstance().getHookupsSent(myHash);
                // Same first-wins deduplication by recipient hash, also skipping mutual friends.
                paired = new ArrayList<>( );
                for(Hookup h : sent){
                    StringBuilder sb = new StringBuilder( );
                    UserContact t = h.toContact();
                    if(t != null && t.getHashedPhone() != null){
                        if(paired.contains( t.getHashedPhone() )) continue;
                        paired.add( t.getHashedPhone() );
                    }
                    if(t != null && t.isMutualFriend()) continue;
                    // nameOrUsername chooses between a named title and a placeholder plus a
                    // profile request.
                    if(t != null && t.nameOrUsername() != null){
                        sb.append("You sent Beep request to ").append(t.formattedName(true));
                        h.put("image", t.getProfileImageFile());
                    } else {
                        WebSocketManager.getInstance().getUserProfileForUpdate(h.getToHashedPhone());
                        sb.append("You sent Beep request to somebody");
                    }
                    h.setNotificationTitle(sb.toString());
                    notifications.add(h);
                }
                break;
            case HOOKUP_SENT_ACCEPTED:
                // Accepted sent requests are listed one item per hookup, with no deduplication or
                // mutual-friend filter; missing profiles go through getUserProfile rather than
                // getUserProfileForUpdate.
                List<Hookup> sentAccepted = HookupManager.getInstance().getHookupsSentAccepted(myHash);
                for(Hookup h : sentAccepted){
                    StringBuilder sb = new StringBuilder( );
                    UserContact t = h.toContact();
                    if(t != null){
                        if(t.getName() != null || t.getUserName() != null){
                            sb.append(t.formattedName(true)).append(" accepted your request");
                            h.put("image", t.getProfileImageFile());
                        } else {
                            WebSocketManager.getInstance().getUserProfile(h.getToHashedPhone());
                            sb.append("Somebody accepted your request");
                            h.put("image", t.getProfileImageFile());
                        }
                    } else {
                        WebSocketManager.getInstance().getUserProfile(h.getToHashedPhone());
                        sb.append("Somebody accepted your request");
                        // image is set to null explicitly, so the key is present even when there
                        // is no contact.
                        h.put("image", null);
                    }
                    h.setNotificationTitle(sb.toString());
                    notifications.add(h);
                }
                break;
            case HOOKUP_TO_ME_ACCEPTED:
                List<Hookup> incomingAccepted = HookupManager.getInstance().getHookupsToMeAccepted(myHash);
                for(Hookup h : incomingAccepted){
                    StringBuilder sb = new StringBuilder();
                    UserContact t = h.fromContact();
                    if(t != null){
                        if(t.getName() != null || t.getUserName() != null){
                            // The formatted name is trimmed before the possessive is appended.
                            sb.append("You accepted ").append(t.formattedName(true).trim()).append("'s Beep request");
                        } else {
                            WebSocketManager.getInstance().getUserProfileForUpdate(h.getFromHashedPhone());
                            sb.append("You accepted somebody's Beep request");
                        }
                    } else {
                        WebSocketManager.getInstance().getUserProfileForUpdate(h.getFromHashedPhone());
                        sb.append("You accepted somebody's Beep request");
                    }
                    // Image is the sender's profile file, or null when there is no contact.
                    h.put("image", t != null ? t.getProfileImageFile() : null);
                    h.setNotificationTitle(sb.toString());
                    notifications.add(h);
                }
                break;
            default:
                break;
        }

        return notifications;
    }

    /**
     * One item per lucky contact in list order, each with its own title, the 'hash' key and the
     * image when present; unlike the summary, no count is set and nothing is sorted.
     */
    public List<BaseListItem> getLuckyNotification(){
        List<UserContact> lucky = ContactManager.getInstance().luckyContacts();
        ArrayList<BaseListItem> notifications = new ArrayList<BaseListItem>();
        if(lucky != null && lucky.size() > 0){
            for(int i = 0; i < lucky.size(); i++) {
                UserContact c = lucky.get(i);
                BaseListAdapter.GetLuckyBaseListItem luckyItem = new BaseListAdapter.GetLuckyBaseListItem();
                luckyItem.setItemTimestamp(c.getTimestamp());
                luckyItem.setNotificationTitle("You got lucky with <b>" + c.getFirstName() + "</b>");
                luckyItem.setNotificationSubTitle("Congrats!");
                luckyItem.put("hash", c.getHashedPhone());
                if (c.getProfileImageFile() != null) {
                    luckyItem.put("image", c.getProfileImageFile());
                }
                notifications.add(luckyItem);
            }
        }
        return notifications;
    }

    /**
     * Writes a title and subtitle onto every IntroRequest and returns the requests in the
     * manager's order, each with its image under 'image' when one exists.
     */
    public List<BaseListItem> getIntroRequestNotifications(){
        ArrayList<BaseListItem> notifications = new ArrayList<BaseListItem>();
        List<IntroRequest> introRequests = ContactManager.getInstance().availableIntroductions();
        if(introRequests != null && introRequests.size() > 0){
            IntroRequest ir = null;
            for(int i = 0; i < introRequests.size(); i++){
                ir = introRequests.get(i);
                ir.setNotificationTitle("<b>" + ir.getFromUsername() + "</b> sent you a Beep request");
                ir.setNotificationSubTitle(AppUtilities.timeAgo(ir.getTimestamp()));
                if(ir.getFromUserImage() != null){
                    ir.put("image", ir.getFromUserImage());
                }
                notifications.add(ir);
            }
        }
        return notifications;
    }

    /**
     * Full list of sent recommendations, one item each, built as in the summary but with 'count'
     * fixed at 0 and no sorting.
     */
    public List<BaseListItem> getRecommendationsSentNotifications(){
        List<Recommendation> recs = RecommendationManager.getInstance().getRecommendationsSent(UserSettings.getInstance().getHashedPhone());
        List<BaseListItem> toReturn = new ArrayList<>();
        if(recs != null && recs.size() > 0){
            for(int i = 0; i < recs.size(); i++){
                BaseListAdapter.RecommendationBaseListItem item = null;
                Recommendation r = recs.get(i);
                item = new BaseListAdapter.RecommendationBaseListItem(r, IBaseListItem.BaseListItemType.RECOMMENDATION_SENT);
                item.setNotificationSubTitle(AppUtilities.timeAgo(r.getTimestamp()));
                UserContact fromC = r.recommenedContact();
                UserContact toC = r.toContact();
                if(toC != null) {
                    r.getMap().put("image", toC.getProfileImageFile());
                }
                if(fromC != null && toC != null) {
                    item.setNotificationTitle("You recommended " + fromC.formattedName(true) + " to " + toC.formattedName(true));
                } else {
                    item.setNotificationTitle("You made a recommendation to friends.");
                }
                item.put("count", 0 );
                toReturn.add(item);
            }
        }
        return toReturn;
    }
    /**
     * Full list of received recommendations with 'count' 0. Unlike the summary item, it neither
     * refreshes the timestamp from the chat message nor sets a subtitle.
     */
    public List<BaseListItem> getRecommendationsReceivedNotifications(){
        List<Recommendation> recs = RecommendationManager.getInstance().getRecommendationsReceived(UserSettings.getInstance().getHashedPhone());
        List<BaseListItem> toReturn = new ArrayList<>();
        if(recs != null && recs.size() > 0){
            for(int i = 0; i < recs.size(); i++){
                BaseListAdapter.RecommendationBaseListItem item = null;
                Recommendation r = recs.get(i);

                item = new BaseListAdapter.RecommendationBaseListItem(r, IBaseListItem.BaseListItemType.RECOMMENDATION_RECEIVED);
                UserContact fromC = ContactManager.getInstance().findByHashedPhone(r.getCommonContactHashedPhone());
                ContactFriend toC = ContactManager.getInstance().findContactFriendByHash(r.getRecommendedHashedPhone());
                if(fromC != null) {
                    item.setNotificationTitle(fromC.formattedName(true) + " recommended " + (toC != null ? toC.formattedName(true) : "a friend") + " to you.");
                } else {
                    item.setNotificationTitle("Recommendation from a friend");
                }
                if(toC != null){
                    item.getMap().put("image", toC.getProfilePicture());
                }
                item.put("count", 0 );
                toReturn.add(item);
            }
        }
        return toReturn;
    }
}
