/*
 * Runs the VDE realtime worker, whose config is relayWorker's RealtimeThread JSON with the class
 * name replaced. AuthManager is set up with token checking and multiConnection both on. Even so,
 * subscribers without tokens are accepted, and a second login by the same user still logs out the
 * first. The subscribe helper connects, subscribes and fails at once unless the result is 0.
 */
package com.rennetra.lddsidc.thread.vde;

import static com.rennetra.lddsidc.TestSupport.frame;
import static com.rennetra.lddsidc.TestSupport.header;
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
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VdeRealTimeThread from Main.createThread: RealtimeThread with DDSRealtime forced off. */
class VdeRealTimeThreadTest {
	@TempDir
	Path dir;

	static Socket subscribe(int port, int msgType, String name, int... categories) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		s.getOutputStream().write(subscribeFrame(msgType, name, null, categories));
		byte[] reply = readFrameSkipping(s.getInputStream(), null);
		assertEquals(msgType, header(reply).getMsgType());
		assertEquals(0, ByteBuffer.wrap(reply).getInt(40), name + " refused");
		return s;
	}

	static String body(byte[] f) {
		return new String(f, 40, f.length - 40);
	}

	@Test
	void servesSubscribersWithoutTokenAndAlwaysLogsOutTheEarlierSameUser() throws Exception {
		// token checking and multiConnection are both on in the user block; DDSRealtime off overrides them
		TestSupport.makeKeys(dir);
		AuthManager.getInstance().configure(new JSONObject().put("name", "relay").put("checkToken", true)
				.put("multiConnection", true).put("cert", dir.resolve("user.cer").toString()));
		try (LddsUpstream up = new LddsUpstream()) {
			int port = TestSupport.freePort();
			TestSupport.startWorker(TestSupport.relayWorker("", up.port(), "LDDS",
					"{\"name\":\"relay\",\"categoryList\":\"1,2\",\"heartbeatInt\":5}", port, "LDDS", "{\"heartbeatInt\":30}")
					.replace("thread.routing.RealtimeThread", "thread.vde.VdeRealTimeThread"));
			assertTrue(TestSupport.waitFor(up::connected, 5000));

			Socket kim = subscribe(port, 100006, "kim", 1);
			Socket lee = subscribe(port, 100002, "lee", 2);
			byte[] prime = frame(5001, 1, 1, "p".getBytes());
			TestSupport.primeChain(up, prime, kim);
			up.send(frame(5002, 2, 1, "two".getBytes()), frame(5001, 1, 2, "one".getBytes()));
			assertEquals("two", body(readFrameSkipping(lee.getInputStream(), null)));
			assertEquals("one", body(readFrameSkipping(kim.getInputStream(), prime)));

			// kim subscribes again on the same category with the other subscribe type; although
			// multiConnection is on, the first kim gets a 100005 logout and then end of stream.
			Socket kim2 = subscribe(port, 100002, "kim", 1);
			byte[] logout = readFrameSkipping(kim.getInputStream(), prime);
			assertEquals(100005, header(logout).getMsgType());
			assertTrue(body(logout).startsWith("not allow multi"));
			assertThrows(EOFException.class, () -> readFrameSkipping(kim.getInputStream(), prime));
			// The new login receives frames sent after the old one was closed.
			up.send(frame(5001, 1, 3, "three".getBytes()));
			assertEquals("three", body(readFrameSkipping(kim2.getInputStream(), prime)));
		}
	}
}
