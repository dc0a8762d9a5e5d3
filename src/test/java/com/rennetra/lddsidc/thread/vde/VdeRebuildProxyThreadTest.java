/*
 * Runs a VdeRebuildProxyThread worker behind one LDDS listener with two fake upstreams, one per
 * category, and drives it over raw sockets. The request helper sends a 1201 frame and reads what
 * is relayed back. With it the test checks that a second client is logged out and closed while the
 * first is still served, and that the slot opens again once the first client disconnects.
 */
package com.rennetra.lddsidc.thread.vde;

import static com.rennetra.lddsidc.TestSupport.frame;
import static com.rennetra.lddsidc.TestSupport.header;
import static com.rennetra.lddsidc.TestSupport.readFrameSkipping;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.TestSupport.LddsResponder;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** VdeRebuildProxyThread from Main.createThread: TransferThread serving one client at a time. */
class VdeRebuildProxyThreadTest {
	static Socket client(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}

	/** Sends a 1201 request; returns the first relayed body, or the 100005 logout text prefixed "logout:". */
	static String request(Socket s, int category) throws IOException {
		// The 16-byte body holds four ints in the order serveRebuild in RebuildClientThreadTest
		// reads them back: method, channel, begin, end.
		s.getOutputStream().write(frame(1201, category, 0, ByteBuffer.allocate(16).putInt(1).putInt(0).putInt(1).putInt(9).array()));
		byte[] f = readFrameSkipping(s.getInputStream(), null);
		// Every frame starts with a 40-byte header, so the text begins at offset 40; trim drops
		// any padding around it.
		String text = new String(f, 40, f.length - 40).trim();
		if (header(f).getMsgType() == 100005) {
			return "logout:" + text;
		}
		// After the first relayed body one more frame is read and ignored, and the exchange must
		// end with a 1201 frame; if none comes, the 5 s socket timeout fails the read.
		readFrameSkipping(s.getInputStream(), null);
		assertEquals(1201, header(readFrameSkipping(s.getInputStream(), null)).getMsgType());
		return text;
	}

	@Test
	void aSecondClientGetsALogoutAndIsClosedWhileTheFirstIsServed() throws Exception {
		try (LddsResponder up1 = new LddsResponder("up1"); LddsResponder up2 = new LddsResponder("up2")) {
			int port = TestSupport.freePort();
			// Category 1 goes to up1 and category 2 to up2, so the replies "up1 part1" and "up2
			// part1" show which upstream served each request.
			TestSupport.startWorker("{\"class\":\"com.rennetra.lddsidc.thread.vde.VdeRebuildProxyThread\","
					+ "\"messagePool\":{\"size\":200,\"bufferSize\":65536},"
					+ "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"conversation\":\"LDDS\",\"params\":{\"heartbeatInt\":30}}],"
					+ "\"address\":{\"master\":[{\"uri\":\"tcp://127.0.0.1:" + up1.port() + "\",\"categoryList\":\"1\"},"
					+ "{\"uri\":\"tcp://127.0.0.1:" + up2.port() + "\",\"categoryList\":\"2\"}]}}");
			Socket first = client(port);
			assertEquals("up1 part1", request(first, 1));

			Socket second = client(port);
			// The second client sends nothing; the logout arrives unasked.
			byte[] logout = readFrameSkipping(second.getInputStream(), null);
			assertEquals(100005, header(logout).getMsgType());
			assertTrue(new String(logout, 40, logout.length - 40).startsWith("not allow multi rebuild"));
			// End of stream proves the worker closed this socket after the logout.
			assertThrows(EOFException.class, () -> readFrameSkipping(second.getInputStream(), null));
			// The first session keeps working after the refusal, and category 2 is routed to the
			// other upstream.
			assertEquals("up2 part1", request(first, 2));

			// once the first client has gone, the next one is served
			first.close();
			// The worker may not have seen the close yet, so this retries: while the old session
			// is still held, request returns "logout:..." and that attempt counts as false.
			assertTrue(TestSupport.waitFor(() -> {
				try (Socket next = client(port)) {
					return request(next, 2).equals("up2 part1");
				} catch (IOException e) {
					return false;
				}
			}, 5000));
		}
	}
}
