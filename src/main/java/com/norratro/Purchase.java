package com.norratro;

import java.io.IOException;

/**
 * Settings for one purchase request. GgeeManager reads them through the package-private getters
 * when startPurchaseActivityForResult runs.
 */
public class Purchase {
    /**
     * -1 means no resource. applyBackground checks the resource first, so a set resource id wins
     * over a buffer.
     */
    private int mBgImgResId = GgeeSdk.INVALID_ID;
    private byte[] mBgBuffer;
    private int mBgImgMode;
    private String mAccessToken;
    private PurchaseOnResultListener mListener;
    private String mItemList;
    private String mItemCode;
    private String mIconDir;

    /**
     * Create Purchase intance.
     *
     * @param a accessToken to use.
     */
    public Purchase(String a) {
        mAccessToken = a;
    }

    String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Set list of item codes.
     *
     * @param l list of item codes to purchase.
     */
    public void setItemList(String l) {
        mItemList = l;
    }

    String getItemList() {
        return mItemList;
    }

    /**
     * Set item code.
     *
     * @param c item code to purchase.
     */
    public void setItemCode(String c) {
        // doPurchase uses this only when no item list is set. With neither set, it takes the plain
        // purchase path.
        mItemCode = c;
    }

    String getItemCode() {
        return mItemCode;
    }

    /**
     * Set the directory path that stored to icon image.
     *
     * @param d directory path that stored to icon image.
     */
    public void setIconDir(String d) {
        mIconDir = d;
    }

    String getIconDir() {
        return mIconDir;
    }

    /**
     * Set the resource ID to display the background image to purchase.<br>
     * This may be read from the application package and specify the resource image.
     *
     * @param resId Resource ID of the background image.
     * @param imgMode Display mode setting of the background image.
     */
    public void setBackgroundImageResource(int resId, int imgMode) {
        mBgImgResId = resId;
        // Both background setters share mBgImgMode, so the mode from the last call is used.
        mBgImgMode = imgMode;
    }

    /**
     * Set the background image to display in the purchase in memory.<br>
     *
     * @param bgBuffer Of background image data.
     * @param imgMode Display mode setting of the background image.
     */
    public void setBackgroundImage(byte[] bgBuffer, int imgMode) {
        // The array is kept as given, so caller changes made before the purchase runs are what
        // gets loaded.
        mBgBuffer = bgBuffer;
        mBgImgMode = imgMode;
    }

    byte[] getBackgroundBuffer() {
        return mBgBuffer;
    }

    int getBackgroundResId() {
        return mBgImgResId;
    }

    int getBackgroundMode() {
        return mBgImgMode;
    }

    /**
     * Register the listener that you want to process when the payment is completed.<br>
     *
     * @param listener Listener that you want to process when the payment is completed.
     */
    public void setResultListener(PurchaseOnResultListener listener) {
        // Required before starting a purchase. PurchaseTask calls it without a null check.
        mListener = listener;
    }

    PurchaseOnResultListener getResultListener() {
        return mListener;
    }

    /**
     * Get the data to identify the user who purchased the game item.<br>
     *
     * @return Data for identifying the user who purchased the game item.
     */
    public String getOrderData() {
        return GgeeManager.getInstance().getOrderData();
    }

    /**
     * Tell the achievement of the purchase.
     *
     * @param itemCode Payment ID of the purchase.
     * @return True: payment has been received, false:was not settled
     * @throws IllegalArgumentException Invalid request.
     * @throws IOException Unable to connect to network.
     */
    public boolean queryIsPurchasedPaymentId(String itemCode) throws IllegalArgumentException, IOException {
        // itemCode is passed as the payment id. GgeeManager.isPurchased rethrows every failure,
        // network ones included, as IllegalArgumentException.
        return GgeeManager.getInstance().isPurchased(mAccessToken, itemCode);
    }

    /**
     * Tell the achievement of the purchase.
     *
     * @return True: payment has been received, false:was not settled
     * @throws IllegalArgumentException Invalid request.
     * @throws IOException Unable to connect to network.
     */
    public boolean queryIsPurchasedItemCode() throws IllegalArgumentException, IOException {
        // Uses the code from setItemCode. The result is true only when the first orderQuantity in
        // page 1 of the history is above zero.
        return GgeeManager.getInstance().isPurchasedHistory(mAccessToken, mItemCode);
    }

    /**
     * Tell the payment history.
     *
     * @param transactionITemCode Transaction item code.
     * @param getPage Page number to get.
     * @return XML format result, or null
     * @throws IllegalArgumentException Invalid request.
     * @throws IOException Unable to connect to network.
     */
    public String queryHistoryString(String transactionITemCode, int getPage) throws IllegalArgumentException, IOException {
        // The item code comes from setItemCode, not from a parameter.
        return GgeeManager.getInstance().queryHistory(mAccessToken, mItemCode, transactionITemCode, getPage);
    }
}
