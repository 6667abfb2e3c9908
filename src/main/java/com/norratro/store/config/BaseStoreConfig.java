/*
 * Gives every store config a market-scheme details prefix and an empty ticket-type parameter
 * unless a subclass overrides them.
 */
package com.norratro.store.config;

import com.norratro.store.StoreConfig;

/**
 * ゲーム情報取得実装Configクラスの基底クラス
 */
public abstract class BaseStoreConfig implements StoreConfig {

    @Override
    public String getMarketUrlPrefix() {
        return "market://details?id=";
    }

    @Override
    public String getTicketTypeParam() {
        return "";
    }
}
