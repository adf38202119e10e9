/*
 * Lets the user type a new status message, store it and make it the active status. It reuses the
 * question form layout and its text field with a status hint, and sets up the view the same way:
 * create once, detach when reused. The Done action view calls addStatusMessage, which shows an
 * alert for blank input. Otherwise it creates the message through StatusMessageManager; if one
 * comes back, it saves the id as the current status and activates it over the web socket. It then
 * posts notification 1012 and closes the screen.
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
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.StatusMessageManager;
import com.calbevex.hookup.models.StatusMessage;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.websocket.WebSocketManager;

public class NewStatusMessageActivity extends BaseActivity
{
    EditText newStatusMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

	    // Only a new view gets the field lookup and the status hint; a reused view keeps what it
	    // had.
	    if (activityView == null)
        {
	        activityView = getLayoutInflater().inflate(R.layout.activity_new_question, null, false);
            newStatusMessageTextView = (EditText) activityView.findViewById(R.id.new_question_text);
            newStatusMessageTextView.setHint("Status message here");
        } else
        {
            // A reused view is removed from its earlier parent, because setContentView throws for
            // a view that already has one.
            ViewGroup parent = (ViewGroup) activityView.getParent();
            if (parent != null)
            {
                parent.removeView(activityView);
            }
        }

		setContentView(activityView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(LocaleController.getString("Add Status Message", R.string.title_activity_new_status));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // action_contact is consumed with no action, so an item with that id does nothing here.
        if (id == R.id.action_contact)
        {
            return true;
        }
        else if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// A single untitled item whose action view holds the Done button; its click listener runs
		// the save, not onOptionsItemSelected.
		SupportMenuItem item = (SupportMenuItem) menu.add(0, 0, 0, null);
		item.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		item.setActionView(R.layout.group_create_done_layout);
		TextView doneButton = (TextView) item.getActionView().findViewById(R.id.done_button);
		doneButton.setText(LocaleController.getString("Done", R.string.done));
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                NewStatusMessageActivity.this.addStatusMessage();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

    private void addStatusMessage()
    {
        // Whitespace-only input counts as empty, but the untrimmed text is what gets stored.
        if(!TextUtils.isEmpty(newStatusMessageTextView.getText().toString().trim()))
        {
	        String statusMessage = newStatusMessageTextView.getText().toString();
            StatusMessage activeStatus = StatusMessageManager.getInstance().createStatusMessage(statusMessage);

	        // A null result skips saving and activation, yet notification 1012 and closing the
	        // screen still follow.
	        if (activeStatus != null)
	        {
		        // The id is stored locally first, then the same id and content are sent over the
		        // web socket to activate the status.
		        UserSettings.getInstance().saveStatusId(activeStatus.getStatusId());
		        WebSocketManager.getInstance().activateStatusMessage(activeStatus.getStatusId(), activeStatus.getContent());
	        }

            NotificationCenter.getInstance().postNotificationName(1012);

            onBackPressed();
        }
        else
        {
            // The alert has no buttons; tapping outside or pressing back closes it and keeps the
            // typed text.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("Type your status message to continue");
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }
}
