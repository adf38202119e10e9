/*
 * Menu dialog for a question with delete, favourite and flag rows. A click on any row is forwarded
 * to the listener as that row's view id together with the arguments bundle. The listener comes
 * from instance() or, when missing after recreation, from the activity if it implements
 * QuestionMenuDialogListener. onCreate also reads the optional "fav" and "flag" ints.
 */
package com.calbevex.hookup.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calbevex.hookup.R;

public class QuestionMenuDialog extends BaseDialogFragment implements View.OnClickListener {


    //model
    public QuestionMenuDialogListener listener;
    private Bundle arguments;
    /**
     * Boxed, so null means the key was absent from the arguments rather than 0.
     */
    private Integer favorited;
    private Integer flaged;
    private ImageView flagedImage;
    private ImageView favoritedImage;

    public static QuestionMenuDialog instance(QuestionMenuDialogListener listener) {
        QuestionMenuDialog dialogFragment = new QuestionMenuDialog();
        dialogFragment.listener = listener;
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the system (rotation, process restore) has no listener: its
        // activity is the one to answer.
        if (listener == null && getActivity() instanceof QuestionMenuDialogListener) {
            listener = (QuestionMenuDialogListener) getActivity();
        }
        //get arguments
        arguments = getArguments();
        // Both keys are optional; a missing key leaves its field null instead of defaulting to 0.
        if (arguments.containsKey("fav")) {
            this.favorited = arguments.getInt("fav");
        }
        if (arguments.containsKey("flag")) {
            this.flaged = arguments.getInt("flag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the super call so that root holds the question menu whose ids are looked up
        // next.
        this.layout_res = R.layout.question_menu_dialog;
        super.onCreateView(inflater, container, savedInstanceState);

        flagedImage = (ImageView) root.findViewById(R.id.question_flag_icon);
        favoritedImage = (ImageView) root.findViewById(R.id.question_fav_icon);

        //set click listeners
        root.findViewById(R.id.question_menu_delete).setOnClickListener(this);
        root.findViewById(R.id.question_menu_fav).setOnClickListener(this);
        root.findViewById(R.id.question_menu_flag).setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by id, for example R.id.question_menu_delete. The listener must be
        // set by the time a row is clicked.
        listener.onAction(arguments, v.getId());
    }

    public interface QuestionMenuDialogListener {
        public void onAction(Bundle params, int action);
    }

}
