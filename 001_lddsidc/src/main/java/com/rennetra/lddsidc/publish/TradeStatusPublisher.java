/*
 * Keeps an in-memory table of security records, updates it from incoming market messages and
 * writes it to DBF files on disk. Messages arrive through handleMessage; a new trade date or an
 * empty table triggers a reload through the loader at xmlPath, then setStocks and, when the date
 * changed, publishFiles, which rewrites all three files. Between reloads handleMessage only
 * updates records in memory, and onTimeout copies them into sjshq.dbf in place every intervalMs
 * while the phase is TRADING. onStart reads the stored date back from that file and onEnd stops
 * the periodic writes; configure must succeed first, since every write uses dbfFile and dbfPath.
 */
package com.rennetra.lddsidc.publish;

import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.conversation.ConversationListener;
import com.rennetra.lddsidc.conversation.Session;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.stats.StatsReport;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.JsonArrayUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeStatusPublisher implements ConversationListener, Configurable, TimeoutListener, StatsReport {
	/**
	 * Minimum gap in milliseconds between periodic rewrites in onTimeout; configure may override
	 * it from intervalTime.
	 */
	private int intervalMs = 3000;
	private File dbfFile;
	/**
	 * Date of the table now on disk, taken from message timestamps or read from sjshq.dbf by
	 * onStart; 0 makes the next message reload and republish.
	 */
	private int tradeDate;
	private final SecurityFile dbfWriter;
	/**
	 * Records kept in the order the loader supplied; onTimeout writes record i to file slot i, so
	 * this order must match the one publishFiles wrote.
	 */
	private final List stocks;
	private TradePhase phase = TradePhase.BEGINTRADE;
	/**
	 * Reused probe for the binary search, so each message needs no new record.
	 */
	private final SecurityRecord searchKey;
	/**
	 * Time of the last full or periodic write, used for the onTimeout interval and reported as
	 * currentTime.
	 */
	private long lastPublishTime;
	/**
	 * Trade time of the last full publish, in the same units as tradeTime.
	 */
	private long startTime;
	/**
	 * Time part of the latest message timestamp, set for every accepted message type even when the
	 * message is later skipped.
	 */
	private int tradeTime;
	private int stockCount;
	private String xmlPath;
	private String dbfPath;

	public TradeStatusPublisher() {
		stocks = new ArrayList();
		dbfWriter = new SecurityFile();
		searchKey = new SecurityRecord();
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean handleMessage(Session s, PooledMessage message) {
		ByteBuffer bb = message.getByteBuffer();
		// The message type sits at byte offset 40; the next four bytes are skipped and the 8-byte
		// timestamp follows.
		bb.position(40);
		int type = bb.getInt();
		bb.position(bb.position() + 4);
		// Other message types are dropped; every return path releases the message once and returns
		// true.
		if (type != 300111 && type != 309011 && type != 309111 && type != 390090) {
			message.release();
			return true;
		}
		long timestamp = bb.getLong();
		// The date is the timestamp above 10^9 and the low nine digits divided by 1000 give
		// tradeTime: 12345678901234 yields date 12345 and tradeTime 678901.
		int date = (int) (timestamp / 1000000000L);
		tradeTime = (int) ((timestamp % 1000000000L) / 1000L);
		// On a new date or an empty table the triggering message is not applied and the records
		// are rebuilt; if the loader returns nothing, nothing changes and the next message tries
		// again.
		if (tradeDate != date || stocks.isEmpty()) {
			message.release();
			SecurityFileLoader loader = new SecurityFileLoader(xmlPath);
			List snapshots = loader.load();
			if (snapshots != null && snapshots.size() > 0) {
				setStocks(date, snapshots);
			}
			return true;
		}
		// The first applied message after setStocks moves the phase to TRADING; ENDTRADE is left
		// as it is.
		if (phase == TradePhase.BEGINTRADE) {
			phase = TradePhase.TRADING;
		}
		if (type == 390090) {
			// Skips a 2-byte field, then reads the entry count; each entry takes 15 bytes (7
			// skipped plus an 8-byte string), so a count that would run past the buffer drops the
			// message.
			bb.getShort();
			int stat = bb.getInt();
			if (stat <= 0 || stat > bb.remaining() / 15) {
				message.release();
				return true;
			}
			int beginzero;
			// Counts leading entries whose string starts with E; status 1 is written only when all
			// of them do, with the main file opened and closed around this single write.
			for (beginzero = 0; beginzero < stat; ++beginzero) {
				bb.position(bb.position() + 7);
				String begin = ByteUtils.readString(bb, 8);
				if (!begin.startsWith("E")) {
					break;
				}
			}
			if (beginzero == stat) {
				try {
					dbfWriter.open(dbfFile);
					dbfWriter.setStatus(1);
				} catch (IOException e) {
					LogQ.error("dbf status write failed:" + e.getMessage());
				} finally {
					dbfWriter.close();
				}
			}
		}
		if (type == 300111 || type == 309011 || type == 309111) {
			// Snapshot types share a header: 2 bytes skipped, a 3-byte category code, then an
			// 8-byte security code; other category codes are ignored.
			bb.position(bb.position() + 2);
			String categoryCode = ByteUtils.readString(bb, 3);
			if ("010".equals(categoryCode) || "020".equals(categoryCode) || "900".equals(categoryCode) || "910".equals(categoryCode)) {
				String fileName = ByteUtils.readString(bb, 8);
				searchKey.setCode(fileName);
				// The search is valid only if stocks is sorted by SecurityRecord's natural
				// ordering; unknown codes drop the message.
				int index = Collections.binarySearch(stocks, searchKey);
				if (index < 0) {
					message.release();
					return true;
				}
				SecurityRecord existing = (SecurityRecord) stocks.get(index);
				// A repeat of the timestamp already applied to this record is skipped, so a
				// replayed message changes nothing.
				if (existing.getOrigTime() == timestamp) {
					message.release();
					return true;
				}
				existing.setOrigTime(timestamp);
				bb.position(bb.position() + 12);
				long tradeCountRaw = bb.getLong();
				long tradeAmountRaw = bb.getLong();
				// Raw fixed-point values become decimals by moving the point: a raw 123456 gives
				// 1234.56 for amountF and 12.3456 for amountG.
				existing.setAmountH(new BigDecimal(tradeAmountRaw));
				long vaRaw = bb.getLong();
				existing.setAmountF(new BigDecimal(vaRaw).movePointLeft(2));
				long vsRaw = bb.getLong();
				existing.setAmountG(new BigDecimal(vsRaw).movePointLeft(4));
				if (type == 309111) {
					int amount = bb.getInt();
					existing.setAmountC(new BigDecimal(amount));
				} else {
					// Type 300111 zeroes its level fields first, so levels missing from this
					// message keep no values from an earlier one.
					if (type == 300111) {
						existing.setAmountZ(BigDecimal.ZERO);
						existing.setAmountBigA(BigDecimal.ZERO);
						existing.setAmountBigB(BigDecimal.ZERO);
						existing.setAmountBigC(BigDecimal.ZERO);
						existing.setAmountBigD(BigDecimal.ZERO);
						existing.setAmountBigE(BigDecimal.ZERO);
						existing.setAmountBigF(BigDecimal.ZERO);
						existing.setAmountBigG(BigDecimal.ZERO);
						existing.setAmountBigH(BigDecimal.ZERO);
						existing.setAmountBigI(BigDecimal.ZERO);
						existing.setAmountX(BigDecimal.ZERO);
						existing.setAmountY(BigDecimal.ZERO);
						existing.setAmountV(BigDecimal.ZERO);
						existing.setAmountW(BigDecimal.ZERO);
						existing.setAmountT(BigDecimal.ZERO);
						existing.setAmountU(BigDecimal.ZERO);
						existing.setAmountR(BigDecimal.ZERO);
						existing.setAmountS(BigDecimal.ZERO);
						existing.setAmountP(BigDecimal.ZERO);
						existing.setAmountQ(BigDecimal.ZERO);
					}
					int groupCount = bb.getInt();
					// Each group needs at least 10 bytes (2-byte code plus 8-byte value), which
					// bounds groupCount before the loop.
					if (groupCount > bb.remaining() / 10) {
						message.release();
						return true;
					}
					for (int i = 0; i < groupCount; ++i) {
						String code = ByteUtils.readString(bb, 2);
						long qv = bb.getLong();
						// A 300111 group also carries an 8-byte second value, a 2-byte level, 8
						// skipped bytes and a trailing list of 8-byte items; codes 0 and 1 spread
						// levels 1 to 5 over separate fields, first values scaled by 10^-6 and
						// second values by 10^-2.
						if (type == 300111) {
							existing.setAmountC(new BigDecimal(tradeCountRaw).movePointLeft(4));
							long tv = bb.getLong();
							short levelv = bb.getShort();
							bb.position(bb.position() + 8);
							if ("0".equals(code)) {
								switch (levelv) {
									case 1 -> {
										existing.setAmountZ(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountBigA(new BigDecimal(tv).movePointLeft(2));
									}
									case 2 -> {
										existing.setAmountBigB(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountBigC(new BigDecimal(tv).movePointLeft(2));
									}
									case 3 -> {
										existing.setAmountBigD(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountBigE(new BigDecimal(tv).movePointLeft(2));
									}
									case 4 -> {
										existing.setAmountBigF(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountBigG(new BigDecimal(tv).movePointLeft(2));
									}
									case 5 -> {
										existing.setAmountBigH(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountBigI(new BigDecimal(tv).movePointLeft(2));
									}
								}
							} else if ("1".equals(code)) {
								switch (levelv) {
									case 1 -> {
										existing.setAmountX(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountY(new BigDecimal(tv).movePointLeft(2));
									}
									case 2 -> {
										existing.setAmountV(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountW(new BigDecimal(tv).movePointLeft(2));
									}
									case 3 -> {
										existing.setAmountT(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountU(new BigDecimal(tv).movePointLeft(2));
									}
									case 4 -> {
										existing.setAmountR(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountS(new BigDecimal(tv).movePointLeft(2));
									}
									case 5 -> {
										existing.setAmountP(new BigDecimal(qv).movePointLeft(6));
										existing.setAmountQ(new BigDecimal(tv).movePointLeft(2));
									}
								}
							} else if ("2".equals(code)) {
								existing.setAmountE(new BigDecimal(qv).movePointLeft(6));
							} else if ("4".equals(code)) {
								existing.setAmountD(new BigDecimal(qv).movePointLeft(6));
							} else if ("7".equals(code)) {
								existing.setAmountI(new BigDecimal(qv).movePointLeft(6));
							} else if ("8".equals(code)) {
								existing.setAmountJ(new BigDecimal(qv).movePointLeft(6));
							} else if ("x1".equals(code)) {
								existing.setAmountM(new BigDecimal(qv).movePointLeft(6));
							} else if ("x2".equals(code)) {
								existing.setAmountN(new BigDecimal(qv).movePointLeft(6));
							} else if ("x5".equals(code)) {
								existing.setAmountK(new BigDecimal(qv).movePointLeft(6));
							} else if ("x6".equals(code)) {
								existing.setAmountL(new BigDecimal(qv).movePointLeft(6));
							} else if ("xg".equals(code)) {
								existing.setAmountO(new BigDecimal(qv).movePointLeft(6));
							}
							int count1 = bb.getInt();
							// The trailing item count is checked against the remaining bytes
							// before skipping, so a bad count drops the message instead of moving
							// past the buffer.
							if (count1 < 0 || count1 > bb.remaining() / 8) {
								message.release();
								return true;
							}
							bb.position(bb.position() + count1 * 8);
							continue;
						}
						// Other snapshot types carry only a code and one value per group; unlisted
						// codes are passed over.
						if ("3".equals(code)) {
							existing.setAmountE(new BigDecimal(qv).movePointLeft(6));
							continue;
						}
						if ("xa".equals(code)) {
							existing.setAmountC(new BigDecimal(qv).movePointLeft(6));
							continue;
						}
						if ("xb".equals(code)) {
							existing.setAmountD(new BigDecimal(qv).movePointLeft(6));
							continue;
						}
						if ("xc".equals(code)) {
							existing.setAmountI(new BigDecimal(qv).movePointLeft(6));
							continue;
						}
						if (!"xd".equals(code)) {
							continue;
						}
						existing.setAmountJ(new BigDecimal(qv).movePointLeft(6));
					}
				}
				if (type == 309011) {
					// For 309011 amountM is derived after each operand is cut to three decimals:
					// 10.12345 and 9.9999 give 10.123 - 9.999 = 0.124.
					existing.setAmountM(existing.getAmountE().setScale(3, RoundingMode.DOWN).subtract(existing.getAmountC().setScale(3, RoundingMode.DOWN)));
				}
			}
		}
		message.release();
		return true;
	}

	/**
	 * Rewrites the two secondary files from the loader's snapshots and the main file from stocks,
	 * each with a count one above its record total, and sets the main status to 0. On success the
	 * phase becomes TRADING and the timing fields are reset; on IOException tradeDate returns to 0
	 * so the next message reloads and tries again. All three writers are closed in every case.
	 */
	private void publishFiles(List snapshots) {
		ExtendedSecurityWriter writerEx = new ExtendedSecurityWriter();
		BasicSecurityWriter writerBasic = new BasicSecurityWriter();
		try {
			writerEx.open(new File(dbfPath + "sjsxxn.dbf"));
			writerEx.clear();
			writerEx.setDate(tradeDate);
			writerEx.writeRecords(snapshots);
			writerEx.setCount(snapshots.size() + 1);
			writerEx.writeTradeDate(tradeTime);
			writerBasic.open(new File(dbfPath + "sjsxx.dbf"));
			writerBasic.clear();
			writerBasic.setDate(tradeDate);
			writerBasic.writeRecords(snapshots);
			writerBasic.setCount(snapshots.size() + 1);
			writerBasic.writeTradeDate(tradeTime);
			dbfWriter.open(dbfFile);
			dbfWriter.clear();
			dbfWriter.setDate(tradeDate);
			dbfWriter.setStatus(0);
			dbfWriter.writeRecords(stocks);
			stockCount = stocks.size();
			dbfWriter.setCount(stockCount + 1);
			lastPublishTime = System.currentTimeMillis();
			LogQ.info("dbf publish status set to trading." + tradeDate + " " + tradeTime);
			startTime = tradeTime;
			phase = TradePhase.TRADING;
		} catch (IOException ex) {
			LogQ.error("dbf publish failed." + tradeDate + " " + tradeTime + " " + ex.getMessage());
			tradeDate = 0;
		} finally {
			writerEx.close();
			writerBasic.close();
			dbfWriter.close();
		}
	}

	/**
	 * Rebuilds the records from snapshots, taking code, display name and value, and puts the phase
	 * back to BEGINTRADE until the next applied message. Files are rewritten only when the date
	 * differs from tradeDate; on the same date, as after onStart read it back from disk, the file
	 * layout is kept and onTimeout overwrites records in place.
	 */
	public void setStocks(int date, List snapshots) {
		phase = TradePhase.BEGINTRADE;
		stocks.clear();
		for (Iterator<QuoteSnapshot> iterator = snapshots.iterator(); iterator.hasNext();) {
			QuoteSnapshot snapshot = iterator.next();
			SecurityRecord stock = new SecurityRecord();
			stock.setCode(snapshot.getName());
			stock.setName(snapshot.getDisplayName());
			stock.setAmountC(snapshot.getValue());
			stocks.add(stock);
		}
		if (tradeDate != date) {
			tradeDate = date;
			publishFiles(snapshots);
		}
	}

	@Override
	public void onTimeout(long now) {
		// Writes only while TRADING, at most once per intervalMs and only with records loaded;
		// lastPublishTime moves only after a successful write, so a failed write is retried on the
		// next tick.
		if (phase != TradePhase.TRADING || now - lastPublishTime < intervalMs || stocks.isEmpty()) {
			return;
		}
		try {
			dbfWriter.open(dbfFile);
			for (int i = 0; i < stocks.size(); ++i) {
				SecurityRecord stock = (SecurityRecord) stocks.get(i);
				// Overwrites record slots by index rather than rebuilding the file, relying on
				// publishFiles having written stocks in this order.
				dbfWriter.writeRecordAt(i, stock);
			}
			dbfWriter.setTradeCount(tradeTime);
			lastPublishTime = now;
		} catch (IOException ex) {
			LogQ.error("dbf periodic publish failed:" + ex.getMessage());
		} finally {
			dbfWriter.close();
		}
	}

	@Override
	public void onStart(Session s, URI uri, String creds) {
		// Clears date and phase, then takes the date stored in sjshq.dbf; if reading fails the
		// date stays 0, so the first message reloads and republishes.
		tradeDate = 0;
		tradeTime = 0;
		phase = TradePhase.BEGINTRADE;
		try {
			dbfWriter.open(dbfFile);
			tradeDate = dbfWriter.getDate();
		} catch (IOException ex) {
		} finally {
			dbfWriter.close();
		}
	}

	@Override
	public void onEnd(Session s, URI uri, String creds) {
		// ENDTRADE stops onTimeout's writes; only setStocks or onStart bring the phase back.
		phase = TradePhase.ENDTRADE;
		LogQ.info("dbf publish status set to EndTrade at onEnd " + TimeUtils.formatTime(TimeUtils.toDayMillis(System.currentTimeMillis())));
	}

	@Override
	public boolean configure(JSONObject config) {
		xmlPath = config.optString("xmlPath", null);
		dbfPath = config.optString("dbfPath", null);
		intervalMs = config.optInt("intervalTime", 3000);
		// Both paths are required; dbfPath is joined directly to file names, so it must end with a
		// separator, and configure fails if sjshq.dbf is missing.
		if (xmlPath == null || dbfPath == null) {
			return false;
		}
		dbfFile = new File(dbfPath + "sjshq.dbf");
		if (!dbfFile.exists()) {
			LogQ.error("file not exist:" + dbfFile.getPath());
			return false;
		}
		return true;
	}

	@Override
	public boolean fillReport(JSONObject items) {
		// Adds one entry under the sjshq key of the item array, reusing an array already there so
		// entries from earlier calls on the same object stay; currentTime is wall-clock
		// milliseconds while startTime is in tradeTime units.
		JSONArray itemsArray = JsonArrayUtils.getOrCreateArray("item", items);
		JSONArray tradedDates = JsonArrayUtils.findArrayByKey(itemsArray, "sjshq");
		if (tradedDates == null) {
			tradedDates = new JSONArray();
		}
		JSONObject entry = new JSONObject();
		entry.put("status", phase);
		entry.put("date", tradeDate);
		entry.put("startTime", startTime);
		entry.put("currentTime", lastPublishTime);
		entry.put("stockCount", stockCount);
		tradedDates.put(entry);
		JsonArrayUtils.putKeyValue(itemsArray, "sjshq", tradedDates);
		return true;
	}
}
