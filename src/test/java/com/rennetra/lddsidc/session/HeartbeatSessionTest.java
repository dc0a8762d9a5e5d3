/*
 * Starts one RealtimeThread per class, whose LDDS listener has heartbeatInt 1 s and timeout 2 s,
 * and talks to it through raw sockets. One test checks that heartbeats start only after a
 * subscribe (type 100006) is accepted and keep coming while the client sends its own heartbeats.
 * It then checks that the link closes once the client goes silent. The other test checks that a
 * market-data frame or a frame that is not LDDS ends the link at once. Reads use
 * SubscribeSessionTest.next, which these tests treat as returning null at end of stream and
 * throwing SocketTimeoutException on timeout.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The LDDS server session (HeartbeatSession) on a RealtimeThread listener, against a test client. */
class HeartbeatSessionTest {

	/**
	 * Set once in start and shared by both tests through connect.
	 */
	static int port;

	@BeforeAll
	static void start() throws Exception {
		port = TestSupport.freePort();
		// the sub (required by RealtimeThread) points at a port nobody listens on
		TestSupport.startWorker("{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":100,"
				+ "\"messagePool\":{\"size\":200,\"bufferSize\":65536},"
				+ "\"sub\":[{\"conversation\":\"LDDS\",\"intervalTime\":60000,\"master\":[{\"uri\":\"tcp://127.0.0.1:"
				+ TestSupport.freePort() + "\",\"params\":{\"category\":1}}]}],"
				+ "\"listener\":[{\"port\":" + port + ",\"host\":\"127.0.0.1\",\"conversation\":\"LDDS\","
				+ "\"params\":{\"heartbeatInt\":1,\"timeout\":2}}]}");
	}

	/**
	 * Retries for up to 5 s because the worker may not have bound its listener yet; the array
	 * carries the socket out of the lambda.
	 */
	static Socket connect() throws Exception {
		Socket[] s = new Socket[1];
		assertTrue(TestSupport.waitFor(() -> {
			try {
				s[0] = new Socket("127.0.0.1", port);
				return true;
			} catch (IOException e) {
				return false;
			}
		}, 5000), "listener up");
		return s[0];
	}

	static byte[] heartbeat() {
		// Type 100003 with a 4-byte body holding 100003 again; category and sequence are 0.
		return TestSupport.frame(100003, 0, 0, ByteBuffer.allocate(4).putInt(100003).array());
	}

	@Test
	void heartbeatsOnlyOnceSubscribedAndClosesASilentClient() throws Exception {
		try (Socket s = connect()) {
			OutputStream out = s.getOutputStream();
			// not yet subscribed: no heartbeat although idle past heartbeatInt
			assertThrows(SocketTimeoutException.class, () -> SubscribeSessionTest.next(s, 1300));
			ByteBuffer body = ByteBuffer.allocate(64).put(new byte[20]).put("403".getBytes()).put(new byte[1]);
			// 20 + 3 + 1 + 4 + 4·8 + 4 = 64 bytes, so the body fills the buffer exactly.
			body.putInt(4).putLong(1).putLong(0).putLong(0).putLong(0).putInt(0);
			out.write(TestSupport.frame(100006, 0, 0, java.util.Arrays.copyOf(body.array(), body.position())));
			byte[] reply = SubscribeSessionTest.next(s, 2000);
			assertNotNull(reply);
			assertEquals(100006, TestSupport.header(reply).getMsgType());
			// The first int after the 40-byte header is 0 when the subscribe is accepted.
			assertEquals(0, ByteBuffer.wrap(reply).getInt(40), "subscribe accepted");
			// the client keeps sending heartbeats for longer than the 2 s timeout: the link stays, heartbeats come every 1 s
			long start = System.currentTimeMillis();
			int beats = 0;
			// Each round sends a heartbeat and waits up to 400 ms, so the client keeps talking
			// across 3 s, longer than the 2 s timeout.
			while (System.currentTimeMillis() - start < 3000) {
				out.write(heartbeat());
				try {
					byte[] f = SubscribeSessionTest.next(s, 400);
					assertNotNull(f, "link closed while the client was talking");
					assertEquals(100003, TestSupport.header(f).getMsgType());
					beats++;
				} catch (SocketTimeoutException e) {
					// nothing this round
				}
			}
			// 3 s at 1 s intervals gives about three; 2 to 4 absorbs timing jitter.
			assertTrue(beats >= 2 && beats <= 4, "heartbeats in 3 s at heartbeatInt 1: " + beats);
			// silent client: closed after the timeout
			long silent = System.currentTimeMillis();
			byte[] f;
			// Heartbeats may still arrive until the close; a 4 s wait with no frame and no close
			// throws and fails the test.
			while ((f = SubscribeSessionTest.next(s, 4000)) != null) {
				assertEquals(100003, TestSupport.header(f).getMsgType());
			}
			long took = System.currentTimeMillis() - silent;
			// More than 1200 ms shows the close waited for the silence rather than coming at once.
			assertTrue(took > 1200 && took < 4000, "closed after " + took + " ms of silence");
		}
	}

	@Test
	void closesAtOnceOnAnUnexpectedOrForeignFrame() throws Exception {
		try (Socket s = connect()) {
			// A type 5201 frame, here sent from client to server.
			s.getOutputStream().write(TestSupport.frame(5201, 1, 1, new byte[8]));
			assertNull(SubscribeSessionTest.next(s, 1000), "market data from a client closes its link");
		}
		try (Socket s = connect()) {
			// 48 zero bytes do not form a valid LDDS header.
			s.getOutputStream().write(new byte[48]);
			assertNull(SubscribeSessionTest.next(s, 1000), "a frame that is not LDDS closes its link");
		}
	}
}
