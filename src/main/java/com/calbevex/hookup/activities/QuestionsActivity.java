/*
 * Shows three tabbed lists of questions (recent, popular and the user's own) and routes the user's
 * actions on them. On creation it builds the pager adapter before the base class setup runs. It
 * then asks the websocket manager for questions newer than the latest stored one and subscribes to
 * notification 1007. That notification, and a resume while the application's reload flag is set,
 * refresh only the list on the visible tab. Favorite, delete and flag commands arrive through the
 * menu dialog listener; each updates the stored question, sends a websocket packet where needed,
 * logs an analytics event and refreshes the visible list.
 */
package com.calbevex.hookup.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.internal.view.SupportMenuItem;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.dialogs.QuestionMenuDialog;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.ui.Views.QuestionsListFragment;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.calbevex.hookup.websocket.WebSocketPacket;

import org.json.JSONObject;

public class QuestionsActivity extends BaseTabActivity implements
                                                       QuestionMenuDialog.QuestionMenuDialogListener
{

    /**
     * The tab fragments are created lazily by the adapter and kept here so refreshQuestions can
     * reach them; each stays null until its tab is first requested, which is why every refresh
     * branch checks for null.
     */
    private QuestionsListFragment            recentQuestionFragment;
    private QuestionsListFragment            popularQuestionsFragment;
    private QuestionsListFragment            myQuestionsFragment;
    /**
     * Created on first use in showQuestionMenuDialog and then reused, with fresh arguments set
     * before each show.
     */
    private       QuestionMenuDialog questionMenuDialog;
    /**
     * Item id of the compose menu entry; it is a constant so it can also serve as a case label in
     * onOptionsItemSelected.
     */
    private final int                        post_new_question = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so the adapter field is already filled when the base
        // class setup runs.
        adapter = new TabPagerAdapter(this.getSupportFragmentManager(),
                                      new String[]{"Recent", "Popular", "Mine"})
        {

            // Maps positions 0, 1 and 2 to the recent, popular and mine fragments. Each is created
            // on its first request and the cached instance is returned after that; any other
            // position yields null.
            @Override
            public Fragment getItem(int position)
            {
                Fragment fragment = null;
                if (position == 0) {
                    if (recentQuestionFragment == null) {
                        recentQuestionFragment =
                                QuestionsListFragment.instance(QuestionsListFragment.QuestionsViewType.RECENT);
                    }
                    fragment = recentQuestionFragment;
                } else if (position == 1) {
                    if (popularQuestionsFragment == null) {
                        popularQuestionsFragment =
                                QuestionsListFragment.instance(
                                        QuestionsListFragment.QuestionsViewType.POPULAR);
                    }
                    fragment = popularQuestionsFragment;
                } else if (position == 2) {
                    if (myQuestionsFragment == null) {
                        myQuestionsFragment =
                                QuestionsListFragment.instance(
                                        QuestionsListFragment.QuestionsViewType.MINE);
                    }
                    fragment = myQuestionsFragment;
                }
                return fragment;
            }

        };
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("21 Questions");
        // The newest stored question bounds the request: if one exists, only questions after its
        // timestamp (passed through millSecondsToTimestamp) are asked for; with an empty store, 0
        // requests everything.
        Question lastQuestion = QuestionManger.getInstance().getLastQuestion();
        if (lastQuestion != null) {
            WebSocketManager.getInstance().requestQuestions(
                    AppUtilities.millSecondsToTimestamp(lastQuestion.getTimestamp()), false);
        } else {
            WebSocketManager.getInstance().requestQuestions(0L, false);
        }
        // Notification 1007 is handled in didReceivedNotification, which refreshes the visible
        // list.
        NotificationCenter.getInstance().addObserver(this, 1007);
        afterCreated();
    }


    @Override
    protected boolean afterCreated()
    {
        boolean answer = super.afterCreated();
        // The seen flag is set only in the click handler passed here, so the welcome text keeps
        // appearing on later visits until that button is pressed.
        if (!UserSettings.getInstance().hasSeenQuestions()) {
            AppUtilities.showConfirmDialog("Welcome to 21 Questions!" + "\n\nIt's a forum for " +
                                           "expressing yourself with other Beep users.\n\nPost " +
                                           "questions or topics and get other users' opinions, " +
                                           "Contribute to other peoples post and have fun!",
                                           "21 Questions", "Got It!", new DialogInterface
                            .OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int i)
                {
                    UserSettings.getInstance().setHasSeenQuestions();
                }

            }, this);
        }
        return answer;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Cleared first so that repeated menu creation does not stack duplicate compose items.
        menu.clear();
        SubMenu topMenu = menu.addSubMenu(0, post_new_question, 0, LocaleController.getString(
                "Attach", R.string.Attach)).setIcon(R.drawable.compose_new);
        // Cast to SupportMenuItem so the compose icon can be forced to always show in the action
        // bar instead of the overflow.
        SupportMenuItem item = (SupportMenuItem) topMenu.getItem();
        item.setShowAsAction(SupportMenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts as handled; only ids not matched here fall through to the base class, whose
        // result is returned.
        boolean answer = true;
        switch (item.getItemId()) {
            case post_new_question:
                showNewQuestion();
                break;
            // The up arrow enabled in onCreate acts exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                answer = super.onOptionsItemSelected(item);
                break;
        }
        return answer;
    }


    public void showNewQuestion()
    {
        Intent newQuestionScreen = new Intent(this, NewQuestionActivity.class);
        startActivity(newQuestionScreen);
        this.overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // The flag is read but not cleared here, so every resume refreshes the visible list for as
        // long as it stays set.
        if (BeepApplication.shouldReloadQuestions) {
            refreshQuestions();
        }
    }


    /**
     * Analytics runs on the background queue while the chat screen opens at once. The event is
     * sent only when the id is found in local storage; navigation happens either way.
     */
    public void showQuestion(Long id)
    {
        Utilities.globalQueue.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                Question question = QuestionManger.getInstance().findById(id);
                if (question != null) {
                    JSONObject item = new JSONObject();
                    // A failing put leaves a partly filled object, which is still tracked below.
                    try {
                        item.put("Question Id", question.getQuestionId());
                        item.put("Source", "Questions Screen");
                        item.put("Total Answers", question.getTotalAnswers());
                        item.put("Question", question.getContent());
                        item.put("Question Type", question.getContentType());
                    } catch (Exception ignored) {
                    }
                    try {
                        MixPanelManager.track("View Question", item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The chat screen receives the question id under the key "id".
        Intent questionScreen = new Intent(this, QuestionChatActivity.class);
        questionScreen.putExtra("id", id);
        startActivity(questionScreen);
        this.overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }


    @Override
    public boolean didReceivedNotification(int id, Object... args)
    {
        boolean answer = true;
        // The base class gets the first chance. Only if it declines is 1007 handled here; the
        // result is true when either side handled the id and false for any other id.
        if (!super.didReceivedNotification(id, args)) {
            switch (id) {
                case 1007:
                    refreshQuestions();
                    break;
                default:
                    answer = false;
                    break;
            }
        }
        return answer;
    }


    private void refreshQuestions()
    {
        // The refresh is posted to the UI thread, so callers on any thread can use it. Only the
        // fragment of the current tab is refreshed.
        Utilities.RunOnUIThread(new Runnable()
        {

            @Override
            public void run()
            {
                if (pager.getCurrentItem() == 0) {
                    if (recentQuestionFragment != null) {
                        recentQuestionFragment.refreshList();
                    }
                } else if (pager.getCurrentItem() == 1) {
                    if (popularQuestionsFragment != null) {
                        popularQuestionsFragment.refreshList();
                    }
                } else if (pager.getCurrentItem() == 2) {
                    if (myQuestionsFragment != null) {
                        myQuestionsFragment.refreshList();
                    }
                }
            }
        });
    }


    public void showQuestionMenuDialog(Long id, Integer fav)
    {
        // A null id shows nothing. A null fav is sent as 0; for example, fav null with id 42 gives
        // arguments fav=0 and id=42.
        if (id != null) {
            if (questionMenuDialog == null) {
                questionMenuDialog = QuestionMenuDialog.instance(this);
            }
            Bundle args = new Bundle();
            int favorited = 0;
            if (fav != null) {
                favorited = fav;
            }
            args.putInt("fav", favorited);
            args.putLong("id", id);
            questionMenuDialog.setArguments(args);
            questionMenuDialog.show(getSupportFragmentManager(), "QuestionMenuDialog");
        }
    }


    @Override
    public void onAction(Bundle extras, int cmd)
    {
        // Any visible menu dialog is dismissed first. The command id then selects the action, and
        // the question id is read from the "id" extra; unknown commands are ignored.
        if (questionMenuDialog != null) {
            if (questionMenuDialog.isVisible()) {
                questionMenuDialog.dismiss();
            }
        }
        switch (cmd) {
            case R.id.question_menu_fav:
                favoriteQuestion(extras.getLong("id"));
                break;
            case R.id.question_menu_delete:
                deleteQuestion(extras.getLong("id"));
                break;
            case R.id.question_menu_flag:
                flagQuestion(extras.getLong("id"));
                break;
            default:
                break;
        }
    }


    private void flagQuestion(Long id)
    {
        // Nothing happens unless the id exists in local storage; the change is applied only after
        // the user confirms the dialog.
        if (id != null) {
            final Question question = QuestionManger.getInstance().findById(id);
            if (question != null) {
                showConfirmDialog("Flagging a question will remove it from your list and report" +
                                  " the question to Beep service. Continue?", "Flag", new
                                                  DialogInterface.OnClickListener()
                                          {
                                              @Override
                                              public void onClick(DialogInterface dialogInterface,
                                                                  int i)
                                              {
                                                  // The question is marked flagged with a count of 1
                                                  // and stored before the FLAG packet carrying its
                                                  // server id is sent, so the local list changes even
                                                  // before the server answers.
                                                  question.setFlagged(1);
                                                  question.setFlags_count(1);
                                                  QuestionManger.getInstance().updateQuestion(
                                                          question);
                                                  WebSocketPacket packet = new WebSocketPacket(
                                                          WebSocketManager.ActionClass.QUESTIONS,
                                                          WebSocketManager.Action.FLAG);
                                                  packet.addValue("q_id", question
                                                          .getQuestionId());
                                                  WebSocketManager.getInstance()
                                                                  .sendPacket(packet);
                                                  JSONObject item = new JSONObject();
                                                  try {
                                                      item.put("Flag", (question.getFlagged() != null && question
                                                              .getFlagged() == 1));
                                                      item.put("Mine", (question.getMine() != null && question
                                                              .getMine() == 1));
                                                      item.put("Question Id", question
                                                              .getQuestionId());
                                                      item.put("Question", question.getContent());
                                                      item.put("Question Type", question
                                                              .getContentType());
                                                  } catch (Exception e) {
                                                      logError(e);
                                                  }
                                                  MixPanelManager.track("Flag Question", item);
                                                  // Refreshes the visible tab so the flagged
                                                  // question's new state shows at once.
                                                  refreshQuestions();
                                              }


                                          });
            }
        }
    }


    private void deleteQuestion(Long id)
    {
        if (id != null) {
            final Question question = QuestionManger.getInstance().findById(id);
            if (question != null) {
                showConfirmDialog("Deleting a question will remove it from your list. " +
                                  "Continue?", "Delete", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The server is told only about the user's own questions (mine == 1); any
                        // other question is hidden just on this device through the deleted mark
                        // below.
                        if (question.getMine() != null && question.getMine() == 1) {
                            //Send delete action to server
                            WebSocketPacket packet = new WebSocketPacket(
                                    WebSocketManager.ActionClass.QUESTIONS,
                                    WebSocketManager.Action.DELETE);
                            packet.addValue("q_id", question.getQuestionId());
                            WebSocketManager.getInstance().sendPacket(packet);
                        }
                        // Marked rather than removed, so the record stays in local storage with
                        // its deleted value set.
                        question.setDeleted(1);
                        QuestionManger.getInstance().updateQuestion(question);
                        JSONObject item = new JSONObject();
                        try {
                            item.put("Delete", (question.getDeleted() != null && question
                                    .getDeleted() == 1));
                            item.put("Mine", (question.getMine() != null && question
                                    .getMine() == 1));
                            item.put("Question Id", question.getQuestionId());
                            item.put("Question", question.getContent());
                            item.put("Question Type", question.getContentType());
                        } catch (Exception e) {
                            logError(e);
                        }
                        MixPanelManager.track("Delete Question", item);
                        refreshQuestions();
                    }

                });
            }
        }
    }


    private void favoriteQuestion(Long id)
    {
        if (id != null) {
            Question question = QuestionManger.getInstance().findById(id);
            if (question != null) {
                // Toggles the favorite state: null or 0 becomes 1, and any other value becomes 0.
                // For example, a question at 1 becomes 0, so the packet below carries
                // subscribe=false.
                if (question.getFavorited() != null) {
                    if (question.getFavorited() == 0) {
                        question.setFavorited(1);
                    } else {
                        question.setFavorited(0);
                    }
                } else {
                    question.setFavorited(1);
                }
                QuestionManger.getInstance().updateQuestion(question);
                // Favoriting is sent as a SUBSCRIBE action tagged "favorite_question", with the
                // subscribe value matching the new state.
                WebSocketPacket packet =
                        new WebSocketPacket(WebSocketManager.ActionClass.QUESTIONS,
                                            WebSocketManager.Action.SUBSCRIBE, "favorite_question");
                packet.addValue("q_id", question.getQuestionId());
                packet.addValue("subscribe", (question.getFavorited() == 1));
                WebSocketManager.getInstance().sendPacket(packet);
                JSONObject item = new JSONObject();
                try {
                    item.put("Favorite", (question.getFavorited() == 1));
                    item.put("Question Id", question.getQuestionId());
                    item.put("Question", question.getContent());
                    item.put("Question Type", question.getContentType());
                } catch (Exception e) {
                    logError(e);
                }
                MixPanelManager.track("Favorite Question", item);
                refreshQuestions();
            }
        }
    }


    public void showProfile(Long id, Long questionId)
    {
        // A null id or the user's own id does nothing. Mutual friends go to the contact profile;
        // anyone else is tracked here and opened in the user profile screen.
        if (id != null && !BeepApplication.isMe(id)) {
            UserContact contact = ContactManager.getInstance().findByHashedPhone(id);
            if (contact != null && contact.isMutualFriend()) {
                showContactProfile(id);
            } else {
                try {
                    JSONObject item = new JSONObject();
                    item.put("Profile Hash", id);
                    // A missing contact or empty field is recorded as an empty string, and a
                    // missing friend type as 0.
                    item.put("Profile Id", (contact != null && !TextUtils.isEmpty(contact
                            .getUserId()) ? contact.getUserId() : ""));
                    item.put("Source", "Questions Screen");
                    item.put("Profile Gender", (contact != null && !TextUtils.isEmpty(contact
                            .getGender()) ? contact.formattedGender() : ""));
                    item.put("Profile Country", (contact != null && !TextUtils.isEmpty(contact
                            .getCountry()) ? contact.getCountry() : ""));
                    item.put("Friend Type", (contact != null && (contact.getFriendType() != null)
                            ? contact.getFriendType() : 0));
                    MixPanelManager.track("View Profile", item);
                } catch (Exception e) {
                    logError(e);
                }
                // Errors from the profile-view counter are swallowed so the profile screen still
                // opens.
                try {
                    MixPanelManager.person().increment("Total Profile View", 1.0);
                } catch (Exception ignore) {
                }
                Intent contactProfile = new Intent(this, UserProfileActivity.class);
                contactProfile.putExtra("id", id);
                // The question id travels with the profile request, alongside the hashed id.
                contactProfile.putExtra("question_id", questionId);
                startActivity(contactProfile);
            }
        }
    }


    /**
     * Logs the same profile analytics as showProfile, looking up the contact again, but opens
     * ContactProfileActivity with a "from_contact" label.
     */
    private void showContactProfile(Long id)
    {
        if (id != null) {
            UserContact contact = ContactManager.getInstance().findByHashedPhone(id);
            try {
                JSONObject item = new JSONObject();
                item.put("Profile Hash", id);
                item.put("Profile Id", (contact != null && !TextUtils.isEmpty(contact
                        .getUserId()) ? contact.getUserId() : ""));
                item.put("Source", "Questions Screen");
                item.put("Profile Gender", (contact != null && !TextUtils.isEmpty(contact
                        .getGender()) ? contact.formattedGender() : ""));
                item.put("Profile Country", (contact != null && !TextUtils.isEmpty(contact
                        .getCountry()) ? contact.getCountry() : ""));
                item.put("Friend Type", (contact != null && (contact.getFriendType() != null) ?
                        contact.getFriendType() : 0));
                MixPanelManager.track("View Profile", item);
            } catch (Exception e) {
                logError(e);
            }

            try {
                MixPanelManager.person().increment("Total Profile View", 1.0);
            } catch (Exception ignore) {

            }
            Intent contactProfile = new Intent(this, ContactProfileActivity.class);
            contactProfile.putExtra("from_contact", "21 Questions");
            contactProfile.putExtra("id", id);
            startActivity(contactProfile);
        }
    }
}
