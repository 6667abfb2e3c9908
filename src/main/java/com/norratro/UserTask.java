/*
 * Runs one user request on its own thread. Kinds 0 to 2 check their arguments, then post to
 * user.getProfile or user.getFriends through call, which LeaderboardTask also uses. The JSON reply
 * becomes GgeeUser objects, one for a profile or one per entry of a "friends" array, and is handed
 * to the user listener with a result code. Kind 3 skips the token path and fetches image bytes
 * with a GET. Each constructor sets only the fields its kind reads, so the kind passed must match
 * the constructor used.
 */
package com.norratro;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.norratro.config.ConfigManager;
import com.norratro.utils.HttpRequest;

/**
 * Fetches user data from the game API on its own thread and answers the listener from that thread.
 * Kind 0: the token owner's profile; 1: another user's profile; 2: one page of the token owner's
 * friends; 3: one of a user's images (a public URL, no token).
 */
class UserTask extends Thread {
    /**
     * Appended to the https game API host, giving for example
     * <host>game/1.0.0/api/user.getFriends.
     */
    private static final String API_PATH = "game/1.0.0/api/";

    private int mKind;
    private String mToken;
    private String mTarget;
    private int mOffset;
    private int mCount;
    private GgeeUser mUser;
    private String mType;
    private String mSize;
    private String mFormat;
    private GgeeUserOnUserListener mOnUserListener;
    private GgeeUserOnImageListener mOnImageListener;

    UserTask(int kind, String token, GgeeUserOnUserListener listener) {
        mKind = kind;
        mToken = token;
        mOnUserListener = listener;
    }

    UserTask(int kind, String token, String targetUserId, GgeeUserOnUserListener listener) {
        this(kind, token, listener);
        mTarget = targetUserId;
    }

    UserTask(int kind, String token, int offset, int count, GgeeUserOnUserListener listener) {
        this(kind, token, listener);
        mOffset = offset;
        mCount = count;
    }

    UserTask(int kind, GgeeUser user, String type, String size, String format, GgeeUserOnImageListener listener) {
        mKind = kind;
        mUser = user;
        mType = type;
        mSize = size;
        mFormat = format;
        mOnImageListener = listener;
    }

    @Override
    public void run() {
        if (mKind == 3) {
            // Query values are not encoded here, so type, size and format go into the URL exactly
            // as given. format is left out when it is null.
            String url = ConfigManager.getInstance().getHostUrl(2) + API_PATH + "user.getImage?userNo=" + mUser.getUid()
                    + "&type=" + mType + "&size=" + mSize + (mFormat == null ? "" : "&format=" + mFormat);
            HttpRequest request = new HttpRequest(GgeeManager.getInstance().getContext(), url, null, null, "GET");
            int rc = request.execute("BUFFER");
            // Any nonzero return from execute is reported as RESULT_ERROR_NETWORK.
            mOnImageListener.onImage(rc == 0 ? GgeeSdk.RESULT_SUCCESS : GgeeSdk.RESULT_ERROR_NETWORK, mUser, request.getResponseBytes());
            return;
        }
        Object reply = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
        // Kind 1 needs a target user id, and kind 2 needs offset >= 0 and count > 0. For example,
        // offset 20 with count 10 posts "offset=20&count=10". Kind 0 posts an empty body.
        if (mToken != null && (mKind != 1 || mTarget != null) && (mKind != 2 || (mOffset >= 0 && mCount > 0))) {
            reply = call(mKind == 2 ? "user.getFriends" : "user.getProfile", mToken,
                    mKind == 1 ? "userNo=" + mTarget : mKind == 2 ? "offset=" + mOffset + "&count=" + mCount : "");
        }
        GgeeUser[] users = null;
        if (reply instanceof JSONObject) {
            // A reply that has a "friends" array is read as a page of friends; otherwise the reply
            // object itself is the single profile. An empty array gives a zero-length users array
            // with RESULT_SUCCESS.
            JSONArray list = ((JSONObject) reply).optJSONArray("friends");
            if (list == null) {
                users = new GgeeUser[] { toUser((JSONObject) reply) };
            } else {
                users = new GgeeUser[list.length()];
                for (int i = 0; i < users.length; i++) {
                    users[i] = toUser(list.optJSONObject(i));
                }
            }
            reply = GgeeSdk.RESULT_SUCCESS;
        }
        mOnUserListener.onUser((Integer) reply, users);
    }

    /**
     * Copies six profile strings. The null fallback passed to optString makes a missing key null
     * rather than a default string.
     */
    private static GgeeUser toUser(JSONObject json) {
        GgeeUser user = new GgeeUser();
        user.set(json.optString("userNo", null), json.optString("nickname", null), json.optString("birthday", null),
                json.optString("aboutMe", null), json.optString("gender", null), json.optString("bloodType", null));
        return user;
    }

    /**
     * POSTs body to the game API method with the token as Authorization.
     *
     * @return The JSON reply when its stat is "ok"; otherwise the GgeeSdk result code (Integer):
     *         -7 for HTTP 401, -6 for other HTTP or connection failures, -5 when the server refused
     *         the arguments, RESULT_ERROR_UNKNOWN for a reply that is not JSON.
     */
    static Object call(String method, String token, String body) {
        // Always targets the https game API host, for both user and leaderboard methods.
        HttpRequest request = new HttpRequest(GgeeManager.getInstance().getContext(),
                ConfigManager.getInstance().getHostUrl(2) + API_PATH + method, token, body, "POST");
        int rc = request.execute(null);
        // Only HTTP 401 is told apart, as the no-membership code; every other nonzero return
        // counts as a network error.
        if (rc != 0) {
            return rc == 401 ? GgeeSdk.RESULT_ERROR_NO_MEMBERSHIP : GgeeSdk.RESULT_ERROR_NETWORK;
        }
        try {
            JSONObject json = new JSONObject(request.getResponse());
            // A JSON reply whose "stat" is missing or is not "ok" counts as refused arguments.
            return "ok".equals(json.optString("stat")) ? json : GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
        } catch (JSONException e) {
            return GgeeSdk.RESULT_ERROR_UNKNOWN;
        }
    }
}
