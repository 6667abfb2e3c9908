package com.norratro;

/**
 * Every call starts a new LeaderboardTask thread using the token passed to the constructor.
 */
public class Leaderboard {
    private String mAccessToken;

    /**
     * Create Leaderboard intance.
     *
     * @param accessToken the access token to use.
     */
    public Leaderboard(String accessToken) {
        // Stored unchecked and never replaced afterwards.
        mAccessToken = accessToken;
    }

    /**
     * Add the record.
     *
     * @param id leaderboard id to set score.
     * @param score the score to set.
     * @param onStoreListener Listener to record the store processing results.
     */
    public void storeOnScore(LeaderboardId id, LeaderboardScore score, LeaderboardOnStoreListener onStoreListener) {
        (new LeaderboardTask(0, mAccessToken, id, score, onStoreListener)).start();
    }

    /**
     * Get the record.
     *
     * @param id leaderboard id to get score.
     * @param onScoreListener Listener to store the record.
     */
    public void getOnScore(LeaderboardId id, LeaderboardOnScoreListener onScoreListener) {
        (new LeaderboardTask(1, mAccessToken, id, onScoreListener)).start();
    }
}
