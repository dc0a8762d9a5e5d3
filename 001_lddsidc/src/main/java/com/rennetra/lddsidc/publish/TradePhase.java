/*
 * Publisher phases: before the first applied message, writing periodically, stopped.
 */
package com.rennetra.lddsidc.publish;

public enum TradePhase {
	BEGINTRADE, TRADING, ENDTRADE
}
