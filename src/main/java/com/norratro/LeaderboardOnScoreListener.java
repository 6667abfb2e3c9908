package com.norratro;

/**
 * Receives the score that Leaderboard.getOnScore fetched, on the request's thread.
 */
public interface LeaderboardOnScoreListener {
    /**
     * @param result GgeeSdk result code.
     * @param score The user's score; null when not RESULT_SUCCESS or when nothing was stored yet.
     */
    void onScore(int result, LeaderboardScore score);
}
