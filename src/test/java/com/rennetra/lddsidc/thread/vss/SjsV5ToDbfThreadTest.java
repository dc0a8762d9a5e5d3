/*
 * Exercises SjsV5ToDbfThread from input files to output files. The test writes the day's security
 * XML files, copies the template DBFs from conf/dbf, sends binary exchange quotes over a fake LDDS
 * upstream, and reads the DBFs back with a small dBASE parser. The first test checks that the
 * first message loads the XML and writes three DBF files, that later quotes update sjshq.dbf, that
 * status comes back through AuthProvider, and that reset keeps the subscription. The second test
 * leaves out the stat file and checks that each message logs its absence, that the DBFs stay
 * byte-identical to the templates, and that the status stays BEGINTRADE.
 */
package com.rennetra.lddsidc.thread.vss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.metrics.AuthProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SjsV5ToDbfThreadTest {
	/**
	 * Today as a yyyyMMdd int; it names the XML files and forms the upper digits of each quote's
	 * OrigTime.
	 */
	static final int DATE = Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));

	@TempDir
	Path dir;

	/** Security list as SecurityInfoLoader reads it; 300750 comes before 000001 on purpose. */
	private Path writeXml(boolean withStat) throws IOException {
		Path xml = Files.createDirectories(dir.resolve("xml"));
		Files.writeString(xml.resolve("securities_" + DATE + ".xml"), "<Securities>"
				+ "<Security><SecurityID>300750</SecurityID><Symbol>NDSD</Symbol><EnglishName>CATL</EnglishName>"
				+ "<PrevClosePx>200.00</PrevClosePx><SecurityStatus><Status>1</Status></SecurityStatus></Security>"
				+ "<Security><SecurityID>000001</SecurityID><Symbol>PAYH</Symbol><EnglishName>PAB</EnglishName>"
				+ "<PrevClosePx>10.00</PrevClosePx></Security></Securities>");
		Files.writeString(xml.resolve("indexinfo_" + DATE + ".xml"),
				"<IndexInfo><Security><SecurityID>399001</SecurityID><Symbol>SZCZ</Symbol><PrevCloseIdx>9000.1234</PrevCloseIdx></Security></IndexInfo>");
		if (withStat) {
			Files.writeString(xml.resolve("stat_" + DATE + ".xml"),
					"<Stat><Security><SecurityID>395001</SecurityID><Symbol>ZB</Symbol><EnglishName>MAIN</EnglishName></Security></Stat>");
		}
		// Only 300750 has auction parameters: a 0.2 limit both ways on its 200.00 previous close.
		Files.writeString(xml.resolve("cashauctionparams_" + DATE + ".xml"), "<CashAuctionParams><Security><SecurityID>300750</SecurityID>"
				+ "<BuyQtyUnit>100</BuyQtyUnit><PriceTick>0.01</PriceTick><PriceLimitSetting>"
				+ "<Setting><Type>O</Type><HasAuctionLimit>N</HasAuctionLimit></Setting>"
				+ "<Setting><Type>T</Type><HasAuctionLimit>N</HasAuctionLimit><HasPriceLimit>Y</HasPriceLimit><LimitType>1</LimitType>"
				+ "<LimitUpRate>0.2</LimitUpRate><LimitDownRate>0.2</LimitDownRate></Setting></PriceLimitSetting></Security></CashAuctionParams>");
		return xml;
	}

	private Path copyDbf() throws IOException {
		Path dbf = Files.createDirectories(dir.resolve("dbf"));
		for (String f : new String[] { "sjshq.dbf", "sjsxx.dbf", "sjsxxn.dbf" }) {
			Files.copy(Paths.get("conf/dbf", f), dbf.resolve(f));
		}
		return dbf;
	}

	/** Exchange binary quote: MsgType, BodyLength, OrigTime, ChannelNo, MDStreamID, SecurityID, 12 bytes, 4 longs, then the type's tail. */
	static byte[] quote(int type, int time, String stream, String code, long preClose, long trades, long volume, long value, byte[] tail)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeInt(type);
		// The body length field is left at 0.
		o.writeInt(0);
		// OrigTime is DATE times 1e9 plus an HHmmssSSS time, so 93003000 is 09:30:03.000; the
		// multiply is done in long because of the L suffix.
		o.writeLong(DATE * 1000000000L + time);
		o.writeShort(1);
		// stream is written as given, three characters in every call here, and the code is
		// space-padded to 8 bytes.
		o.writeBytes(stream);
		o.writeBytes(String.format("%-8s", code));
		o.write(new byte[12]);
		o.writeLong(preClose);
		o.writeLong(trades);
		o.writeLong(volume);
		o.writeLong(value);
		o.write(tail);
		// Category 2 matches the subscription category set in start.
		return TestSupport.frame(type, 2, 0, bytes.toByteArray());
	}

	/** 300111 entries: type, price x1e6, size x100, level. */
	static byte[] book(Object[]... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The list starts with its count, and each entry is 32 bytes: a 2-byte type, price, size,
		// a level short, 8 zero bytes and a zero int.
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeInt(entries.length);
		for (Object[] e : entries) {
			o.writeBytes(String.format("%-2s", e[0]));
			o.writeLong((Long) e[1]);
			o.writeLong((Long) e[2]);
			o.writeShort((Integer) e[3]);
			o.write(new byte[8]);
			o.writeInt(0);
		}
		return bytes.toByteArray();
	}

	/** 390090: every stream's phase code starts with E (closed). */
	static byte[] phases() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeInt(390090);
		o.writeInt(0);
		// OrigTime 15:00:00.000 and channel 0, followed by two entries of 7 zero bytes plus an
		// 8-byte phase "E0" padded with spaces.
		o.writeLong(DATE * 1000000000L + 150000000);
		o.writeShort(0);
		o.writeInt(2);
		for (int i = 0; i < 2; i++) {
			o.write(new byte[7]);
			o.writeBytes("E0      ");
		}
		return TestSupport.frame(390090, 2, 0, bytes.toByteArray());
	}

	/** dBASE reader: records by first column, fields by name. */
	static Map<String, Map<String, String>> readDbf(Path file) throws IOException {
		// dBASE headers are little-endian, unlike the big-endian quote frames.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
		int count = b.getInt(4), headerLen = b.getShort(8), recLen = b.getShort(10);
		// A complete file is the header, count records and the 0x1A end byte; any other size, as
		// while the worker is rewriting the file, throws so callers can retry.
		if (headerLen + count * recLen + 1 != b.capacity() || b.get(b.capacity() - 1) != 26) {
			throw new IOException(file + ": header and length disagree");
		}
		Map<String, int[]> fields = new java.util.LinkedHashMap<>();
		// Field descriptors are 32 bytes each from offset 32 up to the 0x0D terminator. pos starts
		// at 1 because each record opens with a one-byte deletion flag, so if the first field is 6
		// bytes long the second starts at 7.
		for (int off = 32, pos = 1; b.get(off) != 0x0d; off += 32) {
			String name = new String(b.array(), off, 11, "US-ASCII").replace("\0", "");
			fields.put(name, new int[] { pos, b.get(off + 16) & 0xff });
			pos += b.get(off + 16) & 0xff;
		}
		Map<String, Map<String, String>> rows = new HashMap<>();
		for (int r = 0; r < count; r++) {
			Map<String, String> row = new HashMap<>();
			for (Map.Entry<String, int[]> f : fields.entrySet()) {
				// Text is decoded as GBK and trimmed, so padded numbers read back as, for example,
				// "203.500".
				row.put(f.getKey(), new String(b.array(), headerLen + r * recLen + f.getValue()[0], f.getValue()[1], Charset.forName("GBK")).trim());
			}
			// Record 0 is keyed "control" and every other record by its first field's value, so
			// two records with the same value would keep only the last.
			rows.put(r == 0 ? "control" : row.get(fields.keySet().iterator().next()), row);
		}
		return rows;
	}

	private Thread start(Path xml, Path dbf, int port) {
		// The worker polls every 50 ms and the publisher every 100 ms; both paths end in "/" so
		// file names are appended directly; the subscription takes category 2.
		return TestSupport.startWorker("{\"class\":\"com.rennetra.lddsidc.thread.vss.SjsV5ToDbfThread\",\"intervalTime\":50,"
				+ "\"messagePool\":{\"size\":20,\"bufferSize\":65536},"
				+ "\"pub\":{\"xmlPath\":\"" + xml + "/\",\"dbfPath\":\"" + dbf + "/\",\"intervalTime\":100},"
				+ "\"sub\":{\"conversation\":\"LDDS\",\"master\":[{\"uri\":\"tcp://127.0.0.1:" + port
				+ "\",\"params\":{\"name\":\"user1\",\"category\":2}}]}}");
	}

	private static JSONObject sjshqItem(Thread worker) {
		JSONObject status = new JSONObject();
		((AuthProvider) worker).collectStatus(status);
		for (Object o : status.getJSONArray("item")) {
			if ("sjshq".equals(((JSONObject) o).getString("key"))) {
				return ((JSONArray) ((JSONObject) o).get("value")).getJSONObject(0);
			}
		}
		throw new AssertionError("no sjshq item in " + status);
	}

	/** sjshq.dbf read back (it may be mid-rewrite) holds value in that record's column. */
	private static boolean sjshqShows(Path dbf, String code, String column, String value) {
		try {
			return value.equals(readDbf(dbf.resolve("sjshq.dbf")).get(code).get(column));
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	private static Socket subscribed(ServerSocket upstream) throws IOException {
		Socket s = upstream.accept();
		s.setSoTimeout(5000);
		// The worker's 100006 subscribe is answered with a 100006 before any quotes flow.
		assertEquals(100006, TestSupport.header(TestSupport.readFrame(s.getInputStream())).getMsgType());
		s.getOutputStream().write(TestSupport.frame(100006, 0, 0, new byte[4]));
		return s;
	}

	@Test
	void securityFilesAreWrittenFromTheXmlAndQuotesKeepSjshqUpToDate() throws Exception {
		Path xml = writeXml(true);
		Path dbf = copyDbf();
		try (ServerSocket upstream = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread worker = start(xml, dbf, upstream.getLocalPort());
			try (Socket s = subscribed(upstream)) {
				OutputStream out = s.getOutputStream();
				// the day's first message loads the security list and writes the three files
				out.write(quote(300111, 93000000, "010", "300750", 2000000, 0, 0, 0, book()));
				// Prices in the book are scaled by 1e6 and preClose by 1e4, giving 200.000. Type
				// "2" at 203.5 becomes LAST; type "0" at 203.4 with size 50000 becomes BIDPRICE1
				// and BIDVOL1 500; type "1" at 203.6 becomes ASKPRICE1.
				out.write(quote(300111, 93003000, "010", "300750", 2000000, 12, 150000, 3050000000L,
						book(new Object[] { "2", 203500000L, 0L, 0 }, new Object[] { "0", 203400000L, 50000L, 1 },
								new Object[] { "1", 203600000L, 70000L, 1 })));
				out.write(quote(300111, 93003000, "010", "000001", 100000, 3, 30000, 3010000, book(new Object[] { "2", 10050000L, 0L, 0 })));
				ByteBuffer index = ByteBuffer.allocate(4 + 2 * 10).putInt(2);
				// Two 10-byte entries, each a 2-byte type then a value at 1e6 scale; 9100123400 is
				// 9100.1234, shown as LAST 9100.123.
				index.put("3 ".getBytes()).putLong(9100123400L).put("xa".getBytes()).putLong(9000123400L);
				out.write(quote(309011, 93003000, "900", "399001", 0, 0, 0, 0, index.array()));
				// 395001 exists only in the stat file; its trades value of 77 shows up as
				// TURNOVER.
				out.write(quote(309111, 93003000, "910", "395001", 0, 77, 8800, 99990000, ByteBuffer.allocate(4).putInt(5).array()));
				out.write(phases());
				out.flush();
				// CHANGE 100.000 is 9100.1234 less 9000.1234. Waiting on the control record and
				// the index record together means the file reflects the later messages, not just
				// the first.
				assertTrue(TestSupport.waitFor(() -> sjshqShows(dbf, "control", "OPEN", "1")
						&& sjshqShows(dbf, "399001", "CHANGE", "100.000"), 5000), "sjshq.dbf rewritten with the quotes");
				JSONObject item = sjshqItem(worker);
				assertEquals("TRADING", item.get("status").toString());
				// Four codes: two securities, one index and one stat entry.
				assertEquals(4, item.getInt("stockCount"));
				assertEquals(DATE, item.getInt("date"));
				// the daily reset (Main.stopThreads) resets statistics only: the subscription stays
				((AuthProvider) worker).reset();
				// The book's last price 10060000 reads as 10.060, which is checked below.
				out.write(quote(300111, 93006000, "010", "000001", 100000, 4, 40000, 4020000, book(new Object[] { "2", 10060000L, 0L, 0 })));
				out.flush();
				assertTrue(TestSupport.waitFor(() -> sjshqShows(dbf, "000001", "LAST", "10.060"), 5000),
						"a quote after the reset still reaches sjshq.dbf");
			}
			Map<String, Map<String, String>> hq = readDbf(dbf.resolve("sjshq.dbf"));
			// The control record plus the four codes.
			assertEquals(5, hq.size());
			assertEquals(String.valueOf(DATE), hq.get("control").get("NAME"));
			Map<String, String> catl = hq.get("300750");
			assertEquals("NDSD", catl.get("NAME"));
			assertEquals("200.000", catl.get("PRECLOSE"));
			assertEquals("203.500", catl.get("LAST"));
			// OPEN reads 1500, the quote's volume of 150000 divided by 100.
			assertEquals("1500", catl.get("OPEN"));
			assertEquals("12", catl.get("TURNOVER"));
			assertEquals("203.400", catl.get("BIDPRICE1"));
			assertEquals("500", catl.get("BIDVOL1"));
			assertEquals("203.600", catl.get("ASKPRICE1"));
			assertEquals("10.060", hq.get("000001").get("LAST"));
			assertEquals("9100.123", hq.get("399001").get("LAST"));
			assertEquals("77", hq.get("395001").get("TURNOVER"));

			for (String name : new String[] { "sjsxx.dbf", "sjsxxn.dbf" }) {
				Map<String, Map<String, String>> xx = readDbf(dbf.resolve(name));
				assertEquals(5, xx.size(), name);
				assertEquals(String.valueOf(DATE), xx.get("control").get("NAME"), name);
				assertEquals("PAYH", xx.get("000001").get("NAME"), name);
				assertEquals("CATL", xx.get("300750").get("SYMBOL"), name);
				assertEquals("100", xx.get("300750").get("TOTALVOL"), name);
				// 240.000 and 160.000 are 200.00 times 1.2 and times 0.8, from the 0.2 LimitUpRate
				// and LimitDownRate.
				assertEquals("240.000", xx.get("300750").get("DAYHIGH"), name);
				assertEquals("160.000", xx.get("300750").get("DAYLOW"), name);
			}
		}
	}

	@Test
	void aMissingXmlFileIsLoggedAndNothingIsPublished() throws Exception {
		Path xml = writeXml(false);
		Path dbf = copyDbf();
		try (ServerSocket upstream = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread worker = start(xml, dbf, upstream.getLocalPort());
			try (Socket s = subscribed(upstream)) {
				OutputStream out = s.getOutputStream();
				out.write(quote(300111, 93000000, "010", "300750", 2000000, 0, 0, 0, book()));
				out.write(quote(300111, 93003000, "010", "300750", 2000000, 12, 150000, 3050000000L, book()));
				out.flush();
				// A one-element array lets the lambda keep its count across polls.
				int[] warnings = { 0 };
				assertTrue(TestSupport.waitFor(() -> {
					// flush returns queued entries until it gives null; a poll may drain only some
					// of them, and the running count carries over to the next poll.
					for (LoggedException e; (e = LogQ.flush()) != null;) {
						if (String.valueOf(e.getMessage()).contains("can not find " + xml.resolve("stat_" + DATE + ".xml"))) {
							warnings[0]++;
						}
					}
					return warnings[0] == 2;
				}, 5000), "each message logs the missing file");
				// At the 100 ms publish interval this allows about three ticks.
				Thread.sleep(300); // a few publish ticks
				for (String name : new String[] { "sjshq.dbf", "sjsxx.dbf", "sjsxxn.dbf" }) {
					// Byte equality with conf/dbf shows nothing was written.
					assertArrayEquals(Files.readAllBytes(Paths.get("conf/dbf", name)), Files.readAllBytes(dbf.resolve(name)), name);
				}
				JSONObject item = sjshqItem(worker);
				// No security list was loaded, so the status has not moved past BEGINTRADE and the
				// count is 0.
				assertEquals("BEGINTRADE", item.get("status").toString());
				assertEquals(0, item.getInt("stockCount"));
			}
		}
	}
}
