/*
 * Runs one leaderboard call on its own thread. It checks its arguments, posts to
 * leaderboard.storeScore or leaderboard.getScore through UserTask.call, and turns the reply into a
 * result code, plus a score for reads. Kind 0 must be built with the store-listener constructor
 * and kind 1 with the score-listener constructor, because run calls only the listener that belongs
 * to the kind.
 */
package com.norratro;

import org.json.JSONObject;

import android.net.Uri;

/**
 * Stores (kind 0) or reads (kind 1) the token owner's score on one leaderboard through the game
 * API, on its own thread, and answers the listener from that thread.
 */
class LeaderboardTask extends Thread {
    private int mKind;
    private String mToken;
    private LeaderboardId mId;
    private LeaderboardScore mScore;
    private LeaderboardOnStoreListener mOnStoreListener;
    private LeaderboardOnScoreListener mOnScoreListener;

    LeaderboardTask(int kind, String token, LeaderboardId id, LeaderboardScore score, LeaderboardOnStoreListener listener) {
        mKind = kind;
        mToken = token;
        mId = id;
        mScore = score;
        mOnStoreListener = listener;
    }

    LeaderboardTask(int kind, String token, LeaderboardId id, LeaderboardOnScoreListener listener) {
        mKind = kind;
        mToken = token;
        mId = id;
        mOnScoreListener = listener;
    }

    @Override
    public void run() {
        // Starts as the bad-argument code, so a failed check skips the network and reports that
        // code directly.
        Object reply = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
        // A store needs a score; a read (kind 1) does not.
        if (mToken != null && mId != null && mId.getId() != null && (mKind == 1 || mScore != null)) {
            // The id is URL-encoded and the score is appended in decimal, for example
            // leaderboardId=a%20b&score=1500 for id "a b" and score 1500.
            reply = UserTask.call(mKind == 0 ? "leaderboard.storeScore" : "leaderboard.getScore", mToken,
                    "leaderboardId=" + Uri.encode(mId.getId()) + (mKind == 0 ? "&score=" + mScore.getValue() : ""));
        }
        LeaderboardScore score = null;
        // A JSONObject means the server answered with stat "ok"; any other reply is already an
        // Integer result code. A read reply without a "score" field gives success with a null
        // score.
        if (reply instanceof JSONObject) {
            if (((JSONObject) reply).has("score")) {
                score = new LeaderboardScore(((JSONObject) reply).optLong("score"));
            }
            reply = GgeeSdk.RESULT_SUCCESS;
        }
        if (mKind == 0) {
            // On every path reply is now an Integer: either the initial code, the code from call,
            // or RESULT_SUCCESS.
            mOnStoreListener.onStore((Integer) reply);
        } else {
            mOnScoreListener.onScore((Integer) reply, score);
        }
    }
}
