/*
 * Opens a non-blocking TCP client connection to the URI's host and port and exposes it for
 * selector registration. The connection is optionally bound to a local address named in the URI
 * fragment. Socket options depend on sendMode, which must be set before open; register needs open
 * first because the channel is created there.
 */
package com.rennetra.lddsidc.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TcpChannel extends UriChannel {
	private SocketChannel socketChannel;

	public TcpChannel() {
	}
	/**
	 * Wraps an existing SocketChannel; uri stays null unless setURI is called.
	 */
	public TcpChannel(SocketChannel channel) {
		this.socketChannel = channel;
	}

	@Override
	protected ByteChannel getChannel() {
		return socketChannel;
	}

	@Override
	protected NetworkChannel getNetworkChannel() {
		return socketChannel;
	}

	@Override
	public boolean open() throws IOException {
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		setSocketOptions();
		if (uri.getFragment() != null) {
			// Port 0 lets the system choose the local port on the fragment's address.
			socketChannel.bind(new InetSocketAddress(uri.getFragment(), 0));
		}
		if (uri.getHost() != null && uri.getPort() > 0) {
			// A non-blocking connect may still be pending on return; it completes through
			// finishConnect once the selector reports OP_CONNECT.
			socketChannel.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
			return true;
		}
		// false means no connect was started because the host or the port is missing.
		return false;
	}

	@Override
	public SelectionKey register(Selector sel, int ops, Object att)
			throws ClosedChannelException {
		return socketChannel.register(sel, ops, att);
	}
	private void setSocketOptions() throws IOException {
		if (socketChannel ==  null) return;
		socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true).
			setOption(StandardSocketOptions.TCP_NODELAY, true);
		// Only the buffer for the direction in use is raised, to 16 MiB.
		if (sendMode) {
			socketChannel.setOption(StandardSocketOptions.SO_SNDBUF, 1024*1024*16);
		} else {
			socketChannel.setOption(StandardSocketOptions.SO_RCVBUF, 1024*1024*16);
		}
	}
	@Override
	public boolean isConnectionOriented() {
		return true;
	}

}
