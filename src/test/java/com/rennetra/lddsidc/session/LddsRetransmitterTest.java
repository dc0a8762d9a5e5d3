/*
 * Runs three workers: a live relay, a retransfer relay preloaded with sequences 1 to 6 of both
 * categories, and an LDDSRTS sub whose first link reads the live relay and whose second reads the
 * retransfer one. The live feed skips sequences. The client on the LDDSRTS worker's listener must
 * still see each category complete and in order, which it can only do if the gaps were filled over
 * the second link.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** LDDSRTS: gaps on the data link are filled by 1201 requests to a relay that keeps data for rebuilds (retransfer). */
class LddsRetransmitterTest {
	/**
	 * Left open so relay and the LDDSRTS worker can append their own sub and listener.
	 */
	static final String RT = "{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":50,"
			+ "\"messagePool\":{\"size\":300,\"bufferSize\":65536},";

	/**
	 * extra goes before sub, as the "\"retransfer\":true," given to the second relay.
	 */
	static String relay(String extra, int upPort, int listenPort) {
		return RT + extra + "\"sub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + upPort
				+ "\",\"params\":{\"name\":\"r\",\"categoryList\":\"1,2\"}}]}]," + listener(listenPort);
	}

	static String listener(int port) {
		return "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + port
				+ ",\"conversation\":\"LDDS\",\"params\":{\"heartbeatInt\":3}}]}";
	}

	/** a gap is asked for once two frames wait behind it, or after 200 ms */
	static String link(int port) {
		return "{\"uri\":\"tcp://127.0.0.1:" + port + "\",\"waitQueue\":2,\"waitResTime\":200,"
				+ "\"params\":{\"name\":\"d\",\"categoryList\":\"1,2\"}}";
	}

	static byte[] data(int category, int seq) {
		// A body such as "c1s3" makes each frame unique.
		return TestSupport.frame(3001, category, seq, ("c" + category + "s" + seq).getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void gapsOnTheDataLinkAreFilledFromTheRebuildLinkInOrder() throws Exception {
		try (TestSupport.LddsUpstream live = new TestSupport.LddsUpstream();
				TestSupport.LddsUpstream full = new TestSupport.LddsUpstream()) {
			int dataPort = TestSupport.freePort(), rtsPort = TestSupport.freePort(), out = TestSupport.freePort();
			TestSupport.startWorker(relay("", live.port(), dataPort));
			TestSupport.startWorker(relay("\"retransfer\":true,", full.port(), rtsPort));
			// Link order matters: dataPort comes first and rtsPort second.
			TestSupport.startWorker(RT + "\"sub\":[{\"conversation\":\"LDDSRTS\",\"master\":[" + link(dataPort) + ","
					+ link(rtsPort) + "]}]," + listener(out));
			// Waits for the retransfer relay to connect so the preloaded frames reach it before
			// any gap is asked for.
			assertTrue(TestSupport.waitFor(full::connected, 5000));
			for (int seq = 1; seq <= 6; seq++) {
				full.send(data(1, seq), data(2, seq));
			}
			try (Socket client = TestSupport.subscribeLdds(out, 1, 2)) {
				assertEquals(1, TestSupport.header(TestSupport.primeChain(live, data(1, 1), client)).getSequence());
				// category 1 misses 3 and 4, category 2 misses 3
				live.send(data(2, 1), data(1, 2), data(1, 5), data(2, 2), data(1, 6), data(2, 4), data(2, 5));
				List<Integer> one = new ArrayList<>(), two = new ArrayList<>();
				// After the prime, 10 frames are due: category 1 gets 2 to 6 and category 2 gets 1
				// to 5, three of them retransmitted.
				while (one.size() + two.size() < 10) {
					FrameHeader h = TestSupport.header(TestSupport.readFrameSkipping(client.getInputStream(), null));
					(h.getCategory() == 1 ? one : two).add(h.getSequence());
				}
				assertEquals(List.of(2, 3, 4, 5, 6), one);
				assertEquals(List.of(1, 2, 3, 4, 5), two);
			}
		}
	}
}
