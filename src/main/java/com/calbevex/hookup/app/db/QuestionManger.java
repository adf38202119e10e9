/*
 * Stores questions and their contributions in the local database and serves the lists the app
 * shows. One shared instance holds a question DAO and a contribution DAO from a single DaoSession,
 * created by init or lazily by getInstance. Contributions link to questions by the question id
 * string, which getContributions, getTotalAnswers and the unsent queries filter on. Rows created
 * locally are flagged mine and outgoing with sent 0, and a row stays in the unsent lists until its
 * Sent field is stored as nonzero.
 */
package com.calbevex.hookup.app.db;

import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.models.Contribution;
import com.calbevex.hookup.models.ContributionDao;
import com.calbevex.hookup.models.DaoSession;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.models.QuestionDao;
import com.calbevex.hookup.util.AppUtilities;

import java.util.List;

public class QuestionManger {

    public static final String QUESTION_TYPE_TEXT = "text";
    public static final String CONTRIBUTION_TYPE_TEXT = "text";

    private static QuestionManger instance;
    private final QuestionDao questionsDao;
    private final ContributionDao contributionsDao;

    private QuestionManger(DaoSession daoSession){
        questionsDao = daoSession.getQuestionDao();
        contributionsDao = daoSession.getContributionDao();
    }

    public static void init(DaoSession daoSession){
        if (instance == null){
            instance = new QuestionManger(daoSession);
        }
    }

    public static QuestionManger getInstance() {

        if (instance == null){
            init(DatabaseManager.getInstance().daoSession);
        }

        return instance;
    }

    /**
     * Empties both tables, contributions first.
     */
    public void reset() {
        contributionsDao.deleteAll();
        questionsDao.deleteAll();
    }

    public List<Question> getQuestions(){

        // Hides flagged and deleted questions, treating a null count or flag the same as 0, and
        // lists the newest first. Each whereOr group is one OR clause, ANDed with the other.
        return questionsDao.queryBuilder()
                .whereOr(QuestionDao.Properties.Flags_count.isNull(), QuestionDao.Properties.Flags_count.eq(0))
                .whereOr(QuestionDao.Properties.Deleted.isNull(), QuestionDao.Properties.Deleted.eq(0))
                .orderDesc(QuestionDao.Properties.Timestamp).list();
    }

    public Question findByRef(String questionRef){

        List<Question> questions = questionsDao.queryBuilder()
                .where(QuestionDao.Properties.QuestionRef.eq(questionRef))
                .limit(1).list();

        return questions.size() > 0 ? questions.get(0) : null;

    }

    public void updateQuestion(Question question) {

        // A null question is ignored instead of reaching the DAO.
        if (question != null) {
            questionsDao.update(question);
        }

    }

    public Question findByQuestionId(String questionId) {

        List<Question> questions = questionsDao.queryBuilder()
                .where(QuestionDao.Properties.QuestionId.eq(questionId))
                .limit(1).list();
        return questions.size() > 0 ? questions.get(0) : null;

    }

    public void saveQuestion(Question question) {

        questionsDao.insert(question);
    }

    public void updateContribution(Contribution contribution) {
        contributionsDao.update(contribution);
    }

    public void saveContribution(Contribution contribution) {

        // A contribution without a question id is dropped without error, since every contribution
        // lookup by question filters on that id.
        if (contribution.getQuestionId() != null) {
            contributionsDao.insert(contribution);
        }

    }

    public Contribution findContributionByRef(String ref) {

        List<Contribution> contributions = contributionsDao.queryBuilder()
                .where(ContributionDao.Properties.ContributionRef.eq(ref))
                .limit(1).list();

        return contributions.size() > 0 ? contributions.get(0) : null;
    }

    /**
     * Matches the database row id; the String overload below matches the ContributionId field
     * instead, so the argument type picks the column.
     */
    public Contribution findContributionById(Long id) {

        List<Contribution> contributions = contributionsDao.queryBuilder()
                .where(ContributionDao.Properties.Id.eq(id))
                .limit(1).list();

        return contributions.size() > 0 ? contributions.get(0) : null;

    }

    public Contribution findContributionById(String id) {

        List<Contribution> contributions = contributionsDao.queryBuilder()
                .where(ContributionDao.Properties.ContributionId.eq(id))
                .limit(1).list();

        return contributions.size() > 0 ? contributions.get(0) : null;

    }

    /**
     * Builds and inserts a text question owned by the current user, marked mine, outgoing and
     * unsent. Its ref is the MD5 of the text, so two questions with the same wording share a ref,
     * and findByRef returns only one of them.
     */
    public Question createQuestion(String questionText) {

        Question question = new Question();

        question.setContentType(QuestionManger.QUESTION_TYPE_TEXT);
        question.setContent(questionText);
        question.setTimestamp(AppUtilities.currentTime());
        question.setSent(0);
        question.setOut(1);
        question.setDeleted(0);
        question.setHashedPhone(UserSettings.getInstance().getHashedPhone());
        question.setMine(1);
        question.setUserImageFile(UserSettings.getInstance().getProfilePicture());
        question.setQuestionRef(AppUtilities.md5(questionText));

        saveQuestion(question);
        return question;
    }

    public List<Question> getRecentQuestions() {

        return getQuestions();
    }

    public List<Question> getPopularQuestions() {

        // Uses the same filters as getQuestions but orders by the stored TotalAnswers field,
        // highest first. That field is not recomputed here, so it can differ from the count
        // getTotalAnswers returns.
        return questionsDao.queryBuilder()
                .whereOr(QuestionDao.Properties.Flags_count.isNull(), QuestionDao.Properties.Flags_count.eq(0))
                .whereOr(QuestionDao.Properties.Deleted.isNull(), QuestionDao.Properties.Deleted.eq(0))
                .orderDesc(QuestionDao.Properties.TotalAnswers).list();

    }

    public List<Question> getMyQuestions() {

        // Includes a question if it is mine, favorited, or posted under the current user's hashed
        // phone. These three tests form one OR clause, ANDed with the flag and deleted filters.
        return questionsDao.queryBuilder()
                .whereOr(
                        QuestionDao.Properties.Mine.eq(1),
                        QuestionDao.Properties.Favorited.eq(1),
                        QuestionDao.Properties.HashedPhone.eq(UserSettings.getInstance().getHashedPhone()))
                .whereOr(QuestionDao.Properties.Flags_count.isNull(), QuestionDao.Properties.Flags_count.eq(0))
                .whereOr(QuestionDao.Properties.Deleted.isNull(), QuestionDao.Properties.Deleted.eq(0))
                .orderDesc(QuestionDao.Properties.Timestamp).list();
    }

    public List<Contribution> getContributions(String questionId) {

        List<Contribution> contributions = null;

        // A null question id returns null rather than an empty list.
        if (questionId == null){
            return contributions;
        }

        // Oldest contribution first, so answers read in the order they were made.
        contributions = contributionsDao.queryBuilder().where(ContributionDao.Properties.QuestionId.eq(questionId)).orderAsc(ContributionDao.Properties.Timestamp).list();
        return contributions;

    }

    public Question findById(Long id) {

        List<Question> questions = questionsDao.queryBuilder()
                .where(QuestionDao.Properties.Id.eq(id))
                .limit(1).list();
        return questions.size() > 0 ? questions.get(0) : null;

    }

    public Long getTotalAnswers(String questionId){

        // Counts every contribution for the question, whatever its out or sent state.
        return contributionsDao.queryBuilder().where(ContributionDao.Properties.QuestionId.eq(questionId)).count();
    }

    public List<Question> getUnsentQuestions() {

        // Outgoing questions whose sent flag is null or 0, oldest first so they come out in
        // creation order.
        return questionsDao.queryBuilder()
                .where(QuestionDao.Properties.Out.eq(1))
                .whereOr(QuestionDao.Properties.Sent.isNull(), QuestionDao.Properties.Sent.eq(0))
                .orderAsc(QuestionDao.Properties.Timestamp).list();

    }

    public List<Contribution> getUnsentContributions(String questionId) {
        return contributionsDao.queryBuilder()
                .where(ContributionDao.Properties.QuestionId.eq(questionId))
                .where(ContributionDao.Properties.Out.eq(1))
                .whereOr(ContributionDao.Properties.Sent.isNull(), ContributionDao.Properties.Sent.eq(0))
                .list();
    }

    /**
     * Same test as the overload above, but across all questions.
     */
    public List<Contribution> getUnsentContributions() {
        return contributionsDao.queryBuilder()
                .where(ContributionDao.Properties.Out.eq(1))
                .whereOr(ContributionDao.Properties.Sent.isNull(), ContributionDao.Properties.Sent.eq(0))
                .list();
    }

    public Question getLastQuestion() {

        // Newest by timestamp with no deleted or flag filter, so a hidden question can be
        // returned; null when the table is empty.
        List<Question> questions = questionsDao.queryBuilder().orderDesc(QuestionDao.Properties.Timestamp).limit(1).list();
        return questions.size() > 0 ? questions.get(0) : null;

    }
}
