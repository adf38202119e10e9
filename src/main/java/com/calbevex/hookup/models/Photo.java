/*
 * Plain data holder for one photo record: fifteen nullable fields, each with a getter and setter,
 * and three constructors, with no behavior of its own. Unlike IntroRequest and PhotoLike, it does
 * not extend BaseListItem, so it has none of the list-row methods those classes provide.
 */
package com.calbevex.hookup.models;

public class Photo {

    /**
     * Every field is boxed, so a value that was never set reads as null rather than 0, and
     * unboxing such a getter's result throws NullPointerException.
     */
    private Long id;
    private Long hashedPhone;
    private String imageFileId;
    private String tempFileName;
    private String userId;
    private Integer favorited;
    private Integer totalLikes;
    private Integer totalFavs;
    private Integer sent;
    private Long clientId;
    private Long timestamp;
    private Integer mine;
    private Integer liked;
    private Integer deleted;
    private Integer out;

    public Photo() {
    }

    /**
     * Sets only the key; all other fields start null.
     */
    public Photo(Long id) {
        this.id = id;
    }

    /**
     * The id comes first here, while the full constructors of IntroRequest and PhotoLike take it
     * last. Several neighboring arguments share a type, so a misordered call compiles without
     * error.
     */
    public Photo(Long id, Long hashedPhone, String imageFileId, String tempFileName, String userId, Integer favorited, Integer totalLikes, Integer totalFavs, Integer sent, Long clientId, Long timestamp, Integer mine, Integer liked, Integer deleted, Integer out) {
        this.id = id;
        this.hashedPhone = hashedPhone;
        this.imageFileId = imageFileId;
        this.tempFileName = tempFileName;
        this.userId = userId;
        this.favorited = favorited;
        this.totalLikes = totalLikes;
        this.totalFavs = totalFavs;
        this.sent = sent;
        this.clientId = clientId;
        this.timestamp = timestamp;
        this.mine = mine;
        this.liked = liked;
        this.deleted = deleted;
        this.out = out;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getHashedPhone() {
        return hashedPhone;
    }

    public void setHashedPhone(Long hashedPhone) {
        this.hashedPhone = hashedPhone;
    }

    public String getImageFileId() {
        return imageFileId;
    }

    public void setImageFileId(String imageFileId) {
        this.imageFileId = imageFileId;
    }

    public String getTempFileName() {
        return tempFileName;
    }

    public void setTempFileName(String tempFileName) {
        this.tempFileName = tempFileName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getFavorited() {
        return favorited;
    }

    public void setFavorited(Integer favorited) {
        this.favorited = favorited;
    }

    public Integer getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(Integer totalLikes) {
        this.totalLikes = totalLikes;
    }

    public Integer getTotalFavs() {
        return totalFavs;
    }

    public void setTotalFavs(Integer totalFavs) {
        this.totalFavs = totalFavs;
    }

    public Integer getSent() {
        return sent;
    }

    public void setSent(Integer sent) {
        this.sent = sent;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getMine() {
        return mine;
    }

    public void setMine(Integer mine) {
        this.mine = mine;
    }

    public Integer getLiked() {
        return liked;
    }

    public void setLiked(Integer liked) {
        this.liked = liked;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Integer getOut() {
        return out;
    }

    public void setOut(Integer out) {
        this.out = out;
    }

}
