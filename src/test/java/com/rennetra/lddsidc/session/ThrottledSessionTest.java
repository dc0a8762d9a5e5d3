/*
 * Checks that a multicast publisher paced by a bandwidth limit keeps delivering frames after a
 * burst, and that a heartbeat datagram on the group does not cost the receiver the frame sent
 * after it. The first test chains two workers. One relay reads a TCP test upstream and publishes
 * to a random 239.255.x.y group. The other subscribes to that group and serves a TCP client on its
 * LDDS listener. The second test writes datagrams to the group itself through a MulticastSocket,
 * with only the receiving relay running.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** MCastLDDS: a relay's pub sends whole LDDS frames to a multicast group on lo, paced by bandwith; an LDDS sub on the group reads them. */
class ThrottledSessionTest {
	/**
	 * Shared opening of a worker's JSON config (class, intervalTime, messagePool), left open with
	 * a trailing comma so each test appends its sub, pub and listener arrays and the closing
	 * brace.
	 */
	static final String RT = "{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":50,"
			+ "\"messagePool\":{\"size\":1000,\"bufferSize\":65536},";

	/**
	 * Binding port 0 lets the OS choose a free port, which is read back and released when the
	 * socket closes; the port is only known to be free at that moment, not when the worker binds
	 * it later.
	 */
	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void multicastFramesKeepFlowingPastTheFirstBandwidthWorth() throws Exception {
		String group = "udp://239.255." + ThreadLocalRandom.current().nextInt(1, 255) + "."
				+ ThreadLocalRandom.current().nextInt(1, 255) + ":" + freeUdpPort() + "#127.0.0.1";
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int out = TestSupport.freePort();
			// the receiving relay first, so the group is joined before anything is sent
			TestSupport.startWorker(RT + "\"sub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"" + group
					+ "\",\"params\":{\"name\":\"m\",\"categoryList\":\"1,2\"}}]}],\"listener\":[{\"host\":\"127.0.0.1\",\"port\":"
					+ out + ",\"conversation\":\"LDDS\",\"params\":{\"heartbeatInt\":3}}]}");
			// 8e7 bit/s: 1e7 bytes a second, ten thousand in any one millisecond
			TestSupport.startWorker(RT + "\"sub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:"
					+ up.port() + "\",\"params\":{\"name\":\"r\",\"categoryList\":\"1,2\"}}]}],"
					+ "\"pub\":[{\"conversation\":\"MCastLDDS\",\"master\":[{\"uri\":\"" + group
					+ "\",\"params\":{\"categoryList\":\"1,2\",\"bandwith\":80000000}}]}]}");
			// The client subscribes to categories 1 and 2 on the receiving relay's listener, so it
			// sees everything the publisher forwards.
			try (Socket client = TestSupport.subscribeLdds(out, 1, 2)) {
				byte[] body = new byte[200];
				Arrays.fill(body, (byte) 'p');
				byte[] first = TestSupport.frame(3001, 1, 1, body);
				// A sequence of 1 on the prime frame shows the whole path (upstream, pub, group,
				// sub, listener) carries data before the burst that the limit is meant to
				// throttle.
				assertEquals(1, TestSupport.header(TestSupport.primeChain(up, first, client)).getSequence());
				// 400 frames of 240 bytes in one burst: the limiter's count passes 1e7 after ~40 of them
				byte[][] burst = new byte[400][];
				for (int i = 0; i < burst.length; i++) {
					// Category alternates with i and the sequence advances every second frame: i=0
					// gives category 1 seq 2, i=1 category 2 seq 2, i=399 category 2 seq 201, so
					// each category gets sequences 2..201.
					burst[i] = TestSupport.frame(3001, 1 + i % 2, 2 + i / 2, new byte[200]);
				}
				up.send(burst);
				List<Integer> one = new ArrayList<>(), two = new ArrayList<>();
				// One four-second budget covers every read, so a stalled limiter fails the test
				// instead of hanging it.
				long deadline = System.currentTimeMillis() + 4000;
				while (one.size() + two.size() < burst.length) {
					// The timeout is the time left, floored at 1 because setSoTimeout(0) would
					// mean wait forever; once the budget is gone the read throws
					// SocketTimeoutException and the test fails.
					client.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
					FrameHeader h = TestSupport.header(TestSupport.readFrameSkipping(client.getInputStream(), first));
					(h.getCategory() == 1 ? one : two).add(h.getSequence());
				}
				// Exact list equality per category checks that no frame was lost, repeated or
				// reordered after the limiter's count passed one second's worth.
				Integer[] seqs = new Integer[200];
				Arrays.setAll(seqs, i -> i + 2);
				assertEquals(List.of(seqs), one);
				assertEquals(List.of(seqs), two);
			}
		}
	}

	@Test
	void aHeartbeatOnTheGroupDoesNotSwallowTheFrameAfterIt() throws Exception {
		// The host is kept apart from the port because the test addresses the group directly as
		// well as naming it in the worker's uri.
		String host = "239.255." + ThreadLocalRandom.current().nextInt(1, 255) + "." + ThreadLocalRandom.current().nextInt(1, 255);
		int port = freeUdpPort();
		int out = TestSupport.freePort();
		TestSupport.startWorker(RT + "\"sub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"udp://" + host + ":" + port
				+ "#127.0.0.1\",\"params\":{\"name\":\"m\",\"categoryList\":\"1\"}}]}],\"listener\":[{\"host\":\"127.0.0.1\",\"port\":"
				+ out + ",\"conversation\":\"LDDS\",\"params\":{\"heartbeatInt\":3}}]}");
		try (MulticastSocket feed = new MulticastSocket(); Socket client = TestSupport.subscribeLdds(out, 1)) {
			feed.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
			InetSocketAddress to = new InetSocketAddress(host, port);
			byte[] first = TestSupport.frame(3001, 1, 1, "first".getBytes());
			// A short read timeout drives the retry loop: datagrams sent before the worker has
			// joined the group are simply lost, so the first frame is sent again every 300 ms
			// until the client gets one, for at most ten seconds.
			client.setSoTimeout(300);
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				feed.send(new DatagramPacket(first, first.length, to));
				try {
					TestSupport.readFrameSkipping(client.getInputStream(), null);
					break;
				} catch (SocketTimeoutException e) {
					if (System.currentTimeMillis() > end) {
						throw e;
					}
				}
			}
			// a 100003 heartbeat is a bare 40-byte header
			byte[] heartbeat = TestSupport.frame(100003, 0, 0, new byte[0]);
			byte[] next = TestSupport.frame(3001, 1, 2, "next".getBytes());
			// The heartbeat and the next frame go out back to back, the case in which a heartbeat
			// could take the following frame with it.
			feed.send(new DatagramPacket(heartbeat, heartbeat.length, to));
			feed.send(new DatagramPacket(next, next.length, to));
			client.setSoTimeout(3000);
			// Passing first lets the read pass over extra copies of it that the retry loop may
			// have delivered; receiving sequence 2 next shows the frame after the heartbeat
			// survived.
			assertEquals(2, TestSupport.header(TestSupport.readFrameSkipping(client.getInputStream(), first)).getSequence());
		}
	}
}
