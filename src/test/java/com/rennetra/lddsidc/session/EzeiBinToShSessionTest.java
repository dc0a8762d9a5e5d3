package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.metrics.AuthProvider;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.utils.JsonUtils;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * EZEITOBIN and MDGW: EzEI binary carried in LDDS reaches an EZEITOBIN listener, whose SH-binary frames an MDGW sub of a
 * second worker reads and serves as LDDS again.
 */
class EzeiBinToShSessionTest {

	static final long TIME = 20240102093000123L;

	/** An EzEI frame (30-byte header, body, checksum) inside an LDDS frame of category 1. */
	static byte[] ezei(String type, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(30 + body.length + 4);
		b.putInt(b.capacity()).put(type.getBytes(StandardCharsets.US_ASCII)).putLong(TIME).putLong(7).putInt(0)
				.putShort((short) 0).put(body).putInt(0);
		return TestSupport.frame(5201, 1, 1, b.array());
	}

	/** One M201 record of 80 bytes: length, 5 bytes, security id, 16 bytes, trade volume, filler up to the moved field. */
	static byte[] record(String securityId, long volume, int moved) {
		ByteBuffer r = ByteBuffer.allocate(80);
		r.putShort((short) 80).put(new byte[] { 1, 2, 3, 4, 5 }).put(securityId.getBytes(StandardCharsets.US_ASCII))
				.put(new byte[16]).putLong(volume);
		while (r.position() < 63) {
			r.put((byte) r.position());
		}
		r.putInt(moved);
		while (r.hasRemaining()) {
			r.put((byte) (100 + r.position()));
		}
		return r.array();
	}

	/** The M102 body EzeiEncoder makes of a record: trans codes, rptSeq, the moved field, then the rest. */
	static byte[] m102Body(byte[] rec) {
		ByteBuffer b = ByteBuffer.allocate(6 + rec.length - 2);
		b.put((byte) 'A').put((byte) 'B').putInt(99).put(rec, 63, 4).put(rec, 2, 61).put(rec, 67, rec.length - 67);
		return b.array();
	}

	static ByteBuffer shFrame(byte[] ldds) {
		FrameHeader h = TestSupport.header(ldds);
		assertEquals(5401, h.getMsgType());
		assertEquals(54, h.getCategory());
		ByteBuffer f = ByteBuffer.wrap(Arrays.copyOfRange(ldds, 40, ldds.length));
		assertEquals(24 + f.getInt(20) + 4, f.limit());
		int sum = 0;
		for (int i = 0; i < f.limit() - 4; i++) {
			sum += f.get(i) & 0xFF;
		}
		assertEquals(sum % 256, f.getInt(f.limit() - 4), "checksum");
		return f;
	}

	/** Reads past the M101 frames to the next record, which must be numbered one past the last M101 (status first). */
	static ByteBuffer nextAfterStatus(Socket client, ByteBuffer status) throws Exception {
		while (true) {
			ByteBuffer f = shFrame(TestSupport.readFrameSkipping(client.getInputStream(), null));
			if (!new String(f.array(), 0, 4, StandardCharsets.US_ASCII).equals("M101")) {
				assertEquals(status.getLong(12) + 1, f.getLong(12));
				return f;
			}
			status = f;
		}
	}

	@Test
	void ezeiRecordsReachMdgwClientAsShBinaryAndLeaveAsLdds() throws Exception {
		byte[] status = "T111 status 14".getBytes(StandardCharsets.US_ASCII);
		byte[] m101 = ezei("M101", status);
		byte[] r1 = record("600000  ", 1000, 0x11223344);
		byte[] r2 = record("600001  ", 2000, 0x55667788);
		ByteBuffer body = ByteBuffer.allocate(19 + r1.length + r2.length);
		body.put((byte) 'A').put((byte) 'B').put(new byte[8]).putInt(99).put(new byte[3]).putShort((short) 2).put(r1)
				.put(r2);
		byte[] m201 = ezei("M201", body.array());
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int shPort = TestSupport.freePort();
			int lddsPort = TestSupport.freePort();
			TestSupport.startWorker(TestSupport.relayWorker("", up.port(), "LDDS", "{\"name\":\"a\",\"categoryList\":\"1\"}", shPort, "EZEITOBIN",
					"{\"heartbeatInt\":3}"));
			Thread mdgw = TestSupport.startWorker(TestSupport.relayWorker("", shPort, "MDGW", "{\"heartbeatInt\":1}", lddsPort, "LDDS", "{}"));
			try (Socket client = TestSupport.subscribeLdds(lddsPort, 54)) {
				ByteBuffer s = shFrame(TestSupport.primeChain(up, m101, client));
				assertEquals("M101", new String(s.array(), 0, 4, StandardCharsets.US_ASCII));
				assertEquals(TIME, s.getLong(4));
				assertArrayEquals(status, Arrays.copyOfRange(s.array(), 24, 38));

				// past the MDGW client's 1 s heartbeats: the link must outlive them
				Thread.sleep(1500);
				// an unsupported M301 is dropped and takes no sequence number (sent behind an M101, which the server's
				// heartbeats, numbered from the same count, can't come between)
				up.send(m101);
				up.send(ezei("M301", status));
				up.send(m201);
				ByteBuffer f1 = nextAfterStatus(client, s);
				ByteBuffer f2 = shFrame(TestSupport.readFrameSkipping(client.getInputStream(), null));
				assertEquals("M102", new String(f1.array(), 0, 4, StandardCharsets.US_ASCII));
				assertEquals("M102", new String(f2.array(), 0, 4, StandardCharsets.US_ASCII));
				assertEquals(TIME, f1.getLong(4));
				assertEquals(f1.getLong(12) + 1, f2.getLong(12));
				assertArrayEquals(m102Body(r1), Arrays.copyOfRange(f1.array(), 24, f1.limit() - 4));
				assertArrayEquals(m102Body(r2), Arrays.copyOfRange(f2.array(), 24, f2.limit() - 4));
				// the logged-on MDGW sub shows on the status page as up, with what it relayed
				JSONObject page = new JSONObject();
				((AuthProvider) mdgw).collectStatus(page);
				JSONObject sub = JsonUtils.findArray(page.getJSONArray("item"), "sub").getJSONObject(0);
				assertEquals("true", sub.getString("status"), page.toString());
				assertTrue(sub.getLong("ttlMsgCnt") >= 3, page.toString());
			}
		}
	}
}
