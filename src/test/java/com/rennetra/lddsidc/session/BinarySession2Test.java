/*
 * Runs U-protocol clients against a relay worker that takes LDDS frames from a test upstream and
 * serves them on a BINARY listener. Frames are built by u(), read by readU(), and both sides check
 * the 32-byte header and the trailing byte-sum checksum. Test 1 covers logon, heartbeats, category
 * filtering and inflation of a compressed upstream body. Test 2 configures a certificate in the
 * shared AuthManager and so must run after test 1, which the method order enforces.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.utils.CompressionUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** BINARY: a U-protocol test client logs on to a BINARY listener fed by an LDDS sub and receives the data as U frames. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BinarySession2Test {

	static int startRelay(int upPort) throws IOException {
		int port = TestSupport.freePort();
		// The LDDS sub takes categories 1, 2 and 3, but the BINARY listener serves only 1 and 2,
		// so category 3 frames never reach the client.
		TestSupport.startWorker(TestSupport.relayWorker("", upPort, "LDDS", "{\"name\":\"a\",\"categoryList\":\"1,2,3\"}",
				port, "BINARY", "{\"heartbeatInt\":5,\"categoryList\":\"1,2\"}"));
		return port;
	}

	/** A U frame as the client sends it: 32-byte header, body, byte-sum checksum. */
	static byte[] u(String marker, byte[] body) {
		// Header layout: 4-byte marker, 8-byte time, 8-byte long, 4-byte body length at offset 20,
		// then two zero ints, 32 bytes in all.
		ByteBuffer b = ByteBuffer.allocate(32 + body.length + 4);
		b.put(marker.getBytes(StandardCharsets.US_ASCII)).putLong(20240102093000000L).putLong(1).putInt(body.length)
				.putInt(0).putInt(0).put(body);
		int sum = 0;
		for (int i = 0; i < b.position(); i++) {
			// Bytes are summed signed, but masking with 0xFF keeps the same low 8 bits an unsigned
			// sum would give.
			sum += b.get(i);
		}
		return b.putInt(sum & 0xFF).array();
	}

	/** U001 logon body (user, client, heartbeat seconds, token), or U005 with the category list added. */
	static byte[] logon(short heartbeat, int... categories) {
		// 74 bytes = 32 user + 32 client + 2 heartbeat + 8 token. U005 adds a 2-byte count and 2
		// bytes per category, so categories 1 and 2 make 80.
		ByteBuffer b = ByteBuffer.allocate(74 + (categories.length > 0 ? 2 + 2 * categories.length : 0));
		b.put(Arrays.copyOf("tester".getBytes(), 32)).put(Arrays.copyOf("c1".getBytes(), 32)).putShort(heartbeat)
				.put(new byte[8]);
		if (categories.length > 0) {
			b.putShort((short) categories.length);
			for (int c : categories) {
				b.putShort((short) c);
			}
		}
		return b.array();
	}

	static ByteBuffer readU(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[32];
		in.readFully(head);
		// The body length at offset 20 sizes the rest: header, body and a 4-byte checksum.
		byte[] all = Arrays.copyOf(head, 32 + ByteBuffer.wrap(head).getInt(20) + 4);
		in.readFully(all, 32, all.length - 32);
		int sum = 0;
		for (int i = 0; i < all.length - 4; i++) {
			sum += all[i];
		}
		assertEquals(sum & 0xFF, ByteBuffer.wrap(all).getInt(all.length - 4), "checksum");
		return ByteBuffer.wrap(all);
	}

	static String marker(ByteBuffer f) {
		return new String(f.array(), 0, 4, StandardCharsets.US_ASCII);
	}

	static Socket connect(int port) throws Exception {
		// Connecting is retried for up to 5 s, because the worker thread may not have opened its
		// listener yet.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(5000);
				return s;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/** Next data frame, answering with a U003 while waiting so the server's read timeout never fires. */
	static ByteBuffer nextData(Socket s, byte[] skipBody) throws IOException {
		while (true) {
			// A U003 goes out before every read, so the server keeps seeing traffic while the
			// client waits.
			s.getOutputStream().write(u("U003", new byte[0]));
			ByteBuffer f = readU(s);
			// Heartbeats are skipped, and so is any frame whose body equals skipBody, which drops
			// repeats of an already-seen frame.
			if (!marker(f).equals("U003") && (skipBody == null
					|| !Arrays.equals(f.array(), 32, f.limit() - 4, skipBody, 0, skipBody.length))) {
				return f;
			}
		}
	}

	@Test
	@Order(1)
	void u005LogonGetsHeartbeatsAndSubscribedFramesInflated() throws Exception {
		byte[] b1 = "plain one".getBytes(StandardCharsets.US_ASCII);
		byte[] b2 = "compressed two, compressed two, compressed two".getBytes(StandardCharsets.US_ASCII);
		byte[] z2 = CompressionUtils.compress(b2, 0, b2.length);
		byte[] d1 = TestSupport.frame(3001, 1, 11, b1);
		byte[] d2 = TestSupport.frame(3002, 2, 12, z2);
		FrameHeader h2 = TestSupport.header(d2);
		// The body is deflated and the flag set in the header, so the relay has to inflate it; the
		// client expects b2 back as plain bytes.
		h2.setCompressed(true);
		h2.writeTo(ByteBuffer.wrap(d2));
		byte[] d3 = TestSupport.frame(3003, 3, 13, "not subscribed".getBytes(StandardCharsets.US_ASCII));
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream(); Socket c = connect(startRelay(up.port()))) {
			c.getOutputStream().write(u("U005", logon((short) 1, 1, 2)));
			ByteBuffer reply = readU(c);
			assertEquals("U001", marker(reply));
			// The U001 reply holds the heartbeat seconds after the two 32-byte names, echoing the
			// 1 from the logon.
			assertEquals(1, reply.getShort(32 + 64));
			// nothing else is sent yet, so the next frame is the 1 s heartbeat
			assertEquals("U003", marker(readU(c)));

			// d1 is sent again every 300 ms until one copy arrives, because the upstream
			// subscription may not be up yet. The test fails after 10 s.
			c.setSoTimeout(300);
			ByteBuffer f1 = null;
			long end = System.currentTimeMillis() + 10000;
			while (f1 == null) {
				up.send(d1);
				try {
					f1 = nextData(c, null);
				} catch (SocketTimeoutException e) {
					assertTrue(System.currentTimeMillis() < end, "no data through the chain");
				}
			}
			c.setSoTimeout(5000);
			// d3 is category 3 and must be filtered out. Repeats of d1 from the loop above are
			// skipped, so d2 is the next frame expected.
			up.send(d3, d2);
			ByteBuffer f2 = nextData(c, b1);

			assertEquals("3001", marker(f1));
			// In data frames, the ints at offsets 24 and 28 carry the category and the sequence.
			assertEquals(1, f1.getInt(24));
			assertEquals(11, f1.getInt(28));
			assertArrayEquals(b1, Arrays.copyOfRange(f1.array(), 32, f1.limit() - 4));
			assertEquals("3002", marker(f2));
			assertEquals(2, f2.getInt(24));
			assertEquals(12, f2.getInt(28));
			assertArrayEquals(b2, Arrays.copyOfRange(f2.array(), 32, f2.limit() - 4));
		}
	}

	@Test
	@Order(2)
	void refusedUpstreamLogonSendsLogoutNotice(@TempDir Path dir) throws Exception {
		// with a certificate the relay checks subscriber tokens, and a U-protocol logon carries none
		TestSupport.makeKeys(dir);
		File cert = dir.resolve("user.cer").toFile();
		// AuthManager is a singleton, so this certificate stays configured for the rest of the
		// run.
		assertTrue(AuthManager.getInstance().configure(new JSONObject().put("name", "relay").put("cert", cert.getPath())));
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream(); Socket c = connect(startRelay(up.port()))) {
			c.getOutputStream().write(u("U001", logon((short) 1)));
			ByteBuffer notice = readU(c);
			assertEquals("U002", marker(notice));
			// The U002 notice carries a code at offset 32 and a 256-byte, space- or zero-padded
			// text from offset 36.
			assertEquals(1, notice.getInt(32));
			assertEquals("subscribe error", new String(notice.array(), 36, 256, StandardCharsets.US_ASCII).trim());
			// A read of -1 shows the server closed the connection after the notice.
			assertEquals(-1, c.getInputStream().read());
		}
	}

}
