/*
 * Drives a PIPE sub that reads length- and type-prefixed packets from a file through FilePipe. The
 * category.* params map packet types to categories, and the test checks the LDDS records a
 * subscriber gets. It also checks that a bad type list makes createThread refuse the worker. Last,
 * it ticks a Session built directly by SessionFactory by hand to count idle heartbeats.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A PIPE sub (PipeConversation over the FilePipe stand-in) in a RealtimeThread, read by an LDDS subscriber. */
class PipeConversationTest {

	/**
	 * category.number 2 declares two categories: 3 takes the types listed in types and 5 takes
	 * xx201. An item such as xx101 pairs with packet type 101.
	 */
	static String worker(Path file, int port, String types) {
		return "{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":50,"
				+ "\"messagePool\":{\"size\":200,\"bufferSize\":300000},"
				+ "\"sub\":[{\"conversation\":\"PIPE\",\"intervalTime\":200,\"master\":[{\"params\":{"
				+ "\"class\":\"com.sseinfonet.ce.FilePipe\",\"file\":\"" + file + "\",\"sourceID\":9,"
				+ "\"category.number\":\"2\",\"category.id.0\":\"3\",\"category.msgtype.0\":\"" + types + "\","
				+ "\"category.id.1\":\"5\",\"category.msgtype.1\":\"xx201\"}}]}],"
				+ "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"conversation\":\"LDDS\",\"params\":{}}]}";
	}

	@Test
	void mapsPacketTypesToCategoriesWithASequencePerCategory(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("pipe.bin");
		int port = TestSupport.freePort();
		// the pipe file appears only once the subscriber is on: until then opening the pipe fails and is retried
		TestSupport.startWorker(worker(file, port, "xx101|xx102"));
		try (Socket client = TestSupport.subscribeLdds(port, 3, 5)) {
			Object[][] packets = { { 101, "a-one" }, { 201, "b-one" }, { 102, "a-two" }, { 999, "unmapped" }, { 201, "b-two" },
					{ 101, "a-three" } };
			Path tmp = dir.resolve("pipe.tmp");
			// Each packet is a big-endian int length, an int type and the body bytes.
			try (DataOutputStream o = new DataOutputStream(new FileOutputStream(tmp.toFile()))) {
				for (Object[] p : packets) {
					byte[] body = ((String) p[1]).getBytes();
					o.writeInt(body.length);
					o.writeInt((Integer) p[0]);
					o.write(body);
				}
			}
			// Writing to pipe.tmp and then moving it means the pipe file appears only once fully
			// written.
			Files.move(tmp, file);
			// Sequences count from 0 per category: category 3 gets 101, 102 and 101 as 0, 1, 2,
			// and category 5 gets 201 twice as 0, 1. Type 999 maps to no category, is dropped and
			// takes no number.
			Object[][] want = { { 101, 3, 0, "a-one" }, { 201, 5, 0, "b-one" }, { 102, 3, 1, "a-two" }, { 201, 5, 1, "b-two" },
					{ 101, 3, 2, "a-three" } };
			client.setSoTimeout(5000);
			for (Object[] w : want) {
				byte[] f = TestSupport.readFrameSkipping(client.getInputStream(), null);
				FrameHeader h = TestSupport.header(f);
				assertEquals(w[3], new String(Arrays.copyOfRange(f, 40, f.length)));
				assertEquals(w[0], h.getMsgType());
				assertEquals(w[1], h.getCategory());
				assertEquals(w[2], h.getSequence());
				assertEquals(9, h.getSourceId());
			}
		}
	}

	@Test
	void aMessageTypeItemShorterThanThreeCharactersIsRefused(@TempDir Path dir) throws Exception {
		// "7" is one character, so the worker is refused and createThread returns null.
		assertNull(Main.createThread(new JSONObject(worker(dir.resolve("pipe.bin"), TestSupport.freePort(), "xx101|7"))));
	}

	@Test
	void anIdlePipeHeartbeatsOnceEachHeartbeatIntSeconds(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("pipe.bin"));
		MessagePool pool = new MessagePool();
		pool.configure(new JSONObject("{\"size\":8,\"bufferSize\":4096}"));
		List<Integer> types = new ArrayList<>();
		Session pipe = SessionFactory.create("PIPE", false, null, pool, new ConnectionListener() {
			public void onConnect(URI a, String d) { }
			public void onDisconnect(URI a, String d) { }
			// Records the int at buffer offset 12, where the test expects the message type, and
			// releases each message back to the pool.
			public void onMessage(PooledMessage m) { types.add(m.getBuffer().getInt(12)); m.release(); }
			public void onError(LoggedException ex) { }
			public void onClose() { }
		}, null);
		// Reuses the worker config's master entry, adding heartbeatInt 1.
		JSONObject entry = new JSONObject(worker(dir.resolve("pipe.bin"), 0, "xx101")).getJSONArray("sub").getJSONObject(0)
				.getJSONArray("master").getJSONObject(0);
		entry.getJSONObject("params").put("heartbeatInt", 1);
		// configure must succeed before open is tried.
		assertTrue(pipe.configure(entry) && pipe.open());
		long start = System.currentTimeMillis();
		// Ticks are driven with explicit times: nothing is due at 500 ms, and exactly one
		// heartbeat (100003) is due at 1500 ms.
		pipe.onTick(start + 500);
		assertEquals(List.of(), types);
		pipe.onTick(start + 1500);
		assertEquals(List.of(100003), types);
	}
}
