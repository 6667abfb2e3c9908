/*
 * Acts as the single shared back end behind GgeeSdk and Purchase. It holds the context, activity
 * and service id, resolves configuration through SdkUtils, and forwards purchase, history and
 * background-image work to one PurchaseMain. init must run first, then setCurrentActivity, which
 * creates the PurchaseMain that startPurchase, isPurchased, queryHistory and the background
 * loaders dereference. startPurchase stores the Purchase and request code in shared fields. A
 * PurchaseTask then binds ForegroundService, runs the purchase, reports to the Purchase's listener
 * and unbinds. onActivityResult routes a result back to PurchaseMain only when its request code
 * matches the stored one.
 */
package com.norratro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Xml;

import com.norratro.core.AppConfig;
import com.norratro.core.ClientInfo;
import com.norratro.purchase.PurchaseMain;
import com.norratro.purchase.google.BillingSecurity;
import com.norratro.utils.SdkUtils;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.ForegroundService;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.HttpConnection;
import com.norratro.utils.support.ResourceExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

class GgeeManager {
    /**
     * Created eagerly at class load, so getInstance never returns null. Every caller, including
     * PurchaseTask through getInstance(), shares this one object's fields.
     */
    private static GgeeManager instance = new GgeeManager();
    /**
     * Set by init and replaced by setCurrentActivity. Used for resources, the package name,
     * SdkUtils lookups and the HTTP connection.
     */
    private Context mContext;
    private Activity mActivity;
    private int mServiceId;
    /**
     * Null until the first setCurrentActivity call, so every method that uses it fails before
     * then.
     */
    private PurchaseMain mPurchaseMain;
    /**
     * Written by startPurchase and read later by PurchaseTask. A second startPurchase before the
     * first task finishes overwrites it.
     */
    private Purchase mPurchase;
    /**
     * Set by startPurchase and compared in onActivityResult to recognise the purchase result.
     */
    private int mRequestCode;
    /**
     * Its callbacks are empty: PurchaseTask binds and unbinds with it only to hold
     * ForegroundService bound for the length of a purchase.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    static GgeeManager getInstance() {
        return instance;
    }

    private GgeeManager() {
    }

    public Context getContext() {
        Logger.debug("Context");
        return mContext;
    }

    public Activity getActivity() {
        Logger.debug("getActivity");
        return mActivity;
    }

    public void init(Context context, int serviceId) {
        mContext = context;
        mServiceId = serviceId;
    }

    public int getServiceId() {
        return mServiceId;
    }

    public String getApplicationId() {
        return SdkUtils.getApplicationId(mContext, mServiceId);
    }

    /**
     * Defaults to the staging id. A null or empty server type gives production, and any non-empty
     * value, "staging" or otherwise, keeps staging. For example, "" gives SERVER_ID_AP and "live"
     * gives SERVER_ID_SB.
     */
    public int getServerId() {
        int s = GgeeSdk.SERVER_ID_SB;
        String serverType = SdkUtils.getServerType(mContext, mServiceId);
        if (serverType == null || serverType.length() == 0) {
            s = GgeeSdk.SERVER_ID_AP;
        } else if (serverType.equals("staging")) {
            s = GgeeSdk.SERVER_ID_SB;
        }
        return s;
    }

    /**
     * Splits a dotted name into type and entry. For "R.drawable.icon" firstDot is 1 and lastDot is
     * 10, so the type is "drawable" and the name is "icon". With no dot it logs and returns 0, the
     * same value getIdentifier returns when nothing matches.
     */
    public int getResourceId(String name) {
        int firstDot = name.indexOf(".");
        int lastDot = name.lastIndexOf(".");
        if ((firstDot == -1) || (lastDot == -1)) {
            Logger.error("Get ResourceId Fail");
            return 0;
        }
        String resName = name.substring(lastDot + 1, name.length());
        String resType = name.substring(firstDot + 1, lastDot);
        int resIdx = mContext.getResources().getIdentifier(resName,
                resType, mContext.getPackageName());
        Logger.debug("ResName: " + resName + " ResType: " + resType +
                " ResIdx: " + resIdx);
        return resIdx;
    }

    public void setCurrentActivity(Activity context) {
        Logger.debug("setActivity");
        mContext = context;
        mActivity = context;

        if (null == mPurchaseMain) {
            // Created only once with two null extra arguments; later calls reuse the same object
            // and just hand it the new activity.
            mPurchaseMain = new PurchaseMain(mContext, mActivity, null, null);
        } else {
            mPurchaseMain.setActivity(context);
        }

        // Any orientation other than portrait, including undefined, is passed on as "landscape".
        int screenOrientation =
                mContext.getResources().getConfiguration().orientation;
        PurchaseMain.setOrientation((screenOrientation ==
                Configuration.ORIENTATION_PORTRAIT) ?
                        "portrait" : "landscape");
    }

    /**
     * Returns true only when requestCode equals the code stored by the latest startPurchase and a
     * PurchaseMain exists; otherwise the caller must handle the result itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("extActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

        boolean recognition = false;

        //-- purchase result
        if (requestCode == mRequestCode && mPurchaseMain != null) {
            recognition = true;
            mPurchaseMain.onActivityResult(mRequestCode, resultCode, data);
        }

        return recognition;
    }

    /**
     * Requires setCurrentActivity to have run, since mPurchaseMain is dereferenced here. The
     * purchase and request code must be stored before the task starts, because the task reads them
     * from these fields rather than taking arguments.
     */
    public void startPurchase(Purchase purchase, int requestCode) {
        Logger.debug("startPurchaseActivityForResult:" + purchase + " requestCode:" + requestCode);

        //-- Store the values used by the asynchronous processing
        applyBackground(purchase);
        mPurchase = purchase;
        mRequestCode = requestCode;
        mPurchaseMain.setRequestCode(mRequestCode);

        //-- Perform the purchase
        (new PurchaseTask()).execute(new Void[0]);
    }

    public void initNotification() {
        String licenseKey = null;

        //-- Get the license key
        licenseKey = SdkUtils.getLicenseKey(mContext, mServiceId);

        //-- Set the license key
        if (licenseKey != null && licenseKey.length() > 0) {
            BillingSecurity.setPublicKey(licenseKey);
        }
    }

    /**
     * Maps the loadUserInfo code. Success returns isLoggedIn, and codes not listed return false.
     * Every failure raised inside the try leaves as IllegalArgumentException.
     */
    public boolean isPurchased(String accessToken, String paymentId) {
        Logger.debug("purchaseIsPurchased " + paymentId);

        boolean ret = false;

        try {
            int result = mPurchaseMain.loadUserInfo(accessToken, paymentId);
            switch (result) {
            case GgeeSdk.RESULT_SUCCESS:
                ret = mPurchaseMain.isLoggedIn();
                break;
            case GgeeSdk.RESULT_ERROR_BAD_ARGUMENT:
            case GgeeSdk.RESULT_ERROR_NO_MEMBERSHIP:
            case GgeeSdk.RESULT_ERROR_SYSTEM:
                throw new IllegalArgumentException();
            case GgeeSdk.RESULT_ERROR_NETWORK:
                throw new IOException();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }

        return ret;
    }

    public String getOrderData() {
        Logger.debug("purchasedGetOrderDate");
        return mPurchaseMain.getUserId();
    }

    /**
     * Same mapping as isPurchased: success returns PurchaseMain's response body, codes not listed
     * return null, and any failure leaves as IllegalArgumentException.
     */
    public String queryHistory(String accessToken, String itemCode, String transactionItemCode, int getPage) {
        Logger.debug("purchaseGetHistory " +
                itemCode + " " + transactionItemCode + " " + getPage);

        String result = null;
        try {
            int ret = mPurchaseMain.requestWebApi(accessToken, itemCode, transactionItemCode, getPage);
            switch (ret) {
            case GgeeSdk.RESULT_SUCCESS:
                result = mPurchaseMain.getResponseBody();
                break;
            case GgeeSdk.RESULT_ERROR_BAD_ARGUMENT:
            case GgeeSdk.RESULT_ERROR_NO_MEMBERSHIP:
            case GgeeSdk.RESULT_ERROR_SYSTEM:
                throw new IllegalArgumentException();
            case GgeeSdk.RESULT_ERROR_NETWORK:
                throw new IOException();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }

        return result;
    }

    /**
     * Asks for page 1 of the item's history and reads the first orderQuantity element. For
     * <orderQuantity>3</orderQuantity> it returns true; for 0 or a missing element (str stays "0")
     * it returns false. An IllegalArgumentException from queryHistory is not caught here.
     */
    public boolean isPurchasedHistory(String accessToken, String itemCode) {
        Logger.debug("purchaseIsPurchasedHistory " + itemCode);

        boolean ret = false;
        String str = "0";

        String response = queryHistory(accessToken, itemCode, null, 1);
        Logger.debug("ret:" + response);

        //-- Parse response
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(response));
            while (true) {
                try {
                    xpp.next();
                } catch (Exception e) {
                    break;
                }

                int eventType = xpp.getEventType();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                }
                // Only the first orderQuantity is read; nextText returns its text content.
                if (eventType == XmlPullParser.START_TAG && "orderQuantity".equals(xpp.getName())) {

                    str = xpp.nextText();
                    break;
                }
            }
        } catch (Exception e) {
            // A null str makes parseInt throw below, so any parse failure returns false.
            str = null;
        }

        //-- I take a purchase history
        try {
            // A non-numeric value such as "abc" throws here and also yields false.
            int quantity = Integer.parseInt(str);
            if (quantity > 0) {
                Logger.debug("return true");
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        }
            return ret;
    }

    private int runPurchase(String accessToken, String iconDir) {
        //-- Not executed on the UI thread
        return mPurchaseMain.startPurchase(accessToken, iconDir);
    }

    private int runPurchaseWithItemList(String accessToken, String itemList, String iconDir) {
        //-- Not executed on the UI thread
        return mPurchaseMain.startPurchaseSetItemList(accessToken, itemList, iconDir);
    }

    private int runPurchaseWithItemCode(String accessToken, String itemCode, String iconDir) {
        //--- Not executed on the UI thread
        return mPurchaseMain.startPurchaseSetItemCode(accessToken, itemCode, iconDir);
    }

    private void applyBackground(Purchase purchase) {
        // INVALID_ID, the default, means no resource. A resource id takes precedence over a
        // buffer.
        if (purchase.getBackgroundResId() != GgeeSdk.INVALID_ID ) {
            getInstance().loadBackgroundResource(purchase.getBackgroundResId(), purchase.getBackgroundMode());
        } else if (purchase.getBackgroundBuffer() != null ) {
            getInstance().loadBackgroundBuffer(purchase.getBackgroundBuffer(), purchase.getBackgroundMode());
        }
    }

    /**
     * Reads the whole raw resource into memory in 4096-byte chunks, then hands it to
     * loadBackgroundBuffer. Returns -1 if reading fails, otherwise PurchaseMain's result.
     * openRawResource sits outside the try, so an unknown id throws Resources.NotFoundException to
     * the caller.
     */
    private int loadBackgroundResource(int resId, int mode)
    {
             int result = -1;
             InputStream in = mContext.getResources().openRawResource(resId);
             byte[] inputByte;
             try {
                     // Read to the end: available() need not be the whole size.
                     ByteArrayOutputStream out = new ByteArrayOutputStream();
                     inputByte = new byte[4096];
                     for (int n; (n = in.read(inputByte)) != -1; ) {
                             out.write(inputByte, 0, n);
                     }
                     inputByte = out.toByteArray();
                     if (inputByte != null) {
                             result = loadBackgroundBuffer(inputByte, mode);
                     }
             } catch (IOException e) {
                     Logger.error("Exception :: " + e.toString());
             } finally {
                     // Closed in finally so the stream is released on both the success and
                     // IOException paths; a close failure is ignored.
                     try {
                             in.close();
                     } catch (IOException e) {
                     }
             }
             return result;
    }

    private int loadBackgroundBuffer(byte[] iconbuffer, int mode)
    {
        // Passes the whole array as the image; callers only reach this with a non-null buffer.
        return mPurchaseMain.setBackgroundImage(iconbuffer, iconbuffer.length, mode);
    }

    private String getPurchaseData() {
        return mPurchaseMain.getPaymentId();
    }

    private String getPurchaseSignature() {
        return mPurchaseMain.getItemCode();
    }

    /**
     * Fetches the user number from the user id API. Returns "" for a non-2xx status, a stat other
     * than "ok", an empty userNo, or any exception. Network.getAccessToken treats "" as not logged
     * in.
     */
    String getUserNumber() {
        String s = "";
        try {
            String userIdApiUrl = ClientInfo.getUserIdApiUrl();
            String userIdApiVersion = ClientInfo.getUserIdApiVersion();

            ResourceExtractor.extract(userIdApiVersion,
                    AppConfig.getInstance().getConfigName());

            //--- Connect
            HttpConnection connection =
                    new HttpConnection(0);
            connection.setOption(-1);
            connection.setContext(mContext);
            connection.open(userIdApiUrl, 0, 2, 0);
            connection.connect();

            //--- Check the response code
            int code = connection.getResponseCode();
            // Integer division gives the status class: 200 and 204 give 2, 302 gives 3 and 404
            // gives 4. Only class 2 is parsed.
            int code_kind = code / 100;
            if (code_kind != 2) {
                Logger.error("getUserId HTTP request error");
                s = "";
            } else {
                String json = new String(connection.getResponseBody(), "UTF-8");
                Logger.info("jsondata:" + json);

                JSONObject jsonObject = null;
                jsonObject = new JSONObject(json);

                // Obtain character strings only
                String stat = null;
                // getString throws JSONException when a key is absent, and the outer catch turns
                // that into "".
                stat = jsonObject.getString("stat");
                s = jsonObject.getString("userNo");

                Logger.info("stat:" + stat);
                Logger.info("userNo:" + s);

                if (!stat.equals("ok")) {
                    Logger.info("stat error");
                    s = "";
                } else {
                    if (s.length() == 0) {
                        Logger.debug("userNo error");
                        s = "";
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("getUserId e:" + e.toString());
            s = "";
        }
        return s;
    }

    /**
     * onPreExecute binds ForegroundService, doInBackground runs the purchase and onPostExecute
     * delivers the result and unbinds. It reads mPurchase from the outer instance, not a copy.
     */
    class PurchaseTask extends AsyncTaskBase {
        /** The context that bound the service; it unbinds it too. */
        private Context boundContext;
        @Override
        protected Object doInBackground(Object[] vararg) {
            return doPurchase((Void[])vararg);
        }

        @Override
        protected void onPostExecute(Object result) {
            // doPurchase always returns a boxed int, so this cast and unboxing never see null.
            onPurchaseResult((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            try {
                Intent intent = new Intent("com.norratro.FOREGROUND");
                intent.setClass(GgeeManager.this.getContext(), ForegroundService.class);
                intent.putExtra("title", GgeeSdk.getInstance().getApplicationName());
                intent.putExtra("appid", GgeeManager.this.getApplicationId());
                intent.putExtra("class_name", GgeeActivity.class.getName());
                boundContext = GgeeManager.this.getContext();
                boundContext.bindService(intent, GgeeManager.this.mServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                // A bind failure is only logged; the purchase still runs and the later unbind
                // failure is caught too.
                Logger.exception("bind error", e);
            }
        }

        /**
         * Picks the path in fixed order: an item list wins, then an item code, else the plain
         * purchase. With both list and code set, only the list is used. The returned code goes
         * unchanged to onPurchaseResult.
         */
        protected Integer doPurchase(Void... vararg) {
            Logger.debug("PurchaseAsyncTask start");

            Integer result;
            GgeeManager.this.applyBackground(mPurchase);
            if (mPurchase.getItemList() != null) {
                result = GgeeManager.getInstance().runPurchaseWithItemList(
                        mPurchase.getAccessToken() , mPurchase.getItemList(), mPurchase.getIconDir());
            } else if (mPurchase.getItemCode() != null) {
                result = GgeeManager.getInstance().runPurchaseWithItemCode(mPurchase.getAccessToken(), mPurchase.getItemCode(), mPurchase.getIconDir());
            } else {
                result = GgeeManager.getInstance().runPurchase(mPurchase.getAccessToken(), mPurchase.getIconDir());
            }
            return result;
        }

        protected void onPurchaseResult(Integer result) {
                Logger.debug("onResult:" + result + " result:" + getPurchaseSignature() + " " + getPurchaseData());
                // The listener receives the item code as its signature argument and the payment id
                // as its data argument. The service is unbound even if the listener throws.
                try {
                    mPurchase.getResultListener().onResult(mPurchase, result, getPurchaseSignature(), getPurchaseData());
                } finally {
                    try {
                        boundContext.unbindService(GgeeManager.this.mServiceConnection);
                    } catch (Exception e) {
                        Logger.exception("unbind error", e);
                    }
                }
        }
    }
}
