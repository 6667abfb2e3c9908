/*
 * Holds three production ServerConfig variants, for JP, AM and KR, each returning fixed ports,
 * hosts, mail and a payment error page. All share the ports, the AP host, the payment error page
 * and the PF host; AM and KR each have their own game AP, secondary AP, store, jacket and API
 * hosts, and only JP names an avatar package. Within each variant the game AP and secondary AP
 * hosts are equal.
 */
package com.norratro.store.config;

import com.norratro.store.ServerConfig;

/**
 * 本番サーバ設定一覧
 */
public class ServerConfigs {

    /**
     * JP 本番サーバ設定
     */
    public static class ProductionServerConfig implements ServerConfig {
        /**
         * Returns 80 whatever the service id, as every variant in both server config files does.
         */
        @Override
        public int getHttpPort(int serviceId) {
            return 80;
        }

        @Override
        public int getHttpsPort(int serviceId) {
            return 443;
        }


        /**
         * Same AP host in all three production variants, and the same as every sandbox game AP
         * host.
         */
        @Override
        public String getApHost() {
            return "ap.beta.example";
        }

        @Override
        public String getGameApHost() {
            return "ap.beta.example";
        }

        @Override
        public String getSecondaryApHost() {
            return "ap.beta.example";
        }

        @Override
        public String getStoreHost() {
            return "store.beta.example";
        }

        @Override
        public String getJacketHost() {
            return "jacket.alpha.example";
        }

        /**
         * Separate from the jacket host here, while the sandbox variants use one host for both.
         */
        @Override
        public String getApiHost() {
            return "api.alpha.example";
        }

        @Override
        public String getSupportMail() {
            return "support@beta.example";
        }

        @Override
        public String getPaymentErrorUrl() {
            return "http://alpha.example/google-iab/1/paymenterror.html";
        }

        @Override
        public String getPfHost() {
            return "pf.alpha.example";
        }

        /**
         * Only JP returns a package name; the AM and KR variants return an empty string.
         */
        @Override
        public String getAvatarPackageName() {
            return "com.norratro.avatar";
        }
    }

    /**
     * AM 本番サーバ設定
     */
    public static class ProductionAmServerConfig implements ServerConfig {
        @Override
        public int getHttpPort(int serviceId) {
            return 80;
        }

        @Override
        public int getHttpsPort(int serviceId) {
            return 443;
        }

        @Override
        public String getApHost() {
            return "ap.beta.example";
        }

        /**
         * From here on AM has its own hosts, while getApHost above stays shared with JP.
         */
        @Override
        public String getGameApHost() {
            return "g-ap.alpha.example";
        }

        @Override
        public String getSecondaryApHost() {
            return "g-ap.alpha.example";
        }

        @Override
        public String getStoreHost() {
            return "g-store.alpha.example";
        }

        @Override
        public String getJacketHost() {
            return "g-jacket.alpha.example";
        }

        @Override
        public String getApiHost() {
            return "g-api.alpha.example";
        }

        /**
         * Same support address as SandboxAmServerConfig.
         */
        @Override
        public String getSupportMail() {
            return "support-am@alpha.example";
        }

        @Override
        public String getPaymentErrorUrl() {
            return "http://alpha.example/google-iab/1/paymenterror.html";
        }

        @Override
        public String getPfHost() {
            return "pf.alpha.example";
        }

        @Override
        public String getAvatarPackageName() {
            return "";
        }
    }

    /**
     * KR 本番サーバ設定
     */
    public static class KoreaProductionServerConfig implements ServerConfig {
        @Override
        public int getHttpPort(int serviceId) {
            return 80;
        }

        @Override
        public int getHttpsPort(int serviceId) {
            return 443;
        }

        @Override
        public String getApHost() {
            return "ap.beta.example";
        }

        /**
         * KR's own host set, parallel to AM's; getApHost above stays shared with JP and AM.
         */
        @Override
        public String getGameApHost() {
            return "k-ap.alpha.example";
        }

        @Override
        public String getSecondaryApHost() {
            return "k-ap.alpha.example";
        }

        @Override
        public String getStoreHost() {
            return "k-store.alpha.example";
        }

        @Override
        public String getJacketHost() {
            return "k-jacket.alpha.example";
        }

        @Override
        public String getApiHost() {
            return "k-api.alpha.example";
        }

        /**
         * Same address as SandboxKoreaServerConfig's support mail.
         */
        @Override
        public String getSupportMail() {
            return "contact-gb@alpha.example";
        }

        @Override
        public String getPaymentErrorUrl() {
            return "http://alpha.example/google-iab/1/paymenterror.html";
        }

        @Override
        public String getPfHost() {
            return "pf.alpha.example";
        }

        /**
         * Empty string, as in the AM variant.
         */
        @Override
        public String getAvatarPackageName() {
            return "";
        }
    }
}
