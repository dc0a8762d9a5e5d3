package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** DUALLDDS: one sub over two relays fed alike gets every frame once, in order, and goes on when one relay stops. */
class DualConversationHubTest {
	static final String RT = "{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":50,"
			+ "\"messagePool\":{\"size\":300,\"bufferSize\":65536},";

	static String relay(int upPort, int listenPort) {
		return RT + "\"sub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + upPort
				+ "\",\"params\":{\"name\":\"r\",\"categoryList\":\"1,2\"}}]}]," + listener(listenPort);
	}

	/** heartbeats every second; the test client sends none, so it is given a long read timeout */
	static String listener(int port) {
		return "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + port
				+ ",\"conversation\":\"LDDS\",\"params\":{\"heartbeatInt\":1,\"timeout\":30}}]}";
	}

	static String link(int port) {
		return "{\"uri\":\"tcp://127.0.0.1:" + port + "\",\"params\":{\"name\":\"d\",\"categoryList\":\"1,2\",\"heartbeatInt\":1,\"timeout\":2}}";
	}

	static byte[] data(int category, int seq) {
		return TestSupport.frame(3001, category, seq, ("c" + category + "s" + seq).getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void eachFrameOnceInOrderAndDataGoesOnWhenOneRelayStops() throws Exception {
		try (TestSupport.LddsUpstream up1 = new TestSupport.LddsUpstream();
				TestSupport.LddsUpstream up2 = new TestSupport.LddsUpstream()) {
			int a = TestSupport.freePort(), b = TestSupport.freePort(), c = TestSupport.freePort();
			Thread relayA = TestSupport.startWorker(relay(up1.port(), a));
			TestSupport.startWorker(relay(up2.port(), b));
			TestSupport.startWorker(RT + "\"sub\":[{\"conversation\":\"DUALLDDS\",\"master\":[" + link(a) + "," + link(b)
					+ "]}]," + listener(c));
			try (Socket client = TestSupport.subscribeLdds(c, 1, 2)) {
				// one frame through each relay: both links of the sub are up
				assertEquals(1, TestSupport.header(TestSupport.primeChain(up1, data(1, 1), client)).getSequence());
				assertEquals(2, TestSupport.header(TestSupport.primeChain(up2, data(2, 1), client)).getCategory());
				for (int seq = 2; seq <= 3; seq++) {
					up1.send(data(1, seq), data(2, seq));
					up2.send(data(1, seq), data(2, seq));
				}
				assertEquals(List.of("1/2", "2/2", "1/3", "2/3"), read(client, 4));
				// relay A stops; the link to it goes silent and times out (2 s) while relay B's stays up
				relayA.interrupt();
				Thread.sleep(2500);
				for (int seq = 4; seq <= 5; seq++) {
					up1.send(data(1, seq), data(2, seq));
					up2.send(data(1, seq), data(2, seq));
				}
				assertEquals(List.of("1/4", "2/4", "1/5", "2/5"), read(client, 4));
				// no second copy of anything follows
				client.setSoTimeout(500);
				assertThrows(SocketTimeoutException.class, () -> read(client, 1));
			}
		}
	}

	/** category/sequence of the next n data frames (heartbeats skipped). */
	static List<String> read(Socket client, int n) throws Exception {
		List<String> got = new ArrayList<>();
		while (got.size() < n) {
			FrameHeader h = TestSupport.header(TestSupport.readFrameSkipping(client.getInputStream(), null));
			got.add(h.getCategory() + "/" + h.getSequence());
		}
		return got;
	}
}
