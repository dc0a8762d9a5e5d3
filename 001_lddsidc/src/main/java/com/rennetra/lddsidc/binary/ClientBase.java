/*
 * Base for outbound sessions. begin opens the transport non-blocking and, for client transports,
 * waits for OP_CONNECT. onConnect completes the connection, flushes pending writes, switches to
 * reads and calls the subclass sendLogon. Non-client transports go straight to reading and start
 * the session at once.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.transport.MessageStream;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/***
 * 客户端连接的基类.
 */
public abstract class ClientBase extends BaseConnection {
	protected int repeatCount = 0;

	public ClientBase(Selector selector, MessagePool messagePool, SessionListener listener) {
		super(selector, messagePool, listener);
	}

	// 连接完成后发送登录请求
	protected abstract void sendLogon();

	@Override
	public void onTimeout(long ms) {
		super.onTimeout(ms);
		// Each tick calls onRead(null) repeatCount times. active is checked before every call, so
		// a read that ends the session stops the rest.
		if (repeatCount > 0) {
			for (int i = 0; i < repeatCount; ++i) {
				// 主动触发读处理.
				if (active) {
					onRead(null);
				}
			}
		}
	}

	/**
	 * 检测账号是否允许登陆这些category.
	 */
	protected boolean isCategoryValid() {
		return true;
	}

	/**
	 * 打开连接并注册到选择器.
	 */
	@Override
	public boolean begin() {
		// A missing transport, or one already open, makes begin return false, so a second call
		// does nothing.
		if (transport == null || transport.isOpen()) {
			return false;
		}
		/**
		 * 检查是否支持.
		 */
		if (!isCategoryValid()) {
			this.listener.onError(new LoggedException("checkCategory false,begin error @" + statusText));
			return false;
		}
		updateReadTime();
		updateWriteTime();

		try {
			active = false;
			// The stream is built once and reused when begin runs again after a close.
			if (stream == null) {
				stream = new MessageStream(bufferPool, parser, transport);
			}
			stream.resume();
			transport.setBlocking(false);
			transport.open();
			// 先等待连接完成,连接成功再改为读.
			if (transport.isClient()) {
				super.setInterest(SelectionKey.OP_CONNECT);
			} else {
				super.setInterest(SelectionKey.OP_READ);
				startSession((String) null);
			}
			return true;
		} catch (Exception e) {
			close();
			LogQ.error(transport.getURI() + " begin error.");
			this.listener.onError(new LoggedException("begin error", e));
		}
		return false;
	}

	// 完成连接.
	@Override
	public void onConnect(SelectionKey key) {
		try {
			SocketChannel sc = (SocketChannel) key.channel();
			// If finishConnect returns false, the interest stays OP_CONNECT and completion is
			// attempted again on the next connect event.
			if (sc.finishConnect()) {
				stream.drainWriteList();
				super.setInterest(SelectionKey.OP_READ);
				sendLogon();
			}
		} catch (Exception e) {
			// 出现异常主动关闭连接.
			close();
			LogQ.error("connect " + transport.getURI() + " failed.");
			this.listener.onError(new LoggedException("connect " + transport.getURI() + " failed", e));
		}
	}

}
