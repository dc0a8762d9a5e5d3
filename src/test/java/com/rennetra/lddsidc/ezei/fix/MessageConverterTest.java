/*
 * Encodes two template-3201 trades with OpenFAST from the template file, frames them under
 * category FixUtil.MSG_TYPE_6 and passes the frame to Level1Handler.decode with a counter starting
 * at 41. The output buffer is then walked from byte 40: a 36-byte block (type, timestamp, index,
 * length, category, source id, count), two fixed-length records, and an int checksum.
 */
package com.rennetra.lddsidc.ezei.fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.openfast.Context;
import org.openfast.Message;
import org.openfast.MessageOutputStream;
import org.openfast.template.TemplateRegistry;
import org.openfast.template.loader.XMLMessageTemplateLoader;

/**
 * A level-2 FAST message encoded with the shipped template, in an LDDS frame of a raw-FAST category, decoded by
 * Level1Handler (the FASTTOBIN parser) through MessageConverter into the LDDS record layout.
 */
class MessageConverterTest {
	private static final String TEMPLATE = "conf/SSE_GP_MarketData_Templates.xml";

	/**
	 * Both trades share every field except security id, BizIndex and the buy/sell flag, so each
	 * record can be checked against fixed numbers.
	 */
	private static Message trade(TemplateRegistry reg, String id, long bizIndex, String bs) {
		Message m = new Message(reg.get(3201));
		m.setString("SecurityID", id);
		m.setInteger("TradeTime", 9301512);
		m.setInteger("TradeChannel", 3);
		m.setInteger("TradeIndex", 77);
		m.setLong("BizIndex", bizIndex);
		m.setLong("TradePrice", 1234500);
		m.setLong("TradeQty", 2000);
		m.setLong("TradeMoney", 24690000);
		m.setLong("TradeBuyNo", 11);
		m.setLong("TradeSellNo", 12);
		m.setString("TradeBSFlag", bs);
		return m;
	}

	@Test
	void fastTradesDecodeIntoTheLddsRecordLayout() throws Exception {
		XMLMessageTemplateLoader loader = new XMLMessageTemplateLoader(false);
		// Template ids come from each template's auxiliary id attribute, which is what
		// reg.get(3201) looks up.
		loader.setLoadTemplateIdFromAuxId(true);
		loader.load(new FileInputStream(TEMPLATE));
		Context ctx = new Context();
		ctx.setTemplateRegistry(loader.getTemplateRegistry());
		ByteArrayOutputStream fast = new ByteArrayOutputStream();
		MessageOutputStream enc = new MessageOutputStream(fast, ctx);
		enc.writeMessage(trade(loader.getTemplateRegistry(), "600000", 501, "B"));
		enc.writeMessage(trade(loader.getTemplateRegistry(), "601988", 502, "S"));

		Level1Handler handler = new Level1Handler();
		assertTrue(handler.accept(TEMPLATE));
		byte[] frame = TestSupport.frame(3201, FixUtil.MSG_TYPE_6, 1, fast.toByteArray());
		ByteBuffer out = ByteBuffer.allocate(4096);
		Arrays.fill(out.array(), 0, 40, (byte) 0x5a); // stale bytes where the LDDS header goes later
		// decode raises the counter before writing it, so 41 becomes the index 42 asserted below.
		AtomicLong biz = new AtomicLong(41);
		handler.decode(ByteBuffer.wrap(frame), out, biz);

		// from position 40: type, timestamp, index, length, category, source id, count, the records, a checksum
		final int recordLen = 8 + 4 * 3 + 8 * 6 + 1;
		// 40 + 36 + 2 × 69 = 214, the first byte after both records; the checksum int follows, so
		// the limit is 218.
		final int end = 40 + 36 + 2 * recordLen;
		// decode leaves the buffer flipped, positioned at 0 with the header area still to be
		// filled.
		assertEquals(0, out.position());
		assertEquals(end + 4, out.limit());
		out.position(40);
		byte[] type = new byte[4];
		out.get(type);
		assertEquals("3201", new String(type, StandardCharsets.US_ASCII));
		long stamp = out.getLong();
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), String.valueOf(stamp).substring(0, 8));
		assertEquals(42, out.getLong());
		// The length counts bytes after type, timestamp and index up to the checksum: 214 − 40 −
		// 24 = 150.
		assertEquals(end - 40 - 24, out.getInt());
		assertEquals(FixUtil.MSG_TYPE_6, out.getInt());
		assertEquals(0, out.getInt());
		assertEquals(2, out.getInt());
		String[][] expect = { { "600000", "501", "B" }, { "601988", "502", "S" } };
		for (String[] e : expect) {
			byte[] sid = new byte[8];
			out.get(sid);
			// The security id is space- or zero-padded to 8 bytes, so it is trimmed before
			// comparing.
			assertEquals(e[0], new String(sid, StandardCharsets.US_ASCII).trim());
			assertEquals(9301512, out.getInt());
			assertEquals(3, out.getInt());
			assertEquals(77, out.getInt());
			assertEquals(Long.parseLong(e[1]), out.getLong());
			assertEquals(1234500, out.getLong());
			assertEquals(2000, out.getLong());
			assertEquals(24690000, out.getLong());
			assertEquals(11, out.getLong());
			assertEquals(12, out.getLong());
			assertEquals(e[2].charAt(0), (char) out.get());
		}
		assertEquals(end, out.position());
		int sum = 0;
		// The checksum sums unsigned bytes from 40 up to 214 and keeps the sum mod 256, written as
		// a 4-byte int.
		for (int i = 40; i < end; i++) {
			sum += out.get(i) & 0xff;
		}
		assertEquals(sum % 256, out.getInt());
	}
}
