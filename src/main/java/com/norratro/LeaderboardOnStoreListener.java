package com.norratro;

/**
 * Receives the result of Leaderboard.storeOnScore, on the request's thread.
 */
public interface LeaderboardOnStoreListener {
    /**
     * @param result GgeeSdk result code.
     */
    void onStore(int result);
}
