/*
 * Variant of GetLuckyDialog that keeps the default get_lucky_dialog layout, because it sets no
 * layout_res. After the parent binds the views, it overwrites the description with fixed text and
 * loads the hookup_chat drawable into the icon.
 */
package com.calbevex.hookup.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.squareup.picasso2.Picasso;

public class HookupDialog extends GetLuckyDialog {

    public static HookupDialog instance(DialogListener listener) {
        HookupDialog f = new HookupDialog();
        f.setListener(listener);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        descriptionTextView.setText("Send Beep request to");
        Picasso.with(BeepApplication.applicationContext).load(R.drawable.hookup_chat).into(dialogIconImageView);
        return root;
    }
}
