package com.calbevex.hookup.util;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A row of a BaseListAdapter list. Each item type has its own view type, so a recycled row is
 * handed only to an item of the same type.
 */
public interface IBaseListItem {

    enum BaseListItemType {
        BLOCKED_CONTACT,
        CHAT_SESSION,
        CONTACT,
        CONTACT_FRIEND,
        CONTRIBUTION,
        GET_LUCKY,
        HOOKUP_BUTTON,
        HOOKUP_NOTIFICATION,
        HOOKUP_RESPONSE_BUTTON,
        HOOKUP_SENT,
        HOOKUP_SENT_ACCEPTED,
        HOOKUP_THROUGH,
        HOOKUP_THROUGH_ACCEPTED,
        HOOKUP_TO_ME,
        HOOKUP_TO_ME_ACCEPTED,
        INTRO_REQUEST,
        INTRO_REQUEST_BUTTON,
        INVITE_CONTACT,
        MESSAGE_HOOKUP,
        MESSAGE_HOOKUP_INTRO,
        MESSAGE_HOOKUP_ME,
        MESSAGE_PHOTO,
        MESSAGE_PHOTO_ME,
        MESSAGE_TEXT,
        MESSAGE_TEXT_ME,
        PHOTO_LIKE,
        QUESTION_LIST,
        RECOMMENDATION,
        RECOMMENDATION_RECEIVED,
        RECOMMENDATION_SENT,
        SETTINGS_ITEM,
        STATUS_MESSAGE
    }

    BaseListItemType getItemType();

    View getView(LayoutInflater inflater);

    BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View convertView);

    BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertView);

    void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder viewHolder);
}
