/*
 * Adapts one of several NIO channels, chosen by URI, to a common ByteChannel and MulticastChannel.
 * Subclasses supply the data channel and, when they have them, the network and multicast channels;
 * each method here forwards to the matching one. With no channel, read, write, getLocalAddress and
 * getOption throw IOException, and isOpen reports false while close does nothing. bind, setOption,
 * supportedOptions and join return null in the same case. Callers set the URI and send mode, then
 * call open.
 */
package com.rennetra.lddsidc.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.MembershipKey;
import java.nio.channels.MulticastChannel;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

public abstract class UriChannel implements ByteChannel, MulticastChannel {
	protected URI uri;
	/**
	 * Subclasses read sendMode during open, so it must be set first. UdpChannel sets it to true in
	 * its constructor; the other subclasses start with false.
	 */
	protected boolean sendMode;
	/**
	 * When true, MessageStream reads each message in one call and never merges queued writes.
	 */
	protected boolean message = false;
	protected abstract ByteChannel getChannel();
	/**
	 * null means the subclass has no network channel, as with FileChannelStream.
	 */
	protected NetworkChannel getNetworkChannel() {
		return null;
	}
	/**
	 * Among the subclasses here, only UdpChannel overrides this, so join on the others returns
	 * null.
	 */
	protected MulticastChannel getMulticastChannel() {
		return null;
	}

	public UriChannel() {
	}
	public void setURI(URI uri) {
		this.uri = uri;
	}
	public URI getURI() {
		return uri;
	}
	
	public void setSendMode(boolean sendMode) {
		this.sendMode = sendMode;
	}
	/**
	 * @return whether each read or write transfers one whole message
	 */
	public boolean isMessage() {
		return message;
	}
	
	public void setMessage() {
		this.message = true;
	}
	public abstract boolean open() throws IOException;
	public abstract SelectionKey register(Selector sel, int ops, Object att)
			throws ClosedChannelException;

	@Override
	public int read(ByteBuffer dst) throws IOException {
		ByteChannel c = getChannel();
		if (c == null) {
			throw new IOException("Channel is null");
		}
		return c.read(dst);
	}
	@Override
	public int write(ByteBuffer src) throws IOException {
		ByteChannel c = getChannel();
		if (c == null) {
			throw new IOException("Channel is null");
		}
		return c.write(src);
	}

	@Override
	public boolean isOpen() {
		ByteChannel c = getChannel();
		if (c == null) {
			return false;
		}
		return c.isOpen();
	}

	@Override
	public void close() throws IOException {
		ByteChannel c = getChannel();
		if (c == null) {
			return;
		}
		// Closing only an open channel keeps repeated close calls from reaching the underlying
		// channel again.
		if (c.isOpen()) {
			c.close();
		}
	}
	@Override
	public NetworkChannel bind(SocketAddress local) throws IOException {
		NetworkChannel c = getNetworkChannel();
		if (c == null) {
			return null;
		}
		return c.bind(local);
	}
	@Override
	public SocketAddress getLocalAddress() throws IOException {
		NetworkChannel c = getNetworkChannel();
		if (c == null) {
			throw new IOException("Not Support NetworkChannel Interface"); 
		}
		return c.getLocalAddress();
	}
	@Override
	public Object getOption(SocketOption name) throws IOException {
		NetworkChannel c = getNetworkChannel();
		if (c == null) {
			throw new IOException("Not Support NetworkChannel Interface"); 
		}
		return c.getOption(name);
	}
	@Override
	public NetworkChannel setOption(SocketOption name, Object value)
			throws IOException {
		NetworkChannel c = getNetworkChannel();
		if (c == null) {
			return null;
		}
		return c.setOption(name, value);
	}
	@Override
	public Set supportedOptions() {
		NetworkChannel c = getNetworkChannel();
		if (c == null) {
			return null;
		}
		return c.supportedOptions();
	}
	@Override
	public MembershipKey join(InetAddress group, NetworkInterface interf)
			throws IOException {
		MulticastChannel c = getMulticastChannel();
		if (c == null) {
			return null;
		}
		return c.join(group, interf);
	}
	@Override
	public MembershipKey join(InetAddress group, NetworkInterface interf,
			InetAddress source) throws IOException {
		MulticastChannel c = getMulticastChannel();
		if (c == null) {
			return null;
		}
		return c.join(group, interf, source);
	}
	/**
	 * TcpChannel returns true, while the UDP and file channels keep false.
	 */
	public boolean isConnectionOriented() {
		return false;
	}
	
}
