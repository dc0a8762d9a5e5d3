/*
 * Keeps an in-memory table of stock records, fills it from binary market messages and mirrors it
 * into sjshq.dbf under the configured directory, alongside two companion files built from the same
 * security list. configure must run first to set the paths. onBegin then reads the date already
 * stored in sjshq.dbf. On the first message of a new date, or while the table is empty,
 * handleResult loads the security list and rebuilds the table, and recreates all three files only
 * when the date changed. After that, handleResult only updates records in memory, and onTick
 * rewrites every record in place, no more often than the configured interval, while the status is
 * TRADING; onEnd sets ENDTRADE, which stops those rewrites.
 */
package com.rennetra.lddsidc.cache;

import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.metrics.AuthProvider;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.timeout.ConversationHost;
import com.rennetra.lddsidc.timeout.ConversationListener;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.JsonUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbfPublisher implements JsonConfigurable, TickListener, ConversationListener, AuthProvider {

    /**
     * Minimum gap in milliseconds between two in-place rewrites in onTick; replaced by the
     * intervalTime setting, which also defaults to 3000.
     */
    private int publishIntervalMillis = 3000;
    /**
     * sjshq.dbf inside dbfPath; set by configure, which refuses a missing file, and opened afresh
     * for every write.
     */
    private File shqFile;
    /**
     * Date part of the message timestamp (the quotient by 10^9). onBegin seeds it from the file,
     * so a same-day restart does not recreate the files.
     */
    private int tradeDate;
    /**
     * Writer for shqFile, shared by all methods and opened and closed around each use, so no
     * handle stays open between calls.
     */
    private final StockDbfFile stockDbf;
    /**
     * Kept in loader order, which is ascending by code as the binary search in handleResult
     * needs.
     */
    private final List stocks;
    private TradeStatus status = TradeStatus.BEGINTRADE;
    /**
     * Probe reused for every binary search; only its code is set, which is all compareTo reads.
     */
    private final StockRecord lookupRecord;
    /**
     * Wall-clock millis of the last full write or in-place rewrite; used by the interval check in
     * onTick and reported as currentTime.
     */
    private long lastPublishTime;
    /**
     * tradeTime at which the files were last recreated, reported as startTime.
     */
    private long startTime;
    /**
     * Time part of the latest message timestamp (remainder mod 10^9 divided by 1000), written into
     * the file by onTick.
     */
    private int tradeTime;
    /**
     * Number of stocks written at the last recreation, reported in the status.
     */
    private int stockCount;
    private String xmlPath;
    private String dbfPath;

    /**
     * Starts with an empty table and a zero trade date, so the first accepted message always
     * triggers a load.
     */
    public DbfPublisher() {
        this.stocks = new ArrayList();
        this.stockDbf = new StockDbfFile();
        this.lookupRecord = new StockRecord();
    }

    /**
     * Parses one message and always returns true, releasing the pooled message on every path. In
     * the reload branch the release comes before the loader runs, so nothing from that message
     * reaches a record.
     */
    @Override
    public boolean handleResult(ConversationHost host, PooledMessage pm) {
        ByteBuffer payload = pm.getBuffer();
        // The fixed 40-byte header is skipped; the operation type is the int right after it,
        // followed by 4 ignored bytes.
        int headerLength = 40;
        payload.position(headerLength);
        int operType = payload.getInt();
        payload.position(payload.position() + 4);
        // Only these four operation types are processed; anything else is released untouched.
        if (operType != 300111 && operType != 309011
                && operType != 309111 && operType != 390090) {
            pm.release();
            return true;
        }
        long fullTimestamp = payload.getLong();
        // Example: 12345678093015123 gives date 12345678, and the remainder 93015123 divided by
        // 1000 gives time 93015. tradeTime is stored even when the message is then dropped, so a
        // reload writes this message's time into the files.
        int recordTradeDate = (int) (fullTimestamp / 1000000000L);
        tradeTime = (int) (fullTimestamp % 1000000000L / 1000L);
        // A new date or an empty table triggers a reload instead of an update. If the loader
        // returns null or an empty list, the table stays as it was and the next message tries
        // again.
        if (this.tradeDate != recordTradeDate || this.stocks.isEmpty()) {
            pm.release();
            
            List<QuoteRecord> securityInfo = new SecurityInfoLoader(xmlPath).load();
            if(securityInfo != null && securityInfo.size() > 0){
                loadStocks(recordTradeDate, securityInfo);
            }
            
            return true;
        }
        // Covers a same-date reload, where loadStocks leaves BEGINTRADE because no files were
        // written; the first accepted update then lets onTick write.
        if (this.status == TradeStatus.BEGINTRADE) {
            this.status = TradeStatus.TRADING;
        }
        // A 390090 body holds a 2-byte field, an instrument count, then per instrument 7 skipped
        // bytes and an 8-byte string. The publish flag becomes 1 only when every string starts
        // with E.
        if (operType == 390090) {
            payload.getShort();
            int instrumentCount = payload.getInt();
            if (instrumentCount == 0) {
                pm.release();
                return true;
            }
            int index;
            for (index = 0; index < instrumentCount; index++) {
                payload.position(payload.position() + 7);
                String s = ByteUtils.readString(payload, 8);
                if (!s.startsWith("E")) {
                    break;
                }
            }
            // index reaches the count only if the loop never broke; a count of zero has already
            // returned, so an empty list never sets the flag.
            if (index == instrumentCount) {
                try {
                    // An IOException leaves the flag as it was; finally still closes the file.
                    this.stockDbf.open(this.shqFile);
                    this.stockDbf.setPublishFlag(1);
                } catch (IOException ex) {
                    LogQ.error("dbf publish flag not written: " + ex.getMessage());
                } finally {
                    this.stockDbf.close();;
                }
            }
        }
        if (operType == 300111 || operType == 309011 || operType == 309111) {
            // After 2 skipped bytes a 3-character market id must be one of these four values; an
            // 8-character code then selects the record.
            payload.position(payload.position() + 2);
            String marketId = ByteUtils.readString(payload, 3);
            if (!("010".equals(marketId) || "020".equals(marketId)
                    || "900".equals(marketId) || "910".equals(marketId))) {
                pm.release();
                return true;
            }
            String code = ByteUtils.readString(payload, 8);
            lookupRecord.setCode(code);
            // A negative index means the code was not in the loaded list, and the message is
            // dropped.
            int index = Collections.binarySearch(this.stocks, lookupRecord);
            if (index < 0) {
                pm.release();
                return true;
            }
            // A code loaded from two files has two rows; the first one is updated.
            while (index > 0 && ((Comparable) this.stocks.get(index - 1)).compareTo(lookupRecord) == 0) {
                index--;
            }
            StockRecord record = (StockRecord) this.stocks.get(index);
            // A message carrying the same full timestamp as the last one applied to this record
            // counts as a repeat and is skipped.
            if (record.getTimestamp() == fullTimestamp) {
                pm.release();
                return true;
            }
            record.setTimestamp(fullTimestamp);
            // Four longs follow 12 skipped bytes: preClose, turnover, open and high. Turnover is
            // stored unscaled, open divided by 100 and high by 10^4, e.g. high 123450000 becomes
            // 12345.0000.
            payload.position(payload.position() + 12);
            long preClose = payload.getLong();
            long totalTurnover = payload.getLong();
            record.setTurnover(new BigDecimal(totalTurnover));
            long openPrice = payload.getLong();
            record.setOpenPrice(new BigDecimal(openPrice).movePointLeft(2));
            long highPrice = payload.getLong();
            record.setHighPrice(new BigDecimal(highPrice).movePointLeft(4));
            // 309111 carries an int pre-close, stored unscaled, instead of a field list.
            if (operType == 309111) {
                int newPreClose = payload.getInt();
                record.setPreClosePrice(new BigDecimal(newPreClose));
            } else {
                if (operType == 300111) {
                    // A 300111 message replaces the whole book, so all ten levels are cleared
                    // first and levels missing from it read as zero.
                    record.setBidPrice1(BigDecimal.ZERO);
                    record.setBidVolume1(BigDecimal.ZERO);
                    record.setBidPrice2(BigDecimal.ZERO);
                    record.setBidVolume2(BigDecimal.ZERO);
                    record.setBidPrice3(BigDecimal.ZERO);
                    record.setBidVolume3(BigDecimal.ZERO);
                    record.setBidPrice4(BigDecimal.ZERO);
                    record.setBidVolume4(BigDecimal.ZERO);
                    record.setBidPrice5(BigDecimal.ZERO);
                    record.setBidVolume5(BigDecimal.ZERO);

                    record.setAskPrice1(BigDecimal.ZERO);
                    record.setAskVolume1(BigDecimal.ZERO);
                    record.setAskPrice2(BigDecimal.ZERO);
                    record.setAskVolume2(BigDecimal.ZERO);
                    record.setAskPrice3(BigDecimal.ZERO);
                    record.setAskVolume3(BigDecimal.ZERO);
                    record.setAskPrice4(BigDecimal.ZERO);
                    record.setAskVolume4(BigDecimal.ZERO);
                    record.setAskPrice5(BigDecimal.ZERO);
                    record.setAskVolume5(BigDecimal.ZERO);
                }
                // Each entry starts with a 2-character id and an 8-byte value. For 300111 it also
                // has a second long, a short level, 8 skipped bytes and a child count with that
                // many 8-byte items, all of which must be consumed to reach the next entry.
                int fieldCount = payload.getInt();
                for (int j = 0; j < fieldCount; j++) {
                    String fieldId = ByteUtils.readString(payload, 2);
                    long fieldValue = payload.getLong();
                    if (operType == 300111) {
                        // Pre-close from the fixed part, divided by 10^4, is set again on each
                        // entry; with zero entries it is not updated by this message.
                        record.setPreClosePrice(new BigDecimal(preClose).movePointLeft(4));
                        long detailValue = payload.getLong();
                        short level = payload.getShort();
                        payload.position(payload.position() + 8);
                        // Id 0 fills bid levels and id 1 ask levels; a level outside 1 to 5 is
                        // read but ignored.
                        if ("0".equals(fieldId)) {
                            switch (level) {
                                case 1:
                                    // Price is value/10^6 and volume is the second long/100, e.g.
                                    // 10230000 becomes 10.230000 and 150000 becomes 1500.00.
                                    record.setBidPrice1(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setBidVolume1(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                case 2:
                                    record.setBidPrice2(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setBidVolume2(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                case 3:
                                    record.setBidPrice3(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setBidVolume3(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                case 4:
                                    record.setBidPrice4(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setBidVolume4(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                case 5:
                                    record.setBidPrice5(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setBidVolume5(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                default:
                                    break;
                            }
                        } else if ("1".equals(fieldId)) {
                            switch (level) {
                                case 1:
                                    record.setAskPrice1(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setAskVolume1(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                case 2:
                                    record.setAskPrice2(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setAskVolume2(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                case 3:
                                    record.setAskPrice3(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setAskVolume3(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                case 4:
                                    record.setAskPrice4(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setAskVolume4(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                case 5:
                                    record.setAskPrice5(new BigDecimal(fieldValue).movePointLeft(6));
                                    record.setAskVolume5(new BigDecimal(detailValue).movePointLeft(2));
                                    break;
                                default:
                                    break;
                            }
                        } else if ("2".equals(fieldId)) {
                            // Other 300111 ids map to single columns, each value divided by 10^6;
                            // unknown ids change nothing, but their bytes are still consumed.
                            record.setLastPrice(new BigDecimal(fieldValue).movePointLeft(6));
                        } else if ("4".equals(fieldId)) {
                            record.setAmountB(new BigDecimal(fieldValue).movePointLeft(6));
                        } else if ("7".equals(fieldId)) {
                            record.setAmountG(new BigDecimal(fieldValue).movePointLeft(6));
                        } else if ("8".equals(fieldId)) {
                            record.setAmountH(new BigDecimal(fieldValue).movePointLeft(6));
                        } else if ("x1".equals(fieldId)) {
                            record.setChangeAmount(new BigDecimal(fieldValue).movePointLeft(6));
                        } else if ("x2".equals(fieldId)) {
                            record.setAmountX2(new BigDecimal(fieldValue).movePointLeft(6));
                        } else if ("x5".equals(fieldId)) {
                            record.setAmountX5(new BigDecimal(fieldValue).movePointLeft(6));
                        } else if ("x6".equals(fieldId)) {
                            record.setAmountX6(new BigDecimal(fieldValue).movePointLeft(6));
                        } else if ("xg".equals(fieldId)) {
                            record.setAmountXG(new BigDecimal(fieldValue).movePointLeft(6));
                        }
                        int childCount = payload.getInt();
                        payload.position(payload.position() + childCount * 8);
                    } else if ("3".equals(fieldId)) {
                        record.setLastPrice(new BigDecimal(fieldValue).movePointLeft(6));
                    } else if ("xa".equals(fieldId)) {
                        record.setPreClosePrice(new BigDecimal(fieldValue).movePointLeft(6));
                    } else if ("xb".equals(fieldId)) {
                        record.setAmountB(new BigDecimal(fieldValue).movePointLeft(6));
                    } else if ("xc".equals(fieldId)) {
                        record.setAmountG(new BigDecimal(fieldValue).movePointLeft(6));
                    } else if ("xd".equals(fieldId)) {
                        record.setAmountH(new BigDecimal(fieldValue).movePointLeft(6));
                    }
                }
            }
            if (operType == 309011) {
                // Both prices are truncated to 3 decimals before subtracting: last 10.1239 and
                // pre-close 10.0001 give 10.123 - 10.000 = 0.123. The zero defaults in StockRecord
                // let this run before any price has arrived.
                record.setChangeAmount(record.getLastPrice().setScale(3, RoundingMode.DOWN).subtract(record.getPreClosePrice().setScale(3, RoundingMode.DOWN)));
            }
        }
        pm.release();
        return true;
    }

    /**
     * Recreates the three files for the current tradeDate and tradeTime: the two security files
     * from the quote list and sjshq.dbf from the stock table. Each record count is one higher than
     * its data rows because the first slot after the header holds the date, time and flag fields.
     * Only full success sets TRADING and the timestamps; after an IOException the status stays
     * BEGINTRADE and onTick stays idle.
     */
    private void writeDbfFiles(List<QuoteRecord> records) {
        // 创建写入对象
        ExtendedSecurityRecordWriter extendedSecurityRecordWriter = new ExtendedSecurityRecordWriter();
        SecurityRecordWriter securityRecordWriter = new SecurityRecordWriter();

        try {
            extendedSecurityRecordWriter.open(new File(this.dbfPath + "sjsxxn.dbf"));
            extendedSecurityRecordWriter.initialize();
            extendedSecurityRecordWriter.setDate(tradeDate);
            extendedSecurityRecordWriter.writeRecords(records);
            extendedSecurityRecordWriter.setRecordCount(records.size() + 1);
            
            extendedSecurityRecordWriter.writeCode(tradeTime);
            
            securityRecordWriter.open(new File(this.dbfPath + "sjsxx.dbf"));
            securityRecordWriter.initialize();
            securityRecordWriter.setDate(tradeDate);
            securityRecordWriter.writeRecords(records);
            securityRecordWriter.setRecordCount(records.size() + 1);
            
            securityRecordWriter.writeCode(tradeTime);

            this.stockDbf.open(this.shqFile);
            this.stockDbf.initialize();
            this.stockDbf.setDate(this.tradeDate);
            // Flag 0 marks a freshly written file; handleResult sets it to 1 on the 390090
            // condition.
            this.stockDbf.setPublishFlag(0);
            this.stockDbf.writeRecords(this.stocks);
            this.stockCount = this.stocks.size();
            this.stockDbf.setRecordCount(this.stockCount + 1);
            this.lastPublishTime = System.currentTimeMillis();
            LogQ.info("dbf publish status set to trading." + this.tradeDate + " " + this.tradeTime);
            this.startTime = this.tradeTime;
            this.status = TradeStatus.TRADING;
        } catch (IOException ex) {
            LogQ.error("dbf files not recreated for " + this.tradeDate + ": " + ex.getMessage());
            this.tradeDate = 0;
        } finally {
            extendedSecurityRecordWriter.close();
            securityRecordWriter.close();
            this.stockDbf.close();
        }
    }

    /**
     * Rebuilds the table from the quote list, taking code, name and the open value of each quote
     * as pre-close; all other columns start at zero. Files are recreated only when the date
     * differs, so a same-day reload keeps the existing files, replaces only the in-memory values
     * and leaves BEGINTRADE until the next update.
     */
    public void loadStocks(int tradeDate, List records) {
        this.status = TradeStatus.BEGINTRADE;
        this.stocks.clear();
        for (QuoteRecord quote : (List<QuoteRecord>) records) {
            StockRecord record = new StockRecord();
            record.setCode(quote.getKey());
            record.setName(quote.getName());
            record.setPreClosePrice(quote.getOpen());
            this.stocks.add(record);
        }
        if (this.tradeDate != tradeDate) {
            // The date is stored before writing so the files carry the new date.
            this.tradeDate = tradeDate;
            this.writeDbfFiles(records);
        }
    }

    @Override
    public void onTick(long currentTimeMillis) {
        if (status != TradeStatus.TRADING || currentTimeMillis - lastPublishTime < publishIntervalMillis || this.stocks.isEmpty()) {
            return;
        }
        try {
            this.stockDbf.open(this.shqFile);
            for (int i = 0; i < stocks.size(); i++) {
                StockRecord record = (StockRecord) this.stocks.get(i);
                this.stockDbf.writeRecordAt(i, record);
            }
            this.stockDbf.setTradeTime(this.tradeTime);
            this.lastPublishTime = currentTimeMillis;
        } catch (IOException ex) {
            LogQ.error("dbf periodic publish failed: " + ex.getMessage());
        } finally {
            this.stockDbf.close();;
        }
    }

    @Override
    public void onBegin(ConversationHost ch, URI uri, String category) {
        this.tradeDate = 0;
        this.tradeTime = 0;
        status = TradeStatus.BEGINTRADE;
        try {
            this.stockDbf.open(shqFile);
            this.tradeDate = stockDbf.readDate();
        } catch (IOException ex) {
        } finally {
            this.stockDbf.close();
        }
    }

    @Override
    public void onEnd(ConversationHost ch, URI uri, String category) {
        // ENDTRADE blocks onTick; handleResult still updates records but moves to TRADING only
        // from BEGINTRADE, so writes resume after a reload or onBegin.
        status = TradeStatus.ENDTRADE;
        LogQ.info("dbf publish status set to EndTrade at onEnd " + TimeUtils.formatTime(TimeUtils.millisOfDay(System.currentTimeMillis())));
    }

    @Override
    public boolean configure(JSONObject conf) {
        xmlPath = conf.optString("xmlPath", null);
        dbfPath = conf.optString("dbfPath", null);
        publishIntervalMillis = conf.optInt("intervalTime", 3000);
        if (xmlPath == null || dbfPath == null) {
            return false;
        }

        shqFile = new File(dbfPath + "sjshq.dbf");
        if (!shqFile.exists()) {
            LogQ.error("file not exist:" + shqFile.getPath());
            return false;
        }
        return true;
    }

    @Override
    public boolean collectStatus(JSONObject status) {
        JSONArray itemArray = JsonUtils.getArray("item", status);
        JSONArray itemChildArray = JsonUtils.getChildArray(itemArray, "sjshq");
        if (itemChildArray == null) {
            itemChildArray = new JSONArray();
        }
        JSONObject listenerObj = new JSONObject();
        listenerObj.put("status", this.status);
        listenerObj.put("date", this.tradeDate);
        listenerObj.put("startTime", this.startTime);
        listenerObj.put("currentTime", this.lastPublishTime);
        listenerObj.put("stockCount", this.stockCount);
        itemChildArray.put(listenerObj);
        JsonUtils.setChildArray(itemArray, "sjshq", itemChildArray);
        return true;
    }

    @Override
    public void reset() {

    }

}
