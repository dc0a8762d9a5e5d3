/*
 * Feeds a FileListThread worker hand-built 12001 file lists from a fake upstream, then reads back
 * what NewFileManager holds by turning its rotation. Each list entry is three ints: category,
 * channel and begin time. The test checks that a list whose count is too large is dropped, and
 * that a file repeated within one list or across lists is held only once.
 */
package com.rennetra.lddsidc.thread.vss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.routing.files.FileInfo;
import com.rennetra.lddsidc.routing.files.NewFileManager;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileListThreadTest {

	static byte[] fileList(int count, int[]... files) {
		// The count is written as given, not taken from files.length, so a list can claim more
		// entries than its body holds.
		ByteBuffer b = ByteBuffer.allocate(4 + files.length * 12);
		b.putInt(count);
		for (int[] f : files) {
			b.putInt(f[0]).putInt(f[1]).putInt(f[2]);
		}
		return TestSupport.frame(12001, 1, 1, b.array());
	}

	/** Rotation over NewFileManager's pending files, as RebuildClientThread takes them: channel -> begin time, with repeats counted. */
	static Map<Integer, List<Integer>> pending(int calls) {
		// Each nextFile call advances the shared rotation, so calling pending moves it too. Each
		// hit is stored as beginTime*10+category: begin 930 with category 1 gives 9301, which
		// stays unique only while the category is below 10.
		Map<Integer, List<Integer>> seen = new HashMap<>();
		for (int i = 0; i < calls; i++) {
			FileInfo f = NewFileManager.getInstance().nextFile();
			if (f != null) {
				seen.computeIfAbsent(f.getChannel(), k -> new ArrayList<>()).add(f.getBeginTime() * 10 + f.getCategory());
			}
		}
		return seen;
	}

	@Test
	void fileListsFromUpstreamAreRegisteredOncePerFile() throws Exception {
		try (ServerSocket upstream = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			TestSupport.startWorker("{\"class\":\"com.rennetra.lddsidc.thread.vss.FileListThread\",\"intervalTime\":1000,"
					+ "\"messagePool\":{\"size\":20,\"bufferSize\":65536},"
					+ "\"sub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + upstream.getLocalPort()
					+ "\",\"params\":{\"name\":\"user1\",\"category\":1}}]}]}");
			try (Socket s = upstream.accept()) {
				s.setSoTimeout(5000);
				// The worker opens with a 100006 frame, and the test answers with its own 100006
				// before sending any list.
				assertEquals(100006, TestSupport.header(TestSupport.readFrame(s.getInputStream())).getMsgType());
				OutputStream out = s.getOutputStream();
				out.write(TestSupport.frame(100006, 0, 0, new byte[4]));
				// a list whose count runs past its body is refused as a whole
				out.write(fileList(5, new int[] { 1, 109, 900 }));
				out.write(fileList(3, new int[] { 1, 101, 930 }, new int[] { 2, 102, 931 }, new int[] { 1, 101, 930 }));
				out.write(fileList(2, new int[] { 2, 102, 931 }, new int[] { 3, 103, 932 }));
				out.flush();
				// Three distinct channels in three turns means 101, 102 and 103 are registered and
				// channel 109 from the short list is not.
				assertTrue(TestSupport.waitFor(() -> pending(3).size() == 3, 5000), "three files registered");
			}
			// six turns of the rotation over three files: each file comes up twice, so each is held once
			Map<Integer, List<Integer>> seen = pending(6);
			// Two equal values per channel mean a single registration; channel 102 with begin 931
			// and category 2 gives 9312 twice.
			assertEquals(Map.of(101, List.of(9301, 9301), 102, List.of(9312, 9312), 103, List.of(9323, 9323)), seen);
		}
	}
}
