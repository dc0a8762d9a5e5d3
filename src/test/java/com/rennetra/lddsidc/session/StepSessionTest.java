package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** STEP: an upstream worker's STEP listener feeds a downstream worker's STEP sub, which serves LDDS again. */
class StepSessionTest {
	static byte[] data(int category, int seq, String text) {
		return TestSupport.frame(3001, category, seq, text.getBytes(StandardCharsets.US_ASCII));
	}

	static void assertData(byte[] f, int category, int seq, String text) {
		FrameHeader h = TestSupport.header(f);
		assertEquals(3001, h.getMsgType());
		assertEquals(category, h.getCategory());
		assertEquals(seq, h.getSequence());
		assertArrayEquals(text.getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(f, 40, f.length));
	}

	@Test
	void stepClientLogsOnWithItsCategoriesAndRelaysDataBackAsLdds() throws Exception {
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int stepPort = TestSupport.freePort();
			int lddsPort = TestSupport.freePort();
			TestSupport.startWorker(TestSupport.relayWorker("", up.port(), "LDDS", "{\"name\":\"a\",\"categoryList\":\"1,2,3\"}",
					stepPort, "STEP", "{\"heartbeatInt\":3}"));
			TestSupport.startWorker(TestSupport.relayWorker("", stepPort, "STEP", "{\"categoryList\":\"1,2\"}", lddsPort, "LDDS",
					"{\"heartbeatInt\":3}"));
			try (Socket client = TestSupport.subscribeLdds(lddsPort, 1, 2, 3)) {
				byte[] d1 = data(1, 1, "first");
				assertData(TestSupport.primeChain(up, d1, client), 1, 1, "first");
				// category 3 is outside the STEP logon, so the upstream STEP listener never sends it
				up.send(data(3, 9, "not subscribed"), data(2, 7, "second"));
				assertData(TestSupport.readFrameSkipping(client.getInputStream(), d1), 2, 7, "second");
			}
		}
	}

	@Test
	void rebuildRequestGoesUpAsStepAndTheResentDataComesBackAsStep() throws Exception {
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int stepPort = TestSupport.freePort();
			// the worker keeps what it receives for rebuilds (retransfer) instead of relaying it
			TestSupport.startWorker(TestSupport.relayWorker("\"retransfer\":true,", up.port(), "LDDS",
					"{\"name\":\"a\",\"categoryList\":\"1\"}", stepPort, "STEP", "{\"heartbeatInt\":3}"));
			assertTrue(TestSupport.waitFor(up::connected, 5000));
			up.send(data(1, 1, "one"), data(1, 2, "two"), data(1, 3, "three"));
			try (Socket s = connect(stepPort)) {
				InputStream in = s.getInputStream();
				s.getOutputStream().write(step("35=A\u000110142=1\u0001"));
				assertTrue(readStep(in).contains("\u000135=A\u0001"));
				// method 1, category 1, channel 0, sequences 2 to 3 (tags as StepClientSession writes them)
				s.getOutputStream().write(step("35=UA1201\u000110075=1\u000110142=1\u000110077=0\u000110073=2\u000110074=3\u0001"));
				String two = readStep(in);
				assertTrue(two.contains("\u000135=UA3001\u0001") && two.contains("\u000110072=2\u0001"), two);
				assertTrue(two.contains("\u000196=two\u0001"), two);
				String three = readStep(in);
				assertTrue(three.contains("\u000110072=3\u0001") && three.contains("\u000196=three\u0001"), three);
				// the range reply: result 1, all messages sent
				String status = readStep(in);
				assertTrue(status.contains("\u000135=UA1201\u0001") && status.contains("\u000110076=1\u0001"), status);
				assertTrue(readStep(in).contains("\u000135=5\u0001"));
			}
		}
	}

	@Test
	void stepMessageWithBadChecksumIsDroppedAndTheSessionClosed() throws Exception {
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int stepPort = TestSupport.freePort();
			TestSupport.startWorker(TestSupport.relayWorker("", up.port(), "LDDS", "{\"name\":\"a\",\"categoryList\":\"1\"}", stepPort,
					"STEP", "{\"heartbeatInt\":3}"));
			byte[] logon = step("35=A\u000110142=1\u0001");
			try (Socket s = connect(stepPort)) {
				s.getOutputStream().write(logon);
				assertTrue(readStep(s.getInputStream()).contains("\u000135=A\u0001"));
			}
			logon[logon.length - 2]++;
			try (Socket s = connect(stepPort)) {
				s.getOutputStream().write(logon);
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	/** A STEP message: begin string, body length, the body (standard header fields added) and checksum. */
	static byte[] step(String fields) {
		String body = fields.substring(0, fields.indexOf('\u0001') + 1) + "49=VSS\u000156=VDE\u000134=0\u000152=20240101-09:30:00\u0001"
				+ fields.substring(fields.indexOf('\u0001') + 1);
		String text = "8=STEP.1.0.0\u00019=" + body.length() + "\u0001" + body;
		int sum = 0;
		for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
			sum += b;
		}
		return (text + String.format("10=%03d\u0001", sum % 256)).getBytes(StandardCharsets.US_ASCII);
	}

	static String readStep(InputStream in) throws Exception {
		StringBuilder head = new StringBuilder();
		int soh = 0;
		while (soh < 2) {
			int c = in.read();
			assertTrue(c >= 0, "closed after " + head);
			head.append((char) c);
			if (c == 1) {
				soh++;
			}
		}
		int len = Integer.parseInt(head.substring(head.indexOf("9=") + 2, head.length() - 1));
		return head + new String(in.readNBytes(len + 7), StandardCharsets.ISO_8859_1);
	}

	static Socket connect(int port) throws Exception {
		assertTrue(TestSupport.waitFor(() -> {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}
}
