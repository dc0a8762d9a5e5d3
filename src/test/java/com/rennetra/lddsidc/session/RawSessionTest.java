/*
 * Checks the RAW conversation end to end and at the session level. In the first test, one worker
 * relays upstream LDDS frames of categories 1 and 2 out through a RAW pub over UDP. A second
 * worker reads that UDP address through a RAW sub and serves LDDS on a listener. The test client
 * then sees each body under a fresh header that carries the sub's category, message type and
 * source ID. The other tests check that a RAW sub missing either parameter fails to start, and
 * that a finished TCP connect reports "connect" to the owner.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.sequence.MessagePool;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** RAW: a pub sends LDDS bodies without their header; a RAW sub gives each datagram a header of its own. */
class RawSessionTest {
	static final String RT = "{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":50,"
			+ "\"messagePool\":{\"size\":300,\"bufferSize\":65536},";

	static String rawSub(String uri, String params) {
		return RT + "\"sub\":[{\"conversation\":\"RAW\",\"master\":[{\"uri\":\"" + uri + "\",\"params\":" + params + "}]}],";
	}

	static byte[] data(int category, int seq) {
		return TestSupport.frame(3001, category, seq, ("c" + category + "s" + seq).getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void bodiesSentRawComeBackWithTheConfiguredHeaderAndARunningSequence() throws Exception {
		// Binds an ephemeral UDP port only to learn a free number, then closes the socket so the
		// RAW pub and sub can use that port.
		int udp;
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			udp = s.getLocalPort();
		}
		String uri = "udp://127.0.0.1:" + udp + "#127.0.0.1";
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int out = TestSupport.freePort();
			TestSupport.startWorker(rawSub(uri, "{\"category\":9,\"messageType\":5201,\"sourceID\":77}")
					+ "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + out
					+ ",\"conversation\":\"LDDS\",\"params\":{\"heartbeatInt\":3}}]}");
			TestSupport.startWorker(RT + "\"sub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:"
					+ up.port() + "\",\"params\":{\"name\":\"r\",\"categoryList\":\"1,2\"}}]}],"
					+ "\"pub\":[{\"conversation\":\"RAW\",\"master\":[{\"uri\":\"" + uri
					+ "\",\"params\":{\"categoryList\":\"1,2\"}}]}]}");
			try (Socket client = TestSupport.subscribeLdds(out, 9)) {
				byte[] first = data(1, 1);
				// primeChain pushes the first frame until it reaches the client through both
				// workers, so the later sends are not lost while the chain is still coming up.
				FrameHeader h = TestSupport.header(TestSupport.primeChain(up, first, client));
				up.send(data(2, 1), data(1, 2), data(2, 2));
				// -1 marks "no frame yet": the first frame read sets the base, and each later
				// frame must be exactly one higher, e.g. 14, 15, 16.
				int seq = -1;
				for (byte[] sent : List.of(data(2, 1), data(1, 2), data(2, 2))) {
					byte[] got = TestSupport.readFrameSkipping(client.getInputStream(), first);
					h = TestSupport.header(got);
					// late copies of the priming frame also take a number, so only the steps are fixed
					seq = seq < 0 ? h.getSequence() : seq + 1;
					// The header's length field must equal the whole received frame, header
					// included, not just the body.
					assertEquals(List.of(5201, 9, seq, 77, got.length),
							List.of(h.getMsgType(), h.getCategory(), h.getSequence(), h.getSourceId(), h.getLength()));
					// Bytes from offset 40 on are the body after the header, so the body sent
					// upstream must come out unchanged.
					assertArrayEquals(Arrays.copyOfRange(sent, 40, sent.length), Arrays.copyOfRange(got, 40, got.length));
				}
			}
		}
	}

	@Test
	void aRawSubWithoutCategoryOrMessageTypeIsRefusedAtStart() {
		// createThread returns null when a RAW sub's params lack category (first case) or
		// messageType (second case), even though the rest of the thread conf is valid.
		assertNull(Main.createThread(new JSONObject(rawSub("udp://127.0.0.1:9#127.0.0.1", "{\"messageType\":5201}")
				+ "\"listener\":[]}")));
		assertNull(Main.createThread(new JSONObject(rawSub("udp://127.0.0.1:9#127.0.0.1", "{\"category\":9}")
				+ "\"listener\":[]}")));
	}

	@Test
	void aFinishedTcpConnectBindsTheSession() throws Exception {
		List<String> told = new ArrayList<>();
		ConnectionListener owner = TestSupport.recordingOwner(told);
		MessagePool pool = TestSupport.pool(4, 4096);
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Selector selector = Selector.open()) {
			// Builds a client-side RAW session directly, with no worker thread, so the test drives
			// the selector itself.
			Session session = SessionFactory.create("RAW", false, selector, pool, owner, null);
			assertTrue(session.configure(new JSONObject("{\"uri\":\"tcp://127.0.0.1:" + ss.getLocalPort()
					+ "\",\"params\":{\"category\":9,\"messageType\":5201}}")));
			assertTrue(session.open());
			try (Socket s = ss.accept()) {
				// After the accept, the pending connect can finish, so the channel's key becomes
				// ready within the 2 s wait.
				assertTrue(selector.select(2000) > 0);
				// what NioThread does with a connectable key
				session.onAccept(selector.selectedKeys().iterator().next());
				assertEquals(List.of("connect"), told);
			}
		}
	}
}
