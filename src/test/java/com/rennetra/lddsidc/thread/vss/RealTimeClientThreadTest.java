/*
 * Runs a RealTimeClientThread worker subscribed to a fake upstream, with three file handlers
 * chosen by LDDS type, then checks which handler got each frame and what it wrote.
 * RecordingHandler wraps VSSMktdtHandler so the test sees the start, data and close calls while
 * the normal files are still written. Closing the upstream socket must lead to the close call.
 */
package com.rennetra.lddsidc.thread.vss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.utils.CompressionUtils;
import com.sseinfonet.ce.mktdt.app.VSSMktdtHandler;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RealTimeClientThreadTest {
	/** A handler named by class in the conf, as a user may name a subclass: it records what RealTimeClientThread calls. */
	public static class RecordingHandler extends VSSMktdtHandler {
		/**
		 * Static and copy-on-write because the worker's threads append while the test thread polls
		 * and iterates the list.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<>();

		@Override
		public synchronized void startDay() {
			calls.add("start");
			// Each override records first and then delegates, so the base class still writes the
			// day file.
			super.startDay();
		}

		@Override
		public synchronized void dateReceived(byte[] body) {
			calls.add(new String(body, StandardCharsets.UTF_8));
			super.dateReceived(body);
		}

		@Override
		public synchronized void closeDay() {
			calls.add("close");
			super.closeDay();
		}
	}

	@TempDir
	Path dir;

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void framesReachTheHandlerOfTheirTypeAndTheDayFollowsTheConnection() throws Exception {
		// The <yyyyMMdd> part of this path is filled with today's date, which the dayFile check
		// below rebuilds.
		String a = dir.resolve("mktdt<yyyyMMdd>.txt").toString();
		String b = dir.resolve("other.txt").toString();
		String d = dir.resolve("default.txt").toString();
		try (ServerSocket upstream = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// The first handler takes 3001 and 3003, the second uses the default handler class for
			// 3002, and the third has no lddsType and so catches any other type.
			TestSupport.startWorker("{\"class\":\"com.rennetra.lddsidc.thread.vss.RealTimeClientThread\",\"intervalTime\":100,"
					+ "\"messagePool\":{\"size\":20,\"bufferSize\":65536},"
					+ "\"sub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + upstream.getLocalPort()
					+ "\",\"params\":{\"name\":\"user1\",\"category\":3}}]}],"
					+ "\"file\":[{\"class\":\"" + RecordingHandler.class.getName() + "\",\"lddsType\":[3001,3003],\"path\":\"" + a + "\"},"
					+ "{\"lddsType\":[3002],\"path\":\"" + b + "\"},{\"path\":\"" + d + "\"}]}");
			try (Socket s = upstream.accept()) {
				s.setSoTimeout(5000);
				assertEquals(100006, TestSupport.header(TestSupport.readFrame(s.getInputStream())).getMsgType());
				OutputStream out = s.getOutputStream();
				out.write(TestSupport.frame(100006, 0, 0, new byte[4]));
				out.write(TestSupport.frame(3001, 3, 1, text("A1;")));
				byte[] big = text("B".repeat(3000) + ";");
				byte[] compressed = TestSupport.frame(3002, 3, 2, CompressionUtils.compress(big, 0, big.length));
				// Setting the header int at offset 32 to 1 marks the body as compressed, as part()
				// in RebuildClientThreadTest also does; the 3001-byte text must arrive whole.
				ByteBuffer.wrap(compressed).putInt(32, 1);
				out.write(compressed);
				// No handler lists type 4000.
				out.write(TestSupport.frame(4000, 3, 3, text("untyped;")));
				out.write(TestSupport.frame(3003, 3, 4, text("A2;")));
				out.flush();
				// A2; is the last frame sent, so once it is recorded the earlier frames have been
				// handled.
				assertTrue(TestSupport.waitFor(() -> RecordingHandler.calls.contains("A2;"), 5000));
			}
			// the upstream hung up: the day is closed
			assertTrue(TestSupport.waitFor(() -> RecordingHandler.calls.contains("close"), 5000));
		}
		// a handler serving two types is called once for each of them at connect and disconnect
		List<String> calls = new ArrayList<>();
		// Consecutive repeats are collapsed, so a sequence such as start, start, A1;, A2;, close,
		// close becomes the four entries asserted below.
		for (String c : RecordingHandler.calls) {
			if (calls.isEmpty() || !calls.get(calls.size() - 1).equals(c)) {
				calls.add(c);
			}
		}
		assertEquals(List.of("start", "A1;", "A2;", "close"), calls);
		// BASIC_ISO_DATE formats as yyyyMMdd, which matches the placeholder in the configured
		// path.
		Path dayFile = dir.resolve("mktdt" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".txt");
		// Bodies are appended with no separator, so the file holds the two bodies joined.
		assertEquals("A1;A2;", Files.readString(dayFile));
		assertEquals("B".repeat(3000) + ";", Files.readString(dir.resolve("other.txt")));
		// a type no handler lists goes to the handler configured without lddsType
		assertEquals("untyped;", Files.readString(dir.resolve("default.txt")));
	}
}
