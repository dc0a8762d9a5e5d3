/*
 * Sends messages over a socket and releases everything received, optionally pacing output with a
 * rate limiter built from bandwith. Refused or waiting messages queue in order and drain from the
 * head on each send and each timeout tick.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.ratelimit.RateLimiter;
import com.rennetra.lddsidc.ratelimit.TimeWindowRateLimiter;
import com.rennetra.lddsidc.transport.ChannelFactory;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import org.json.JSONObject;

public class McastSession extends SocketConnection {
	private LinkedList mcastQueue = new LinkedList();
	private int listMaxSize = 2000;
	private RateLimiter rateLimiter = null;

	public McastSession(Selector selector, MessagePool bufferPool,
			SessionListener listener, SocketChannel channel) {
		super(selector, bufferPool, listener, channel);
		parser = new LddsCodec();
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		msg.release();
		return null;
	}

	@Override
	public boolean handleIncoming(PooledMessage msg) {
		if (rateLimiter == null) {
			return super.handleIncoming(msg);
		}

		// Skips the queue only when it is empty, so a new message never overtakes waiting ones.
		if (mcastQueue.isEmpty()
				&& rateLimiter.tryAcquire(msg.getByteBuffer().limit())) {
			return super.handleIncoming(msg);
		}

		mcastQueue.add(msg);
		return drainQueue();
	}

	public boolean drainQueue() {
		if (rateLimiter == null) {
			return false;
		}

		while (!mcastQueue.isEmpty()) {
			PooledMessage msg = (PooledMessage) mcastQueue.peek();
			// Stops at the first refusal to keep order, and removes a message only after the
			// superclass has it.
			if (rateLimiter.tryAcquire(msg.getByteBuffer().limit())) {
				super.handleIncoming(msg);
				mcastQueue.remove();
			} else {
				break;
			}
		}

		// Overflow releases the whole queue, not just the excess.
		if (mcastQueue.size() > listMaxSize) {
			LogQ.warn("mcast list too long:" + mcastQueue.size());
			while (!mcastQueue.isEmpty()) {
				((PooledMessage) mcastQueue.poll()).release();
			}
		}
		return true;
	}

	@Override
	public boolean configure(JSONObject config) {
		if (transport == null) {
			transport = ChannelFactory.create(config.getString("uri"));
		}

		if (transport == null) {
			return false;
		}

		if (config.has("params")) {
			JSONObject params = config.getJSONObject("params");
			int bandwith = params.optInt("bandwith", 0);
			if (bandwith > 0) {
				// For example, bandwith 80000 gives a budget of 10000, while 0 or absent leaves
				// output unpaced.
				rateLimiter = new TimeWindowRateLimiter(bandwith / 8);
			}
			listMaxSize = params.optInt("listMaxSize", 2000);
		}
		return true;
	}

	@Override
	public void onTimeout(long tm) {
		super.onTimeout(tm);
		drainQueue();
	}
}
