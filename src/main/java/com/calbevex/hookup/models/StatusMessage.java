/*
 * A status message text shown as a list row with a check image. The check is visible only on the
 * row whose statusId matches the status id saved in UserSettings. Unlike the other list items, it
 * has no session or DAO fields, so it has no active delete, update or refresh.
 */
package com.calbevex.hookup.models;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;

public class StatusMessage extends BaseListItem {

    private Long id;
    private String statusId;
    private String content;
    private Long timestamp;
    private Integer out;
    private Integer status;

    public StatusMessage() {
    }

    public StatusMessage(Long id) {
        this.id = id;
    }

    public StatusMessage(String statusId, String content, Long timestamp, Integer out, Integer status, Long id) {
        this.statusId = statusId;
        this.content = content;
        this.timestamp = timestamp;
        this.out = out;
        this.status = status;
        this.id = id;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getOut() {
        return out;
    }

    public void setOut(Integer out) {
        this.out = out;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNotificationTitle() {
        // A title set on the base item wins. Otherwise the status text is shown.
        return super.getNotificationTitle() != null ? super.getNotificationTitle() : getContent();
    }

    /**
     * Gets the base view holder instance from the given converted view.
     *
     * @param convertedView
     * @return the view holder instance.
     */
    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertedView) {
        // Casts to the plain BaseViewHolder because inflateViewIntoHolder creates that base type
        // and no subclass.
        return (BaseListAdapter.BaseViewHolder) convertedView.getTag();
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder viewHolder) {
        // Passed through Html.fromHtml, so markup in the status text shows as formatting.
        viewHolder.titleTextView.setText(Html.fromHtml(getNotificationTitle()));
        String myStatusId = UserSettings.getInstance().getStatusId();
        // The match ignores case. When no status id is saved, every row hides its check.
        if(!TextUtils.isEmpty(myStatusId) && getStatusId().equalsIgnoreCase(myStatusId)) {
            viewHolder.detailsView.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE rather than GONE keeps the check's space, so text lines up across rows. It
            // is set on every bind because rows are recycled.
            viewHolder.detailsView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates the base view into the given base view holder.
     *
     * @param view
     * @return the base view holder.
     */
    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View view) {
        BaseListAdapter.BaseViewHolder viewHolder = new BaseListAdapter.BaseViewHolder();
        viewHolder.titleTextView = (TextView) view.findViewById(R.id.status_message_text);
        // The check image is stored as detailsView, the view prepareViewHolderWithItem shows or
        // hides.
        viewHolder.detailsView = (ImageView) view.findViewById(R.id.status_message_check);
        return viewHolder;
    }

    /**
     * Gets the inflated view into the passed inflater
     *
     * @return the inflated view.
     */
    @Override
    public View getView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.status_message_list_item, null);
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        return IBaseListItem.BaseListItemType.STATUS_MESSAGE;
    }
}
