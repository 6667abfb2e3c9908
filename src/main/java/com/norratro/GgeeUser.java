package com.norratro;

/**
 * Holds one user's profile. Fields stay null until the package-private set fills them, and set
 * replaces all six at once.
 */
public class GgeeUser {
    private String mUserNumber;
    private String mNickName;
    private String mBirthDay;
    private String mAbout;
    private String mGender;
    private String mBloodType;

    /**
     * The values getImage accepts as imageType. Any other value starts no request.
     */
    public class PictureType {
        public static final int PROFILE   = 0;
        public static final int EMO_DEFAULT   = 1;
        public static final int EMO_JOY   = 2;
        public static final int EMO_SAD   = 3;
        public static final int EMO_ANGER = 4;
        public static final int EMO_SURPRISE = 5;
    }

    /**
     * The values getImage accepts as imageSize. Any other value starts no request.
     */
    public class PictureSize {
        public static final int SMALL        = 0;
        public static final int SMALLLONG    = 1;
        public static final int MEDIUM       = 2;
        public static final int LARGE        = 3;
    }

    /**
     * The values getImage accepts as imageFormat. Any other value leaves the format null but still
     * starts the request.
     */
    public class PictureFormat {
        public static final int JPEG = 0;
        public static final int GIF  = 1;
        public static final int PNG  = 2;
    }

    /**
     * Package-private, so only code in this package creates users; getters return null until set
     * runs.
     */
    GgeeUser() {
    }

    /**
     * Null arguments are stored as null and returned as null by the matching getters.
     */
    void set(String userNumber, String nickname, String birthday, String about, String gender, String bloodtype) {
        mUserNumber = userNumber;
        mNickName = nickname;
        mBirthDay = birthday;
        mAbout = about;
        mGender = gender;
        mBloodType = bloodtype;
    }

    /**
     * Get user data.
     *
     * @param accessToken OAuth authentication token.
     * @param onUserListener Listener to retrieve the user data.
     */
    public static void getOnUser(String accessToken, GgeeUserOnUserListener onUserListener) {
        (new UserTask(0, accessToken, onUserListener)).start();
    }

    /**
     * Get user data.
     *
     * @param accessToken OAuth authentication token.
     * @param targetUserId User ID fetch.
     * @param onUserListener Listener to retrieve the user data.
     */
    public static void getOnUser(String accessToken, String targetUserId, GgeeUserOnUserListener onUserListener) {
        (new UserTask(1, accessToken, targetUserId, onUserListener)).start();
    }

    /**
     * Get friend data.
     *
     * @param accessToken OAuth authentication token.
     * @param offset Offset of the data to retrieve.
     * @param count Number of data to retrieve.
     * @param onUserListener Listener to retrieve the friend data.
     */
    public void getFriendsOnUser(String accessToken, int offset, int count, GgeeUserOnUserListener onUserListener) {
        (new UserTask(2, accessToken, offset, count, onUserListener)).start();
    }

    /**
     * Get user number.
     *
     * @return User number.
     */
    public String getUid() {
        return mUserNumber;
    }

    /**
     * Get user nickname.
     *
     * @return User nickname.
     */
    public String getNickname() {
        return mNickName;
    }

    /**
     * Get user's birth date.
     *
     * @return Birth date.
     */
    public String getBirthday() {
        return mBirthDay;
    }

    /**
     * Get self-introduction.
     *
     * @return Self-introduction.
     */
    public String getAboutMe() {
        return mAbout;
    }

    /**
     * Get user's gender.
     *
     * @return User gender.
     */
    public String getGender() {
        return mGender;
    }

    /**
     * Get user's blood type.
     *
     * @return User's blood type.
     */
    public String getBloodType() {
        return mBloodType;
    }

    /**
     * Get user's image.
     *
     * @param imageType Specify images to get
     * @param imageSize Specify image size to retrieve
     * @param imageFormat Specify image format to retrieve.
     * @param onImageListener Listener to retrieve the user image.
     */
    public void getImage(int imageType, int imageSize, int imageFormat, GgeeUserOnImageListener onImageListener) {
        // All three stay null when their switch finds no matching constant.
        String urlType = null;
        String format = null;
        String size = null;

        switch (imageType) {
        case PictureType.PROFILE:
            urlType = "profile";
            break;
        case PictureType.EMO_DEFAULT:
            urlType = "emoDefault";
            break;
        case PictureType.EMO_JOY:
            urlType = "emoJoy";
            break;
        case PictureType.EMO_SAD:
            urlType = "emoSad";
            break;
        case PictureType.EMO_ANGER:
            urlType = "emoAnger";
            break;
        case PictureType.EMO_SURPRISE:
            urlType = "emoSurprise";
            break;
        }

        switch (imageSize) {
        case PictureSize.SMALL:
            size = "small";
            break;
        case PictureSize.SMALLLONG:
            size = "smalllong";
            break;
        case PictureSize.MEDIUM:
            size = "medium";
            break;
        case PictureSize.LARGE:
            size = "large";
            break;
        }

        switch (imageFormat) {
        case PictureFormat.JPEG:
            format = "jpeg";
            break;
        case PictureFormat.GIF:
            format = "gif";
            break;
        case PictureFormat.PNG:
            format = "png";
            break;
        }
        // An unknown type or size returns quietly without calling onImageListener, so the caller
        // gets no callback at all. A null format does not block the request.
        if ((urlType != null) && (size != null)) {
            (new UserTask(3, this, urlType, size, format, onImageListener)).start();
        }
    }
}
