/*
 * Keeps a FIX connection open without processing what arrives: handleMessage releases every
 * inbound message and returns null, so nothing is forwarded. configure creates the channel from
 * the uri unless one already exists, and fails when none can be made. It also takes an optional
 * beginString from params, defaulting to 8=FIXT.1.1 as the constructor does.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.StatusCodec;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class FixSession extends AbstractSocketConnection {
	private StatusCodec fixCodec;

	public FixSession(Selector selector, MessagePool bufferFactory,	ConnectionListener listener, SocketChannel channel) {
		super(selector, bufferFactory, listener, channel);
		this.fixCodec = new StatusCodec("8=FIXT.1.1");
		this.protocol = fixCodec;
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
		message.release();
		return null;
	}

	@Override
	public boolean configure(JSONObject config) {
		if (connection == null)
			connection = ChannelFactory.createChannel(config.getString("uri"));
		if (connection == null)
			return false;
		if (config.has("params")) {
			JSONObject params = config.getJSONObject("params");
			this.fixCodec.setBeginString(params.optString("beginString", "8=FIXT.1.1"));
		}
		return true;
	}
}
