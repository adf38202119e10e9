/*
 * Keeps the user's status messages in the local database and resolves which one is active. A
 * single instance wraps the status message DAO. createStatusMessage keys each message by the MD5
 * of its text, so saving the same text twice returns the first row. getActiveStatusMessage looks
 * up the id stored in UserSettings.
 */
package com.calbevex.hookup.app.db;

import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.models.DaoSession;
import com.calbevex.hookup.models.StatusMessage;
import com.calbevex.hookup.models.StatusMessageDao;
import com.calbevex.hookup.util.AppUtilities;

import java.util.List;

public class StatusMessageManager {

    private static StatusMessageManager instance;
    private StatusMessageDao statusMessageDao;

    public static void init(DaoSession daoSession){
        if (instance==null){
            instance = new StatusMessageManager(daoSession);
        }
    }

    private StatusMessageManager(DaoSession daoSession){
        this.statusMessageDao = daoSession.getStatusMessageDao();
    }

    public static StatusMessageManager getInstance(){
        if (instance == null){
            init(DatabaseManager.getInstance().daoSession);
        }
        return instance;
    }

    public StatusMessage findByStatusId(String statusId){

        StatusMessage statusMessage = null;

        // A null id, including one passed on by getActiveStatusMessage, skips the query and yields
        // null.
        if (statusId != null){
            List<StatusMessage> statusMessages = statusMessageDao
                    .queryBuilder()
                    .where(StatusMessageDao.Properties.StatusId.eq(statusId))
                    .limit(1)
                    .list();
            statusMessage = statusMessages.size() > 0 ? statusMessages.get(0) : null;
        }

        return statusMessage;
    }

    public StatusMessage createStatusMessage(String text){

        String ref = AppUtilities.md5(text);

        // Example: calling twice with the same text computes the same ref, finds the first row and
        // returns it, with no second insert and no new timestamp.
        StatusMessage statusMessage = findByStatusId(ref);

        if (statusMessage == null){
            statusMessage = new StatusMessage();
            statusMessage.setContent(text);
            statusMessage.setStatusId(ref);
            // New messages start with status 1 and out 1 and are inserted before being returned.
            statusMessage.setStatus(1);
            statusMessage.setOut(1);
            statusMessage.setTimestamp(AppUtilities.currentTime());
            saveStatusMessage(statusMessage);
        }
        return statusMessage;
    }

    private void saveStatusMessage(StatusMessage statusMessage) {
        if (statusMessage != null) {
            statusMessageDao.insert(statusMessage);
        }
    }

    public StatusMessage getActiveStatusMessage() {
        String statusId = UserSettings.getInstance().getStatusId();
        return findByStatusId(statusId);
    }

    public List<StatusMessage> getStatusMessages() {

        // Oldest first, with no filter on status.
        return statusMessageDao.queryBuilder().orderAsc(StatusMessageDao.Properties.Timestamp).list();
    }

    public void reset() {
        statusMessageDao.deleteAll();
    }
}
