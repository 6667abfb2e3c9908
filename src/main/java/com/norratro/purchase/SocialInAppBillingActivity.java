/*
 * Activity that PurchaseMain's direct in-app billing flow names as its target. It reads coinId,
 * paymentId, settlementType and appId from the launching Intent, begins the purchase by binding
 * the billing service, and builds the developer payload string. The three overrides supply these
 * flow-specific parts to InAppBillingActivity.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.Logger;

public class SocialInAppBillingActivity extends InAppBillingActivity {

    private String settlementType;
    private String appId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("onCreate()");

        super.onCreate(savedInstanceState);

        // Replaces the layout with a frameless wait screen, looked up by name through GgeeSdk.
        setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait_no_frame"));
    }
    
    @Override
    protected boolean parseIntent(Intent intent) {
        
        // -1 is the default when the extra is missing, so a missing coinId and an explicit -1 are
        // both rejected. Checks stop at the first failure, leaving later fields unset.
        int coinId = intent.getIntExtra("coinId", -1);
        Logger.debug("extractData() coinId:" + coinId);
        if(-1 == coinId) {
            return false; 
        } else {
            setCoinId(coinId);
        }

        String paymentId = intent.getStringExtra("paymentId");
        Logger.debug("extractData() paymentId:" + paymentId);
        if( (null == paymentId) || (0 == paymentId.length()) ) {
            return false; 
        } else {
            setPaymentId(paymentId);
        }
        
        String settlementType = intent.getStringExtra("settlementType");
        Logger.debug("extractData() settlementType:" + settlementType);
        if( (null == settlementType) || (0 == settlementType.length()) ) {
            return false; 
        } else {
            this.settlementType = settlementType;
        }

        String appId = intent.getStringExtra("appId");
        
        // パラメータが想定外の場合
        if( (null == appId) || (0 == appId.length()) ) {
            return false;
        } else {
            this.appId = appId;
        }

        return true;
    }

    @Override
    protected void runPurchase() {
        Logger.debug("runPurchase()");

        // 決済サービスに接続します。
        bindBillingService();
    }

    /**
     * developerPayloadに設定する文字列を生成する。<br>
     * @return ","で区切った文字列。<br>
     */
    @Override
    protected String buildDeveloperPayload() {
        // Six comma-separated fields: with settlementType "S", paymentId "P1" and appId "A", the
        // payload is "null,null,S,P1,A,true". A comma inside any value would shift the field
        // count.
        StringBuffer developerPayload = new StringBuffer();
        developerPayload.append("null");
        developerPayload.append(",");                       // 区切り文字
        developerPayload.append("null");
        developerPayload.append(",");                       // 区切り文字
        developerPayload.append(settlementType);            // settlementType
        developerPayload.append(",");                       // 区切り文字
        developerPayload.append(getPaymentId());            // paymentId
        developerPayload.append(",");                       // 区切り文字
        developerPayload.append(appId);                     // appId
        developerPayload.append(",");                       // 区切り文字
        developerPayload.append("true");

        return developerPayload.toString();
    }
}
