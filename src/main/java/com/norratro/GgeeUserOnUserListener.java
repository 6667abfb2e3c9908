package com.norratro;

/**
 * Receives the users that GgeeUser.getOnUser / getFriendsOnUser fetched, on the request's thread.
 */
public interface GgeeUserOnUserListener {
    /**
     * @param result GgeeSdk result code.
     * @param users The users fetched; null unless result is RESULT_SUCCESS.
     */
    void onUser(int result, GgeeUser[] users);
}
