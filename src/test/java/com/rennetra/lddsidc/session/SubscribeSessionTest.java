package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.sequence.MessagePool;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The LDDS client session (SubscribeSession) as a RealtimeThread "sub" group runs it, against a test server. */
class SubscribeSessionTest {

	/**
	 * A RealtimeThread with one LDDS sub group: master on masterPort, and a slave when slavePort > 0. With playspeed the
	 * session also reads on each tick, which must leave a bound link up.
	 */
	static String realtime(int masterPort, int slavePort) {
		String params = "{\"name\":\"tester\",\"categoryList\":\"1,3\",\"heartbeatInt\":1,\"timeout\":2,\"playspeed\":1}";
		return "{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":100,"
				+ "\"messagePool\":{\"size\":200,\"bufferSize\":65536},"
				+ "\"sub\":[{\"conversation\":\"LDDS\",\"intervalTime\":200,"
				+ "\"master\":[{\"uri\":\"tcp://127.0.0.1:" + masterPort + "\",\"params\":" + params + "}]"
				+ (slavePort > 0 ? ",\"slave\":[{\"uri\":\"tcp://127.0.0.1:" + slavePort + "\",\"params\":" + params + "}]" : "")
				+ "}]}";
	}

	static ServerSocket server() throws IOException {
		ServerSocket ss = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		ss.setSoTimeout(5000);
		return ss;
	}

	/** Next frame within ms, or null when the program closed the link. */
	static byte[] next(Socket s, int ms) throws IOException {
		s.setSoTimeout(ms);
		try {
			return TestSupport.readFrame(s.getInputStream());
		} catch (EOFException e) {
			return null;
		}
	}

	/** A subscribe reply as an LDDS server gives it: code, then a 24-byte text. */
	static byte[] reply(int code) {
		return TestSupport.frame(100006, 0, 0, ByteBuffer.allocate(28).putInt(code).put("ok".getBytes()).array());
	}

	static void assertSubscribe(byte[] f) {
		assertNotNull(f, "link closed before the subscribe");
		assertEquals(100006, TestSupport.header(f).getMsgType());
		ByteBuffer b = ByteBuffer.wrap(f, 40, f.length - 40);
		byte[] name = new byte[20];
		b.get(name);
		assertEquals("tester", new String(name, StandardCharsets.US_ASCII).replace("\0", "").trim());
		b.position(b.position() + 4);
		assertTrue(b.getInt() > 0);
		assertEquals(0b101L, b.getLong(), "category words of categoryList 1,3");
	}

	@Test
	void connectsSendsSubscribeAndClosesOnRejectedReply() throws Exception {
		try (ServerSocket ss = server()) {
			TestSupport.startWorker(realtime(ss.getLocalPort(), 0));
			try (Socket s = ss.accept()) {
				assertSubscribe(next(s, 3000));
				s.getOutputStream().write(reply(1));
				// at once, well before the 2 s read timeout would
				assertNull(next(s, 1000), "a rejected subscribe closes the link");
			}
			// the group opens its session again and subscribes anew
			try (Socket s = ss.accept()) {
				assertSubscribe(next(s, 3000));
			}
		}
	}

	@Test
	void heartbeatsWhileBoundAndClosesALinkSilentPastTimeout() throws Exception {
		try (ServerSocket ss = server()) {
			TestSupport.startWorker(realtime(ss.getLocalPort(), 0));
			try (Socket s = ss.accept()) {
				assertSubscribe(next(s, 3000));
				OutputStream out = s.getOutputStream();
				out.write(reply(0));
				// the server keeps talking for longer than the 2 s timeout: the link stays and heartbeats come every 1 s
				long start = System.currentTimeMillis();
				int beats = 0;
				while (System.currentTimeMillis() - start < 3000) {
					out.write(TestSupport.frame(100003, 0, 0, ByteBuffer.allocate(4).putInt(100003).array()));
					try {
						byte[] f = next(s, 400);
						assertNotNull(f, "link closed while the server was talking");
						assertEquals(100003, TestSupport.header(f).getMsgType());
						beats++;
					} catch (java.net.SocketTimeoutException e) {
						// nothing this round
					}
				}
				assertTrue(beats >= 2 && beats <= 4, "heartbeats in 3 s at heartbeatInt 1: " + beats);
				// then the server falls silent: the session closes the link after the timeout
				long silent = System.currentTimeMillis();
				byte[] f;
				while ((f = next(s, 4000)) != null) {
					assertEquals(100003, TestSupport.header(f).getMsgType());
				}
				long took = System.currentTimeMillis() - silent;
				assertTrue(took > 1200 && took < 4000, "closed after " + took + " ms of silence");
			}
		}
	}

	@Test
	void deadMasterFailsOverToSlaveAndABrokenSlaveLinkBackToMaster() throws Exception {
		int masterPort = TestSupport.freePort();
		try (ServerSocket slave = server()) {
			// nothing listens on the master: the connect fails and the group moves to the slave
			TestSupport.startWorker(realtime(masterPort, slave.getLocalPort()));
			Socket s = slave.accept();
			assertSubscribe(next(s, 3000));
			try (ServerSocket master = new ServerSocket(masterPort, 10, InetAddress.getLoopbackAddress())) {
				// within 1 s, well before the slave's 2 s read timeout would move it
				master.setSoTimeout(1000);
				s.close(); // the slave's peer drops the link: the group goes back to the master
				try (Socket m = master.accept()) {
					assertSubscribe(next(m, 3000));
				}
			}
		}
	}

	@Test
	void aDeadKeyClosesTheSessionAndTellsTheOwner() throws Exception {
		List<String> told = new ArrayList<>();
		ConnectionListener owner = TestSupport.recordingOwner(told);
		MessagePool pool = TestSupport.pool(4, 4096);
		try (ServerSocket ss = server(); Selector selector = Selector.open()) {
			Session session = SessionFactory.create("LDDS", false, selector, pool, owner, null);
			assertTrue(session.configure(new JSONObject("{\"uri\":\"tcp://127.0.0.1:" + ss.getLocalPort() + "\",\"params\":{}}")));
			assertTrue(session.open());
			try (Socket s = ss.accept()) {
				// what NioThread does with a key that is no longer valid
				session.onConnect(selector.keys().iterator().next());
				assertEquals(List.of("disconnect"), told);
				selector.selectNow(); // a registered channel is let go at the selector's next pass
				assertNull(next(s, 1000), "link closed");
			}
		}
	}
}
