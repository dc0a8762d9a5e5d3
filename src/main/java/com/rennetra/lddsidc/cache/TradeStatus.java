package com.rennetra.lddsidc.cache;

/**
 * dbf发布交易状态
 */
public enum TradeStatus {
    // 盘前
    BEGINTRADE,
    // 盘中交易
    TRADING,
    // 盘后
    ENDTRADE
}
