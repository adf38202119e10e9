/*
 * Reads and writes photos and photo likes in the local database through two DAOs taken from one
 * DaoSession. A single shared instance is built by init, or lazily by getInstance from
 * DatabaseManager's session, and every later call reuses those DAOs. Photos are looked up by
 * client id, file id or temporary file name. addPhoto reuses an existing row for a temp file
 * rather than inserting a second one. Likes are keyed by the liker's hashed phone plus the photo
 * file id, and reset empties both tables.
 */
package com.calbevex.hookup.app.db;

import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.models.DaoSession;
import com.calbevex.hookup.models.Photo;
import com.calbevex.hookup.models.PhotoDao;
import com.calbevex.hookup.models.PhotoLike;
import com.calbevex.hookup.models.PhotoLikeDao;
import com.calbevex.hookup.util.AppUtilities;

import java.util.Date;
import java.util.List;

public class PhotoManager {

    private static final String TAG = "PhotoManager";
    private static PhotoManager instance;
    /**
     * Only the first call builds the instance; later calls keep the DAOs from the first session
     * even if given a different one.
     */
    public static void init(DaoSession daoSession){

        if (instance == null){
            instance = new PhotoManager(daoSession);
        }
    }
    private final PhotoDao photoDao;
    private final PhotoLikeDao photoLikeDao;

    private PhotoManager(DaoSession daoSession){
        this.photoDao = daoSession.getPhotoDao();
        this.photoLikeDao = daoSession.getPhotoLikeDao();
    }

    /**
     * Returns the stored photo for this client id unchanged if one exists; otherwise builds a new
     * photo marked mine and outgoing with zeroed counters and flags, without inserting it.
     */
    private Photo createPhoto(long hashedPhone, String tempFileName, long clientId){

        Photo photo = findPhotoByClientId(clientId);

        // reload old image

        if (photo == null) {
            photo = new Photo();
            photo.setHashedPhone(hashedPhone);
            photo.setTempFileName(tempFileName);
            photo.setTimestamp(new Date().getTime());
            photo.setDeleted(0);
            photo.setFavorited(0);
            photo.setTotalFavs(0);
            photo.setLiked(0);
            photo.setMine(1);
            photo.setOut(1);
            photo.setClientId(clientId);
        }

        return photo;

    }

    private Photo findPhotoByClientId(long clientId){

        // limit(1) means only the first row is used if several share a client id; an empty result
        // gives null.
        List<Photo> photos = photoDao.queryBuilder().where(PhotoDao.Properties.ClientId.eq(clientId)).limit(1).list();
        return photos.size() > 0 ? photos.get(0) : null;
    }

    public Photo findPhotoByFileId(String imageFileId){

        List<Photo> photos = photoDao.queryBuilder().where(PhotoDao.Properties.ImageFileId.eq(imageFileId)).limit(1).list();
        return photos.size() > 0 ? photos.get(0) : null;
    }

    public List<Photo> getUserPhotos(Long hashedPhone){

        List<Photo> photos = null;

        // A null hash yields null rather than an empty list, so callers must check for null.
        if (hashedPhone == null){
            return photos;
        }

        Log(TAG, "getting photos for hash: " + hashedPhone);
        // Separate where and whereOr calls are combined with AND. This keeps rows owned by the
        // hash that are not marked deleted and have either a local temp file or an uploaded file
        // id, newest timestamp first.
        photos = photoDao.queryBuilder()
                .where(PhotoDao.Properties.HashedPhone.eq(hashedPhone))
                .where(PhotoDao.Properties.Deleted.notEq(1))
                .whereOr(PhotoDao.Properties.TempFileName.isNotNull(), PhotoDao.Properties.ImageFileId.isNotNull())
                .orderDesc(PhotoDao.Properties.Timestamp).list();


        return photos;
    }

    public static void Log(String TAG, String message){

        BeepApplication.Log(TAG, message);
    }

    public void updatePhoto(Photo photo){
        photoDao.update(photo);
    }

    public void savePhoto(Photo photo){
        photoDao.insert(photo);
    }

    public void deletePhoto(Photo photo){
        photoDao.delete(photo);
    }

    /**
     * An unknown file id is logged and then ignored; only the first matching row is removed.
     */
    public void deletePhoto(String imageFileId){
        Log(TAG, "Deleting photo :" + imageFileId);
        Photo photo = findPhotoByFileId(imageFileId);
        if (photo != null) {
            deletePhoto(photo);
        }
    }

    public void deletePhotoLike(PhotoLike photoLike){
        photoLikeDao.delete(photoLike);
    }

    /**
     * Removes every like this user has on the file; when none match, nothing is deleted.
     */
    public void deletePhotoLike(String fileId, long hashedPhone){

        List<PhotoLike> photoLikes = photoLikeDao.queryBuilder()
                .where(PhotoLikeDao.Properties.HashedPhone.eq(hashedPhone))
                .where(PhotoLikeDao.Properties.PhotoFileId.eq(fileId))
                .list();
        if (photoLikes.size() > 0) {
            for (int i = photoLikes.size() -1; i >= 0; i-- ){
                deletePhotoLike(photoLikes.get(i));
            }
        }
    }

    public void savePhotoLike(PhotoLike photoLike) {
        photoLikeDao.insert(photoLike);
    }

    public void updatePhotoLike(PhotoLike photoLike) {
        photoLikeDao.update(photoLike);
    }

    /**
     * Lazily initialises from DatabaseManager's session, so callers need not call init first.
     */
    public static PhotoManager getInstance() {

        // get the instance of photo manager
        if (instance == null){
            init(DatabaseManager.getInstance().daoSession);
        }

        return instance;
    }

    public void reset() {

        // clear the photo and photo like tables
        photoDao.deleteAll();
        photoLikeDao.deleteAll();
    }

    /**
     * A second call with the same temp file name returns the stored row unchanged instead of
     * inserting a duplicate. New rows belong to the current user's hashed phone, are marked mine,
     * outgoing and unsent, and get client id 0. The insert happens before the row is returned.
     */
    public Photo addPhoto(String tempFileName) {

        Photo photo = findPhotoByTempFile(tempFileName);

        // check if the photo is already in the database

        if (photo == null){
            photo = new Photo();
            photo.setHashedPhone(UserSettings.getInstance().getHashedPhone());
            photo.setTimestamp(AppUtilities.currentTime());
            photo.setMine(1);
            photo.setOut(1);
            photo.setSent(0);
            photo.setLiked(0);
            photo.setTotalFavs(0);
            photo.setTotalLikes(0);
            photo.setFavorited(0);
            photo.setDeleted(0);
            photo.setClientId(0L);
            photo.setTempFileName(tempFileName);
            savePhoto(photo);
            Log(TAG, "New photo added successfully :" + photo.getHashedPhone());
        }

        return photo;
    }

    public Photo findPhotoByTempFile(String tempFile){

        List<Photo> photos = photoDao.
                queryBuilder().
                where(PhotoDao.Properties.TempFileName.eq(tempFile)).
                limit(1).list();

        return photos.size() > 0 ? photos.get(0) : null;
    }

    /**
     * Throws when either argument is null, and returns null when both are set but no like matches;
     * callers must handle both outcomes.
     */
    public PhotoLike getPhotoLike(Long hashedPhone, String pictureFileId) throws Exception {
        PhotoLike photoLike = null;

        if (hashedPhone != null && pictureFileId != null) {
            List<PhotoLike> likes = photoLikeDao.queryBuilder()
                                                .where(PhotoLikeDao.Properties.HashedPhone.eq(hashedPhone))
                                                .where(PhotoLikeDao.Properties.PhotoFileId.eq(pictureFileId))
                                                .limit(1).list();
            photoLike = likes.size() > 0 ? likes.get(0) : null;
        }
        else{
            throw new Exception("File not found");
        }

        return photoLike;
    }

    public Long getPhotoLikesCount(String fileId) {

        Long likes = 0L;

        // Counts only likes whose Liked flag is 1, so rows kept with Liked 0 are excluded; a null
        // file id returns 0 without querying.
        if (fileId != null && photoLikeDao != null)
            likes = photoLikeDao.queryBuilder().where(PhotoLikeDao.Properties.PhotoFileId.eq(fileId)).where(PhotoLikeDao.Properties.Liked.eq(1)).count();

        return likes;
    }
}
