/*
 * Stores recommendation records and lists them for a given user's hashed phone. One shared
 * instance, built by init or lazily by getInstance from DatabaseManager's session, wraps the
 * recommendation DAO. Records are found by message id or grouped by the phone hashes they carry.
 */
package com.calbevex.hookup.app.db;

import com.calbevex.hookup.models.DaoSession;
import com.calbevex.hookup.models.Recommendation;
import com.calbevex.hookup.models.RecommendationDao;

import java.util.List;

public class RecommendationManager {

    private static RecommendationManager instance;
    private final RecommendationDao recommendationDao;

    public static RecommendationManager getInstance() {

        if (instance == null)
            init(DatabaseManager.getInstance().daoSession);

        return instance;
    }

    /**
     * Later calls keep the DAO from the first session.
     */
    public static void init(DaoSession daoSession) {
        if (instance == null)
            instance = new RecommendationManager(daoSession);
    }

    private RecommendationManager(DaoSession daoSession) {
        this.recommendationDao = daoSession.getRecommendationDao();
    }


    public void saveRecommendation(Recommendation recommendation) {
        recommendationDao.insert(recommendation);
    }

    public Recommendation getRecommendationByMessageId(String messageId) {

        // Only the first row with this message id is returned; null when none match.
        List<Recommendation> recommendations = recommendationDao.queryBuilder()
                .where(RecommendationDao.Properties.MessageId.eq(messageId))
                .limit(1).list();

        return recommendations.size() > 0 ? recommendations.get(0) : null;
    }

    public void updateRecommendation(Recommendation recommendation) {
        recommendationDao.update(recommendation);
    }

    public List<Recommendation> getRecommendationsSent(Long hashedPhone) {

        List<Recommendation> recommendations = null;

        // A null hash returns null, not an empty list.
        if (hashedPhone == null)
            return recommendations;

        // A record counts as sent when the user is its common contact; newest first.
        recommendations = recommendationDao.queryBuilder()
                .where(RecommendationDao.Properties.CommonContactHashedPhone.eq(hashedPhone))
                .orderDesc(RecommendationDao.Properties.Timestamp).list();

        return recommendations;
    }

    public List<Recommendation> getRecommendationsReceived(Long hashedPhone) {


        List<Recommendation> recommendations = null;

        if (hashedPhone == null)
            return recommendations;

        // A record counts as received when the user is either the recipient or the person being
        // recommended; newest first.
        recommendations = recommendationDao.queryBuilder()
                .whereOr(
                        RecommendationDao.Properties.ToHashedPhone.eq(hashedPhone),
                        RecommendationDao.Properties.RecommendedHashedPhone.eq(hashedPhone))
                .orderDesc(RecommendationDao.Properties.Timestamp).list();

        return recommendations;
    }
}
