/*
 * Menu dialog for one contact. It shows the contact's HTML name and rounded profile picture, and
 * forwards a click on any of its four rows (chat, block, get lucky, recommend) to a listener as
 * the clicked view's id plus the arguments bundle. onCreate resolves the listener and reads the
 * name and optional image key before onCreateView uses them.
 */
package com.calbevex.hookup.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.RoundedTransformation;
import com.squareup.picasso2.Picasso;

public class ContactMenuDialog extends BaseDialogFragment implements View.OnClickListener {

    //view
    private TextView contactNameTextView;
    private TextView getLuckyTextView;
    private ImageView contactImageView;
    private ImageView getLuckyIconImageView;

    //model
    private String contactName;
    /**
     * Must be non-null by the time a row is clicked; it is filled by instance() or, in onCreate,
     * by an activity implementing ContactMenuDialogListener.
     */
    public ContactMenuDialogListener listener;
    private Uri contactImageUri;
    private Bundle arguments;

    public static ContactMenuDialog instance(ContactMenuDialogListener listener) {
        ContactMenuDialog dialogFragment = new ContactMenuDialog();
        dialogFragment.listener = listener;
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the system (rotation, process restore) has no listener: its
        // activity is the one to answer.
        if (listener == null && getActivity() instanceof ContactMenuDialogListener) {
            listener = (ContactMenuDialogListener) getActivity();
        }
        //get arguments
        arguments = getArguments();
        this.contactName = arguments.getString("name"); //name param is html
        // The "image" key is optional; without it contactImageUri stays null.
        if (arguments.containsKey("image")) {
            this.contactImageUri = AppUtilities.profilePictureUri(arguments.getString("image"));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ids looked up below must exist in this layout, since root comes from the super call
        // that follows.
        this.layout_res = R.layout.contact_menu_dialog;
        super.onCreateView(inflater, container, savedInstanceState);

        contactNameTextView = (TextView) root.findViewById(R.id.contact_name);
        contactImageView = (ImageView) root.findViewById(R.id.contact_image);
        getLuckyTextView = (TextView) root.findViewById(R.id.contact_get_lucky);
        getLuckyIconImageView = (ImageView) root.findViewById(R.id.contact_get_lucky_icon);

        // A rounded default avatar shows at once; the Picasso load below replaces it once the
        // picture arrives.
        contactImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.profile));

        //set click listeners
        root.findViewById(R.id.contact_menu_chat).setOnClickListener(this);
        root.findViewById(R.id.contact_menu_block).setOnClickListener(this);
        root.findViewById(R.id.contact_menu_get_lucky).setOnClickListener(this);
        root.findViewById(R.id.contact_menu_recommend).setOnClickListener(this);

        //prepare contact
        contactNameTextView.setText(Html.fromHtml(contactName));
        // Loads the picture asynchronously, scales it to 45x45, center-crops and rounds it, and
        // keeps the profile drawable as placeholder until it is ready.
        Picasso.with(BeepApplication.applicationContext)
                .load(contactImageUri)
                .placeholder(R.drawable.profile)
                .resize(45, 45)
                .centerCrop()
                .transform(new RoundedTransformation())
                .into(contactImageView);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Every row reports its own view id as the action, so the listener tells chat, block, get
        // lucky and recommend apart by comparing against the R.id.contact_menu_* ids.
        listener.onAction(arguments, v.getId());
    }

    public interface ContactMenuDialogListener {
        public void onAction(Bundle params, int action);
    }

}
