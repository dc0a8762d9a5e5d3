/*
 * Sends LDDS frames under an optional byte-rate limit and discards everything received. Without a
 * configured bandwidth each message goes straight out. With one, a message goes at once only if
 * the queue is empty and the limiter grants its length. Otherwise it joins a FIFO queue that
 * sendMessage and every onTick drain in order while bytes are granted, and the whole queue is
 * released once it exceeds maxListSize.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.ratelimit.ByteRateLimiter;
import com.rennetra.lddsidc.ratelimit.RateLimiter;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * A connection that limits outgoing messages to a configured bandwidth.
 */
public class ThrottledSession extends AbstractSocketConnection {

	private LinkedList pending = new LinkedList();
	/**
	 * Queue length above which all pending messages are released unsent.
	 */
	private int maxListSize = 2000;
	private RateLimiter bandwidthLimiter = null;

	public ThrottledSession(Selector selector, MessagePool pool, ConnectionListener listener, SocketChannel c) {
		super(selector, pool, listener, c);
		this.protocol = new LddsCodec();
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage msg) {
		// incoming messages are discarded
		msg.release();
		return null;
	}

	@Override
	public boolean sendMessage(PooledMessage msg) {
		if (bandwidthLimiter == null)
			return super.sendMessage(msg);
		// Requiring an empty queue keeps order, so a new message cannot overtake ones already
		// waiting.
		if (pending.isEmpty() && this.bandwidthLimiter.tryAcquire(msg.getBuffer().limit()))
			return super.sendMessage(msg);
		this.pending.add(msg);
		return this.flushPending();
	}

	public boolean flushPending() {
		if (bandwidthLimiter == null)
			return false;
		while (!this.pending.isEmpty()) {
			// Peek before the send and remove after, so a message that is not granted stays at the
			// head for the next tick.
			PooledMessage msg = (PooledMessage) this.pending.peek();
			if (!bandwidthLimiter.tryAcquire(msg.getBuffer().limit()))
				break;
			super.sendMessage(msg);
			this.pending.remove();
		}
		// Checked after draining, so with 2000 the queue is dropped only when 2001 or more
		// messages remain unsent.
		if (this.pending.size() > this.maxListSize) {
			LogQ.warn("mcast list too long:" + this.pending.size());
			while (!this.pending.isEmpty()) {
				PooledMessage msg = (PooledMessage) this.pending.poll();
				msg.release();
			}
		}
		return true;
	}

	@Override
	public boolean configure(JSONObject params) {
		if (this.connection == null)
			this.connection = ChannelFactory.createChannel(params.getString("uri"));
		if (this.connection == null)
			return false;
		if (params.has("params")) {
			JSONObject scanParams = params.getJSONObject("params");
			int initialBandwith = scanParams.optInt("bandwith", 0);
			if (initialBandwith > 0) {
				// The configured value is divided by 8 for a limiter charged in buffer bytes: 8000
				// gives 1000.
				this.bandwidthLimiter = new ByteRateLimiter(initialBandwith / 8);
			}
			this.maxListSize = scanParams.optInt("listMaxSize", 2000);
		}
		return true;
	}

	@Override
	public void onTick(long now) {
		super.onTick(now);
		flushPending();
	}
}
