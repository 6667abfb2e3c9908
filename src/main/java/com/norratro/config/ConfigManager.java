/*
 * Holds the process-wide server selection. configure picks one of six ServerConfig sets from the
 * server id and the service type, and every URL getter builds its URL from that set's host and
 * ports. Until configure is called, the production JP set is used with service type 0. Some
 * getters are aliases: getUrl returns the game API host and getCookieUrl returns the SNS host, so
 * changing one of those hosts moves both URLs.
 */
package com.norratro.config;

import com.norratro.store.ServerConfig;
import com.norratro.store.config.SandboxServerConfigs;
import com.norratro.store.config.ServerConfigs;

/**
 * Server selection. URL getters take the scheme (1 = http, 2 = https) and return a URL ending in "/".
 */
public class ConfigManager {

    /**
     * The single shared instance, created when the class loads.
     */
    private static final ConfigManager instance = new ConfigManager();

    /** Chosen by configure(); production JP until then. */
    private ServerConfig serverConfig = new ServerConfigs.ProductionServerConfig();

    /**
     * Passed to the ServerConfig port getters; it is 0 until configure runs.
     */
    private int serviceType;

    private int serverId;

    public static ConfigManager getInstance() {
        return instance;
    }

    private ConfigManager() {
    }

    /**
     * @param serverId 0 production, 1 staging
     * @param serviceType 0 JP, 1 KR, 2 global (Amazon, Samsung)
     */
    public void configure(int serverId, int serviceType) {
        this.serviceType = serviceType;
        this.serverId = serverId;
        // Any server id other than 1 selects production, and any service type other than 1 or 2
        // selects the JP set. For example, configure(1, 5) gives SandboxServerConfig.
        if (serverId == 1) {
            serverConfig = serviceType == 1 ? new SandboxServerConfigs.SandboxKoreaServerConfig()
                    : serviceType == 2 ? new SandboxServerConfigs.SandboxAmServerConfig()
                    : new SandboxServerConfigs.SandboxServerConfig();
        } else {
            serverConfig = serviceType == 1 ? new ServerConfigs.KoreaProductionServerConfig()
                    : serviceType == 2 ? new ServerConfigs.ProductionAmServerConfig()
                    : new ServerConfigs.ProductionServerConfig();
        }
    }

    private String buildUrl(int scheme, String host) {
        boolean secure = scheme == 2;
        int port = secure ? serverConfig.getHttpsPort(serviceType) : serverConfig.getHttpPort(serviceType);
        String portPart = port == (secure ? 443 : 80) ? "" : ":" + port;
        return (secure ? "https://" : "http://") + host + portPart + "/";
    }

    /** 0 production, 1 staging, as configured. */
    public int getServerId() {
        return serverId;
    }

    /** Game API host. */
    public String getHostUrl(int scheme) {
        return buildUrl(scheme, serverConfig.getGameApHost());
    }

    /** Main AP host, shared by the store configs. */
    public String getSecureBaseUrl(int scheme) {
        return buildUrl(scheme, serverConfig.getApHost());
    }

    /** Web store host, serving the ticket pages. */
    public String getWebBaseUrl(int scheme) {
        return buildUrl(scheme, serverConfig.getStoreHost());
    }

    /** Social game site; its pages switch the game menu to the social game view. */
    public String getUrl(int scheme) {
        // Returns the same URL as getHostUrl, so the social game path sits under the game API
        // host.
        return getHostUrl(scheme);
    }

    /** SNS (jacket) host. */
    public String getSnsUrl(int scheme) {
        return buildUrl(scheme, serverConfig.getJacketHost());
    }

    /** The site whose login cookie is the user's session. */
    public String getCookieUrl(int scheme) {
        // Returns the same URL as getSnsUrl.
        return getSnsUrl(scheme);
    }

    /** Social games: the app id follows this prefix. */
    public String getSocialGameUrl(int scheme) {
        return getUrl(scheme) + "socialgame/";
    }

    public String getPaymentErrorUrl() {
        return serverConfig.getPaymentErrorUrl();
    }

    public String getSupportMailAddress() {
        return serverConfig.getSupportMail();
    }
}
