/*
 * Reuses every AmStoreConfig setting and changes only the reported store type, to 6.
 */
package com.norratro.store.config;

/**
 * ゲーム情報取得実装 androidmarket用
 */
public class AmAltStoreConfig extends AmStoreConfig {
    @Override
    public int getType() {
        return 6;
    }
}
