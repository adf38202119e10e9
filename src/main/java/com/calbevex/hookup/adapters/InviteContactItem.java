package com.calbevex.hookup.adapters;

import com.calbevex.hookup.R;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.IBaseListItem;

/**
 * Placeholder row of an empty list. The lists set its image and title and what a tap does.
 */
public class InviteContactItem extends BaseListAdapter.BaseListItemObject {

    public InviteContactItem() {
        super(R.layout.invite_contact_item);
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        return IBaseListItem.BaseListItemType.INVITE_CONTACT;
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder holder) {
    }
}
