/*
 * Contract for turning bytes starting at readIndex into an EzeiMessage.
 */
package com.rennetra.lddsidc.ezei.message;

import java.nio.ByteBuffer;

public interface MessageParser {
	public EzeiMessage parse(ByteBuffer bytebuffer,int readIndex);
}
