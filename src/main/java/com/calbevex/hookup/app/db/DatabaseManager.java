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

/**
 * Process-wide owner of the greenDAO database and session. Building the single instance opens the
 * database and hands the shared DaoSession to every per-table manager, so all managers see the
 * same session cache. The notification builders read from those managers and turn rows into list
 * items.
 */
public class DatabaseManager {

    private static final String DB_PATH = "";
    private static final String TAG = "DatabaseManager";

    private static DatabaseManager instance;

    private SQLiteDatabase db;

    private DaoMaster daoMaster;

    public DaoSession daoSession;

    private DaoMaster.OpenHelper dbHelper;

    public static void Log(String tag, String message){
        BeepApplication.Log(tag, message);
    }

    /**
     * Creates the instance on first call and does nothing afterwards. getInstance() creates it
     * lazily too, so calling this up front only moves the cost of opening the database to a chosen
     * moment.
     */
    public static void init(){
        if(instance == null){
            instance = new DatabaseManager();
        }
    }

    private DatabaseManager(){
        // The application directory is created here only when its path is still empty, so later
        // code can rely on it being set.
        if(TextUtils.isEmpty( BeepApplication.APP_DIR_FULL )){
            BeepApplication.createDir();;
        }
        File f = BeepApplication.applicationContext.getDatabasePath( Config.getDatabaseName() );
        String dbPath = null;
        dbPath = f.getAbsolutePath();
        // Strips the database name from the full path to get its parent folder. For a path ending
        // in /databases/<name>, the remainder ends in /databases/. The folder must exist before
        // SQLite is asked to create the file in it.
        dbPath = dbPath.replace(Config.getDatabaseName(), "");
        File dbFolder = new File(dbPath);
        dbFolder.mkdirs();
        dbPath = f.getAbsolutePath();
        // This first open creates the file if needed. A failure here is only logged, because the
        // helper below opens the same path again.
        try {
            this.db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (Exception e){
            AppUtilities.logError(e);
        }
        Log(TAG, "Creating sql db :" + dbPath);
        dbHelper = new DaoMaster.DevOpenHelper(BeepApplication.applicationContext.getApplicationContext( ), dbPath, null);
        // From here on, db is the helper's writable handle. The handle from openDatabase above is
        // closed first.
        if (db != null) {
            db.close();
        }
        db = dbHelper.getWritableDatabase();
        daoMaster = new DaoMaster( db );
        daoSession = daoMaster.newSession();
        // The managers can only be initialised after daoSession exists; each one keeps the session
        // it is given here.
        ChatManager.init(daoSession);
        ContactManager.init(daoSession);
        PhotoManager.init(daoSession);
        QuestionManger.init(daoSession);
        HookupManager.init(daoSession);
        StatusMessageManager.init(daoSession);
        RecommendationManager.init(daoSession);

        // These are greenDAO's global static flags, so turning them off silences SQL and
        // bound-value logging for every QueryBuilder in the process.
        QueryBuilder.LOG_SQL = false;
        QueryBuilder.LOG_VALUES = false;
    }

    public static DatabaseManager getInstance(){
        if(instance == null){
            instance = new DatabaseManager( );
        }
        return instance;
    }

    private void createDb(){
        DaoMaster.createAllTables(db, true);
    }

    private void close(){
        daoSession.clear();
        db.close();
        dbHelper.close();
    }

    /**
     * Manager caches are reset before the tables are dropped, so no cached entity outlives its
     * row. Drop and create run in separate try blocks, so a failed drop still lets the recreate
     * run. The ifExists/ifNotExists flag is true, so missing or existing tables do not throw.
     */
    public void clear(){
        ChatManager.getInstance( ).reset();
        ContactManager.getInstance( ).reset();
        PhotoManager.getInstance( ).reset();
        HookupManager.getInstance( ).reset();
        QuestionManger.getInstance( ).reset();
        StatusMessageManager.getInstance().reset();
        try {
            DaoMaster.dropAllTables(db, true);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            DaoMaster.createAllTables(db, true);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the summary feed. Each non-empty category yields exactly one item, made from the
     * first element of its list, with "count" set to that list's size. The whole feed is then
     * sorted newest first.
     */
    public List<BaseListItem> getProfileNotifications(){
        ArrayList<BaseListItem> notifications = new ArrayList<BaseListItem>();
        Long myHash = UserSettings.getInstance().getHashedPhone();

        List<Hookup> sent = HookupManager.getInstance().getHookupsSent(myHash);
        List<Hookup> incoming = HookupManager.getInstance().getHookupsToMe(myHash);
        List<Hookup> sentAccepted = HookupManager.getInstance().getHookupsSentAccepted(myHash);
        List<Hookup> incomingAccepted = HookupManager.getInstance().getHookupsToMeAccepted(myHash);

        List<Recommendation> sentRecs = RecommendationManager.getInstance().getRecommendationsSent(myHash);
        List<Recommendation> receivedRecs = RecommendationManager.getInstance().getRecommendationsReceived(myHash);

        if(sentRecs != null && sentRecs.size() > 0){
            BaseListAdapter.RecommendationBaseListItem o = null;
            Recommendation r = sentRecs.get(0);
            o = new BaseListAdapter.RecommendationBaseListItem(r, IBaseListItem.BaseListItemType.RECOMMENDATION_SENT);
            o.setNotificationSubTitle(AppUtilities.timeAgo(r.getTimestamp()));
            UserContact fromC = r.recommenedContact();
            UserContact toC = r.toContact();
            if(toC != null) {
                r.getMap().put("image", toC.getProfileImageFile());
            }
            if(fromC != null && toC != null) {
                o.setNotificationTitle("You recommended " + fromC.formattedName(true) + " to " + toC.formattedName(true));
            } else {
                o.setNotificationTitle("You made a recommendation to friends.");
            }
            o.put("count", sentRecs.size() );
            notifications.add(o);
        }

        if(receivedRecs != null && receivedRecs.size() > 0){
            BaseListAdapter.RecommendationBaseListItem o = null;
            Recommendation r = receivedRecs.get(0);
            o = new BaseListAdapter.RecommendationBaseListItem(r, IBaseListItem.BaseListItemType.RECOMMENDATION_RECEIVED);
            // The timestamp of a received recommendation is taken from its chat message when one
            // is found. It is also written back through updateRecommendation, so the stored row
            // keeps the refreshed value.
            ChatMessage msg = ChatManager.getInstance( ).getMessageByMessageId( r.getMessageId() );
            if(msg != null){
                r.setTimestamp( msg.getTimestamp() );
                RecommendationManager.getInstance( ).updateRecommendation( r );
            }
            o.setNotificationSubTitle(AppUtilities.timeAgo(r.getTimestamp()));
            UserContact fromC = ContactManager.getInstance().findByHashedPhone(r.getCommonContactHashedPhone());
            ContactFriend toC = ContactManager.getInstance().findContactFriendByHash(r.getRecommendedHashedPhone());
            if(fromC != null) {
                o.setNotificationTitle(fromC.formattedName(true) + " recommended " + (toC != null ? toC.formattedName(true) : "a friend") + " to you.");
            } else {
                o.setNotificationTitle("Recommendation from a friend");
            }
            if(toC != null){
                o.getMap().put("image", toC.getProfilePicture());
            }
            o.put("count", receivedRecs.size() );
            notifications.add(o);
        }

        if(incomingAccepted != null && incomingAccepted.size() > 0){
            BaseListAdapter.HookupBaseListItem o = null;
            Hookup r = incomingAccepted.get(0);

            o = new BaseListAdapter.HookupBaseListItem(IBaseListItem.BaseListItemType.HOOKUP_TO_ME_ACCEPTED, r);
            notifications.add(o);
            o.put("count", incomingAccepted.size() );

        }
        if(sentAccepted != null && sentAccepted.size() > 0){
            BaseListAdapter.HookupBaseListItem o = null;
            // Keep a single entry per recipient who accepted
            List<Long> currentPaired = new ArrayList<>( );
            for(int i = sentAccepted.size( ) - 1; i >=0; i--){
                Hookup h = sentAccepted.get( i );
                if(h == null || h.getToHashedPhone() == null) continue;
                if(currentPaired.contains( h.getToHashedPhone() )){
                    sentAccepted.remove( i );
                } else {
                    currentPaired.add( h.getToHashedPhone() );
                }
            }

            Hookup r = sentAccepted.get(0);

            o = new BaseListAdapter.HookupBaseListItem( IBaseListItem.BaseListItemType.HOOKUP_SENT_ACCEPTED, r);
            o.put("count", sentAccepted.size() );
            notifications.add(o);
        }
        if(incoming != null && incoming.size() > 0){
            BaseListAdapter.HookupBaseListItem o = null;
            // Keep a single entry per sender
            List<Long> currentPaired = new ArrayList<>( );
            for(int i = incoming.size( ) - 1; i >=0; i--){
                Hookup h = incoming.get( i );
                if(h == null || h.getFromHashedPhone() == null) continue;
                if(currentPaired.contains( h.getFromHashedPhone() )){
                    incoming.remove( i );
                } else {
                    currentPaired.add( h.getFromHashedPhone() );
                }
            }
            Hookup r = incoming.get(0);

            o = new BaseListAdapter.HookupBaseListItem( IBaseListItem.BaseListItemType.HOOKUP_TO_ME, r);
            o.put("count", incoming.size() );

            notifications.add(o);
        }
        if(sent != null && sent.size() > 0){
            BaseListAdapter.HookupBaseListItem o = null;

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

            Hookup r = sent.get(0);

            o = new BaseListAdapter.HookupBaseListItem( IBaseListItem.BaseListItemType.HOOKUP_SENT, r);
            notifications.add(o);
            o.put("count", sent.size() );

        }

        List<UserContact> lucky = ContactManager.getInstance().luckyContacts();
        Log(TAG, "Lucky contacts: " + lucky.size());
        if(lucky != null && lucky.size() > 0){
            UserContact c = lucky.get(0);
            BaseListAdapter.GetLuckyBaseListItem gclbli = new BaseListAdapter.GetLuckyBaseListItem( );
            gclbli.setItemTimestamp(c.getTimestamp());
            StringBuilder sb = new StringBuilder();
            sb.append("You got lucky with <b>").append(c.getFirstName()).append("</b>");
            // Suffix wording: size 2 gives " + 1 other", and size 5 gives " + 4 others". A single
            // entry gets no suffix.
            if(lucky.size() > 1){
                if(lucky.size() == 2){
                    sb.append(" + 1 other");
                } else {
                    sb.append(" + ").append( lucky.size( ) - 1).append(" others");
                }
            }
            gclbli.setNotificationTitle( sb.toString() );
            gclbli.setNotificationSubTitle( "Congrats!" );
            gclbli.put( "hash", c.getHashedPhone() );
            if(c.getProfileImageFile() != null) {
                gclbli.put("image", c.getProfileImageFile());
            }

            notifications.add(gclbli);
        }

        List<IntroRequest> introductions = ContactManager.getInstance().availableIntroductions();
        if(introductions != null && introductions.size() > 0){
            IntroRequest ir  = introductions.get(0);
            StringBuilder sb = new StringBuilder();
            // Titles carry <b> tags around the name, so whatever renders them has to interpret
            // that markup.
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

        List<UserContact> friendsV2 = ContactManager.getInstance().getFriendsForNotification();
        if(friendsV2 != null && friendsV2.size() > 0){
            UserContact c = friendsV2.get(0);
            // The summary item here is a fresh ContactFriend built only to carry the title,
            // subtitle, timestamp and image id. The image is stored under "file_id", not "image".
            ContactFriend gbl = new ContactFriend();
            StringBuilder sb = new StringBuilder();
            sb.append("Friends with <b>").append(c.getFirstName()).append("</b>");
            if(friendsV2.size() > 1){
                if(friendsV2.size() == 2){
                    sb.append(" + 1 other");
                } else {
                    sb.append(" + ").append( friendsV2.size( ) - 1).append(" others");
                }
            }
            gbl.setNotificationTitle( sb.toString() );
            gbl.setNotificationSubTitle(AppUtilities.timeAgo(c.getTimestamp()));
            if(c.getProfileImageFile() != null) {
                gbl.put( "file_id", c.getProfileImageFile() );
            }
            gbl.setItemTimestamp(c.getTimestamp());
            notifications.add(gbl);
        }

        // Newest first
        Collections.sort(notifications, new Comparator<BaseListItem>(){
            @Override
            public int compare(BaseListItem t1, BaseListItem t2) {
                int a = 0;
                try{
                    long x = t1.getItemTimestamp();
                    long y = t2.getItemTimestamp();
                    if(y > x){
                        a = 1;
                    } else if(y < x){
                        a = -1;
                    }
                } catch(Exception e){
                    AppUtilities.logError(e);
                }
                return a;
            }
        });
        return notifications;
    }

    public List<BaseListItem> getFrienshipNotifications(){
        ArrayList<BaseListItem> notifications = new ArrayList<BaseListItem>();

        List<UserContact> friendsV2 = ContactManager.getInstance().getFriendsForNotification();
        if(friendsV2 != null && friendsV2.size() > 0){
            notifications.addAll(friendsV2);
        }
        return notifications;
    }

    /**
     * A null type yields an empty list, and any unlisted type falls through to the same result.
     * Unlike the summary feed, this returns one item per hookup.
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
                // Deduplication goes forward here and keeps the first hookup per sender hash.
                // Senders with no contact or no hash are never deduplicated.
                List<Long> paired = new ArrayList<>( );
                for(Hookup h : incoming){
                    StringBuilder sb = new StringBuilder( );
                    UserContact f = h.fromContact();
                    if(f != null && f.getHashedPhone() != null){
                        if(paired.contains( f.getHashedPhone() )) continue;
                        paired.add( f.getHashedPhone() );
                    }
                    // A mutual friend is skipped after being recorded in paired. Later hookups
                    // from the same sender are therefore skipped as well.
                    if(f != null && f.isMutualFriend()) continue;
                    if(f != null){
                        if(f.getName() != null || f.getUserName() != null) {
                            sb.append(f.formattedName(true)).append(" sent you a Beep request");
                            h.put("image", f.getProfileImageFile());
                        } else {
                            // When the contact has no name or username yet, a profile refresh is
                            // requested and a placeholder title is used for now. The list is not
                            // rebuilt here when that data arrives.
                            WebSocketManager.getInstance().getUserProfileForUpdate(f.getHashedPhone());
                            sb.append("Somebody sent you a Beep request");
                            if(f.getProfileImageFile() != null) {
                                h.put( "image", f.getProfileImageFile() );
                            }
                        }

                    } else {
                        WebSocketManager.getInstance().getUserProfileForUpdate(h.getFromHashedPhone());
                        sb.append("Somebody sent you a Beep request");
                    }
                    h.setNotificationTitle(sb.toString());
                    notifications.add(h);
                }
                break;
            case HOOKUP_SENT:
                List<Hookup> sent = HookupManager.getInstance().getHookupsSent(myHash);
                paired = new ArrayList<>( );
                for(Hookup h : sent){
                    StringBuilder sb = new StringBuilder( );
                    UserContact t = h.toContact();
                    if(t != null && t.getHashedPhone() != null){
                        if(paired.contains( t.getHashedPhone() )) continue;
                        paired.add( t.getHashedPhone() );
                    }
                    if(t != null && t.isMutualFriend()) continue;
                    // A recipient counts as known when nameOrUsername() is non-null. The incoming
                    // branch instead checks getName() and getUserName() separately.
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
                List<Hookup> sentAccepted = HookupManager.getInstance().getHookupsSentAccepted(myHash);
                // This list is not deduplicated, so repeated acceptances from one person each
                // produce an item. "image" is always put, and is null when there is no contact.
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
                            sb.append("You accepted ").append(t.formattedName(true).trim()).append("'s Beep request");
                        } else {
                            WebSocketManager.getInstance().getUserProfileForUpdate(h.getFromHashedPhone());
                            sb.append("You accepted somebody's Beep request");
                        }
                    } else {
                        WebSocketManager.getInstance().getUserProfileForUpdate(h.getFromHashedPhone());
                        sb.append("You accepted somebody's Beep request");
                    }
                    // The image is set for every item, null when the sender contact is unknown, so
                    // the key is always present.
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
     * This returns one item per lucky contact, with no "+ N others" suffix. The caller receives
     * every entry rather than a summary.
     */
    public List<BaseListItem> getLuckyNotification(){
        List<UserContact> lucky = ContactManager.getInstance().luckyContacts();
        ArrayList<BaseListItem> notifications = new ArrayList<BaseListItem>();
        if(lucky != null && lucky.size() > 0){
            for(int i = 0; i < lucky.size(); i++) {
                UserContact c = lucky.get(i);
                BaseListAdapter.GetLuckyBaseListItem gclbli = new BaseListAdapter.GetLuckyBaseListItem();
                gclbli.setItemTimestamp(c.getTimestamp());
                gclbli.setNotificationTitle("You got lucky with <b>" + c.getFirstName() + "</b>");
                gclbli.setNotificationSubTitle("Congrats!");
                gclbli.put("hash", c.getHashedPhone());
                if (c.getProfileImageFile() != null) {
                    gclbli.put("image", c.getProfileImageFile());
                }
                notifications.add(gclbli);
            }
        }
        return notifications;
    }

    public List<BaseListItem> getIntroRequestNotifications(){
        ArrayList<BaseListItem> notifications = new ArrayList<BaseListItem>();
        List<IntroRequest> irs = ContactManager.getInstance().availableIntroductions();
        if(irs != null && irs.size() > 0){
            IntroRequest ir = null;
            for(int i = 0; i < irs.size(); i++){
                ir = irs.get(i);
                // The IntroRequest objects themselves are mutated and returned. Titles set here
                // persist on those instances until they are overwritten.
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
     * Every item gets a count of 0, unlike the summary item, which carries the list size.
     */
    public List<BaseListItem> getRecommendationsSentNotifications(){
        List<Recommendation> recs = RecommendationManager.getInstance().getRecommendationsSent(UserSettings.getInstance().getHashedPhone());
        List<BaseListItem> toReturn = new ArrayList<>();
        if(recs != null && recs.size() > 0){
            for(int i = 0; i < recs.size(); i++){
                BaseListAdapter.RecommendationBaseListItem o = null;
                Recommendation r = recs.get(i);
                o = new BaseListAdapter.RecommendationBaseListItem(r, IBaseListItem.BaseListItemType.RECOMMENDATION_SENT);
                o.setNotificationSubTitle(AppUtilities.timeAgo(r.getTimestamp()));
                UserContact fromC = r.recommenedContact();
                UserContact toC = r.toContact();
                // The image is stored in the recommendation's own map, not in the list item's map
                // as in the received branch.
                if(toC != null) {
                    r.getMap().put("image", toC.getProfileImageFile());
                }
                if(fromC != null && toC != null) {
                    o.setNotificationTitle("You recommended " + fromC.formattedName(true) + " to " + toC.formattedName(true));
                } else {
                    o.setNotificationTitle("You made a recommendation to friends.");
                }
                o.put("count", 0 );
                toReturn.add(o);
            }
        }
        return toReturn;
    }
    public List<BaseListItem> getRecommendationsReceivedNotifications(){
        // This builds the items directly from the stored rows. The chat-message timestamp refresh
        // done in the summary feed is not applied, and no subtitle is set.
        List<Recommendation> recs = RecommendationManager.getInstance().getRecommendationsReceived(UserSettings.getInstance().getHashedPhone());
        List<BaseListItem> toReturn = new ArrayList<>();
        if(recs != null && recs.size() > 0){
            for(int i = 0; i < recs.size(); i++){
                BaseListAdapter.RecommendationBaseListItem o = null;
                Recommendation r = recs.get(i);

                o = new BaseListAdapter.RecommendationBaseListItem(r, IBaseListItem.BaseListItemType.RECOMMENDATION_RECEIVED);
                UserContact fromC = ContactManager.getInstance().findByHashedPhone(r.getCommonContactHashedPhone());
                ContactFriend toC = ContactManager.getInstance().findContactFriendByHash(r.getRecommendedHashedPhone());
                if(fromC != null) {
                    o.setNotificationTitle(fromC.formattedName(true) + " recommended " + (toC != null ? toC.formattedName(true) : "a friend") + " to you.");
                } else {
                    o.setNotificationTitle("Recommendation from a friend");
                }
                if(toC != null){
                    o.getMap().put("image", toC.getProfilePicture());
                }
                o.put("count", 0 );
                toReturn.add(o);
            }
        }
        return toReturn;
    }
}
