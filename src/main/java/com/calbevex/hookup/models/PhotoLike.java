/*
 * Holds one photo like and renders it as a notification row in a list built on BaseListItem.
 * getView inflates the notification_likes layout, and inflateViewIntoHolder finds its two image
 * views and two text views. getViewHolderFromConvertedView takes the holder back from a reused
 * view's tag, and prepareViewHolderWithItem writes the title and subtitle. Both texts use the
 * inherited values when those are set, and otherwise fall back to text built from the username and
 * timestamp fields.
 */
package com.calbevex.hookup.models;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;

public class PhotoLike extends BaseListItem{

    private Long hashedPhone;
    private Integer liked;
    private Integer mine;
    private Integer sent;
    private Long clientId;
    private String photoFileId;
    private String userId;
    private String username;
    private Long timestamp;
    private String userImage;
    private Integer out;
    private Long id;

    public PhotoLike() {
    }

    public PhotoLike(Long id) {
        this.id = id;
    }

    /**
     * Arguments are positional with id last, and several neighboring arguments share a type, so a
     * swapped pair still compiles.
     */
    public PhotoLike(Long hashedPhone, Integer liked, Integer mine, Integer sent, Long clientId, String photoFileId, String userId, String username, Long timestamp, String userImage, Integer out, Long id) {
        this.hashedPhone = hashedPhone;
        this.liked = liked;
        this.mine = mine;
        this.sent = sent;
        this.clientId = clientId;
        this.photoFileId = photoFileId;
        this.userId = userId;
        this.username = username;
        this.timestamp = timestamp;
        this.userImage = userImage;
        this.out = out;
        this.id = id;
    }

    public Long getHashedPhone() {
        return hashedPhone;
    }

    public void setHashedPhone(Long hashedPhone) {
        this.hashedPhone = hashedPhone;
    }

    public Integer getLiked() {
        return liked;
    }

    public void setLiked(Integer liked) {
        this.liked = liked;
    }

    public Integer getMine() {
        return mine;
    }

    public void setMine(Integer mine) {
        this.mine = mine;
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

    public String getPhotoFileId() {
        return photoFileId;
    }

    public void setPhotoFileId(String photoFileId) {
        this.photoFileId = photoFileId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public Integer getOut() {
        return out;
    }

    public void setOut(Integer out) {
        this.out = out;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated without a parent, so the view is returned unattached.
        return inflater.inflate(R.layout.notification_likes, null);
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        return IBaseListItem.BaseListItemType.PHOTO_LIKE;
    }

    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertView) {
        // The reused view's tag must hold a PhotoLikeViewHolder; a tag holding any other holder
        // type throws ClassCastException.
        return (BaseListAdapter.PhotoLikeViewHolder) convertView.getTag();
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder holder) {
        // Uses the base holder's fields directly, so no cast is needed. Both texts go through
        // Html.fromHtml, so markup in either is rendered.
        holder.titleTextView.setText(Html.fromHtml(getNotificationTitle()));
        holder.subTitleTextView.setText(Html.fromHtml(getNotificationSubTitle()));
    }

    @Override
    public String getNotificationSubTitle() {
        // The inherited subtitle wins when it is set; otherwise AppUtilities.timeAgo turns the
        // stored timestamp into relative text. When both the inherited subtitle and the timestamp
        // are null, longValue throws NullPointerException.
        return super.getNotificationSubTitle() == null ? AppUtilities.timeAgo(getTimestamp().longValue()) : super.getNotificationSubTitle();
    }

    @Override
    public String getNotificationTitle() {
        // Example: with no inherited title and username "Ana", the title is "Ana likes your
        // photo"; a null username is concatenated as the text "null".
        return super.getNotificationTitle() == null ? getUsername() + " likes your photo" : super.getNotificationTitle();
    }

    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View convertView) {
        // Unlike IntroRequest's holder, this one also looks up notificationImageView for the liked
        // photo.
        BaseListAdapter.PhotoLikeViewHolder viewHolder = new BaseListAdapter.PhotoLikeViewHolder();
        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.contact_imageview);
        viewHolder.likedPhotoImageView = (ImageView) convertView.findViewById(R.id.notificationImageView);
        viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.contact_username);
        viewHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.contact_status_message);
        return viewHolder;
    }

}
