/*
 * Read-only description of one server set: two port numbers looked up by service id, and fixed
 * hosts, a mail address, an error URL and a package name.
 */
package com.norratro.store;

/**
 * Hosts, ports and addresses of one platform server set (see store.config.*ServerConfigs).
 */
public interface ServerConfig {
    int getHttpPort(int serviceId);

    int getHttpsPort(int serviceId);

    String getApHost();

    String getGameApHost();

    String getSecondaryApHost();

    String getStoreHost();

    String getJacketHost();

    String getApiHost();

    String getSupportMail();

    String getPaymentErrorUrl();

    String getPfHost();

    String getAvatarPackageName();
}
