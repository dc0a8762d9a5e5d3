/*
 * Checks, over real sockets, that EzEI M201 snapshots fed as LDDS category 41 frames pass through
 * an EZEIBIN listener to a second worker whose EZEIBINFAST sub logs on and republishes them as
 * LDDS records. m201, entry and ezei build the raw EzEI frames that an LddsUpstream pushes into
 * the first worker. decode cuts the FAST payload out of tags 95/96 of each record's FIX text and
 * decodes it with the shipped templates. tag1181 reads the counter that lets the test prove an
 * M101 status between two snapshots takes the next number. Key files and the certificate store
 * path live in the per-test temp directory.
 */
package com.rennetra.lddsidc.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openfast.Context;
import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.codec.FastDecoder;
import org.openfast.template.loader.XMLMessageTemplateLoader;

/**
 * EZEIBINFAST: EzeiClient with FastTemplateHandler (downstream worker's sub) logs on to an EZEIBIN listener; the EzEI
 * M201 snapshots it receives leave as LDDS records holding a FIX W message with the FAST (template 4001) payload.
 */
class FastTemplateHandlerTest {
	/**
	 * Path relative to the working directory; the same file is given to the sub as fastTemplate
	 * and loaded by decode, so both sides use one template set.
	 */
	static final String TEMPLATES = "conf/SSE_GP_MarketData_Templates.xml";

	/**
	 * A fresh directory for each test, holding key.bin and the user.pfx path.
	 */
	@TempDir
	Path dir;


	/** The key file EzeiClient reads (encryFile). */
	String keyFile() throws Exception {
		// Writes the bytes TestSupport.keyFile builds from the three given bytes to key.bin and
		// returns the path, which params passes as encryFile.
		return Files.write(dir.resolve("key.bin"), TestSupport.keyFile(new byte[] { 0x5a, 0x13, 0x77 })).toString();
	}

	/** One M201 snapshot entry (stream MD002) with one incremental group. */
	static void entry(ByteBuffer b, String securityId, long volume) {
		// Security id, symbol and phase code are padded with zero bytes to 8 by Arrays.copyOf. The
		// test expects 1050000 to come out as PrevClosePx 10.5, 1234567 as TotalValueTraded
		// 12345.67, 1060000 as MDEntryPx 10.6 and the int 93000000 as MDEntryTime "09300000".
		b.putShort((short) 0).put("MD002".getBytes()).put(Arrays.copyOf(securityId.getBytes(), 8))
				.put(Arrays.copyOf("SYM".getBytes(), 8)).putLong(1050000).putLong(volume).putLong(7).putLong(1234567)
				.put(Arrays.copyOf("T111".getBytes(), 8)).putInt(93000000).putShort((short) 1)
				.put("0 ".getBytes()).putLong(1060000).putLong(300).put((byte) 1);
	}

	/** An EzEI M201 frame (plain body, security type 1) carried in an LDDS frame of category 41. */
	static byte[] m201(long seq, long volume) {
		// 512 bytes holds the header plus both entries; ezei uses the position, not the capacity,
		// as the body length.
		ByteBuffer body = ByteBuffer.allocate(512);
		// The trailing short 2 matches the two entry calls that follow, and decode reads exactly
		// two FAST messages.
		body.put((byte) 1).put((byte) 2).put(new byte[8]).putInt(20240102).put("  1".getBytes()).putShort((short) 2);
		entry(body, "600000", volume);
		// Volume + 1 lets the decode checks tell the entries apart through TradeVolume volume + i.
		entry(body, "600001", volume + 1);
		return ezei("M201", seq, body);
	}

	/** An EzEI frame of {@code type} around the body written so far, carried in an LDDS frame of category 41. */
	static byte[] ezei(String type, long seq, ByteBuffer body) {
		// The header is 30 bytes: 4 length + 4 type + 8 time + 8 sequence + 4 int + 2 short. The
		// type must be exactly 4 ASCII bytes, and the 4 extra bytes hold the checksum.
		ByteBuffer b = ByteBuffer.allocate(30 + body.position() + 4);
		// The leading int is the whole frame length, including itself and the checksum; the
		// 14-byte M101 body gives 48.
		b.putInt(b.capacity()).put(type.getBytes()).putLong(20240102093000000L).putLong(seq).putInt(7)
				.putShort((short) 0).put(body.array(), 0, body.position());
		int sum = 0;
		// b.get returns signed bytes, but signed and unsigned sums differ only by multiples of
		// 256, so the low 8 bits kept below are the same either way.
		for (int i = 0; i < b.position(); i++) {
			sum += b.get(i);
		}
		// Category 41 matches the first worker's categoryList "41"; the LDDS sequence is the EzEI
		// sequence cut to int.
		return TestSupport.frame(4101, 41, (int) seq, b.putInt(sum & 0xff).array());
	}

	/** The FAST messages of the FIX W message in an LDDS record, decoded with the shipped templates. */
	static Message[] decode(byte[] frame) throws Exception {
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets into the
		// frame after its 40-byte header.
		String fix = new String(frame, 40, frame.length - 40, StandardCharsets.ISO_8859_1);
		assertTrue(fix.startsWith("8=") && fix.contains("\00135=W\001") && fix.endsWith("\001"), fix);
		// The length is the text between "\00195=" (4 chars skipped) and the SOH that opens tag
		// 96.
		int len = Integer.parseInt(fix.substring(fix.indexOf("\00195=") + 4, fix.indexOf("\00196=")));
		// The offset of the raw FAST bytes is the 40 header bytes plus the index of "\00196=" plus
		// its 4 chars.
		int start = 40 + fix.indexOf("\00196=") + 4;
		XMLMessageTemplateLoader loader = new XMLMessageTemplateLoader(false);
		loader.setLoadTemplateIdFromAuxId(true);
		loader.load(new FileInputStream(TEMPLATES));
		Context context = new Context();
		context.setTemplateRegistry(loader.getTemplateRegistry());
		FastDecoder decoder = new FastDecoder(context,
				new ByteArrayInputStream(Arrays.copyOfRange(frame, start, start + len)));
		// Each call builds a new Context, so decoder state from one frame never carries into the
		// next; the two reads match the two M201 entries.
		return new Message[] { decoder.readMessage(), decoder.readMessage() };
	}

	static int tag1181(byte[] frame) {
		String fix = new String(frame, 40, frame.length - 40, StandardCharsets.ISO_8859_1);
		// The 6 skips the SOH plus "1181="; the value runs to the next SOH.
		int at = fix.indexOf("\0011181=") + 6;
		return Integer.parseInt(fix.substring(at, fix.indexOf('\001', at)));
	}

	@Test
	void ezeiSnapshotsLeaveAsFastInFix() throws Exception {
		TestSupport.makeKeys(dir);
		Path store = dir.resolve("user.pfx");
		// securityType maps EzEI type "1" to category 42 and message type 4201, which are asserted
		// on f2; fastTemplate names the same file decode loads.
		String params = "{\"heartbeatInt\":3,\"waitQueue\":5,\"encryFile\":\"" + keyFile() + "\","
				+ "\"securityType\":[{\"type\":\"1\",\"category\":42,\"messageType\":4201}],\"cerpassword\":\"secret\","
				+ "\"encyptMode\":\"fileKey\",\"certFilePath\":\"" + store + "\",\"appID\":7,\"username\":\"user1\","
				+ "\"userPswd\":\"pw\",\"subMethod\":2,\"subTypes\":\"1\",\"fastTemplate\":\"" + TEMPLATES + "\"}";
		try (TestSupport.LddsUpstream up = new TestSupport.LddsUpstream()) {
			int ezeiPort = TestSupport.freePort();
			int lddsPort = TestSupport.freePort();
			// The first worker relays category 41 from the upstream to an EZEIBIN listener; the
			// second worker's EZEIBINFAST sub connects to it and serves LDDS on lddsPort.
			TestSupport.startWorker(TestSupport.relayWorker("", up.port(), "LDDS", "{\"name\":\"a\",\"categoryList\":\"41\"}",
					ezeiPort, "EZEIBIN", "{\"heartbeatInt\":3,\"categoryList\":\"41\"}"));
			TestSupport.startWorker(TestSupport.relayWorker("", ezeiPort, "EZEIBINFAST", params, lddsPort, "LDDS", "{}"));
			// Category 42 is the one securityType assigns to type "1".
			try (Socket client = TestSupport.subscribeLdds(lddsPort, 42)) {
				// f1 is the first snapshot record; it is also handed to each readFrameSkipping
				// call below.
				byte[] f1 = TestSupport.primeChain(up, m201(1, 1000), client);
				// let the EzEI logon end, which restarts the client's reordering (see EzeiBinSessionTest)
				Thread.sleep(300);
				// an M101 trading status between the snapshots takes the next 1181 of its security type
				ByteBuffer status = ByteBuffer.allocate(14).put((byte) 1).put((byte) 2).put(Arrays.copyOf("T111".getBytes(), 8))
						.putInt(5);
				// EzEI sequence 2 puts the status between snapshot sequences 1 and 3; the body is
				// 14 bytes.
				up.send(ezei("M101", 2, status));
				up.send(m201(3, 2000));
				byte[] h1 = TestSupport.readFrameSkipping(client.getInputStream(), f1);
				byte[] f2 = TestSupport.readFrameSkipping(client.getInputStream(), f1);
				String fixH = new String(h1, 40, h1.length - 40, StandardCharsets.ISO_8859_1);
				assertTrue(fixH.contains("\00135=h\001") && fixH.contains("\001336=T111\001"), fixH);
				// If f1 carries 1181=5, h1 must carry 6 and f2 7.
				assertEquals(tag1181(f1) + 1, tag1181(h1));
				assertEquals(tag1181(h1) + 1, tag1181(f2));
				FrameHeader h = TestSupport.header(f2);
				assertEquals(4201, h.getMsgType());
				assertEquals(42, h.getCategory());
				for (byte[] f : new byte[][] { f1, f2 }) {
					Message[] m = decode(f);
					// The volumes are the ones passed to m201 for f1 and f2.
					long volume = f == f1 ? 1000 : 2000;
					for (int i = 0; i < 2; i++) {
						assertEquals("MDSnapshot", m[i].getTemplate().getName());
						assertEquals("MD002", m[i].getString("MDStreamID"));
						assertEquals("60000" + i, m[i].getString("SecurityID"));
						assertEquals(volume + i, m[i].getLong("TradeVolume"));
						// compareTo ignores scale, so 10.5 and 10.50 both pass.
						assertEquals(0, new BigDecimal("10.5").compareTo(m[i].getBigDecimal("PrevClosePx")));
						assertEquals(0, new BigDecimal("12345.67").compareTo(m[i].getBigDecimal("TotalValueTraded")));
						assertEquals("T111", m[i].getString("TradingPhaseCode"));
						GroupValue e = m[i].getSequence("MDFullGrp").get(0);
						assertEquals("0", e.getString("MDEntryType"));
						assertEquals(0, new BigDecimal("10.6").compareTo(e.getBigDecimal("MDEntryPx")));
						assertEquals(300, e.getLong("MDEntrySize"));
						assertEquals("09300000", e.getString("MDEntryTime"));
					}
				}
			}
		}
	}
}
