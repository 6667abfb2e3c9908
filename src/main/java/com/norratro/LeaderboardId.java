/*
 * Wraps a leaderboard id string. LeaderboardTask rejects an instance whose id is null.
 */
package com.norratro;

/**
 * Names one leaderboard of the game.
 */
public class LeaderboardId {
    private String mId;

    public LeaderboardId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
