/*
 * Holds three sandbox ServerConfig variants, for JP, AM and KR, each returning fixed ports, hosts,
 * mail and a payment error page. All three return identical ports, hosts, payment page and PF
 * host; they differ only in support mail and avatar package name, and only JP names an avatar
 * package. In each variant the game AP host equals the JP production game AP host.
 */
package com.norratro.store.config;

import com.norratro.store.ServerConfig;

/**
 * Sandbox サーバ設定一覧
 */
public class SandboxServerConfigs {

    /**
     * JP Sandbox サーバ設定
     */
    public static class SandboxServerConfig implements ServerConfig {
        /**
         * Returns 80 for every service id.
         */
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
            return "sb-ap.beta.example";
        }

        @Override
        public String getGameApHost() {
            return "ap.beta.example";
        }

        /**
         * Same host as getApHost in this variant.
         */
        @Override
        public String getSecondaryApHost() {
            return "sb-ap.beta.example";
        }

        @Override
        public String getStoreHost() {
            return "sb-store.beta.example";
        }

        @Override
        public String getJacketHost() {
            return "sb-jacket.alpha.example";
        }

        /**
         * Same host as getJacketHost here, while the JP production config uses separate jacket and
         * API hosts.
         */
        @Override
        public String getApiHost() {
            return "sb-jacket.alpha.example";
        }

        @Override
        public String getSupportMail() {
            return "support@beta.example";
        }

        @Override
        public String getPaymentErrorUrl() {
            return "http://stg-web.alpha.example/google-iab/1/paymenterror.html";
        }

        @Override
        public String getPfHost() {
            return "sb.pf.alpha.example";
        }

        /**
         * Only this sandbox variant names an avatar package; AM and KR return an empty string.
         */
        @Override
        public String getAvatarPackageName() {
            return "com.norratro.avatar";
        }
    }

    /**
     * AM サンドボックス サーバ設定
     */
    public static class SandboxAmServerConfig implements ServerConfig {
        /**
         * Same ports as the JP sandbox variant, for any service id.
         */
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
            return "sb-ap.beta.example";
        }

        @Override
        public String getGameApHost() {
            return "ap.beta.example";
        }

        @Override
        public String getSecondaryApHost() {
            return "sb-ap.beta.example";
        }

        @Override
        public String getStoreHost() {
            return "sb-store.beta.example";
        }

        @Override
        public String getJacketHost() {
            return "sb-jacket.alpha.example";
        }

        @Override
        public String getApiHost() {
            return "sb-jacket.alpha.example";
        }

        /**
         * Along with the avatar package, this address is what sets this variant apart from the JP
         * sandbox.
         */
        @Override
        public String getSupportMail() {
            return "support-am@alpha.example";
        }

        @Override
        public String getPaymentErrorUrl() {
            return "http://stg-web.alpha.example/google-iab/1/paymenterror.html";
        }

        @Override
        public String getPfHost() {
            return "sb.pf.alpha.example";
        }

        /**
         * Empty string rather than null for this variant.
         */
        @Override
        public String getAvatarPackageName() {
            return "";
        }
    }

    /**
     * KR サンドボックス サーバ設定
     */
    public static class SandboxKoreaServerConfig implements ServerConfig {
        /**
         * Same ports as the other sandbox variants, for any service id.
         */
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
            return "sb-ap.beta.example";
        }

        @Override
        public String getGameApHost() {
            return "ap.beta.example";
        }

        @Override
        public String getSecondaryApHost() {
            return "sb-ap.beta.example";
        }

        @Override
        public String getStoreHost() {
            return "sb-store.beta.example";
        }

        @Override
        public String getJacketHost() {
            return "sb-jacket.alpha.example";
        }

        @Override
        public String getApiHost() {
            return "sb-jacket.alpha.example";
        }

        /**
         * Same address as KoreaProductionServerConfig's support mail.
         */
        @Override
        public String getSupportMail() {
            return "contact-gb@alpha.example";
        }

        @Override
        public String getPaymentErrorUrl() {
            return "http://stg-web.alpha.example/google-iab/1/paymenterror.html";
        }

        @Override
        public String getPfHost() {
            return "sb.pf.alpha.example";
        }

        @Override
        public String getAvatarPackageName() {
            return "";
        }
    }
}
