/*
 * Confirmation dialog built on GetLuckyDialog. It swaps in its own layout and fills the
 * description with the HTML held in the "title" argument; the contact header and the yes/cancel
 * buttons come from the parent.
 */
package com.calbevex.hookup.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbevex.hookup.R;

public class ConfirmHookupDialog extends GetLuckyDialog {

    public static ConfirmHookupDialog instance(DialogListener listener) {
        ConfirmHookupDialog f = new ConfirmHookupDialog();
        f.setListener(listener);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the super call, so GetLuckyDialog keeps this layout instead of falling back
        // to its own.
        layout_res = R.layout.confirm_hookup_dialog;
        super.onCreateView(inflater, container, savedInstanceState);
        descriptionTextView.setText(Html.fromHtml(this.arguments.getString("title")));
        return root;
    }

}
