package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** SJSSTEP: a FIXT 1.1 client (downstream worker's sub) logs on to an SJSSTEP listener; frames split into FIXT messages. */
class SjsStepSessionTest {

	/** One record of an upstream body: message type (8 bytes, space padded), channel, data length, data. */
	static byte[] record(String type, int channel, String text) {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		return ByteBuffer.allocate(16 + data.length).put(String.format("%-8s", type).getBytes()).putInt(channel)
				.putInt(data.length).put(data).array();
	}

	static byte[] frame(int seq, byte[]... records) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] r : records) {
			body.writeBytes(r);
		}
		return TestSupport.frame(3201, 7, seq, body.toByteArray());
	}

	static void assertRecord(byte[] f, int seq, byte[] record) {
		FrameHeader h = TestSupport.header(f);
		assertEquals(5302, h.getMsgType());
		assertEquals(24, h.getCategory());
		assertEquals(seq, h.getSequence());
		assertArrayEquals(record, Arrays.copyOfRange(f, 40, f.length));
	}

	@Test
	void fixtClientGetsEachFrameAsFixtMessagesWithConsecutiveSequenceNumbers() throws Exception {
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int fixtPort = TestSupport.freePort();
			int lddsPort = TestSupport.freePort();
			TestSupport.startWorker(TestSupport.relayWorker("", up.port(), "LDDS", "{\"name\":\"a\",\"categoryList\":\"7\"}",
					fixtPort, "SJSSTEP", "{\"heartbeatInt\":3,\"category\":7,\"username\":\"VDE\"}"));
			TestSupport.startWorker(TestSupport.relayWorker("", fixtPort, "SJSSTEP",
					"{\"username\":\"user1\",\"password\":\"pw\",\"heartbeatInt\":3}", lddsPort, "LDDS",
					"{\"heartbeatInt\":3}"));
			byte[] r1 = record("UA3201", 1, "one");
			byte[] r2 = record("UA3201", 2, "two two");
			byte[] r3 = record("UA3202", 1, "three");
			byte[] r4 = record("UA3201", 3, "four");
			try (Socket client = TestSupport.subscribeLdds(lddsPort, 24)) {
				InputStream in = client.getInputStream();
				byte[] primed = frame(1, r1);
				byte[] f0 = TestSupport.primeChain(up, primed, client);
				// the logon reply took sequence number 1
				assertTrue(TestSupport.header(f0).getSequence() >= 2);
				assertRecord(f0, TestSupport.header(f0).getSequence(), r1);
				up.send(frame(2, r2, r3), frame(3, r4));
				byte[] f2 = TestSupport.readFrameSkipping(in, f0);
				int seq = TestSupport.header(f2).getSequence();
				assertRecord(f2, seq, r2);
				assertRecord(TestSupport.readFrameSkipping(in, f0), seq + 1, r3);
				assertRecord(TestSupport.readFrameSkipping(in, f0), seq + 2, r4);
			}
		}
	}

	/** Reads one FIXT message up to its checksum field and returns its 35 and 34 values, as "A 1". */
	static String typeAndSequence(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		while (!b.toString().matches("(?s).*\u000110=\\d{3}\u0001")) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException();
			}
			b.append((char) c);
		}
		return b.toString().replaceAll("(?s).*\u000135=([^\u0001]*)\u0001.*", "$1") + " "
				+ b.toString().replaceAll("(?s).*\u000134=(\\d+)\u0001.*", "$1");
	}

	@Test
	void aLogonReplyWithNeitherResetNorNextNumberLeavesTheFixtClientAtTwo() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TestSupport.startWorker(TestSupport.relayWorker("", server.getLocalPort(), "SJSSTEP",
					"{\"username\":\"user1\",\"password\":\"pw\",\"heartbeatInt\":1}", TestSupport.freePort(), "LDDS", "{}"));
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				assertEquals("A 1", typeAndSequence(peer.getInputStream()));
				String body = "35=A\u000134=1\u0001108=1\u00011137=9\u0001";
				String m = "8=FIXT.1.1\u00019=" + body.length() + "\u0001" + body;
				int sum = 0;
				for (byte b : m.getBytes(StandardCharsets.US_ASCII)) {
					sum += b;
				}
				peer.getOutputStream().write((m + String.format("10=%03d\u0001", sum % 256)).getBytes(StandardCharsets.US_ASCII));
				// the heartbeat that follows the logon reply
				assertEquals("0 2", typeAndSequence(peer.getInputStream()));
			}
		}
	}
}
