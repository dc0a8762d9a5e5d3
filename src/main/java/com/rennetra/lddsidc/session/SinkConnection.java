/*
 * Session on a socket that discards everything it receives. configure only makes sure a channel
 * exists, creating it from the session's uri if needed.
 */
package com.rennetra.lddsidc.session;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FixedHeaderCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;

public class SinkConnection extends AbstractSocketConnection {

	private FixedHeaderCodec messageCodec;

	public SinkConnection(Selector selector, MessagePool bufferFactory,
			ConnectionListener owner, SocketChannel socket) {
		super(selector, bufferFactory, owner, socket);
		this.messageCodec = new FixedHeaderCodec();
		this.protocol = this.messageCodec;
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
		// 收到的消息就这样释放就行了吗?
		message.release();
		// Nothing is passed on: the message returns to its pool and null is the result.
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean configure(JSONObject session) {
		if (this.connection == null) {
			this.connection = ChannelFactory.createChannel(session
					.getString("uri"));
		}
		if (this.connection == null) {
			return false;
		}
		return true;
	}

}
