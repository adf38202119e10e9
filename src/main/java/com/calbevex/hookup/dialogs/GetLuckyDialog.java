/*
 * Two-button confirmation dialog about a contact, and the base that ConfirmHookupDialog,
 * ConfirmIntroRequestDialog and HookupDialog extend. onCreate reads the HTML name and optional
 * image key from the arguments. onCreateView uses its own layout only when a subclass has not
 * chosen one, binds the header, description and icon views that subclasses then fill, and wires
 * both buttons. Yes and cancel are passed to the DialogListener with the arguments bundle and the
 * dialog itself, and are dropped when no listener is set.
 */
package com.calbevex.hookup.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.RoundedTransformation;
import com.squareup.picasso2.Picasso;

public class GetLuckyDialog extends BaseDialogFragment implements View.OnClickListener {

    //view
    private TextView contactNameTextView;
    private ImageView contactImageView;
    /**
     * Protected so subclasses can overwrite the text after super.onCreateView has bound it.
     */
    protected TextView descriptionTextView;
    protected ImageView dialogIconImageView;
    private Button cancelButton;
    private Button doGetLuckyButton;
    //model
    private String contactName;
    private DialogListener listener;
    private Uri contactImageUri;
    /**
     * Protected so subclasses can read extra keys such as "title" from the same bundle.
     */
    protected Bundle arguments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get arguments
        arguments = getArguments();
        this.contactName = arguments.getString("name"); //name param is html
        if (arguments.containsKey("image")) {
            this.contactImageUri = AppUtilities.profilePictureUri(arguments.getString("image"));
        }
    }

    public static GetLuckyDialog instance(DialogListener listener) {
        GetLuckyDialog dialogFragment = new GetLuckyDialog();
        dialogFragment.listener = listener;
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A value of -1 means no layout was chosen yet. Subclasses set layout_res before calling
        // this method, so their layout wins; for example ConfirmHookupDialog uses
        // confirm_hookup_dialog. Any chosen layout must still contain every get_lucky_* id looked
        // up below.
        if (layout_res == -1) {
            layout_res = R.layout.get_lucky_dialog;
        }
        super.onCreateView(inflater, container, savedInstanceState);

        contactNameTextView = (TextView) root.findViewById(R.id.get_lucky_contact_name);
        contactImageView = (ImageView) root.findViewById(R.id.get_lucky_contact_image);

        descriptionTextView = (TextView) root.findViewById(R.id.get_lucky_text);
        dialogIconImageView = (ImageView) root.findViewById(R.id.get_lucky_icon);

        contactImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.profile));

        cancelButton = (Button) root.findViewById(R.id.get_lucky_button_cancel);
        doGetLuckyButton = (Button) root.findViewById(R.id.get_lucky_button_yes);

        cancelButton.setOnClickListener(this);
        doGetLuckyButton.setOnClickListener(this);

        // The name is optional. When it is present, a question mark is appended before HTML
        // parsing, so "<b>name</b>" shows as bold name followed by "?".
        if (contactName != null) {
            contactNameTextView.setText(Html.fromHtml(contactName + "?"));
        }

        // Same asynchronous, rounded, center-cropped loading as the contact menu, but at 65x65.
        Picasso.with(BeepApplication.applicationContext)
                .load(contactImageUri)
                .placeholder(R.drawable.profile)
                .resize(65, 65)
                .centerCrop()
                .transform(new RoundedTransformation())
                .into(contactImageView);


        return root;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }


    /**
     * Only takes effect once onCreateView has bound the label; earlier calls or a null name are
     * ignored. Unlike onCreateView, it adds no question mark.
     */
    public void setContactName(String contactName) {
        if (contactName != null && contactNameTextView != null)
            contactNameTextView.setText(Html.fromHtml(contactName));
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id; a click from any other view does nothing.
        if (v.getId() == R.id.get_lucky_button_cancel) {
            if (listener != null) {
                listener.cancelDialog(arguments, this);
            }
        } else if (v.getId() == R.id.get_lucky_button_yes) {
            if (listener != null) {
                listener.okDialog(arguments, this);
            }
        }
    }


    public interface DialogListener {
        public void okDialog(Bundle params, DialogFragment dialog);

        public void cancelDialog(Bundle params, DialogFragment dialog);
    }

}
