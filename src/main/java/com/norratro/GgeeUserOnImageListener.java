package com.norratro;

/**
 * Receives the image that GgeeUser.getImage fetched, on the request's thread.
 */
public interface GgeeUserOnImageListener {
    /**
     * @param result GgeeSdk result code.
     * @param user The user whose image was asked for.
     * @param image The image bytes; null unless result is RESULT_SUCCESS.
     */
    void onImage(int result, GgeeUser user, byte[] image);
}
