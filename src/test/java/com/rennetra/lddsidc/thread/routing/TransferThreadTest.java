/*
 * Tests the request proxy worker, which forwards requests from downstream LDDS clients to the
 * upstream picked by the frame's category through the address master list. LddsResponder test
 * servers stand in for the upstreams, and each answers a request with two data frames and a
 * closing 1201 frame. A second test shows that Main.createThread returns null for an entry without
 * messagePool. It also shows that Main.main then returns without starting any worker, not even the
 * valid one listed before the bad entry.
 */
package com.rennetra.lddsidc.thread.routing;

import static com.rennetra.lddsidc.TestSupport.frame;
import static com.rennetra.lddsidc.TestSupport.header;
import static com.rennetra.lddsidc.TestSupport.readFrameSkipping;
import static com.rennetra.lddsidc.TestSupport.subscribeFrame;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.TestSupport.LddsResponder;
import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.thread.MonitorThread;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TransferThread from Main.createThread: downstream requests relayed to the upstream that "address" names. */
class TransferThreadTest {
	@TempDir
	Path dir;

	/** A request proxy entry: category 1 goes to up1, category 2 to up2. */
	static String entry(String cls, int port, LddsResponder up1, LddsResponder up2) {
		// Only listener and address vary with the arguments; the messagePool fragment is written
		// out exactly so the second test can cut it with String.replace.
		return "{\"class\":\"" + cls + "\",\"messagePool\":{\"size\":200,\"bufferSize\":65536},"
				+ "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"conversation\":\"LDDS\",\"params\":{\"heartbeatInt\":30}}],"
				+ "\"address\":{\"master\":[{\"uri\":\"tcp://127.0.0.1:" + up1.port() + "\",\"categoryList\":\"1\"},"
				+ "{\"uri\":\"tcp://127.0.0.1:" + up2.port() + "\",\"categoryList\":\"2\"}]}}";
	}

	static byte[] request(int category, int startSeq) {
		// The body is four ints (1, 0, startSeq, startSeq + 9), so request(1, 100) asks for
		// sequences 100..109 on category 1.
		return frame(1201, category, 0, ByteBuffer.allocate(16).putInt(1).putInt(0).putInt(startSeq).putInt(startSeq + 9).array());
	}

	/** Sends a request and reads the relayed replies up to the 1201 end; returns the two data bodies. */
	static String relay(Socket s, byte[] request) throws IOException {
		// Exactly two data frames and then a 1201 end frame are expected; the two bodies are
		// returned joined as "a,b".
		s.getOutputStream().write(request);
		byte[] a = readFrameSkipping(s.getInputStream(), null);
		byte[] b = readFrameSkipping(s.getInputStream(), null);
		assertEquals(1201, header(readFrameSkipping(s.getInputStream(), null)).getMsgType());
		return new String(a, 40, a.length - 40) + "," + new String(b, 40, b.length - 40);
	}

	static Socket client(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}

	@Test
	void relaysEachRequestToTheUpstreamOfItsCategoryAndAnswersSubscribesLocally() throws Exception {
		try (LddsResponder up1 = new LddsResponder("up1 cat1"); LddsResponder up2 = new LddsResponder("up2 cat2")) {
			int port = TestSupport.freePort();
			TestSupport.startWorker(entry("com.rennetra.lddsidc.thread.routing.TransferThread", port, up1, up2));
			Socket c1 = client(port);
			Socket c2 = client(port);
			byte[] r1 = request(1, 100);
			assertEquals("up1 cat1 part1,up1 cat1 part2", relay(c1, r1));
			assertEquals("up2 cat2 part1,up2 cat2 part2", relay(c2, request(2, 200)));

			// the upstream got the client's frame as it was sent, with an empty token (int 0) after it
			byte[] got = up1.requests.get(0);
			FrameHeader h = header(got);
			assertEquals(1201, h.getMsgType());
			assertEquals(1, h.getCategory());
			// The forwarded frame is four bytes longer, and the header's length field counts that
			// appended int.
			assertEquals(r1.length + 4, h.getLength());
			assertArrayEquals(Arrays.copyOfRange(r1, 40, r1.length), Arrays.copyOfRange(got, 40, r1.length));
			assertEquals(0, ByteBuffer.wrap(got).getInt(r1.length));
			assertEquals(1, up2.requests.size());

			// 100002 and 100006 are answered here, and a category without an address goes nowhere
			Socket c3 = client(port);
			// No upstream serves category 3, so this request gets no reply and the loop reads only
			// the subscribe answers.
			c3.getOutputStream().write(request(3, 1));
			for (int type : new int[] { 100002, 100006 }) {
				c3.getOutputStream().write(subscribeFrame(type, "eve", null, 1));
				byte[] reply = readFrameSkipping(c3.getInputStream(), null);
				assertEquals(type, header(reply).getMsgType());
				assertEquals(0, ByteBuffer.wrap(reply).getInt(40));
			}
			// Each upstream accepted one connection for the two earlier requests; the counts
			// staying at two over 300 ms show the category-3 request opened none.
			assertFalse(TestSupport.waitFor(() -> up1.accepted.get() + up2.accepted.get() > 2, 300));
			assertEquals(1, up1.requests.size());
		}
	}

	@Test
	void anEntryWithoutMessagePoolFailsItsConfigureAndTheStartStops() throws Exception {
		try (LddsResponder up = new LddsResponder("up")) {
			String entry = entry("com.rennetra.lddsidc.thread.routing.TransferThread", TestSupport.freePort(), up, up)
					.replace("\"messagePool\":{\"size\":200,\"bufferSize\":65536},", "");
			// createThread reports the failed configure by returning null instead of throwing.
			assertNull(Main.createThread(new JSONObject(entry)));

			Path conf = dir.resolve("conf.json");
			Files.writeString(conf, "{\"thread\":[{\"class\":\"com.rennetra.lddsidc.thread.MonitorThread\","
					+ "\"messagePool\":{\"size\":20,\"bufferSize\":65536}}," + entry + "]}");
			// The relative conf/log4j2.xml path is resolved from the working directory the tests
			// run in.
			Thread main = new Thread(() -> Main.main(new String[] { conf.toString(), "conf/log4j2.xml" }));
			List<Throwable> died = new CopyOnWriteArrayList<>();
			// Any exception escaping Main.main is collected, so an empty list shows it returned
			// normally.
			main.setUncaughtExceptionHandler((t, e) -> died.add(e));
			main.setDaemon(true);
			main.start();
			main.join(10000);
			assertFalse(main.isAlive(), "Main.main keeps running");
			assertEquals(List.of(), died); // it returned, it did not fail
			// the entry before the bad one was configured but never started
			assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof MonitorThread));
		}
	}
}
