/*
 * Carries the persisted fields of a contribution and doubles as a list row through BaseListItem.
 * getQuestion resolves the related Question lazily through the DaoSession that __setDaoSession
 * stores, and it caches the result until questionModelId changes. For display, getView inflates a
 * row, inflateViewIntoHolder picks out its three views, getViewHolderFromConvertedView recovers
 * that holder from a recycled row, and prepareViewHolderWithItem fills it with the content, a
 * relative time with the author's name, and a rounded sender picture.
 */
package com.calbevex.hookup.models;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;
import com.calbevex.hookup.util.RoundedTransformation;
import com.squareup.picasso2.Picasso;

import de.greenrobot.dao.DaoException;

/**
 * An answer to a Question, stored through ContributionDao and shown as a row of the question's
 * thread. questionModelId is the local id of the Question, questionId its server id.
 */
public class Contribution extends BaseListItem {

    private Long id;
    private String contributionId;
    private String contributionRef;
    private String questionId;
    private Long questionModelId;
    private String content;
    private String contentType;
    private String fileId;
    private Long hashedPhone;
    private String username;
    private String userImageFileId;
    private Integer mine;
    private Integer sent;
    private Integer out;
    private Long timestamp;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * This is the cached result of getQuestion; question__resolvedKey is the questionModelId it
     * was loaded for.
     */
    private Question question;
    private Long question__resolvedKey;

    public Contribution() {
    }

    public Contribution(Long id, String contributionId, String contributionRef, String questionId, Long questionModelId, String content, String contentType, String fileId, Long hashedPhone, String username, String userImageFileId, Integer mine, Integer sent, Integer out, Long timestamp) {
        this.id = id;
        this.contributionId = contributionId;
        this.contributionRef = contributionRef;
        this.questionId = questionId;
        this.questionModelId = questionModelId;
        this.content = content;
        this.contentType = contentType;
        this.fileId = fileId;
        this.hashedPhone = hashedPhone;
        this.username = username;
        this.userImageFileId = userImageFileId;
        this.mine = mine;
        this.sent = sent;
        this.out = out;
        this.timestamp = timestamp;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Without a session, getQuestion throws when it needs a load, so entities created with new
        // stay detached until this is called.
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContributionId() {
        return contributionId;
    }

    public void setContributionId(String contributionId) {
        this.contributionId = contributionId;
    }

    public String getContributionRef() {
        return contributionRef;
    }

    public void setContributionRef(String contributionRef) {
        this.contributionRef = contributionRef;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public Long getQuestionModelId() {
        return questionModelId;
    }

    public void setQuestionModelId(Long questionModelId) {
        this.questionModelId = questionModelId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Long getHashedPhone() {
        return hashedPhone;
    }

    public void setHashedPhone(Long hashedPhone) {
        this.hashedPhone = hashedPhone;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserImageFileId() {
        return userImageFileId;
    }

    public void setUserImageFileId(String userImageFileId) {
        this.userImageFileId = userImageFileId;
    }

    public Integer getMine() {
        return mine;
    }

    public void setMine(Integer mine) {
        this.mine = mine;
    }

    public Integer getSent() {
        return sent;
    }

    public void setSent(Integer sent) {
        this.sent = sent;
    }

    public Integer getOut() {
        return out;
    }

    public void setOut(Integer out) {
        this.out = out;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /** To-one relationship, resolved on first access. */
    public Question getQuestion() {
        Long __key = this.questionModelId;
        // Reloads when nothing is cached yet or when questionModelId has changed since the last
        // load; for example, after setQuestionModelId(5L) on an entity cached for 3, the next call
        // loads Question 5. A null key leaves the cached key null, so such an entity queries again
        // on every call.
        if (question__resolvedKey == null || !question__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                // Only reached when a load is needed; an entity whose question is already cached
                // for the current key returns it without a session.
                throw new DaoException("Entity is detached from DAO context");
            }
            QuestionDao targetDao = daoSession.getQuestionDao();
            Question questionNew = targetDao.load(__key);
            // The load runs outside the lock; only the two fields are set together, so the cache
            // and its key stay consistent.
            synchronized (this) {
                question = questionNew;
                question__resolvedKey = __key;
            }
        }
        return question;
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        // Marks this row kind as CONTRIBUTION for code that handles several BaseListItem types.
        return IBaseListItem.BaseListItemType.CONTRIBUTION;
    }

    /**
     * Every row uses the layout with a sender image, so the holder's imageView is never null.
     */
    @Override
    public View getView(LayoutInflater inflater) {
        // With a null parent, the layout parameters of the inflated root from the XML are not
        // applied.
        return inflater.inflate(R.layout.chat_message_layout, null);
    }

    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View view) {
        // The title shows the message text, the subtitle shows the time and author line, and
        // imageView shows the sender picture.
        BaseListAdapter.BaseViewHolder viewHolder = new BaseListAdapter.BaseViewHolder();
        viewHolder.titleTextView = (TextView) view.findViewById(R.id.message_text_view);
        viewHolder.subTitleTextView = (TextView) view.findViewById(R.id.message_time_text_view);
        viewHolder.imageView = (ImageView) view.findViewById(R.id.message_sender_image_view);
        return viewHolder;
    }

    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertedView) {
        // Expects the tag of a recycled view to hold the BaseViewHolder stored for it; any other
        // tag fails the cast.
        return (BaseListAdapter.BaseViewHolder) convertedView.getTag();
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder viewHolder) {
        boolean me = BeepApplication.isMe(getHashedPhone());
        viewHolder.titleTextView.setText(getContent());
        // A null timestamp is passed to timeAgo as 0. The author is You for the user's own
        // contributions, Unknown when username is null or equals undefined in any letter case (so
        // UNDEFINED gives Unknown), and the username otherwise.
        viewHolder.subTitleTextView.setText(AppUtilities.timeAgo(getTimestamp() == null ? 0 : getTimestamp())
                + " by " + (me ? "You" : (getUsername() == null || getUsername().equalsIgnoreCase("undefined")) ? "Unknown" : getUsername()));

        // Rows are recycled, so a sender without a picture gets the placeholder back.
        String image = me ? UserSettings.getInstance().getProfilePicture() : getUserImageFileId();
        // image is the current user's picture from UserSettings for own rows and userImageFileId
        // otherwise; when present, it is loaded at 100 by 100, center-cropped and rounded, with
        // the placeholder shown until it arrives.
        if (image != null) {
            Picasso.with(BeepApplication.applicationContext, BeepApplication.picassoListener).load(AppUtilities.profilePictureUri(image)).placeholder(R.drawable.profile).resize(100, 100).centerCrop()
                    .transform(new RoundedTransformation()).into(viewHolder.imageView);
        } else {
            viewHolder.imageView.setImageResource(R.drawable.profile);
        }
    }
}
