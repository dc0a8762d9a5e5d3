/*
 * Base for socket sessions, with two ways to start one. onServerConnect wraps a SocketChannel that
 * is already accepted, and open opens the configured connection actively. Both reset the read and
 * write times, create the MessageStream once and then reuse it, drop its buffered data, enable
 * sending and flush (open defers the flush to onAccept while its TCP connect is pending). Any
 * failure closes the session and reports the error to the owner.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import com.rennetra.lddsidc.channel.MessageStream;
import com.rennetra.lddsidc.channel.TcpChannel;
import com.rennetra.lddsidc.ratelimit.RequestRateLimiter;
import com.rennetra.lddsidc.sequence.MessagePool;

public abstract class AbstractSocketConnection extends BaseConversation {

	protected RequestRateLimiter requestLimiter = new RequestRateLimiter();

	public AbstractSocketConnection(Selector selector,
			MessagePool bufferFactory, ConnectionListener owner,
			SocketChannel socket) {
		super(selector, bufferFactory, owner);
	}

	public void onServerConnect(SocketChannel socket) {
		this.connection = new TcpChannel(socket);
		try {
			connection.setUri(new URI("tcp:/" + socket.getRemoteAddress()));
			LogQ.info(this.getClass().toString() + " " + connection.getUri()
					+ " is connected");
		} catch (URISyntaxException | IOException e) {
		}
		markReadTime();
		markWriteTime();
		try {
			this.started = false;
			if (this.channel == null) {
				this.channel = new MessageStream(this.bufferFactory,
						this.protocol, connection);
			}
			this.channel.releaseBuffers();
			connection.setSending(true);
			// Only read interest is registered, since the socket is already connected.
			super.updateInterest(SelectionKey.OP_READ);
			channel.flush();
		} catch (Exception e) {
			this.close();
			owner.onError(new LoggedException("onServerConnect error", e));
		}
	}

	@Override
	public boolean open() {
		// Returns false without trying when no connection has been configured or it is already
		// open.
		if (this.connection == null || this.connection.isOpen()) {
			return false;
		}
		markReadTime();
		markWriteTime();
		try {
			this.started = false;
			if (this.channel == null) {
				this.channel = new MessageStream(this.bufferFactory,
						this.protocol, connection);
			}
			this.channel.releaseBuffers();
			connection.setSending(true);
			connection.open();
			// A pending TCP connect is finished in onAccept; until then sends are dropped.
			if (connection.isConnectionPending())
				super.updateInterest(SelectionKey.OP_CONNECT);
			else
				channel.flush();
			// After an active open the timeout is cleared to 0 and bindUri is called with null.
			timeoutMillis = 0;
			bindUri((String) null);
			return true;
		} catch (Exception e) {
			this.close();
			owner.onError(new LoggedException("begin error", e));
		}
		return false;

	}
	
	
	@Override
	public void onAccept(SelectionKey key) {
		try {
			if (((SocketChannel) key.channel()).finishConnect()) {
				channel.flush();
				super.updateInterest(SelectionKey.OP_READ);
			}
		} catch (Exception e) {
			this.close();
			owner.onError(new LoggedException("connect " + connection.getUri() + " failed", e));
		}
	}
	
	@Override
	protected void logTimeout() {
		// Timeouts are logged at info level.
		LogQ.info(this.getTimeoutDescription());
	}
}
