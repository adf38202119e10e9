/*
 * Holds one intro request row in nullable boxed fields and shows it as a row in a list built on
 * BaseListItem. getView inflates the notification_intro_request layout, and inflateViewIntoHolder
 * looks up that layout's title, subtitle and image views. getViewHolderFromConvertedView recovers
 * the holder from a reused view's tag, and prepareViewHolderWithItem fills it, so the tag must
 * hold the holder before a view is reused. The title, subtitle and picture come from inherited
 * data (getNotificationTitle, getNotificationSubTitle, getMap), not from the stored fields, and
 * getItemTimestamp exposes the timestamp field to the base class.
 */
package com.calbevex.hookup.models;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;
import com.calbevex.hookup.util.RoundedTransformation;
import com.squareup.picasso2.Picasso;

/**
 * Entity mapped to table "INTRO_REQUEST".
 */
public class IntroRequest extends BaseListItem{

    /**
     * Every column is a boxed type so that a NULL column can round-trip as null: the DAO's
     * bindValues skips null fields, and readEntity sets them back to null.
     */
    private Long fromUserHashedPhone;
    private String fromUserId;
    private String fromUsername;
    private Integer mine;
    private Integer sent;
    private Long clientId;
    private Long toUserHashedPhone;
    private String toUserId;
    private String customMessage;
    private String fromUserImage;
    private Long timestamp;
    private Integer status;
    private Integer out;
    private Long id;

    public IntroRequest() {
    }

    /**
     * Builds an entity that carries only its key, with all other fields null.
     */
    public IntroRequest(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the DAO's column indices 0 to 13, with id last, and readEntity passes
     * values in exactly this order; many arguments share a type, so a swapped pair would still
     * compile.
     */
    public IntroRequest(Long fromUserHashedPhone, String fromUserId, String fromUsername, Integer mine, Integer sent, Long clientId, Long toUserHashedPhone, String toUserId, String customMessage, String fromUserImage, Long timestamp, Integer status, Integer out, Long id) {
        this.fromUserHashedPhone = fromUserHashedPhone;
        this.fromUserId = fromUserId;
        this.fromUsername = fromUsername;
        this.mine = mine;
        this.sent = sent;
        this.clientId = clientId;
        this.toUserHashedPhone = toUserHashedPhone;
        this.toUserId = toUserId;
        this.customMessage = customMessage;
        this.fromUserImage = fromUserImage;
        this.timestamp = timestamp;
        this.status = status;
        this.out = out;
        this.id = id;
    }

    public Long getFromUserHashedPhone() {
        return fromUserHashedPhone;
    }

    public void setFromUserHashedPhone(Long fromUserHashedPhone) {
        this.fromUserHashedPhone = fromUserHashedPhone;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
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

    public Long getToUserHashedPhone() {
        return toUserHashedPhone;
    }

    public void setToUserHashedPhone(Long toUserHashedPhone) {
        this.toUserHashedPhone = toUserHashedPhone;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }

    public String getFromUserImage() {
        return fromUserImage;
    }

    public void setFromUserImage(String fromUserImage) {
        this.fromUserImage = fromUserImage;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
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
    public Long getItemTimestamp() {
        return getTimestamp();
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated without a parent view, so the returned view is not attached to any container.
        return inflater.inflate(R.layout.notification_intro_request, null);
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        return IBaseListItem.BaseListItemType.INTRO_REQUEST;
    }

    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertView) {
        // Casts the reused view's tag: a tag holding any other holder type throws
        // ClassCastException, and a view with no tag yields null.
        return (BaseListAdapter.IntroRequestViewHolder) convertView.getTag();
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder holder) {
        BaseListAdapter.IntroRequestViewHolder viewHolder = (BaseListAdapter.IntroRequestViewHolder) holder;

        // The title is parsed as HTML so any markup in it is rendered, while the subtitle below is
        // set as plain text.
        viewHolder.titleTextView.setText(Html.fromHtml(getNotificationTitle()));
        viewHolder.subTitleTextView.setText(getNotificationSubTitle());

        // The picture key is read from the inherited map under "image", not from the fromUserImage
        // field.
        String image = getMap().stringValueForKey("image");
        // Picasso shows the profile drawable until the load finishes, then scales the picture to
        // 100 by 100. The center crop fills that square without distortion, and
        // RoundedTransformation rounds the result.
        Picasso.with(BeepApplication.applicationContext) //
                .load(AppUtilities.profilePictureUri(image)) //
                .placeholder(R.drawable.profile) //
                .resize(100, 100) //
                .centerCrop()
                .transform(new RoundedTransformation())
                .into(viewHolder.imageView);
    }

    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View convertView) {
        // Builds a fresh holder around the three views found by id; nothing here stores it in the
        // view's tag.
        BaseListAdapter.IntroRequestViewHolder viewHolder = new BaseListAdapter.IntroRequestViewHolder();
        viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.contact_username);
        viewHolder.subTitleTextView = (TextView) convertView.findViewById(R.id.contact_status_message);
        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.contact_imageview);
        return viewHolder;
    }
}
