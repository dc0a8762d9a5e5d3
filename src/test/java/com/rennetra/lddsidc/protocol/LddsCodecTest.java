/*
 * Checks how LddsCodec frames records and text into a 40-byte header plus body, deflating only
 * bodies longer than 1024 bytes when compression is enabled. It also checks how inflateBody turns
 * a received compressed frame back into a plain one in the same message. Frames are copied out
 * with bytes() and fed back through received(), so a test can compare header fields and bodies as
 * raw arrays. JUnit builds a new test instance per method, so each test gets its own pool from the
 * instance initializer.
 */
package com.rennetra.lddsidc.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** LDDS framing: the compressed flag above the 1024-byte threshold, and back through inflateBody. */
class LddsCodecTest {
	private final MessagePool pool = new MessagePool();
	{
		pool.configure(new JSONObject("{\"size\":4,\"bufferSize\":65536}"));
	}

	private static byte[] bytes(PooledMessage m) {
		// The duplicate reads from 0 to the current limit without moving the message's own
		// position, so the copy holds the whole frame only if the writer left the limit at the
		// frame's end.
		ByteBuffer b = m.getBuffer().duplicate();
		b.position(0);
		byte[] a = new byte[b.remaining()];
		b.get(a);
		return a;
	}

	private static byte[] body(byte[] frame) {
		// The body is everything after the fixed 40-byte header.
		byte[] a = new byte[frame.length - 40];
		System.arraycopy(frame, 40, a, 0, a.length);
		return a;
	}

	/** Copies a written frame into a fresh message, as a receiver's buffer holds it. */
	private PooledMessage received(byte[] frame) {
		PooledMessage m = pool.acquire();
		// Clear, put and flip leave position 0 and limit at the frame length, the state
		// inflateBody reads from.
		m.getBuffer().clear();
		m.getBuffer().put(frame).flip();
		return m;
	}

	private static LddsCodec codec(boolean compress) {
		LddsCodec c = new LddsCodec();
		c.setCompressionEnabled(compress);
		return c;
	}

	@Test
	void bodiesAboveThresholdAreSentCompressedAndInflateBack() {
		// The repeating 0..12 pattern deflates well, so the compressed frame is sure to be shorter
		// than 40 + 5000, as the assertion below requires.
		byte[] record = new byte[5000];
		for (int i = 0; i < record.length; i++) {
			record[i] = (byte) (i % 13);
		}
		// A 3000-character pad pushes the UTF-8 text well past the 1024-byte threshold.
		String text = new JSONObject().put("host", "h").put("pad", "x".repeat(3000)).toString();
		PooledMessage rec = pool.acquire();
		// The last four values come back below as message type 3201, category 6, sequence 7 and
		// source id 9.
		codec(true).writeBufferedRecord(rec, ByteBuffer.wrap(record), 0, 3201, 6, 7, 9);
		PooledMessage txt = pool.acquire();
		codec(true).writeTextMessage(txt, text);

		byte[][] frames = { bytes(rec), bytes(txt) };
		byte[][] plain = { record, text.getBytes(StandardCharsets.UTF_8) };
		for (int i = 0; i < 2; i++) {
			FrameHeader h = TestSupport.header(frames[i]);
			assertTrue(h.isCompressed());
			// The header's length counts the whole frame, header included, not only the body.
			assertEquals(frames[i].length, h.getLength());
			assertTrue(h.getLength() < 40 + plain[i].length);

			PooledMessage in = received(frames[i]);
			// inflateBody rewrites the message in place: the header loses its compressed flag, and
			// length and limit grow to 40 plus the plain body.
			assertTrue(codec(true).inflateBody(in));
			byte[] out = bytes(in);
			FrameHeader back = TestSupport.header(out);
			assertFalse(back.isCompressed());
			assertEquals(40 + plain[i].length, back.getLength());
			assertEquals(back.getLength(), out.length);
			assertArrayEquals(plain[i], body(out));
		}
		FrameHeader r = TestSupport.header(frames[0]);
		assertEquals(3201, r.getMsgType());
		assertEquals(6, r.getCategory());
		assertEquals(7, r.getSequence());
		assertEquals(9, r.getSourceId());
		// Text messages get message type 100004 without the caller passing one.
		assertEquals(100004, TestSupport.header(frames[1]).getMsgType());

		// a reader with compression off leaves a compressed frame as it came
		PooledMessage kept = received(frames[0]);
		// Returning true here means the frame is accepted, even though nothing is inflated.
		assertTrue(codec(false).inflateBody(kept));
		assertArrayEquals(frames[0], bytes(kept));
	}

	@Test
	void atThresholdOrWithCompressionOffTheBodyStaysPlain() {
		// Exactly 1024 bytes is not above the threshold, so it must stay plain.
		byte[] atThreshold = new byte[1024];
		byte[] big = new byte[5000];
		PooledMessage a = pool.acquire();
		codec(true).writeBufferedRecord(a, ByteBuffer.wrap(atThreshold), 0, 3201, 6, 1, 0);
		PooledMessage b = pool.acquire();
		codec(false).writeBufferedRecord(b, ByteBuffer.wrap(big), 0, 3201, 6, 1, 0);
		for (byte[][] c : new byte[][][] { { bytes(a), atThreshold }, { bytes(b), big } }) {
			FrameHeader h = TestSupport.header(c[0]);
			assertFalse(h.isCompressed());
			assertEquals(40 + c[1].length, h.getLength());
			assertArrayEquals(c[1], body(c[0]));
		}
	}

	@Test
	void aDamagedCompressedBodyIsRefused() {
		// ASCII text is not a valid zlib stream, so inflating it must fail and inflateBody must
		// return false.
		byte[] garbage = "not a zlib stream at all".getBytes(StandardCharsets.US_ASCII);
		FrameHeader h = new FrameHeader();
		// The header is built by hand with a matching length and the compressed flag, so only the
		// body is at fault.
		h.initHeader(3201);
		h.setCompressed(true);
		h.setLength(40 + garbage.length);
		ByteBuffer b = ByteBuffer.allocate(40 + garbage.length);
		h.writeTo(b);
		b.put(garbage);
		assertFalse(codec(true).inflateBody(received(b.array())));
	}
}
