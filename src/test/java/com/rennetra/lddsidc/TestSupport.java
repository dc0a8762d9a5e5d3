package com.rennetra.lddsidc;

import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.protocol.FrameHeader;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.io.OutputStream;
import java.util.Arrays;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/** Starts workers the way Main does and speaks LDDS frames on test sockets. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Main.createThread on a conf entry, then started as a daemon as Main starts it. */
	public static Thread startWorker(String json) {
		Thread t = Main.createThread(new JSONObject(json));
		if (t == null) {
			throw new IllegalStateException("configure refused " + json);
		}
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static boolean waitFor(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return cond.getAsBoolean();
	}

	/** One LDDS frame: the 40-byte header written by FrameHeader, then the body. */
	public static byte[] frame(int msgType, int category, int sequence, byte[] body) {
		FrameHeader h = new FrameHeader();
		h.initHeader(msgType);
		h.setCategory(category);
		h.setSequence(sequence);
		h.setLength(40 + body.length);
		ByteBuffer b = ByteBuffer.allocate(40 + body.length);
		h.writeTo(b);
		b.position(40);
		b.put(body);
		return b.array();
	}

	/** Reads one whole LDDS frame (header and body) from a stream. */
	public static byte[] readFrame(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] head = new byte[40];
		din.readFully(head);
		int len = ByteBuffer.wrap(head).getInt(4);
		byte[] all = new byte[len];
		System.arraycopy(head, 0, all, 0, 40);
		din.readFully(all, 40, len - 40);
		return all;
	}

	public static FrameHeader header(byte[] frame) {
		FrameHeader h = new FrameHeader();
		h.readFrom(ByteBuffer.wrap(frame));
		return h;
	}

	/**
	 * A RealtimeThread conf entry: one sub (client role, dialing 127.0.0.1:upPort) and one listener (server role on
	 * 127.0.0.1:listenPort); extra is spliced in as further keys (e.g. "\"retransfer\":true,").
	 */
	public static String relayWorker(String extra, int upPort, String subConv, String subParams, int listenPort,
			String lisConv, String lisParams) {
		return "{\"class\":\"com.rennetra.lddsidc.thread.routing.RealtimeThread\",\"intervalTime\":50," + extra
				+ "\"messagePool\":{\"size\":200,\"bufferSize\":65536},"
				+ "\"sub\":[{\"conversation\":\"" + subConv + "\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + upPort
				+ "\",\"params\":" + subParams + "}]}],"
				+ "\"listener\":[{\"host\":\"127.0.0.1\",\"port\":" + listenPort + ",\"conversation\":\"" + lisConv
				+ "\",\"params\":" + lisParams + "}]}";
	}

	/** Test-peer LDDS upstream: each accepted subscriber's request is answered with a 100006 code 0 reply; send() writes to the latest one. */
	public static final class LddsUpstream implements AutoCloseable {
		public final ServerSocket server;
		private volatile Socket peer;

		public LddsUpstream() throws IOException {
			server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
			Thread t = new Thread(() -> {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						readFrame(s.getInputStream());
						ByteBuffer ok = ByteBuffer.allocate(28);
						s.getOutputStream().write(frame(100006, 0, 0, ok.array()));
						peer = s;
					} catch (IOException e) {
						// closed
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}

		public int port() {
			return server.getLocalPort();
		}

		public boolean connected() {
			return peer != null;
		}

		public synchronized void send(byte[]... frames) throws IOException {
			Socket s = peer;
			if (s != null) {
				OutputStream out = s.getOutputStream();
				for (byte[] f : frames) {
					out.write(f);
				}
			}
		}

		@Override
		public void close() throws IOException {
			server.close();
		}
	}

	/** Test-peer LDDS subscriber: connects, sends a 100006 subscribe for the categories and reads the reply. */
	public static Socket subscribeLdds(int port, int... categories) throws Exception {
		long[] words = new long[4];
		for (int c : categories) {
			words[(c - 1) / 64] |= 1L << ((c - 1) % 64);
		}
		ByteBuffer b = ByteBuffer.allocate(20 + 4 + 4 + 32 + 4);
		b.put(Arrays.copyOf("tester".getBytes(), 20)).put("403".getBytes()).put((byte) 0).putInt(4);
		for (long w : words) {
			b.putLong(w);
		}
		Socket s = null;
		long end = System.currentTimeMillis() + 5000;
		while (s == null) {
			try {
				s = new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		s.getOutputStream().write(frame(100006, 0, 0, b.array()));
		readFrame(s.getInputStream());
		return s;
	}

	/**
	 * Sends {@code first} upstream until the downstream client gets a frame (the chain is then up) and returns it; later
	 * copies of {@code first} still queued are skipped by {@link #readFrameSkipping}.
	 */
	public static byte[] primeChain(LddsUpstream up, byte[] first, Socket client) throws Exception {
		client.setSoTimeout(300);
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				up.send(first);
				try {
					return readFrameSkipping(client.getInputStream(), null);
				} catch (SocketTimeoutException e) {
					if (System.currentTimeMillis() > end) {
						throw e;
					}
				}
			}
		} finally {
			client.setSoTimeout(5000);
		}
	}

	/** Reads the next frame that is neither a 100003 heartbeat nor a frame with {@code skip}'s body. */
	public static byte[] readFrameSkipping(InputStream in, byte[] skip) throws IOException {
		while (true) {
			byte[] f = readFrame(in);
			if (header(f).getMsgType() != 100003 && (skip == null || !Arrays.equals(f, 40, f.length, skip, 40, skip.length))) {
				return f;
			}
		}
	}

	/**
	 * A downstream subscribe request: 100002 (name C20, version C4, long mask) or 100006 (name C20, version C4,
	 * int 4, four category words), then the token as int size + bytes (size 0 when token is null).
	 */
	public static byte[] subscribeFrame(int msgType, String name, byte[] token, int... categories) {
		long[] words = new long[4];
		for (int c : categories) {
			words[(c - 1) / 64] |= 1L << ((c - 1) % 64);
		}
		int tokenLen = token == null ? 0 : token.length;
		ByteBuffer b = ByteBuffer.allocate(24 + (msgType == 100002 ? 8 : 4 + 32) + 4 + tokenLen);
		b.put(Arrays.copyOf(name.getBytes(), 20)).put(Arrays.copyOf("403".getBytes(), 4));
		if (msgType == 100002) {
			b.putLong(words[0]);
		} else {
			b.putInt(4);
			for (long w : words) {
				b.putLong(w);
			}
		}
		b.putInt(tokenLen);
		if (token != null) {
			b.put(token);
		}
		return frame(msgType, 0, 0, b.array());
	}

	/**
	 * Test-peer upstream for relayed requests: every accepted connection's request frames (heartbeats skipped) are
	 * kept in requests, and each is answered with two 2001 frames whose body is tag + " part" + n and a 1201 end.
	 */
	public static final class LddsResponder implements AutoCloseable {
		public final ServerSocket server;
		public final java.util.List<byte[]> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
		public final java.util.concurrent.atomic.AtomicInteger accepted = new java.util.concurrent.atomic.AtomicInteger();

		public LddsResponder(String tag) throws IOException {
			server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
			Thread t = new Thread(() -> {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						accepted.incrementAndGet();
						Thread r = new Thread(() -> {
							try {
								while (true) {
									byte[] req = readFrame(s.getInputStream());
									FrameHeader h = header(req);
									if (h.getMsgType() == 100003) {
										continue;
									}
									requests.add(req);
									OutputStream out = s.getOutputStream();
									out.write(frame(2001, h.getCategory(), 1, (tag + " part1").getBytes()));
									out.write(frame(2001, h.getCategory(), 2, (tag + " part2").getBytes()));
									out.write(frame(1201, h.getCategory(), 0, new byte[28]));
								}
							} catch (IOException e) {
								// peer closed
							}
						});
						r.setDaemon(true);
						r.start();
					} catch (IOException e) {
						// closed
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}

		public int port() {
			return server.getLocalPort();
		}

		@Override
		public void close() throws IOException {
			server.close();
		}
	}

	/**
	 * keytool makes an RSA-1024 key pair with a self-signed certificate in dir: user.pfx (PKCS12, alias "user",
	 * store and key password "secret") and user.cer (PEM). Returns the private key for minting tokens.
	 */
	public static java.security.PrivateKey makeKeys(java.nio.file.Path dir) throws Exception {
		String keytool = java.nio.file.Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		String pfx = dir.resolve("user.pfx").toString();
		for (String[] cmd : new String[][] {
				{ keytool, "-genkeypair", "-alias", "user", "-keyalg", "RSA", "-keysize", "1024", "-storetype", "PKCS12",
						"-keystore", pfx, "-storepass", "secret", "-keypass", "secret", "-dname", "CN=CnSCA Test",
						"-validity", "3650" },
				{ keytool, "-exportcert", "-alias", "user", "-keystore", pfx, "-storepass", "secret", "-rfc", "-file",
						dir.resolve("user.cer").toString() } }) {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed: " + String.join(" ", cmd));
			}
		}
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		try (InputStream in = java.nio.file.Files.newInputStream(dir.resolve("user.pfx"))) {
			ks.load(in, "secret".toCharArray());
		}
		return (java.security.PrivateKey) ks.getKey("user", "secret".toCharArray());
	}

	/** A session owner that records what it is told: connect, disconnect, error, close. */
	public static com.rennetra.lddsidc.session.ConnectionListener recordingOwner(java.util.List<String> told) {
		return new com.rennetra.lddsidc.session.ConnectionListener() {
			public void onConnect(java.net.URI a, String d) { told.add("connect"); }
			public void onDisconnect(java.net.URI a, String d) { told.add("disconnect"); }
			public void onMessage(com.rennetra.lddsidc.sequence.PooledMessage m) { m.release(); }
			public void onError(com.rennetra.lddsidc.logger.LoggedException ex) { told.add("error"); }
			public void onClose() { told.add("close"); }
		};
	}

	public static com.rennetra.lddsidc.sequence.MessagePool pool(int size, int bufferSize) {
		com.rennetra.lddsidc.sequence.MessagePool pool = new com.rennetra.lddsidc.sequence.MessagePool();
		pool.configure(new JSONObject().put("size", size).put("bufferSize", bufferSize));
		return pool;
	}

	/** A key file as EzeiClient.parseCache reads it: mask, n category words, key length, key XOR mask, checksum. */
	public static byte[] keyFile(byte[] key, long... categoryWords) {
		byte[] mask = { 0x11, 0x22, 0x33, 0x44 };
		ByteBuffer b = ByteBuffer.allocate(12 + 8 * categoryWords.length + key.length + 4);
		b.put(mask).putInt(categoryWords.length);
		for (long w : categoryWords) {
			b.putLong(w);
		}
		b.putInt(key.length);
		for (int i = 0; i < key.length; i++) {
			b.put((byte) (key[i] ^ mask[i % 4]));
		}
		int sum = 0;
		for (int i = 0; i < b.position(); i++) {
			sum += b.get(i);
		}
		b.putInt(sum & 0xff);
		return b.array();
	}

	/** An access token as an upstream authority issues it: RSA(private key) of [long mask][long expiry][name C24]. */
	public static byte[] mintToken(java.security.PrivateKey key, String name, long mask, long expiryMillis) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(40);
		b.putLong(mask).putLong(expiryMillis);
		byte[] n = Arrays.copyOf(name.getBytes(), 24);
		for (int i = name.length(); i < 24; i++) {
			n[i] = ' ';
		}
		b.put(n);
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA");
		c.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
		return c.doFinal(b.array());
	}
}
