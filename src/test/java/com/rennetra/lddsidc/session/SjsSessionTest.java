/*
 * Tests SJS across two workers. The first takes upstream LDDS category 5 and serves it on an SJS
 * listener. The second logs on to that listener as an SJS client and serves LDDS again on category
 * 26 with message type 5201. The test feeds deflated SJS messages in compressed frames upstream.
 * It then checks that the client receives the inflated messages as bodies under the new header, in
 * rising sequence.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

/** SJS: an SJS client (downstream worker's sub) logs on to an SJS listener and gets upstream frames inflated. */
class SjsSessionTest {

	/** An SJS V5 message: type, body length, body, checksum. */
	static byte[] sjs(int type, String text) {
		byte[] body = text.getBytes(StandardCharsets.US_ASCII);
		// 12 bytes cover three 4-byte ints: type, body length and the trailing checksum.
		ByteBuffer b = ByteBuffer.allocate(12 + body.length);
		b.putInt(type).putInt(body.length).put(body);
		int sum = 0;
		// b.position() here equals 8 plus the body length, so the sum covers type, length and body
		// but not the checksum. Bytes are added as signed Java bytes, so any byte of 0x80 or above
		// lowers the sum.
		for (int i = 0; i < b.position(); i++) {
			sum += b.get(i);
		}
		return b.putInt(sum % 256).array();
	}

	static byte[] compressed(int category, int seq, byte[] payload) {
		Deflater d = new Deflater();
		d.setInput(payload);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		// deflate fills at most 256 bytes per call, so the loop writes each chunk until the
		// Deflater reports the stream is complete.
		while (!d.finished()) {
			out.write(buf, 0, d.deflate(buf));
		}
		byte[] f = TestSupport.frame(3001, category, seq, out.toByteArray());
		ByteBuffer.wrap(f).putInt(32, 1); // flags: compressed
		return f;
	}

	@Test
	void sjsClientLogsOnAndReceivesCompressedUpstreamFramesInflated() throws Exception {
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int sjsPort = TestSupport.freePort();
			int lddsPort = TestSupport.freePort();
			// The upstream worker's LDDS sub takes category 5, and its SJS listener serves that
			// same category.
			TestSupport.startWorker(TestSupport.relayWorker("", up.port(), "LDDS", "{\"name\":\"a\",\"categoryList\":\"5\"}",
					sjsPort, "SJS", "{\"heartbeatInt\":3,\"category\":5}"));
			TestSupport.startWorker(TestSupport.relayWorker("", sjsPort, "SJS",
					"{\"senderCompID\":\"VSS01\",\"targetCompID\":\"SJS\",\"password\":\"pw\",\"defaultApplVerID\":\"1.00\","
							+ "\"heartbeatInt\":3,\"category\":26,\"messageType\":5201,\"sourceID\":2501}",
					lddsPort, "LDDS", "{\"heartbeatInt\":3}"));
			byte[] m1 = sjs(390019, "first quote");
			byte[] m2 = sjs(390019, "second quote, a bit longer");
			try (Socket client = TestSupport.subscribeLdds(lddsPort, 26)) {
				byte[] c1 = compressed(5, 1, m1);
				// The priming frame's result comes out of the downstream listener, so f1 is
				// already the inflated, re-headed form of m1.
				byte[] f1 = TestSupport.primeChain(up, c1, client);
				up.send(compressed(5, 2, m2));
				byte[] f2 = TestSupport.readFrameSkipping(client.getInputStream(), f1);
				FrameHeader h1 = TestSupport.header(f1);
				FrameHeader h2 = TestSupport.header(f2);
				assertEquals(5201, h1.getMsgType());
				assertEquals(26, h1.getCategory());
				// The body after the 40-byte header must be the original SJS message, checksum
				// included, byte for byte.
				assertArrayEquals(m1, Arrays.copyOfRange(f1, 40, f1.length));
				assertTrue(h2.getSequence() > h1.getSequence());
				assertArrayEquals(m2, Arrays.copyOfRange(f2, 40, f2.length));
			}
		}
	}
}
