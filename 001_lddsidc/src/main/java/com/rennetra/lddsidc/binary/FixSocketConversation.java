/*
 * Server-side socket session that frames incoming data as FIX messages and releases each one
 * without forwarding anything. configure creates the transport from "uri" when none exists and can
 * replace the default "8=FIXT.1.1" begin string from params.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.protocol.FixSession;
import com.rennetra.lddsidc.transport.ChannelFactory;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

/**
 * 用于接收fix格式的证券消息<br>
 *
 */
public class FixSocketConversation extends SocketConnection {
	private FixSession fixParser;

	public FixSocketConversation(Selector selector, MessagePool connector,
			SessionListener listener, SocketChannel channel) {
		super(selector, connector, listener, channel);
		this.fixParser = new FixSession("8=FIXT.1.1");
		this.parser = fixParser;
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage message) {
		// Every framed message is discarded here, so the listener never receives data.
		message.release();
		return null;
	}

	@Override
	public boolean configure(JSONObject config) {
		if(transport==null) transport=ChannelFactory.create(config.getString("uri"));
		if(transport==null) return false;
		
		if (config.has("params")) {
			JSONObject params = config.getJSONObject("params");
			fixParser.setBeginString(params.optString("beginString", "8=FIXT.1.1"));
		}
		return true;
	}
}
