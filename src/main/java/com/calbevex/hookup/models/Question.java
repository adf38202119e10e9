/*
 * A stored question that also draws itself as one row of a list. The fields hold one question's
 * columns. __setDaoSession attaches the database session, and getContributions, delete, update and
 * refresh all need it or they throw DaoException. getView and inflateViewIntoHolder build a row
 * and its holder. getViewHolderFromConvertedView reads the holder back from a view's tag, and
 * prepareViewHolderWithItem fills in the title, subtitle, answer count and picture.
 * createContribution builds a text reply linked to this question and saves it through
 * QuestionManger.
 */
package com.calbevex.hookup.models;

import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.IBaseListItem;
import com.calbevex.hookup.util.RoundedTransformation;
import com.squareup.picasso2.Picasso;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class Question extends BaseListItem {

    /**
     * Local row key. getContributions passes it to the contributions query, and createContribution
     * copies it into each new reply.
     */
    private Long id;
    private Long clientId;
    private String contentType;
    private String content;
    private String fileId;
    /**
     * Compared with BeepApplication.isMe to decide whether the current user owns the question,
     * which changes both the picture source and the subtitle wording.
     */
    private Long hashedPhone;
    private String questionId;
    private String questionRef;
    private String userId;
    private String username;
    private String userImageFile;
    private Integer deleted;
    private Integer sent;
    private Integer mine;
    /**
     * May be null. answersCount then shows "0".
     */
    private Long totalAnswers;
    private Long totalLikes;
    private Long totalViews;
    private Integer favorited;
    private Integer flagged;
    private Integer flags_count;
    private Long timestamp;
    /**
     * Any value above zero makes the row title bold. Null and zero leave it normal.
     */
    private Integer unread;
    private Integer out;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient QuestionDao myDao;

    /**
     * Cached result of the contributions query. Null means not loaded yet or reset.
     */
    private List<Contribution> contributions;

    public Question() {
    }

    public Question(Long id) {
        this.id = id;
    }

    /**
     * The arguments follow column order with id last, so check the order carefully when calling it
     * by position.
     */
    public Question(Long clientId, String contentType, String content, String fileId, Long hashedPhone, String questionId, String questionRef, String userId, String username, String userImageFile, Integer deleted, Integer sent, Integer mine, Long totalAnswers, Long totalLikes, Long totalViews, Integer favorited, Integer flagged, Integer flags_count, Long timestamp, Integer unread, Integer out, Long id) {
        this.clientId = clientId;
        this.contentType = contentType;
        this.content = content;
        this.fileId = fileId;
        this.hashedPhone = hashedPhone;
        this.questionId = questionId;
        this.questionRef = questionRef;
        this.userId = userId;
        this.username = username;
        this.userImageFile = userImageFile;
        this.deleted = deleted;
        this.sent = sent;
        this.mine = mine;
        this.totalAnswers = totalAnswers;
        this.totalLikes = totalLikes;
        this.totalViews = totalViews;
        this.favorited = favorited;
        this.flagged = flagged;
        this.flags_count = flags_count;
        this.timestamp = timestamp;
        this.unread = unread;
        this.out = out;
        this.id = id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // With a null session myDao is cleared too, so delete, update and refresh throw instead of
        // acting on a stale DAO.
        myDao = daoSession != null ? daoSession.getQuestionDao() : null;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionRef() {
        return questionRef;
    }

    public void setQuestionRef(String questionRef) {
        this.questionRef = questionRef;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserImageFile() {
        return userImageFile;
    }

    public void setUserImageFile(String userImageFile) {
        this.userImageFile = userImageFile;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Integer getSent() {
        return sent;
    }

    public void setSent(Integer sent) {
        this.sent = sent;
    }

    public Integer getMine() {
        return mine;
    }

    public void setMine(Integer mine) {
        this.mine = mine;
    }

    public Long getTotalAnswers() {
        return totalAnswers;
    }

    public void setTotalAnswers(Long totalAnswers) {
        this.totalAnswers = totalAnswers;
    }

    public Long getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(Long totalLikes) {
        this.totalLikes = totalLikes;
    }

    public Long getTotalViews() {
        return totalViews;
    }

    public void setTotalViews(Long totalViews) {
        this.totalViews = totalViews;
    }

    public Integer getFavorited() {
        return favorited;
    }

    public void setFavorited(Integer favorited) {
        this.favorited = favorited;
    }

    public Integer getFlagged() {
        return flagged;
    }

    public void setFlagged(Integer flagged) {
        this.flagged = flagged;
    }

    public Integer getFlags_count() {
        return flags_count;
    }

    public void setFlags_count(Integer flags_count) {
        this.flags_count = flags_count;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getUnread() {
        return unread;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    public Integer getOut() {
        return out;
    }

    public void setOut(Integer out) {
        this.out = out;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Contribution> getContributions() {
        // The cache is loaded only on the first call, or after resetContributions. A list already
        // loaded is returned as is, even if rows have since changed.
        if (contributions == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContributionDao targetDao = daoSession.getContributionDao();
            // The query runs outside the lock, so two threads can both run it. The check inside
            // the lock keeps whichever list got there first and discards the other.
            List<Contribution> contributionsNew = targetDao._queryQuestion_Contributions(id);
            synchronized (this) {
                if(contributions == null) {
                    contributions = contributionsNew;
                }
            }
        }
        // All callers share this same cached list. Per the comment above, adding or removing items
        // here is not written to the database.
        return contributions;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetContributions() {
        // Synchronized on the same monitor as the assignment in getContributions, so a reset
        // cannot interleave with a half-finished load.
        contributions = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Gets the base view holder instance from the given converted view.
     *
     * @param convertedView
     * @return the view holder instance.
     */
    @Override
    public BaseListAdapter.BaseViewHolder getViewHolderFromConvertedView(View convertedView) {
        // Expects the row's tag to hold a QuestionViewHolder. Any other tag makes the cast throw
        // ClassCastException.
        return (BaseListAdapter.QuestionViewHolder) convertedView.getTag();
    }

    @Override
    public void prepareViewHolderWithItem(BaseListAdapter.BaseViewHolder viewHolder) {
        // Example: unread 2 gives a bold title, while unread null or 0 gives normal. The typeface
        // is set on every bind because recycled rows keep the last setting.
        viewHolder.titleTextView.setTypeface(null, getUnread() != null && getUnread() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        // Title and subtitle go through Html.fromHtml, so markup such as the <b>You</b> from
        // getNotificationSubTitle shows as bold text.
        viewHolder.titleTextView.setText(Html.fromHtml(getNotificationTitle()));
        viewHolder.subTitleTextView.setText(Html.fromHtml(getNotificationSubTitle()));
        ((BaseListAdapter.QuestionViewHolder) viewHolder).anwersCountTextView.setText(answersCount());

        // For the current user's own question the locally stored profile picture is used instead
        // of userImageFile. Both branches load a 100x100 centre crop, rounded, with the profile
        // drawable as placeholder. Rows are recycled, so a question without a picture gets the
        // profile drawable back.
        if(BeepApplication.isMe(getHashedPhone())) {
            Picasso.with(BeepApplication.applicationContext, BeepApplication.picassoListener).load(AppUtilities.profilePictureUri(UserSettings.getInstance().getProfilePicture())).placeholder(R.drawable.profile).resize(100, 100).centerCrop()
                    .transform(new RoundedTransformation()).into(viewHolder.imageView);
        }else if (getUserImageFile() != null) {
            Picasso.with(BeepApplication.applicationContext, BeepApplication.picassoListener).load(AppUtilities.profilePictureUri(getUserImageFile())).placeholder(R.drawable.profile).resize(100, 100).centerCrop()
                    .transform(new RoundedTransformation()).into(viewHolder.imageView);
        } else {
            viewHolder.imageView.setImageResource(R.drawable.profile);
        }
    }

    public String answersCount() {
        // Example: totalAnswers null gives "0", and 12 gives "12".
        return getTotalAnswers() == null ? "0"  : String.valueOf(getTotalAnswers());
    }

    /**
     * Gets the inflated view into the passed inflater
     *
     * @return the inflated view.
     */
    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated with no parent, so the row is not attached to any container here.
        return inflater.inflate(R.layout.question_list_item, null);
    }

    @Override
    public IBaseListItem.BaseListItemType getItemType() {
        return IBaseListItem.BaseListItemType.QUESTION_LIST;
    }

    /**
     * Inflates the base view into the given base view holder.
     *
     * @param view
     * @return the base view holder.
     */
    @Override
    public BaseListAdapter.BaseViewHolder inflateViewIntoHolder(View view) {
        // Creates the QuestionViewHolder type that getViewHolderFromConvertedView casts back to,
        // so the two must stay in step.
        BaseListAdapter.QuestionViewHolder viewHolder = new BaseListAdapter.QuestionViewHolder();
        viewHolder.titleTextView = (TextView) view.findViewById(R.id.question_list_item_text);
        viewHolder.subTitleTextView = (TextView) view.findViewById(R.id.question_list_item_time);
        viewHolder.imageView = (ImageView) view.findViewById(R.id.question_list_item_imageview);
        if (viewHolder.imageView != null) {
        }
        viewHolder.anwersCountTextView = (TextView) view.findViewById(R.id.question_list_item_answers_count);
        return viewHolder;
    }

    @Override
    public String getNotificationTitle() {
        // A title already set on the base item wins. Otherwise the question's own content is
        // shown.
        return super.getNotificationTitle() != null ? super.getNotificationTitle() : getContent();
    }

    @Override
    public String getNotificationSubTitle() {
        // A subtitle set on the base item wins. Otherwise it is the timeAgo text followed by " by
        // <b>You</b>" for the user's own question, or " by " plus cleanedName for anyone else's.
        return super.getNotificationSubTitle() != null ? super.getNotificationSubTitle() :
                BeepApplication.isMe(getHashedPhone()) ?
                        AppUtilities.timeAgo(getTimestamp()) + " by <b>You</b>" :
                                AppUtilities.timeAgo(getTimestamp()) + " by " + cleanedName();
    }

    private String cleanedName() {
        String name = getUsername();
        // The match ignores case. Example: null, "undefined" or "UNDEFINED" all give "Unknown",
        // while any other name is returned unchanged.
        if (name == null || name.equalsIgnoreCase("undefined")) {
            name = "Unknown";
        }
        return name;
    }

    public Contribution createContribution(String contributionText) {
        Contribution contribution = null;

        // Null or empty text returns null and saves nothing, so callers must check the result.
        if(!TextUtils.isEmpty(contributionText)) {
            contribution = new Contribution();
            contribution.setContent(contributionText);
            contribution.setQuestionId(getQuestionId());
            // Links the reply to this question's local row. If the question has no id yet, this is
            // null.
            contribution.setQuestionModelId(getId());
            contribution.setTimestamp(AppUtilities.currentTime());
            // One fresh unique id serves as both the reference and the contribution id, so the two
            // start out equal.
            contribution.setContributionRef(AppUtilities.getUniqueId());
            contribution.setContributionId(contribution.getContributionRef());
            // The new reply is marked as mine and out, with sent at 0.
            contribution.setMine(1);
            contribution.setOut(1);
            contribution.setSent(0);
            // Uses the current user's hashed phone, the value isMe is checked against.
            contribution.setHashedPhone(UserSettings.getInstance().getHashedPhone());
            contribution.setContentType("text");
            // Saved at once. The returned object is the one handed to QuestionManger.
            QuestionManger.getInstance().saveContribution(contribution);
        }

        return contribution;
    }
}
