/*
 * Tests the realtime relay worker: an LddsUpstream test server feeds frames into the relay,
 * subscriber sockets connect to its LDDS listener, and some tests add a pub or the retransfer
 * cache. Each test first configures the AuthManager singleton, which is process-wide state that
 * later tests overwrite. start waits until the relay has connected upstream before any client
 * subscribes. The helpers build subscribe and 1201 resend frames and read result codes at fixed
 * offsets past the 40-byte header.
 */
package com.rennetra.lddsidc.thread.routing;

import static com.rennetra.lddsidc.TestSupport.frame;
import static com.rennetra.lddsidc.TestSupport.header;
import static com.rennetra.lddsidc.TestSupport.readFrame;
import static com.rennetra.lddsidc.TestSupport.readFrameSkipping;
import static com.rennetra.lddsidc.TestSupport.subscribeFrame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.TestSupport.LddsUpstream;
import com.rennetra.lddsidc.auth.AuthManager;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RealtimeThread from Main.createThread: an LDDS sub upstream, downstream subscribers on its listener, pubs. */
class RealtimeThreadTest {
	/**
	 * The relay's own upstream subscription covers categories 1 and 2, so frames of both reach it.
	 */
	static final String SUB = "{\"name\":\"relay\",\"categoryList\":\"1,2\",\"heartbeatInt\":5}";
	static final String LIS = "{\"heartbeatInt\":30}";

	@TempDir
	Path dir;

	/**
	 * The five-second read timeout makes a frame that never arrives fail the test instead of
	 * blocking it.
	 */
	static Socket client(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}

	/** Sends a subscribe request and returns the reply's result code (int at byte 40); checks the reply type. */
	static int subscribe(Socket s, int msgType, String name, byte[] token, int... categories) throws IOException {
		s.getOutputStream().write(subscribeFrame(msgType, name, token, categories));
		byte[] reply = readFrameSkipping(s.getInputStream(), null);
		assertEquals(msgType, header(reply).getMsgType());
		return ByteBuffer.wrap(reply).getInt(40);
	}

	static String body(byte[] f) {
		return new String(f, 40, f.length - 40);
	}

	/**
	 * A connection closed by the relay shows up as EOFException on the next read; a timeout would
	 * throw a different exception and fail the assertion.
	 */
	static void assertClosed(Socket s) {
		assertThrows(EOFException.class, () -> readFrameSkipping(s.getInputStream(), null));
	}

	/**
	 * extra is either empty or a JSON fragment ending in a comma, spliced into relayWorker's
	 * config; waiting for up::connected keeps frames sent later from being dropped before the
	 * relay is attached.
	 */
	static Thread start(String extra, LddsUpstream up, int port) throws Exception {
		Thread t = TestSupport.startWorker(TestSupport.relayWorker(extra, up.port(), "LDDS", SUB, port, "LDDS", LIS));
		assertTrue(TestSupport.waitFor(up::connected, 5000));
		return t;
	}

	@Test
	void fansFramesOutByCategoryToSubscribersAndToEachPub() throws Exception {
		AuthManager.getInstance().configure(new JSONObject("{\"name\":\"relay\",\"checkToken\":false}"));
		try (LddsUpstream up = new LddsUpstream();
				ServerSocket pubPeer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			int port = TestSupport.freePort();
			start("\"pub\":[{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + pubPeer.getLocalPort()
					+ "\",\"params\":{\"categoryList\":\"1,2\",\"heartbeatInt\":1}}]}],", up, port);
			Socket pub = pubPeer.accept();
			pub.setSoTimeout(5000);
			Socket alice = client(port);
			Socket bob = client(port);
			// Both subscribe types are accepted with result 0: alice on category 1, bob on
			// category 2.
			assertEquals(0, subscribe(alice, 100006, "alice", null, 1));
			assertEquals(0, subscribe(bob, 100002, "bob", null, 2));

			byte[] prime = frame(5001, 1, 1, "prime".getBytes());
			// Priming confirms that upstream frames reach alice before the frames the test counts
			// are sent.
			TestSupport.primeChain(up, prime, alice);
			readFrame(pub.getInputStream()); // the pub is connected once its first frame (heartbeat or prime) arrives
			// Upstream order is category 1 seq 2, category 2 seq 1, category 1 seq 3.
			up.send(frame(5001, 1, 2, "one".getBytes()), frame(5002, 2, 1, "two".getBytes()),
					frame(5001, 1, 3, "three".getBytes()));

			assertEquals("one", body(readFrameSkipping(alice.getInputStream(), prime)));
			assertEquals("three", body(readFrameSkipping(alice.getInputStream(), prime)));
			// bob took category 2 only: none of the category-1 frames sent before reach him
			byte[] two = readFrameSkipping(bob.getInputStream(), null);
			assertEquals("two", body(two));
			assertEquals(2, header(two).getCategory());
			// the pub holds both categories
			List<String> pubbed = new ArrayList<>();
			// The pub subscribed to both categories, so it gets all three frames in upstream
			// order.
			for (int i = 0; i < 3; i++) {
				pubbed.add(body(readFrameSkipping(pub.getInputStream(), prime)));
			}
			assertEquals(List.of("one", "two", "three"), pubbed);
		}
	}

	@Test
	void sameUserOnOverlappingCategoriesLogsTheFirstOutUnlessMultiConnection() throws Exception {
		AuthManager.getInstance().configure(new JSONObject("{\"name\":\"relay\",\"checkToken\":false}"));
		try (LddsUpstream up = new LddsUpstream()) {
			int port = TestSupport.freePort();
			start("", up, port);
			Socket first = client(port);
			Socket other = client(port);
			assertEquals(0, subscribe(first, 100006, "carol", null, 1, 2));
			assertEquals(0, subscribe(other, 100006, "dave", null, 2));
			Socket second = client(port);
			// carol's second login takes category 2, which her first login also holds, so the
			// first one receives a 100005 frame beginning "not allow multi" and is then closed.
			assertEquals(0, subscribe(second, 100006, "carol", null, 2));
			byte[] logout = readFrameSkipping(first.getInputStream(), null);
			assertEquals(100005, header(logout).getMsgType());
			assertTrue(body(logout).startsWith("not allow multi"));
			assertClosed(first);

			// another user on the same category and the new carol both stay
			byte[] prime = frame(5002, 2, 1, "p".getBytes());
			TestSupport.primeChain(up, prime, second);
			TestSupport.primeChain(up, prime, other);

			// with multiConnection a further carol on category 2 leaves the earlier one alone
			AuthManager.getInstance().configure(new JSONObject("{\"name\":\"relay\",\"checkToken\":false,\"multiConnection\":true}"));
			Socket third = client(port);
			assertEquals(0, subscribe(third, 100002, "carol", null, 2));
			up.send(frame(5002, 2, 2, "both".getBytes()));
			assertEquals("both", body(readFrameSkipping(second.getInputStream(), prime)));
			assertEquals("both", body(readFrameSkipping(third.getInputStream(), prime)));
		}
	}

	/** Sends a 1201 resend request; returns the frames up to and including the 1201 reply. */
	static List<byte[]> resend(Socket s, int category, int startSeq, int endSeq) throws IOException {
		// The body is four ints (7, 0, startSeq, endSeq), and the frame is sent with sequence 0;
		// every frame read up to the 1201 reply is returned, with the reply last.
		ByteBuffer b = ByteBuffer.allocate(16).putInt(7).putInt(0).putInt(startSeq).putInt(endSeq);
		s.getOutputStream().write(frame(1201, category, 0, b.array()));
		List<byte[]> got = new ArrayList<>();
		byte[] f;
		do {
			f = readFrameSkipping(s.getInputStream(), null);
			got.add(f);
		} while (header(f).getMsgType() != 1201);
		return got;
	}

	static int resendCode(List<byte[]> frames) {
		// The result code is the int after the reply's first 16 body bytes, at offset 56.
		return ByteBuffer.wrap(frames.get(frames.size() - 1)).getInt(40 + 16);
	}

	@Test
	void retransferCachesFramesAndAnswersResendRequests() throws Exception {
		AuthManager.getInstance().configure(new JSONObject("{\"name\":\"relay\",\"checkToken\":false}"));
		try (LddsUpstream up = new LddsUpstream()) {
			int port = TestSupport.freePort();
			start("\"retransfer\":true,", up, port);
			Socket alice = client(port);
			assertEquals(0, subscribe(alice, 100006, "alice", null, 1));
			up.send(frame(5001, 1, 1, "s1".getBytes()), frame(5001, 1, 2, "s2".getBytes()),
					frame(5001, 1, 3, "s3".getBytes()), frame(5002, 2, 1, "t1".getBytes()));

			List<List<byte[]>> last = new ArrayList<>();
			// Resend requests repeat until the code becomes 1, since the cache may be empty right
			// after sending; last.add(0, ...) keeps the newest answer first.
			assertTrue(TestSupport.waitFor(() -> {
				try {
					last.add(0, resend(alice, 1, 1, 3));
					return resendCode(last.get(0)) == 1; // 4 (no messages) until the frames are cached
				} catch (IOException e) {
					return false;
				}
			}, 5000));
			List<byte[]> all = last.get(0);
			// Four frames are the three cached bodies s1..s3 plus the 1201 reply.
			assertEquals(4, all.size());
			for (int i = 0; i < 3; i++) {
				assertEquals("s" + (i + 1), body(all.get(i)));
			}
			// part of the range cached: code 2 with what there is
			List<byte[]> part = resend(alice, 1, 2, 5);
			assertEquals(2, resendCode(part));
			assertEquals(List.of("s2", "s3"), List.of(body(part.get(0)), body(part.get(1))));
			// a category the client did not subscribe: code 3, nothing resent
			List<byte[]> denied = resend(alice, 2, 1, 1);
			assertEquals(1, denied.size());
			assertEquals(3, resendCode(denied));
		}
	}

	@Test
	void withTokenCheckOnlySubscribersWithAValidTokenAreServed() throws Exception {
		// makeKeys writes user.cer into the temp dir and returns the private key that signs the
		// tokens minted below.
		PrivateKey key = TestSupport.makeKeys(dir);
		AuthManager.getInstance().configure(new JSONObject().put("name", "relay").put("checkToken", true)
				.put("cert", dir.resolve("user.cer").toString()));
		// Tokens expire a day from now, except ivan's, whose expiry of 1000 is long past.
		long day = System.currentTimeMillis() + 86400000L;
		try (LddsUpstream up = new LddsUpstream()) {
			int port = TestSupport.freePort();
			start("", up, port);

			Socket erin = client(port);
			assertEquals(0, subscribe(erin, 100006, "erin", TestSupport.mintToken(key, "erin", 3L, day), 1));
			Socket hank = client(port);
			// The token names HANK in upper case and hank is still accepted, so the name
			// comparison here does not depend on case.
			assertEquals(0, subscribe(hank, 100002, "hank", TestSupport.mintToken(key, "HANK", 2L, day), 2));

			Socket frank = client(port);
			// Each rejected subscribe answers result 1 and then closes the connection.
			assertEquals(1, subscribe(frank, 100006, "frank", null, 1));
			assertClosed(frank);
			Socket gina = client(port); // erin's token
			assertEquals(1, subscribe(gina, 100006, "gina", TestSupport.mintToken(key, "erin", 3L, day), 1));
			assertClosed(gina);
			Socket ivan = client(port); // expired
			assertEquals(1, subscribe(ivan, 100002, "ivan", TestSupport.mintToken(key, "ivan", 2L, 1000L), 2));
			assertClosed(ivan);
			Socket jack = client(port); // the token does not grant category 2
			assertEquals(1, subscribe(jack, 100002, "jack", TestSupport.mintToken(key, "jack", 1L, day), 2));
			assertClosed(jack);

			// After the rejections, hank, who was accepted earlier, still receives category-2
			// data.
			byte[] prime = frame(5001, 1, 1, "p".getBytes());
			TestSupport.primeChain(up, prime, erin);
			up.send(frame(5002, 2, 1, "two".getBytes()));
			assertEquals("two", body(readFrameSkipping(hank.getInputStream(), null)));
		}
	}
}
