/*
 * Checks the reverse path. FIX h status text and a FIX W carrying FAST snapshots travel as LDDS
 * category 11 frames into a FASTTOBIN listener. A second worker's MDGW sub reads that listener and
 * serves SH-binary M101 and M102 frames over LDDS. fast builds the FAST payload with the shipped
 * templates, and m102Body gives the expected bytes for each snapshot. Each SH frame's body is
 * compared between its 24-byte header and its 4 trailing bytes.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennetra.lddsidc.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.openfast.Context;
import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.SequenceValue;
import org.openfast.codec.FastEncoder;
import org.openfast.template.MessageTemplate;
import org.openfast.template.loader.XMLMessageTemplateLoader;

/**
 * FASTTOBIN: FAST level-1 data (FIX W with the shipped template 4001 in tags 95/96, and plain FIX h) carried in LDDS
 * reaches a FASTTOBIN listener; an MDGW sub of a second worker reads its SH-binary frames and serves them as LDDS.
 */
class FastToShSessionTest {

	static final String TEMPLATES = "conf/SSE_GP_MarketData_Templates.xml";
	/**
	 * Expected at offset 4 of each SH frame, right after the 4-char type; it matches tag 52 of the
	 * FIX input.
	 */
	static final long TIME = 20240102093000000L;

	static byte[] fix(String fields) {
		// '|' keeps the test text readable and is swapped for SOH; ISO-8859-1 gives one byte per
		// char.
		return fields.replace('|', '\001').getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Two 4001 snapshots FAST-encoded in one batch. */
	static byte[] fast() throws Exception {
		XMLMessageTemplateLoader loader = new XMLMessageTemplateLoader(false);
		loader.setLoadTemplateIdFromAuxId(true);
		loader.load(new FileInputStream(TEMPLATES));
		// A fresh Context starts the encoder with empty state, so the payload's bytes are the same
		// on every run.
		Context context = new Context();
		context.setTemplateRegistry(loader.getTemplateRegistry());
		FastEncoder encoder = new FastEncoder(context);
		MessageTemplate t = loader.getTemplateRegistry().get(4001);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// i = 0 and 1 give SecurityID 600000/600001, Symbol SYM0/SYM1 and TradeVolume 1000/1001,
		// the values m102Body(i) expects.
		for (int i = 0; i < 2; i++) {
			Message m = new Message(t);
			m.setString("MDStreamID", "MD002");
			m.setString("SecurityID", "60000" + i);
			m.setByteVector("Symbol", ("SYM" + i).getBytes(StandardCharsets.US_ASCII));
			m.setDecimal("PrevClosePx", new BigDecimal("10.5"));
			m.setLong("TradeVolume", 1000 + i);
			m.setLong("NumTrades", 7);
			m.setDecimal("TotalValueTraded", new BigDecimal("12345.67"));
			m.setString("TradingPhaseCode", "T111");
			// One group entry, matching the group count 1 that m102Body writes.
			SequenceValue grp = new SequenceValue(t.getSequence("MDFullGrp"));
			GroupValue e = new GroupValue(t.getSequence("MDFullGrp").getGroup());
			e.setString("MDEntryType", "0");
			e.setDecimal("MDEntryPx", new BigDecimal("10.6"));
			e.setLong("MDEntrySize", 300);
			e.setInteger("MDEntryPositionNo", 1);
			e.setString("MDEntryTime", "093000");
			grp.add(e);
			m.setFieldValue("MDFullGrp", grp);
			// Both messages share the encoder's Context, so the second is encoded against the
			// state the first leaves and can only be decoded in order.
			out.write(encoder.encode(m));
		}
		return out.toByteArray();
	}

	/** The M102 body MessageConverter.encodeGroup writes for snapshot i. */
	static byte[] m102Body(int i) {
		ByteBuffer b = ByteBuffer.allocate(256);
		// The dates and times 20240102 and 93000 match tags 75 and 779 of the W message. The
		// decimals 10.5, 12345.67 and 10.6 appear as 1050000, 1234567 and 1060000.
		b.put((byte) 2).put((byte) 3).putInt(20240102).putInt(93000).put("MD002".getBytes())
				.put(Arrays.copyOf(("60000" + i).getBytes(), 8)).put(Arrays.copyOf(("SYM" + i).getBytes(), 8))
				.putLong(1050000).putLong(1000 + i).putLong(7).putLong(1234567).put(Arrays.copyOf("T111".getBytes(), 8))
				.putShort((short) 1).put(Arrays.copyOf("0".getBytes(), 2)).putLong(1060000).putLong(300).put((byte) 1);
		// Only the written bytes are returned, not the 256-byte backing array.
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	void level1FastAndFixReachMdgwClientAsShBinary() throws Exception {
		// Two FIX h messages in one LDDS frame; they yield two M101 frames, s1 with T111 and 5 and
		// s2 with E110 and 6.
		byte[] status = fix("8=FIXT.1.1|9=60|35=h|49=XCH|52=20240102-09:30:00.000|167=2|339=3|336=T111|393=5|10=000|"
				+ "8=FIXT.1.1|9=60|35=h|49=XCH|52=20240102-09:30:00.000|167=2|339=3|336=E110|393=6|10=000|");
		byte[] payload = fast();
		ByteArrayOutputStream w = new ByteArrayOutputStream();
		// Tag 95 holds the FAST byte count and the raw bytes follow "96=" directly; the "|" that
		// begins the next write is the SOH that ends tag 96.
		w.write(fix("8=FIXT.1.1|9=99|35=W|49=XCH|52=20240102-09:30:00.000|167=2|339=3|75=20240102|779=93000|95="
				+ payload.length + "|96="));
		w.write(payload);
		w.write(fix("|10=000|"));
		// Category 11 matches the first worker's categoryList "11".
		byte[] hFrame = TestSupport.frame(5101, 11, 1, status);
		byte[] wFrame = TestSupport.frame(5102, 11, 2, w.toByteArray());
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int shPort = TestSupport.freePort();
			int lddsPort = TestSupport.freePort();
			// The first worker relays category 11 to a FASTTOBIN listener that loads the same
			// template file fast used.
			TestSupport.startWorker(TestSupport.relayWorker("", up.port(), "LDDS",
					"{\"name\":\"a\",\"categoryList\":\"11\"}", shPort, "FASTTOBIN",
					"{\"heartbeatInt\":3,\"template\":\"" + TEMPLATES + "\"}"));
			TestSupport.startWorker(TestSupport.relayWorker("", shPort, "MDGW", "{\"heartbeatInt\":3}", lddsPort,
					"LDDS", "{}"));
			try (Socket client = TestSupport.subscribeLdds(lddsPort, 54)) {
				ByteBuffer s1 = EzeiBinToShSessionTest.shFrame(TestSupport.primeChain(up, hFrame, client));
				ByteBuffer s2 = EzeiBinToShSessionTest.shFrame(TestSupport.readFrameSkipping(client.getInputStream(), null));
				assertEquals("M101", new String(s1.array(), 0, 4, StandardCharsets.US_ASCII));
				assertEquals(TIME, s1.getLong(4));
				// The first two bytes match tags 167 and 339, then the 8-byte zero-padded phase
				// code from 336, then 393 as an int.
				assertArrayEquals(new byte[] { 2, 3, 'T', '1', '1', '1', 0, 0, 0, 0, 0, 0, 0, 5 },
						Arrays.copyOfRange(s1.array(), 24, s1.limit() - 4));
				assertArrayEquals(new byte[] { 2, 3, 'E', '1', '1', '0', 0, 0, 0, 0, 0, 0, 0, 6 },
						Arrays.copyOfRange(s2.array(), 24, s2.limit() - 4));

				// a 35=X message is dropped and takes no sequence number (sent behind the status records, which the
				// server's heartbeats, numbered from the same count, can't come between)
				up.send(hFrame);
				up.send(TestSupport.frame(5101, 11, 2, fix("8=FIXT.1.1|9=60|35=X|49=XCH|52=20240102-09:30:00.000|10=000|")));
				up.send(wFrame);
				// nextAfterStatus is given s2 because the resent hFrame may deliver its status
				// records again before the M102s.
				ByteBuffer f1 = EzeiBinToShSessionTest.nextAfterStatus(client, s2);
				ByteBuffer f2 = EzeiBinToShSessionTest.shFrame(TestSupport.readFrameSkipping(client.getInputStream(), null));
				assertEquals("M102", new String(f1.array(), 0, 4, StandardCharsets.US_ASCII));
				assertEquals(TIME, f1.getLong(4));
				assertArrayEquals(m102Body(0), Arrays.copyOfRange(f1.array(), 24, f1.limit() - 4));
				assertArrayEquals(m102Body(1), Arrays.copyOfRange(f2.array(), 24, f2.limit() - 4));
			}
		}
	}
}
