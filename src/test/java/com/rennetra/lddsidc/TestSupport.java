package com.rennetra.lddsidc;

import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.protocol.FrameHeader;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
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
}
