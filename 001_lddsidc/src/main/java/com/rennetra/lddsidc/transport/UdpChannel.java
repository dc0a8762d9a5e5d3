/*
 * Sends to or receives from a UDP group or address on the interface named in the URI fragment. In
 * receive mode, open binds the URI port and joins a multicast group, source-specific when the user
 * info names a source. In send mode, it binds an ephemeral port, reads TTL and SLEEP from the
 * query and connects to the group. Each read or write moves one datagram, and SLEEP paces sends by
 * pausing between them.
 */
package com.rennetra.lddsidc.transport;

import com.rennetra.lddsidc.logger.LogQ;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MulticastChannel;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class UdpChannel extends UriChannel {
	private DatagramChannel channel;
	private int sleepNanos = 0;
	private long lastSendTime = 0;
	public UdpChannel() {
		// Datagram framing and send mode are the defaults; calling setSendMode(false) before open
		// selects receiving.
		this.message = true;
		this.sendMode = true;
	}

	@Override
	protected ByteChannel getChannel() {
		return channel;
	}
	@Override
	protected MulticastChannel getMulticastChannel() {
		return channel;
	}
	@Override
	protected NetworkChannel getNetworkChannel() {
		return channel;
	}
	@Override
	public boolean open() throws IOException {
		// uri = udp://[srcip@]group:port[?ttl=TTL&sleep=SLEEPNANOS]#interfaceip
		channel = DatagramChannel.open(StandardProtocolFamily.INET);
		// The fragment must be an address held by a local interface, which becomes both the
		// outgoing multicast interface and the join interface.
		NetworkInterface netIf = 
				NetworkInterface.getByInetAddress(InetAddress.getByName(uri.getFragment()));
		channel.setOption(StandardSocketOptions.IP_MULTICAST_IF, netIf);
		setBufferOptions();
		InetAddress group = InetAddress.getByName(uri.getHost());
		channel.configureBlocking(false);
		if (!sendMode) {
			channel.bind(new InetSocketAddress(uri.getPort()));
			if (group.isMulticastAddress()) {
				String src = uri.getUserInfo();
				if (src == null) {
					channel.join(group, netIf);
				} else {
					InetAddress sourceAddr = InetAddress.getByName(src);
					channel.join(group, netIf, sourceAddr);
				}
			}
		} else {
			channel.bind(new InetSocketAddress(0));

			// TTL defaults to 8. Query pairs without '=' are ignored, and a non-numeric value
			// throws NumberFormatException.
			int ttl = 8;
			String q = uri.getQuery();
			if (q != null) {
				String[] pairs = q.split("&");
				for (String pair: pairs) {
					String[] kv = pair.split("=");
					if (kv.length > 1) {
						if (kv[0].equalsIgnoreCase("TTL")) {
							ttl = Integer.parseInt(kv[1]);
						} else if (kv[0].equalsIgnoreCase("SLEEP")) {
							sleepNanos = Integer.parseInt(kv[1]);
							// With SLEEP set, the channel blocks, so a write waits for buffer
							// space instead of returning 0.
							channel.configureBlocking(true);
						}
					}
				}
			}
			channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, ttl);
			channel.connect(new InetSocketAddress(group, uri.getPort()));
		}
		return true;
	}
	public int read(ByteBuffer dst) throws IOException {
		if (channel == null) {
			throw new IOException("Channel is null");
		}
		// The result is the buffer limit, not the bytes received; MessageStream checks the buffer
		// position instead.
		channel.receive(dst);
		return dst.limit();
	}
	public int write(ByteBuffer src) throws IOException {
		if (channel == null) {
			throw new IOException("Channel is null");
		}
		// Datagrams of 65536 bytes or more are not sent: the buffer is marked as consumed and its
		// limit is returned, so callers move on.
		if (src.limit() >= 65536) {
			LogQ.warn("DatagramChannel can send buf too larger" + src.limit());
			src.position(src.limit());
			return src.limit();
		}
		if (sleepNanos == 0) {
			return channel.write(src);
		}
		// send and sleep
		if (System.currentTimeMillis() - lastSendTime < (sleepNanos / 1000000) + 1) {
			try {
				Thread.sleep(sleepNanos / 1000000, sleepNanos % 1000000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		int len = channel.write(src);
		lastSendTime = System.currentTimeMillis();
		return len;
	}

	@Override
	public SelectionKey register(Selector sel, int ops, Object att)
			throws ClosedChannelException {
		return channel.register(sel, ops, att);
	}

	private void setBufferOptions() throws IOException {
		if (channel == null) return;
		channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		if (sendMode) {
			channel.setOption(StandardSocketOptions.SO_SNDBUF, 1024*1024*16);
		} else {
			channel.setOption(StandardSocketOptions.SO_RCVBUF, 1024*1024*16);
		}
	}

}
