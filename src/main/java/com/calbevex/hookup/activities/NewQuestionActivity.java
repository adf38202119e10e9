/*
 * Lets the user write a question and post it. onCreate inflates the form when no view exists yet,
 * or detaches an existing view from its old parent, then sets the Up button and title. The Post
 * action view from onCreateOptionsMenu calls postQuestion. postQuestion shows an alert for blank
 * input. Otherwise it creates the question through QuestionManger, sends it over the web socket,
 * raises the analytics counter, posts notification 1007 and closes the screen.
 */
package com.calbevex.hookup.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.websocket.WebSocketManager;

public class NewQuestionActivity extends BaseActivity
{
    EditText newQuestionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// The form and its text field are created only when no view exists yet.
		if(activityView == null)
        {
	        activityView = getLayoutInflater().inflate(R.layout.activity_new_question, null, false);
            newQuestionTextView = (EditText)activityView.findViewById(R.id.new_question_text);
        }
		else
		{
			// A view can have only one parent, and setContentView throws if it is still attached
			// elsewhere, so a reused view is detached first.
			ViewGroup parent = (ViewGroup) activityView.getParent();
			if(parent != null)
			{
				parent.removeView(activityView);
			}
		}

        setContentView(activityView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(LocaleController.getString("Post Question", R.string.title_activity_new_question));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        // Up/home acts like back; every other item goes to the base class.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// A single untitled item whose action view holds the Post button, which handles taps
		// itself.
		SupportMenuItem item = (SupportMenuItem) menu.add(0, 0, 0, null);
		item.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		item.setActionView(R.layout.group_create_done_layout);
		TextView doneButton = (TextView) item.getActionView().findViewById(R.id.done_button);
		doneButton.setText(LocaleController.getString("Post", R.string.post));
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                NewQuestionActivity.this.postQuestion();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

    private void postQuestion()
    {
        // Emptiness is judged on the trimmed text, so "   " counts as empty. The untrimmed text is
        // what gets stored and sent.
        if(!TextUtils.isEmpty(newQuestionTextView.getText().toString().trim()))
        {
	        String question = newQuestionTextView.getText().toString();
            // Create new question
            newQuestionTextView.setText("");
            Question activeQuestion = QuestionManger.getInstance().createQuestion(question);

            WebSocketManager.getInstance().askQuestion(activeQuestion);
	        // Analytics errors are logged and swallowed, so a failed increment or flush cannot
	        // stop notification 1007 or the return to the previous screen.
	        try
	        {
		        MixPanelManager.person().increment("Total Questions Posted", 1.0);

		        MixPanelManager.flush();
	        }
	        catch (Exception e)
	        {
		        logError(e);
	        }

            NotificationCenter.getInstance().postNotificationName(1007);


            onBackPressed();
        }
        else
        {
            // The alert has no buttons; tapping outside or pressing back dismisses it, and the
            // typed text stays.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("Enter a question to continue");
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }
}
