/*
 * Shows one of three question lists (recent, popular or the user's own) in a ListView, chosen by
 * the view type kept in the fragment arguments. A load runs when the fragment becomes visible with
 * no rows yet or with the application-wide reload flag set, and whenever refreshList is called. An
 * AsyncTask copies the matching list from the QuestionManger singleton on a worker thread, then on
 * the main thread gives it to the adapter and switches the progress bar and empty-state view. Taps
 * on rows, row images and long presses are passed to the hosting QuestionsActivity.
 * Pull-to-refresh sends a request through WebSocketManager, and the view is inflated once and
 * reused across onCreateView calls.
 */
package com.calbevex.hookup.ui.Views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.activities.QuestionsActivity;
import com.calbevex.hookup.adapters.InviteContactItem;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.ui.BaseFragment;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.websocket.WebSocketManager;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Depends on BaseFragment for fragmentView, parentActivity, mPullToRefreshLayout and Log, all used
 * below.
 */
public class QuestionsListFragment extends BaseFragment {

    private static final String TAG = "QuestionsListFragment";

    /**
     * Null until the first load, which setUserVisibleHint treats as nothing loaded. Each load
     * replaces it with a new list on the worker thread.
     */
    private List<BaseListItem> questions;
    /**
     * The ListView's own divider height, saved so question rows can restore it after an invite row
     * sets it to 0.
     */
    private int divHeight;

    private BaseListAdapter<BaseListItem> questionsListAdapter;

    /**
     * Overwritten by instance() and again in onCreate from the arguments.
     */
    private QuestionsViewType viewType = QuestionsViewType.RECENT;

    private boolean dataLoaded;

    android.widget.ListView listView;

    /**
     * These two views are looked up only for RECENT and POPULAR, so for MINE they stay null and
     * the empty state is never shown.
     */
    private View noQuestionView;
    private ProgressBar progressBar;
    private TextView noQuestionTextView;

    public enum QuestionsViewType {
        RECENT,
        POPULAR,
        MINE
    }

    /**
     * Shared by every question row's image. The question id comes from the tag that postRender
     * sets, and the question is looked up again, so a question no longer in QuestionManger or one
     * without a hashed phone leads to no action.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object object = v.getTag(R.string.question_id);
            if(object != null && (object instanceof Long)){
                Long questionId = (Long) object;
                Question question = QuestionManger.getInstance().findById(questionId);
                if(question != null){
                    Long hashedPhone = question.getHashedPhone();
                    if(hashedPhone != null){
                        showUserProfile(hashedPhone, question.getId());
                    }
                }
            }
        }
    };

    /**
     * Does nothing when the host is not a QuestionsActivity.
     */
    private void showUserProfile(Long hashedPhone, Long questionId) {
        if (getActivity() instanceof QuestionsActivity) {
            ((QuestionsActivity) getActivity()).showProfile(hashedPhone, questionId);
        }
    }

    /**
     * viewType is set on the instance and in its arguments, which a fragment recreated by the
     * system gets back in onCreate; without arguments it defaults to RECENT.
     */
    public static QuestionsListFragment instance(QuestionsViewType questionsViewType) {
        QuestionsListFragment fragment = new QuestionsListFragment();
        fragment.viewType = questionsViewType;
        Bundle args = new Bundle();
        args.putSerializable("type", questionsViewType);
        fragment.setArguments(args);
        fragment.setTitle("Questions");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or null "type" entry keeps the value already in the field.
        if (getArguments() != null && getArguments().getSerializable("type") != null) {
            viewType = (QuestionsViewType) getArguments().getSerializable("type");
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The reload flag is static, so the first fragment to become visible clears it and other
        // fragments will not reload just because of it. For MINE with no own questions, loadData
        // leaves one invite row, so size is 1 and becoming visible again does not reload.
        if (isVisibleToUser && (questions == null || questions.size() == 0 || BeepApplication.shouldReloadQuestions)) {
            loadQuestions();
            dataLoaded = true;
            BeepApplication.shouldReloadQuestions = false;
        }
    }

    private void loadQuestions() {

        // onPreExecute and onPostExecute run on the main thread, doInBackground on a worker. Each
        // view is checked for null because a visibility hint can arrive before onCreateView has
        // found the views.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (noQuestionView != null) {
                    noQuestionView.setVisibility(View.GONE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                loadData();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if (questionsListAdapter != null) {
                    questionsListAdapter.updateList(questions);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // For MINE the list is never empty after loadData, so this branch only applies to
                // RECENT and POPULAR.
                if (questions == null || questions.size() == 0) {
                    if (noQuestionTextView != null) {
                        noQuestionTextView.setText("No question found");
                    }
                    if (noQuestionView != null) {
                        noQuestionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noQuestionView != null) {
                        noQuestionView.setVisibility(View.GONE);
                    }
                    if (noQuestionTextView != null) {
                        noQuestionTextView.setText("");
                    }
                }

                // Stops the pull-to-refresh spinner when a pull started it. In this class that
                // happens only when a load finishes.
                if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing()) {
                    mPullToRefreshLayout.setRefreshComplete();
                }
            }
        }.execute();
    }

    private void loadData() {
        // Each branch copies the manager's list into a new ArrayList of BaseListItem, so an invite
        // placeholder can sit in the same list as questions.
        switch (viewType) {
            case RECENT:
                questions = new ArrayList<BaseListItem>(QuestionManger.getInstance().getRecentQuestions());
                break;
            case POPULAR:
                questions = new ArrayList<BaseListItem>(QuestionManger.getInstance().getPopularQuestions());
                break;
            case MINE:
                questions = new ArrayList<BaseListItem>(QuestionManger.getInstance().getMyQuestions());
                break;
        }
        // Example: MINE with no own questions gives a list holding one InviteContactItem. RECENT
        // with none gives an empty list, and onPostExecute then shows the empty-state text.
        if (questions == null || questions.size() == 0) {
            questions = new ArrayList<BaseListItem>();
            if (viewType == QuestionsViewType.MINE) {
                questions.add(new InviteContactItem());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call. On later calls it is detached from its old
        // parent, because Android throws IllegalStateException when adding a view that already has
        // a parent.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.messages_list, container, false);
            listView = (android.widget.ListView) fragmentView.findViewById(R.id.messages_list_view);
            
            progressBar = (ProgressBar) fragmentView.findViewById(R.id.progress);
            
            if (viewType != QuestionsViewType.MINE) {
                noQuestionView = fragmentView.findViewById(R.id.no_messages_view);
                noQuestionTextView = (TextView) fragmentView.findViewById(R.id.no_messages_text);
            }
            
            // Read before any invite row can set the divider to 0.
            divHeight = listView.getDividerHeight();
            // Starts empty and is filled by onPostExecute once a load completes.
            questionsListAdapter = new BaseListAdapter<BaseListItem>(parentActivity.getApplicationContext(), new ArrayList<BaseListItem>()) {
                @Override
                public boolean isEnabled(int position) {
                    // The invite placeholder row cannot be selected. Its action is handled by the
                    // "Submit" text click listener instead. Rows are read from the adapter, which
                    // changes only on the main thread, not from questions, which a load replaces
                    // in the background.
                    if (getItem(position) instanceof InviteContactItem) {
                        return false;
                    }
                    return true;
                }

                @Override
                public void postRender(BaseViewHolder holder, BaseListItem item, int position) {
                    super.postRender(holder, item, position);
                    if (item instanceof Question) {
                        // setDividerHeight affects the whole ListView, so whichever kind of row
                        // was rendered last decides the divider: 0 after an invite row, the saved
                        // height after a question.
                        listView.setDividerHeight(divHeight);
                        Log("Question", ((Question) item).getContent() + ", Read: " + ((Question) item).getUnread());
                        
                        holder.imageView.setClickable(true);
                        // This tag is what onClickListener reads to find the question whose author
                        // profile it opens.
                        holder.imageView.setTag(R.string.question_id, ((Question) item).getId());
                        holder.imageView.setOnClickListener(onClickListener);
                        
                    } else if (item instanceof InviteContactItem) {
                        listView.setDividerHeight(0);
                        holder.imageView.setImageResource(R.drawable.invitesubmit);
                        holder.titleTextView.setText("Submit");
                        // A new listener is set on each render of the invite row, replacing the
                        // previous one on that recycled view.
                        holder.titleTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (parentActivity instanceof QuestionsActivity) {
                                    ((QuestionsActivity) parentActivity).showNewQuestion();
                                }
                            }
                        });
                    }
                }
            };
            listView.setAdapter(questionsListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // Subtracting the header count maps a ListView position to an index in
                        // the adapter's rows as shown. If the row is not a Question, or the index
                        // is out of range, the empty catch below ends the click with no action.
                        final Question question = (Question) questionsListAdapter.getItem(position - listView.getHeaderViewsCount());
                        if (parentActivity != null && parentActivity instanceof QuestionsActivity) {
                            ((QuestionsActivity) parentActivity).showQuestion(question.getId());
                        }
                    } catch (Exception e) {
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // Uses the same header-adjusted index as a normal click. A non-Question
                        // row or an out-of-range index goes to the empty catch, and no menu
                        // appears.
                        final Question question = (Question) questionsListAdapter.getItem(position - listView.getHeaderViewsCount());
                        listView.setSelection(position);
                        if (parentActivity != null && parentActivity instanceof QuestionsActivity) {
                            ((QuestionsActivity) parentActivity).showQuestionMenuDialog(question.getId(), question.getFavorited());
                        }
                        listView.setSelection(position);
                    } catch (Exception e) {
                    }
                    // Returning true consumes the long press even when no menu was shown, so no
                    // normal item click follows it.
                    return true;
                }
            });
            
            // Wraps the fragment view in a pull-to-refresh layout with the list as the only
            // pullable child.
            mPullToRefreshLayout = new PullToRefreshLayout(fragmentView.getContext());
            ActionBarPullToRefresh.from(getActivity())
                    .insertLayoutInto((ViewGroup) fragmentView)
                    .theseChildrenArePullable(listView)
                    .options(Options.create().build())
                    .listener(new OnRefreshListener() {
                        @Override
                        public void onRefreshStarted(View view) {

                            // The pull only sends a request over the WebSocket. The rows shown
                            // here change only when loadQuestions next runs.
                            Question lastQues = QuestionManger.getInstance().getLastQuestion();

                            if(lastQues != null){
                                WebSocketManager.getInstance().requestQuestions(0l, false);
                            } else {
                                WebSocketManager.getInstance().requestQuestions(0l, false);
                            }
                        }
                    })
                    .setup(mPullToRefreshLayout);

        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        Log(TAG, "onCreateView");

        return fragmentView;
    }

    /**
     * Reloads from QuestionManger whether or not the fragment is visible, and unlike
     * setUserVisibleHint it leaves the reload flag unchanged.
     */
    public void refreshList() {
        loadQuestions();
    }

}
