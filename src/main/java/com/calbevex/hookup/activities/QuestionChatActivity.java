/*
 * Shows one question as a header row above a scrolling list of its contributions, lets the user
 * post a new contribution, and opens a sender's profile when an avatar is tapped. onCreate reads
 * the question id from the intent, looks the question and its contributions up through
 * QuestionManger, builds the list and adapter, registers for notification 1016 and asks
 * WebSocketManager for the question's contributions. Each reload runs loadData on a background
 * thread into the shared answers field, then on the main thread pushes that list to the adapter,
 * redraws the header and sets the unread count to zero. Posting a contribution and each matching
 * 1016 notification both go through that same reload path.
 */
package com.calbevex.hookup.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.models.Contribution;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.RoundedTransformation;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.squareup.picasso2.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class QuestionChatActivity extends BaseActivity {

    /**
     * Question header row, added to the list as its first row, so ListView positions count it
     * while the adapter's own positions do not.
     */
    private View headerView;
    /**
     * Local id taken from the "id" extra; it is -1 when the bundle lacks that key and stays null
     * when the intent has no extras, in which case loadData does nothing.
     */
    private Long questionId;
    /**
     * Cached question; loadData replaces it only while it is unsent or has no server question id.
     */
    private Question question;
    private ListView chatMessagesListView;
    private EditText contributionTextView;
    private ImageButton sendContributionButton;

    private static final String TAG = "QuestionChatActivity";
    private static final int chat_menu_attach = 5;
    private static final int chat_menu_avatar = 11;
    private static final int attach_photo = 6;
    private static final int attach_gallery = 7;
    private static final int attach_video = 8;
    private static final int attach_document = 9;
    private static final int attach_location = 10;


    /**
     * Contributions shown in the list; reassigned by loadData on a background thread and handed to
     * the adapter afterwards, and replaced with an empty list whenever a lookup yields null.
     */
    private List<Contribution> answers;
    private BaseListAdapter<Contribution> answersAdapter;
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Views of the header row, filled in onCreate and written by renderQuestion.
     */
    private BaseListAdapter.QuestionViewHolder holder = new BaseListAdapter.QuestionViewHolder();
    private ImageView profileInfoImageView;



    /**
     * Does nothing for a null hash or the user's own hash. Mutual friends are routed to
     * showContactProfile, which does its own tracking; anyone else is tracked here and opened in
     * UserProfileActivity together with the tapped contribution's id.
     */
    private void showUserProfile(Long hashedPhone, Long contributionId) {
        if (hashedPhone != null && !BeepApplication.isMe(hashedPhone)) {
            UserContact contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
            if (contact != null && contact.isMutualFriend()) {
                showContactProfile(hashedPhone);
            } else {

                // A failure while building or sending the event is only logged, so the profile
                // still opens; absent contact fields are sent as an empty string or 0.
                try {
                    JSONObject props = new JSONObject();
                    props.put("Profile Hash", hashedPhone);
                    props.put("Profile Id", contact != null && !TextUtils.isEmpty(contact.getUserId()) ?
                            contact.getUserId() : "");
                    props.put("Source", "Questions Contributions");
                    props.put("Profile Gender", contact != null && !TextUtils.isEmpty(contact.getGender()) ?
                            contact.formattedGender() : "");
                    props.put("Profile Country", contact != null && !TextUtils.isEmpty(contact.getCountry()) ?
                            contact.getCountry() : "");
                    props.put("Friend Type", contact != null && contact.getFriendType() != null ?
                            contact.getFriendType() : 0);
                    MixPanelManager.track("View Profile", props);

                } catch (Exception e) {
                    logError(e);
                }

                // A failure of the profile-view counter is ignored so it cannot block navigation.
                try {
                    MixPanelManager.person().increment("Total Profile View", 1);
                } catch (Exception e2) {
                }

                Intent intent = new Intent(QuestionChatActivity.this, UserProfileActivity.class);
                intent.putExtra("id", hashedPhone);
                intent.putExtra("contribution_id", contributionId);
                startActivity(intent);
            }
        }
    }

    /**
     * Sends the same "View Profile" event as showUserProfile, then opens ContactProfileActivity; a
     * null hash does nothing, but the contact may be absent and the fields then fall back to empty
     * or 0.
     */
    private void showContactProfile(Long hashedPhone) {

        if (hashedPhone != null) {
            UserContact contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);

            try {
                JSONObject props = new JSONObject();
                props.put("Profile Hash", hashedPhone);
                props.put("Profile Id", contact != null && !TextUtils.isEmpty(contact.getUserId()) ?
                        contact.getUserId() : "");
                props.put("Source", "Questions Contributions");
                props.put("Profile Gender", contact != null && !TextUtils.isEmpty(contact.getGender()) ?
                        contact.formattedGender() : "");
                props.put("Profile Country", contact != null && !TextUtils.isEmpty(contact.getCountry()) ?
                        contact.getCountry() : "");
                props.put("Friend Type", contact != null && contact.getFriendType() != null ?
                        contact.getFriendType() : 0);
                MixPanelManager.track("View Profile", props);

            } catch (Exception e) {
                logError(e);
            }

            try {
                MixPanelManager.person().increment("Total Profile View", 1);
            } catch (Exception e2) {
            }

            Intent intent2 = new Intent(QuestionChatActivity.this, ContactProfileActivity.class);
            intent2.putExtra("from_contact" , "21 Questions");
            intent2.putExtra("id", hashedPhone);
            startActivity(intent2);
        }
    }

    /**
     * Shared by every contribution avatar. It reads the contribution id that postRender stored in
     * the view tag and looks the contribution up again; a missing or non-Long tag, an unknown id
     * or a contribution without a sender hash ends silently.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag(R.string.question_id);
            if (tag != null && tag instanceof Long) {
                Long contributionId = (Long) tag;

                Contribution contribution = QuestionManger.getInstance().findContributionById(contributionId);

                if (contribution != null) {
                    Long hashedPhone = contribution.getHashedPhone();
                    if (hashedPhone != null) {
                        showUserProfile(hashedPhone, contribution.getId());
                    }
                }
            }
        }
    };


    /**
     * When a hardware keyboard becomes available, a toast is shown and the list scrolls to its
     * bottom; the hidden-keyboard case does nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks whether a hardware keyboard is available
        super.onConfigurationChanged(newConfig);

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
            scrollBottom();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // getLong with default -1 turns a missing "id" key into -1 rather than null.
            questionId = extras.getLong("id", -1);
        }

        // activityView is reused when already set; the else branch detaches it from its old parent
        // first, because a view can have only one parent and setContentView would otherwise fail
        // with IllegalStateException.
        if (activityView == null) {
            activityView = getLayoutInflater().inflate(R.layout.questions_chat_layout, null, false);

            headerView = getLayoutInflater().inflate(R.layout.question_chat_header_layout, null);
            holder.titleTextView = (TextView) headerView.findViewById(R.id.question_list_item_text);
            holder.subTitleTextView = (TextView) headerView.findViewById(R.id.question_list_item_time);
            holder.imageView = (ImageView) headerView.findViewById(R.id.question_list_item_imageview);
            holder.imageView.setClickable(true);
            // Header avatar opens the question author's profile, but only when the id is positive,
            // the question is loaded, its author is known and is not the user. Mutual friends get
            // the contact profile; others get UserProfileActivity with the question id.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (questionId > 0 && question != null && question.getHashedPhone() != null && !BeepApplication.isMe(question.getHashedPhone())) {
                        UserContact friend = ContactManager.getInstance().findByHashedPhone(question.getHashedPhone());
                        if (friend != null && friend.isMutualFriend()) {
                            showContactProfile(question.getHashedPhone());
                        } else {
                            Intent openActivity = new Intent(QuestionChatActivity.this, UserProfileActivity.class);
                            openActivity.putExtra("id", question.getHashedPhone());
                            openActivity.putExtra("question_id", questionId);
                            startActivity(openActivity);
                        }
                    }
                }
            });
            holder.anwersCountTextView = (TextView) headerView.findViewById(R.id.question_list_item_answers_count);

            chatMessagesListView = (ListView) activityView.findViewById(R.id.chat_list_view);
            // The header is added before setAdapter; on Android versions before 4.4 adding a
            // header after the adapter throws.
            chatMessagesListView.addHeaderView(headerView);

            contributionTextView = (EditText) activityView.findViewById(R.id.chat_text_edit);
            sendContributionButton = (ImageButton) activityView.findViewById(R.id.chat_send_button);
            sendContributionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendContribution();
                }
            });

            // Synchronous first lookup so the header and list have data before the first
            // background reload finishes.
            question = QuestionManger.getInstance().findById(questionId);
            if (question != null) {
                answers = QuestionManger.getInstance().getContributions(question.getQuestionId());
            } else {
                Log("QuestionChatActivity", "Question not found: " + questionId);
            }

            if (answers == null) {
                answers = new ArrayList<Contribution>();
            }

            // postRender shows a sender's avatar only on the first of consecutive contributions
            // from that sender: senders A, A, B give visible, hidden, visible. Position 0 is
            // always visible, and a null hash on either side keeps it visible. Each avatar also
            // gets the contribution id as its tag for onClickListener.
            answersAdapter = new BaseListAdapter<Contribution>(this, answers) {

                @Override
                public void postRender(BaseViewHolder holder, BaseListItem item, int position) {
                    super.postRender(holder, item, position);
                    if (item instanceof Contribution) {

                        if (position > 0) {
                            if (answers.size() > 0) {
                                // The previous item is read from the adapter's list, so the
                                // comparison uses the same order the rows are drawn in.
                                Contribution prevMessage = (Contribution) getItem(position - 1);
                                Log("QuestionChatActivity", "Previous contribution: " + prevMessage);

                                Long prevHashedPhone = prevMessage.getHashedPhone();
                                Long currentHashedPhone = ((Contribution) item).getHashedPhone();

                                Log("QuestionChatActivity", "Previous sender hash: " + prevHashedPhone);

                                Log("QuestionChatActivity", "Message sender hash: " + currentHashedPhone);

                                if (prevMessage != null && prevHashedPhone != null && currentHashedPhone != null && prevHashedPhone.longValue() == currentHashedPhone.longValue()) {
                                    holder.imageView.setVisibility(View.INVISIBLE);
                                } else {
                                    holder.imageView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            holder.imageView.setVisibility(View.VISIBLE);
                        }

                        holder.imageView.setClickable(true);
                        holder.imageView.setTag(R.string.question_id, ((Contribution) item).getId());
                        holder.imageView.setOnClickListener(onClickListener);

                    }
                }

            };
            chatMessagesListView.setAdapter(answersAdapter);

            // Swaps the action bar title once scrolling stops: with the header row at position 0,
            // firstVisibleItem of 1 or more means the header has scrolled off, so the question
            // text becomes the title; at 0 it reads "21 Questions".
            chatMessagesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public int currentFirstVisibleItem;
                public int currentVisibleItemCount;
                public int currentScrollState;

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    this.currentScrollState = scrollState;
                    isScrollCompleted();
                }

                public void isScrollCompleted() {

                    // onScroll only stores positions; the title changes only when the list is idle
                    // and at least one row is visible.
                    if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {

                        if (this.currentFirstVisibleItem > 0) {

                            if (question != null) {
                                getSupportActionBar().setTitle(question.getContent());
                            } else {
                                getSupportActionBar().setTitle("21 Questions");
                            }

                        } else {
                            getSupportActionBar().setTitle("21 Questions");
                        }

                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    this.currentFirstVisibleItem = firstVisibleItem;
                    this.currentVisibleItemCount = visibleItemCount;
                }
            });

        } else {
            ViewGroup parent = (ViewGroup) activityView.getParent();
            if (parent != null) {
                parent.removeView(activityView);
            }
        }
        setContentView(activityView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Initial title; the scroll listener replaces it after the first idle scroll.
        getSupportActionBar().setTitle("Questions");


        // Subscribes to notification 1016, which didReceivedNotification turns into a reload of
        // this question's contributions.
        NotificationCenter.getInstance().addObserver(this, 1016);

        if (question != null) {
            // Asks the server for this question's contributions from offset 0, then draws the
            // header and marks the question read in storage.
            WebSocketManager.getInstance().requestContributions(question.getQuestionId(), 0L);
            renderQuestion();

            question.setUnread(0);
            QuestionManger.getInstance().updateQuestion(question);
        }

        // First background reload, without scrolling.
        reloadChat(false);
        afterCreated();

    }

    /**
     * Redraws the header on the UI thread: title and subtitle are parsed as HTML, the count is
     * answers.size(), and the author picture is loaded only when an image file is set, resized to
     * 100x100, center-cropped and rounded.
     */
    private void renderQuestion() {
        Utilities.RunOnUIThread(new Runnable() {
            @Override
            public void run() {

                holder.titleTextView.setText(Html.fromHtml(question.getNotificationTitle()));
                holder.subTitleTextView.setText(Html.fromHtml(question.getNotificationSubTitle()));
                holder.anwersCountTextView.setText(answers.size() + "");
                if (question.getUserImageFile() != null) {
                    Picasso.with(BeepApplication.applicationContext, BeepApplication.picassoListener)
                            .load(AppUtilities.profilePictureUri(question.getUserImageFile()))
                            .placeholder(R.drawable.profile)
                            .resize(100, 100)
                            .centerCrop()
                            .transform(new RoundedTransformation())
                            .into(holder.imageView);
                }

            }
        });

    }

    /**
     * Does nothing when the text is empty or no question is loaded, leaving the typed text in
     * place. Otherwise the field is cleared, the question creates the contribution, the list
     * reload is started with scroll-to-last, and the contribution is sent over the websocket
     * before the analytics events.
     */
    private void sendContribution() {
        String content = contributionTextView.getText().toString();

        if (!TextUtils.isEmpty(content) && question != null) {
            contributionTextView.setText("");

            Contribution contribution = question.createContribution(content);

            if (contribution != null) {
                // reloadChat runs asynchronously, so this returns before the list has been
                // refreshed.
                refreshList(true);
                WebSocketManager.getInstance().sendContribution(contribution);


                try {
                    JSONObject props = new JSONObject();
                    props.put("Question Id", question.getQuestionId());
                    props.put("Type", contribution.getContentType());
                    props.put("Question Type", question.getContentType());
                    props.put("Question", question.getContent());
                    MixPanelManager.track("Added Contribution", props);
                } catch (Exception e) {
                    logError(e);
                }
                try {
                    MixPanelManager.person().increment("Total Contributions", 1);
                    // flush sends queued analytics events right away.
                    MixPanelManager.flush();
                } catch (Exception e) {
                    logError(e);
                }


                contributionTextView.setText("");
            }
        }
    }

    /**
     * Scrolls only when there is at least one contribution.
     */
    private void scrollToLast() {

        if (answers.size() >= 1) {
            scrollBottom();
        }
    }

    /**
     * stackFromBottom is turned on only when the visible span (last minus first visible position)
     * exceeds the list's count, which includes the header row. After 400 ms the last row is
     * selected, and again on a later post to the list so the selection survives any layout still
     * pending.
     */
    public void scrollBottom() {

        if ((chatMessagesListView.getLastVisiblePosition() - chatMessagesListView.getFirstVisiblePosition()) <= (chatMessagesListView.getCount())) {
            chatMessagesListView.setStackFromBottom(false);
        } else {
            chatMessagesListView.setStackFromBottom(true);
        }


        Utilities.RunOnUIThreadWithDelay(new Runnable() {
            @Override
            public void run() {

                int nCount = answersAdapter.getCount();

                Log("Want Scroll bottom", nCount + "");

                if (nCount > 0 && chatMessagesListView != null) {
                    chatMessagesListView.clearFocus();
                    // The list's adapter wraps the header, so its count is one higher: 5
                    // contributions give 6 rows and selection 5, the last contribution.
                    chatMessagesListView.setSelection(chatMessagesListView.getAdapter().getCount() - 1);

                    chatMessagesListView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatMessagesListView.setSelection(chatMessagesListView.getAdapter().getCount() - 1);
                        }
                    });
                }
            }
        }, 400);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The base class gets the first chance; when it handles the id, this returns true.
     * Notification 1016 is reported as handled whether or not it matched this question, and any
     * other id returns false.
     */
    @Override
    public boolean didReceivedNotification(int id, final Object... args) {
        if (!super.didReceivedNotification(id, args)) {

            switch (id) {

                case 1016: {

                    // args[0] is a question id, compared case-insensitively with this question's
                    // id. Notifications for other questions, or for any while this question has no
                    // server id yet, are consumed without a refresh.
                    if (args.length > 0) {
                        String qId = args[0].toString();

                        if (question != null && qId.equalsIgnoreCase(question.getQuestionId())) {
                            Utilities.RunOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // args[1] is an optional Boolean; when it is missing or not a
                                    // Boolean the cast or index error is swallowed and the reload
                                    // does not scroll. Arguments of the question id and true
                                    // reload and scroll to the end.
                                    Boolean scrollToLast = false;

                                    try {
                                        scrollToLast = (Boolean) args[1];
                                    } catch (Exception e) {
                                    }

                                    refreshList(scrollToLast);
                                }
                            });
                        }
                    }


                }
                break;

                default:
                    return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Public entry point for a reload, used by sendContribution and notification 1016.
     */
    public void refreshList(boolean scrollToLast) {
        reloadChat(scrollToLast);
    }

    /**
     * Async Task to load the question's contributions from local storage
     */
    private void reloadChat(final boolean scrollToLast) {
        // loadData runs off the main thread and only replaces the question and answers fields;
        // every view update waits for onPostExecute on the main thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                loadData();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // loadData assigns a new list instance, so the adapter must be given it
                // explicitly.
                if (answersAdapter != null) answersAdapter.updateList(answers);

                Log(TAG, "Answers: " + answers.size());
                if (question != null) renderQuestion();
                if (scrollToLast) scrollToLast();

                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setRefreshComplete();
                }

                // Each reload marks the question read in storage and raises
                // BeepApplication.shouldReloadQuestions.
                if (question != null) {
                    question.setUnread(0);
                    QuestionManger.getInstance().updateQuestion(question);
                    BeepApplication.shouldReloadQuestions = true;
                }
            }

        }.execute();
    }

    /**
     * No-op when questionId is null. The question is looked up again only when its sent flag is
     * null or 0 or it has no server question id; otherwise the cached object is kept.
     * Contributions are fetched by the server question id, and a missing question or null result
     * yields an empty list.
     */
    private void loadData() {
        if (questionId != null) {

            if (question == null || question.getSent() == null || question.getSent() == 0 ||
                    question.getQuestionId() == null) {
                question = QuestionManger.getInstance().findById(questionId);
            }

            if (question != null) {
                answers = QuestionManger.getInstance().getContributions(question.getQuestionId());
            } else {
                answers = new ArrayList<Contribution>();
            }

            if (answers == null) {
                answers = new ArrayList<Contribution>();
            }

        }
    }

    /**
     * Returns the server question id string rather than the local questionId, or null while no
     * question is loaded.
     */
    public String getQuestionId() {
        return question != null ? question.getQuestionId() : null;
    }
}
