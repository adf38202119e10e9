/*
 * Confirmation dialog built on GetLuckyDialog with the intro-request layout. Its description is
 * the HTML in the "title" argument; the contact header and the yes/cancel handling are inherited.
 */
package com.calbevex.hookup.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbevex.hookup.R;

public class ConfirmIntroRequestDialog extends GetLuckyDialog {

    public static ConfirmIntroRequestDialog instance(DialogListener listener) {
        ConfirmIntroRequestDialog f = new ConfirmIntroRequestDialog();
        f.setListener(listener);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before super.onCreateView, which only picks its default layout while
        // layout_res is still -1.
        layout_res = R.layout.confirm_intro_dialog;
        super.onCreateView(inflater, container, savedInstanceState);
        descriptionTextView.setText(Html.fromHtml(this.arguments.getString("title")));
        return root;
    }

}
