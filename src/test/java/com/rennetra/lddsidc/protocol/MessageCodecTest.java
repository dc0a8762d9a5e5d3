package com.rennetra.lddsidc.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A FIX/STEP message written by MessageCodec, read back the way MessageStream and the STEP sessions read it. */
class MessageCodecTest {
	private final MessagePool pool = new MessagePool();
	{
		pool.configure(new JSONObject("{\"size\":4,\"bufferSize\":65536}"));
	}

	/** The wire bytes: everything after the 40 bytes MessageCodec keeps in front. */
	private static byte[] wire(PooledMessage m) {
		ByteBuffer b = m.getBuffer().duplicate();
		b.position(40);
		byte[] a = new byte[b.remaining()];
		b.get(a);
		return a;
	}

	/** As MessageStream receives: the wire bytes from position 40, framed by parseLength, then flipped. */
	private PooledMessage receive(MessageCodec codec, byte[] wire) throws Exception {
		PooledMessage m = pool.acquire();
		ByteBuffer b = m.getBuffer();
		b.clear();
		b.position(40);
		b.put(wire);
		assertEquals(wire.length, codec.parseLength(m));
		b.flip();
		return m;
	}

	@Test
	void writtenMessageParsesBackWithBodyLengthAndChecksum() throws Exception {
		StatusCodec out = new StatusCodec("8=STEP.1.0.0");
		HashMap fields = new LinkedHashMap();
		fields.put(58, "trade ok");
		fields.put(10142, "1,2");
		byte[] raw = { 0, 1, (byte) 0xff, 1, '=', (byte) 0x80, 9 };
		PooledMessage m = pool.acquire();
		out.writeMessage(m, "UA3201", 12, fields, raw);
		byte[] w = wire(m);
		String s = new String(w, StandardCharsets.ISO_8859_1);
		assertTrue(s.startsWith("8=STEP.1.0.0\u00019="), s);

		// BodyLength counts the bytes after "9=n<SOH>" up to the "10=" field; CheckSum sums every byte before it
		int bodyStart = s.indexOf('\u0001', s.indexOf("9=")) + 1;
		int trailer = w.length - 7;
		assertEquals("10=", s.substring(trailer, trailer + 3));
		int sum = 0;
		for (int i = 0; i < trailer; i++) {
			sum += w[i] & 0xff;
		}

		StatusCodec in = new StatusCodec("8=STEP.1.0.0");
		Map back = in.decodeMessage(receive(in, w));
		assertNotNull(back, s);
		assertEquals(String.valueOf(trailer - bodyStart), back.get(9));
		assertEquals(String.format("%03d", sum % 256), back.get(10));
		assertEquals("UA3201", back.get(35));
		assertEquals("VDE", back.get(49));
		assertEquals("VSS", back.get(56));
		assertEquals("12", back.get(34));
		assertEquals("1,2", back.get(10142));
		assertEquals("trade ok", back.get(58));
		// raw data: 95 holds its length, 96 its offset in the buffer, and the bytes stand there unchanged
		assertEquals(String.valueOf(raw.length), back.get(95));
		int off = Integer.parseInt((String) back.get(96));
		assertArrayEquals(raw, Arrays.copyOfRange(w, off - 40, off - 40 + raw.length));

		// one changed byte fails the checksum
		w[bodyStart + 3] ^= 1;
		assertNull(in.decodeMessage(receive(in, w)));
	}

	@Test
	void aForeignHeadIsRefusedByParseLength() throws Exception {
		PooledMessage m = pool.acquire();
		new StatusCodec("8=FIXT.1.1").writeMessage(m, "5", 1, new HashMap(), null);
		byte[] w = wire(m);
		PooledMessage r = pool.acquire();
		r.getBuffer().clear();
		r.getBuffer().position(40);
		r.getBuffer().put(w);
		IOException e = assertThrows(IOException.class, () -> new StatusCodec("8=STEP.1.0.0").parseLength(r));
		assertTrue(e.getMessage().contains("STEP head error"));
	}
}
