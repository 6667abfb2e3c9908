/*
 * Holds one long score value. It is sent as the score parameter when storing and is filled from
 * the reply's "score" field when reading.
 */
package com.norratro;

/**
 * One score on a leaderboard.
 */
public class LeaderboardScore {
    private long mValue;

    public LeaderboardScore(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }
}
