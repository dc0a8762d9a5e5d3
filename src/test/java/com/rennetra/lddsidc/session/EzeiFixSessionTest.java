package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * EZEI both ways in one RealtimeThread: the sub (EzeiFixSession) reads a test FIX feed, an LDDS subscriber on the
 * listener gets the frames, and a pub (FixSession) writes them as raw FIX to a test sink.
 */
class EzeiFixSessionTest {

	static String worker(int feed, int sink, int port, String subParams) {
		return "{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":50,"
				+ "\"messagePool\":{\"size\":200,\"bufferSize\":65536},"
				+ "\"sub\":[{\"conversation\":\"EZEI\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + feed + "\",\"params\":"
				+ subParams + "}]}],"
				+ "\"pub\":[{\"conversation\":\"EZEI\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + sink
				+ "\",\"params\":{\"categoryList\":\"3,5\"}}]}],"
				+ "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"conversation\":\"LDDS\",\"params\":{}}]}";
	}

	static byte[] fix(int seq, String type, int applSeq) {
		String body = "35=X\u000134=" + seq + "\u0001167=" + type + "\u00011181=" + applSeq + "\u000155=S" + seq + "\u0001";
		String m = "8=FIXT.1.1\u00019=" + body.length() + "\u0001" + body;
		int sum = 0;
		for (byte b : m.getBytes(StandardCharsets.US_ASCII)) {
			sum += b;
		}
		return (m + String.format("10=%03d\u0001", sum % 256)).getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void picksCategoryByTag167CarriesApplSeqGapsAndPublishesRawFix() throws Exception {
		int port = TestSupport.freePort();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		try (ServerSocket feed = new ServerSocket(0, 5, lo); ServerSocket sink = new ServerSocket(0, 5, lo)) {
			feed.setSoTimeout(5000);
			sink.setSoTimeout(5000);
			TestSupport.startWorker(worker(feed.getLocalPort(), sink.getLocalPort(), port, "{\"sourceID\":77,\"securityType\":["
					+ "{\"type\":\"CS\",\"category\":3,\"messageType\":3101},{\"type\":\"OPT\",\"category\":5,\"messageType\":3102}]}"));
			try (Socket up = feed.accept(); Socket out = sink.accept(); Socket client = TestSupport.subscribeLdds(port, 3, 5)) {
				byte[][] msgs = { fix(1, "CS", 10), fix(2, "CS", 11), fix(3, "OPT", 500), fix(4, "CS", 14), fix(5, "BOND", 1),
						fix(6, "OPT", 501) };
				for (byte[] m : msgs) {
					up.getOutputStream().write(m);
				}
				// 1181 jumps 11 -> 14 on CS: two missing, so CS goes 1, 2, 5; BOND has no entry and is dropped
				int[][] want = { { 1, 3, 3101, 1 }, { 2, 3, 3101, 2 }, { 3, 5, 3102, 1 }, { 4, 3, 3101, 5 }, { 6, 5, 3102, 2 } };
				client.setSoTimeout(3000);
				ByteArrayOutputStream raw = new ByteArrayOutputStream();
				for (int[] w : want) {
					byte[] f = TestSupport.readFrameSkipping(client.getInputStream(), null);
					FrameHeader h = TestSupport.header(f);
					assertArrayEquals(msgs[w[0] - 1], Arrays.copyOfRange(f, 40, f.length), "frame body is the FIX text");
					assertEquals(w[1], h.getCategory());
					assertEquals(w[2], h.getMsgType());
					assertEquals(w[3], h.getSequence());
					assertEquals(77, h.getSourceId());
					raw.write(msgs[w[0] - 1]);
				}
				// the EZEI pub writes the same FIX text, without LDDS headers
				byte[] got = new byte[raw.size()];
				out.setSoTimeout(3000);
				new DataInputStream(out.getInputStream()).readFully(got);
				assertArrayEquals(raw.toByteArray(), got);
			}
		}
	}

	@Test
	void aSubWithoutSecurityTypesIsRefused() throws Exception {
		assertNull(Main.createThread(new JSONObject(worker(TestSupport.freePort(), TestSupport.freePort(),
				TestSupport.freePort(), "{\"sourceID\":77}"))));
	}
}
