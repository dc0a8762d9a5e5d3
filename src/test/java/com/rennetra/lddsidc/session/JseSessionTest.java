package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** A JSE sub (JseSession over UDP) in a RealtimeThread, fed by a test peer, read by an LDDS subscriber on its listener. */
class JseSessionTest {

	@Test
	void wrapsFramesInLddsWithARunningSequenceResetByAAndClosedBy5() throws Exception {
		int feed = TestSupport.freePort();
		int port = TestSupport.freePort();
		TestSupport.startWorker("{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":50,"
				+ "\"messagePool\":{\"size\":200,\"bufferSize\":65536},"
				+ "\"sub\":[{\"conversation\":\"JSE\",\"intervalTime\":60000,\"master\":[{\"uri\":\"udp://127.0.0.1:" + feed
				+ "#127.0.0.1\",\"params\":{\"category\":40,\"messageType\":5201}}]}],"
				+ "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"conversation\":\"LDDS\",\"params\":{}}]}");
		try (Socket client = TestSupport.subscribeLdds(port, 40); DatagramSocket jse = new DatagramSocket()) {
			InputStream in = client.getInputStream();
			// the first data frame sent once the sub has bound its port marks the chain as up
			byte[] prime = TestSupport.frame(0, 0, 0, "Xprime".getBytes());
			client.setSoTimeout(300);
			for (int i = 0;; i++) {
				send(jse, feed, "Xprime");
				try {
					TestSupport.readFrameSkipping(in, null);
					break;
				} catch (SocketTimeoutException e) {
					if (i == 20) {
						throw e; // not bound yet, or the feed is not read at all
					}
				}
			}
			client.setSoTimeout(3000);
			for (String d : new String[] { "A", "Xone", "Xtwo", "0", "Xthree", "A", "Xfour", "5", "Xlost" }) {
				send(jse, feed, d);
			}
			String[] bodies = { "Xone", "Xtwo", "Xthree", "Xfour" };
			int[] seqs = { 1, 2, 3, 1 };
			for (int i = 0; i < bodies.length; i++) {
				byte[] f = TestSupport.readFrameSkipping(in, prime);
				FrameHeader h = TestSupport.header(f);
				assertEquals(bodies[i], new String(Arrays.copyOfRange(f, 40, f.length)));
				assertEquals(5201, h.getMsgType());
				assertEquals(40, h.getCategory());
				assertEquals(seqs[i], h.getSequence(), bodies[i]);
				assertEquals(2501, h.getSourceId());
			}
			// type 5 closed the feed link: nothing after it comes through
			client.setSoTimeout(1000);
			assertThrows(SocketTimeoutException.class, () -> TestSupport.readFrameSkipping(in, prime));
		}
	}

	static void send(DatagramSocket s, int port, String text) throws Exception {
		byte[] b = text.getBytes();
		s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
	}
}
