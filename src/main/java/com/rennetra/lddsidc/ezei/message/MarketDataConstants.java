/*
 * Stream ID strings that FastMessageBuilder compares entry stream IDs against, plus a helper that
 * skips bytes by moving a buffer's position forward without reading them.
 */
package com.rennetra.lddsidc.ezei.message;

import java.nio.ByteBuffer;

public class MarketDataConstants {
	// 全量刷新
	static String fullRefreshStreamId = "MD001";
	// 增量刷新
	static String incrementalStreamId2 = "MD002";
	// 增量刷新
	static String incrementalStreamId4 = "MD004";
	static String streamIdMd301 = "MD301";
	static String streamIdMd101 = "MD101";
	static String streamIdMd102 = "MD102";
	static String streamIdMd201 = "MD201";

	public static void skip(ByteBuffer buffer, int bytes) {
		buffer.position(buffer.position() + bytes);
	}
}
