/*
 * Mutable row for one security: a code and name from the security list, the timestamp of the last
 * applied message and 33 decimal columns, all starting at zero. DbfPublisher keeps these in a list
 * sorted by code and updates them from messages. StockDbfFile writes the decimal columns in
 * declaration order from preClosePrice on. Ordering compares codes only, so a record with just a
 * code set works as a search key.
 */
package com.rennetra.lddsidc.cache;

import java.math.BigDecimal;

public class StockRecord implements Comparable {

    /**
     * Full timestamp of the last applied message; starts at 0, and a message with the same value
     * is skipped.
     */
    private long timestamp;
    /**
     * Sort and search key, written as 6 bytes; compareTo throws NullPointerException if either
     * code is null.
     */
    private String code;
    /**
     * Written as 8 GBK bytes, so at most four Chinese characters survive; null writes eight
     * spaces.
     */
    private String name;
    /**
     * Seeded from the open value of the quote in loadStocks, then replaced from messages (unscaled
     * int for 309111, /10^4 or /10^6 otherwise); written with 3 decimals in 9 bytes.
     */
    private BigDecimal preClosePrice = BigDecimal.ZERO;
    /**
     * From 300111 id 4 or 309011 id xb, /10^6; 3 decimals, 9 bytes.
     */
    private BigDecimal amountB = BigDecimal.ZERO;
    /**
     * From 300111 id 2 or 309011 id 3, /10^6; also the first operand of the 309011 change
     * calculation.
     */
    private BigDecimal lastPrice = BigDecimal.ZERO;
    /**
     * Message value /100, written with no decimals in 12 bytes.
     */
    private BigDecimal openPrice = BigDecimal.ZERO;
    /**
     * Message value /10^4, written with 3 decimals in the widest column, 17 bytes.
     */
    private BigDecimal highPrice = BigDecimal.ZERO;
    /**
     * Stored unscaled and written with no decimals in 9 bytes; a longer value keeps only its first
     * nine characters.
     */
    private BigDecimal turnover = BigDecimal.ZERO;
    /**
     * From 300111 id 7 or 309011 id xc, /10^6; 3 decimals, 9 bytes.
     */
    private BigDecimal amountG = BigDecimal.ZERO;
    /**
     * From 300111 id 8 or 309011 id xd, /10^6; 3 decimals, 9 bytes.
     */
    private BigDecimal amountH = BigDecimal.ZERO;
    /**
     * Only 300111 id x5, /10^6; written with 2 decimals in 7 bytes.
     */
    private BigDecimal amountX5 = BigDecimal.ZERO;
    /**
     * Only 300111 id x6, /10^6; 2 decimals, 7 bytes.
     */
    private BigDecimal amountX6 = BigDecimal.ZERO;
    /**
     * Set directly by 300111 id x1, or for 309011 computed as last minus pre-close after
     * truncating both to 3 decimals; 3 decimals, 9 bytes.
     */
    private BigDecimal changeAmount = BigDecimal.ZERO;
    /**
     * Only 300111 id x2, /10^6; 3 decimals, 9 bytes.
     */
    private BigDecimal amountX2 = BigDecimal.ZERO;
    /**
     * Only 300111 id xg, /10^6; no decimals, 12 bytes.
     */
    private BigDecimal amountXG = BigDecimal.ZERO;
    /**
     * Book columns start here, in file order: ask 5 down to ask 1, then bid 1 up to bid 5. Prices
     * come from 300111 entries as value /10^6 and are written with 3 decimals in 9 bytes. Volumes
     * are the second long of the entry /100, written with no decimals in 12 bytes. All twenty are
     * zeroed at the start of each 300111 message.
     */
    private BigDecimal askPrice5 = BigDecimal.ZERO;
    /**
     * A second long of 150000 becomes 1500.00 and is written as 1500.
     */
    private BigDecimal askVolume5 = BigDecimal.ZERO;
    /**
     * Filled by an id 1 entry with level 4.
     */
    private BigDecimal askPrice4 = BigDecimal.ZERO;
    private BigDecimal askVolume4 = BigDecimal.ZERO;
    /**
     * Filled by an id 1 entry with level 3.
     */
    private BigDecimal askPrice3 = BigDecimal.ZERO;
    private BigDecimal askVolume3 = BigDecimal.ZERO;
    /**
     * Filled by an id 1 entry with level 2.
     */
    private BigDecimal askPrice2 = BigDecimal.ZERO;
    private BigDecimal askVolume2 = BigDecimal.ZERO;
    /**
     * Filled by an id 1 entry with level 1; the last ask column before the bid side.
     */
    private BigDecimal askPrice1 = BigDecimal.ZERO;
    private BigDecimal askVolume1 = BigDecimal.ZERO;
    /**
     * Bid side, filled by id 0 entries; a value of 10230000 becomes 10.230000 and is written as
     * 10.230.
     */
    private BigDecimal bidPrice1 = BigDecimal.ZERO;
    private BigDecimal bidVolume1 = BigDecimal.ZERO;
    /**
     * Filled by an id 0 entry with level 2.
     */
    private BigDecimal bidPrice2 = BigDecimal.ZERO;
    private BigDecimal bidVolume2 = BigDecimal.ZERO;
    /**
     * Filled by an id 0 entry with level 3.
     */
    private BigDecimal bidPrice3 = BigDecimal.ZERO;
    private BigDecimal bidVolume3 = BigDecimal.ZERO;
    /**
     * Filled by an id 0 entry with level 4.
     */
    private BigDecimal bidPrice4 = BigDecimal.ZERO;
    private BigDecimal bidVolume4 = BigDecimal.ZERO;
    /**
     * Filled by an id 0 entry with level 5; the last column of the record.
     */
    private BigDecimal bidPrice5 = BigDecimal.ZERO;
    /**
     * Last volume column, 12 bytes, ending the 352-byte record.
     */
    private BigDecimal bidVolume5 = BigDecimal.ZERO;

    /**
     * 获取 timestamp 属性值.
     *
     * @return Returns the timestamp.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * 设置 timestamp 属性值.
     *
     * @param timestamp The timestamp to set.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 获取 code 属性值.
     *
     * @return Returns the code.
     */
    public String getCode() {
        return code;
    }

    /**
     * 设置 code 属性值.
     *
     * @param code The code to set.
     */
    public void setCode(String code) {
        // Changing the code of a record already in the sorted table breaks its order for later
        // binary searches.
        this.code = code;
    }

    /**
     * 获取 name 属性值.
     *
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * 设置 name 属性值.
     *
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取 preClosePrice 属性值.
     *
     * @return Returns the preClosePrice.
     */
    public BigDecimal getPreClosePrice() {
        // BigDecimal is immutable, so returning the stored instance lets no caller alter it.
        return preClosePrice;
    }

    /**
     * 设置 preClosePrice 属性值.
     *
     * @param preClosePrice The preClosePrice to set.
     */
    public void setPreClosePrice(BigDecimal preClosePrice) {
        // Null is accepted and written as spaces, but the 309011 change calculation needs a
        // non-null value here.
        this.preClosePrice = preClosePrice;
    }

    /**
     * 获取 amountB 属性值.
     *
     * @return Returns the amountB.
     */
    public BigDecimal getAmountB() {
        return amountB;
    }

    /**
     * 设置 amountB 属性值.
     *
     * @param amountB The amountB to set.
     */
    public void setAmountB(BigDecimal amountB) {
        this.amountB = amountB;
    }

    /**
     * 获取 lastPrice 属性值.
     *
     * @return Returns the lastPrice.
     */
    public BigDecimal getLastPrice() {
        return lastPrice;
    }

    /**
     * 设置 lastPrice 属性值.
     *
     * @param lastPrice The lastPrice to set.
     */
    public void setLastPrice(BigDecimal lastPrice) {
        // Must stay non-null for the same 309011 calculation as pre-close.
        this.lastPrice = lastPrice;
    }

    /**
     * 获取 openPrice 属性值.
     *
     * @return Returns the openPrice.
     */
    public BigDecimal getOpenPrice() {
        return openPrice;
    }

    /**
     * 设置 openPrice 属性值.
     *
     * @param openPrice The openPrice to set.
     */
    public void setOpenPrice(BigDecimal openPrice) {
        this.openPrice = openPrice;
    }

    /**
     * 获取 highPrice 属性值.
     *
     * @return Returns the highPrice.
     */
    public BigDecimal getHighPrice() {
        return highPrice;
    }

    /**
     * 设置 highPrice 属性值.
     *
     * @param highPrice The highPrice to set.
     */
    public void setHighPrice(BigDecimal highPrice) {
        this.highPrice = highPrice;
    }

    /**
     * 获取 turnover 属性值.
     *
     * @return Returns the turnover.
     */
    public BigDecimal getTurnover() {
        return turnover;
    }

    /**
     * 设置 turnover 属性值.
     *
     * @param turnover The turnover to set.
     */
    public void setTurnover(BigDecimal turnover) {
        this.turnover = turnover;
    }

    /**
     * 获取 amountG 属性值.
     *
     * @return Returns the amountG.
     */
    public BigDecimal getAmountG() {
        return amountG;
    }

    /**
     * 设置 amountG 属性值.
     *
     * @param amountG The amountG to set.
     */
    public void setAmountG(BigDecimal amountG) {
        this.amountG = amountG;
    }

    /**
     * 获取 amountH 属性值.
     *
     * @return Returns the amountH.
     */
    public BigDecimal getAmountH() {
        return amountH;
    }

    /**
     * 设置 amountH 属性值.
     *
     * @param amountH The amountH to set.
     */
    public void setAmountH(BigDecimal amountH) {
        this.amountH = amountH;
    }

    /**
     * 获取 amountX5 属性值.
     *
     * @return Returns the amountX5.
     */
    public BigDecimal getAmountX5() {
        return amountX5;
    }

    /**
     * 设置 amountX5 属性值.
     *
     * @param amountX5 The amountX5 to set.
     */
    public void setAmountX5(BigDecimal amountX5) {
        this.amountX5 = amountX5;
    }

    /**
     * 获取 amountX6 属性值.
     *
     * @return Returns the amountX6.
     */
    public BigDecimal getAmountX6() {
        return amountX6;
    }

    /**
     * 设置 amountX6 属性值.
     *
     * @param amountX6 The amountX6 to set.
     */
    public void setAmountX6(BigDecimal amountX6) {
        this.amountX6 = amountX6;
    }

    /**
     * 获取 changeAmount 属性值.
     *
     * @return Returns the changeAmount.
     */
    public BigDecimal getChangeAmount() {
        return changeAmount;
    }

    /**
     * 设置 changeAmount 属性值.
     *
     * @param changeAmount The changeAmount to set.
     */
    public void setChangeAmount(BigDecimal changeAmount) {
        // A value set from 300111 id x1 lasts until the next 309011 message recomputes it.
        this.changeAmount = changeAmount;
    }

    /**
     * 获取 amountX2 属性值.
     *
     * @return Returns the amountX2.
     */
    public BigDecimal getAmountX2() {
        return amountX2;
    }

    /**
     * 设置 amountX2 属性值.
     *
     * @param amountX2 The amountX2 to set.
     */
    public void setAmountX2(BigDecimal amountX2) {
        this.amountX2 = amountX2;
    }

    /**
     * 获取 amountXG 属性值.
     *
     * @return Returns the amountXG.
     */
    public BigDecimal getAmountXG() {
        return amountXG;
    }

    /**
     * 设置 amountXG 属性值.
     *
     * @param amountXG The amountXG to set.
     */
    public void setAmountXG(BigDecimal amountXG) {
        this.amountXG = amountXG;
    }

    /**
     * 获取 askPrice5 属性值.
     *
     * @return Returns the askPrice5.
     */
    public BigDecimal getAskPrice5() {
        return askPrice5;
    }

    /**
     * 设置 askPrice5 属性值.
     *
     * @param askPrice5 The askPrice5 to set.
     */
    public void setAskPrice5(BigDecimal askPrice5) {
        this.askPrice5 = askPrice5;
    }

    /**
     * 获取 askVolume5 属性值.
     *
     * @return Returns the askVolume5.
     */
    public BigDecimal getAskVolume5() {
        return askVolume5;
    }

    /**
     * 设置 askVolume5 属性值.
     *
     * @param askVolume5 The askVolume5 to set.
     */
    public void setAskVolume5(BigDecimal askVolume5) {
        this.askVolume5 = askVolume5;
    }

    /**
     * 获取 askPrice4 属性值.
     *
     * @return Returns the askPrice4.
     */
    public BigDecimal getAskPrice4() {
        return askPrice4;
    }

    /**
     * 设置 askPrice4 属性值.
     *
     * @param askPrice4 The askPrice4 to set.
     */
    public void setAskPrice4(BigDecimal askPrice4) {
        this.askPrice4 = askPrice4;
    }

    /**
     * 获取 askVolume4 属性值.
     *
     * @return Returns the askVolume4.
     */
    public BigDecimal getAskVolume4() {
        return askVolume4;
    }

    /**
     * 设置 askVolume4 属性值.
     *
     * @param askVolume4 The askVolume4 to set.
     */
    public void setAskVolume4(BigDecimal askVolume4) {
        this.askVolume4 = askVolume4;
    }

    /**
     * 获取 askPrice3 属性值.
     *
     * @return Returns the askPrice3.
     */
    public BigDecimal getAskPrice3() {
        return askPrice3;
    }

    /**
     * 设置 askPrice3 属性值.
     *
     * @param askPrice3 The askPrice3 to set.
     */
    public void setAskPrice3(BigDecimal askPrice3) {
        this.askPrice3 = askPrice3;
    }

    /**
     * 获取 askVolume3 属性值.
     *
     * @return Returns the askVolume3.
     */
    public BigDecimal getAskVolume3() {
        return askVolume3;
    }

    /**
     * 设置 askVolume3 属性值.
     *
     * @param askVolume3 The askVolume3 to set.
     */
    public void setAskVolume3(BigDecimal askVolume3) {
        this.askVolume3 = askVolume3;
    }

    /**
     * 获取 askPrice2 属性值.
     *
     * @return Returns the askPrice2.
     */
    public BigDecimal getAskPrice2() {
        return askPrice2;
    }

    /**
     * 设置 askPrice2 属性值.
     *
     * @param askPrice2 The askPrice2 to set.
     */
    public void setAskPrice2(BigDecimal askPrice2) {
        this.askPrice2 = askPrice2;
    }

    /**
     * 获取 askVolume2 属性值.
     *
     * @return Returns the askVolume2.
     */
    public BigDecimal getAskVolume2() {
        return askVolume2;
    }

    /**
     * 设置 askVolume2 属性值.
     *
     * @param askVolume2 The askVolume2 to set.
     */
    public void setAskVolume2(BigDecimal askVolume2) {
        this.askVolume2 = askVolume2;
    }

    /**
     * 获取 askPrice1 属性值.
     *
     * @return Returns the askPrice1.
     */
    public BigDecimal getAskPrice1() {
        return askPrice1;
    }

    /**
     * 设置 askPrice1 属性值.
     *
     * @param askPrice1 The askPrice1 to set.
     */
    public void setAskPrice1(BigDecimal askPrice1) {
        this.askPrice1 = askPrice1;
    }

    /**
     * 获取 askVolume1 属性值.
     *
     * @return Returns the askVolume1.
     */
    public BigDecimal getAskVolume1() {
        return askVolume1;
    }

    /**
     * 设置 askVolume1 属性值.
     *
     * @param askVolume1 The askVolume1 to set.
     */
    public void setAskVolume1(BigDecimal askVolume1) {
        this.askVolume1 = askVolume1;
    }

    /**
     * 获取 bidPrice1 属性值.
     *
     * @return Returns the bidPrice1.
     */
    public BigDecimal getBidPrice1() {
        return this.bidPrice1;
    }

    /**
     * 设置 bidPrice1 属性值.
     *
     * @param bidPrice1 The bidPrice1 to set.
     */
    public void setBidPrice1(BigDecimal bidPrice1) {
        this.bidPrice1 = bidPrice1;
    }

    /**
     * 获取 bidVolume1 属性值.
     *
     * @return Returns the bidVolume1.
     */
    public BigDecimal getBidVolume1() {
        return this.bidVolume1;
    }

    /**
     * 设置 bidVolume1 属性值.
     *
     * @param bidVolume1 The bidVolume1 to set.
     */
    public void setBidVolume1(BigDecimal bidVolume1) {
        this.bidVolume1 = bidVolume1;
    }

    /**
     * 获取 bidPrice2 属性值.
     *
     * @return Returns the bidPrice2.
     */
    public BigDecimal getBidPrice2() {
        return this.bidPrice2;
    }

    /**
     * 设置 bidPrice2 属性值.
     *
     * @param bidPrice2 The bidPrice2 to set.
     */
    public void setBidPrice2(BigDecimal bidPrice2) {
        this.bidPrice2 = bidPrice2;
    }

    /**
     * 获取 bidVolume2 属性值.
     *
     * @return Returns the bidVolume2.
     */
    public BigDecimal getBidVolume2() {
        return this.bidVolume2;
    }

    /**
     * 设置 bidVolume2 属性值.
     *
     * @param bidVolume2 The bidVolume2 to set.
     */
    public void setBidVolume2(BigDecimal bidVolume2) {
        this.bidVolume2 = bidVolume2;
    }

    /**
     * 获取 bidPrice3 属性值.
     *
     * @return Returns the bidPrice3.
     */
    public BigDecimal getBidPrice3() {
        return this.bidPrice3;
    }

    /**
     * 设置 bidPrice3 属性值.
     *
     * @param bidPrice3 The bidPrice3 to set.
     */
    public void setBidPrice3(BigDecimal bidPrice3) {
        this.bidPrice3 = bidPrice3;
    }

    /**
     * 获取 bidVolume3 属性值.
     *
     * @return Returns the bidVolume3.
     */
    public BigDecimal getBidVolume3() {
        return this.bidVolume3;
    }

    /**
     * 设置 bidVolume3 属性值.
     *
     * @param bidVolume3 The bidVolume3 to set.
     */
    public void setBidVolume3(BigDecimal bidVolume3) {
        this.bidVolume3 = bidVolume3;
    }

    /**
     * 获取 bidPrice4 属性值.
     *
     * @return Returns the bidPrice4.
     */
    public BigDecimal getBidPrice4() {
        return this.bidPrice4;
    }

    /**
     * 设置 bidPrice4 属性值.
     *
     * @param bidPrice4 The bidPrice4 to set.
     */
    public void setBidPrice4(BigDecimal bidPrice4) {
        this.bidPrice4 = bidPrice4;
    }

    /**
     * 获取 bidVolume4 属性值.
     *
     * @return Returns the bidVolume4.
     */
    public BigDecimal getBidVolume4() {
        return this.bidVolume4;
    }

    /**
     * 设置 bidVolume4 属性值.
     *
     * @param bidVolume4 The bidVolume4 to set.
     */
    public void setBidVolume4(BigDecimal bidVolume4) {
        this.bidVolume4 = bidVolume4;
    }

    /**
     * 获取 bidPrice5 属性值.
     *
     * @return Returns the bidPrice5.
     */
    public BigDecimal getBidPrice5() {
        return this.bidPrice5;
    }

    /**
     * 设置 bidPrice5 属性值.
     *
     * @param bidPrice5 The bidPrice5 to set.
     */
    public void setBidPrice5(BigDecimal bidPrice5) {
        this.bidPrice5 = bidPrice5;
    }

    /**
     * 获取 bidVolume5 属性值.
     *
     * @return Returns the bidVolume5.
     */
    public BigDecimal getBidVolume5() {
        return this.bidVolume5;
    }

    /**
     * 设置 bidVolume5 属性值.
     *
     * @param bidVolume5 The bidVolume5 to set.
     */
    public void setBidVolume5(BigDecimal bidVolume5) {
        this.bidVolume5 = bidVolume5;
    }

    public int compareCode(StockRecord other) {
        // String order by UTF-16 values, so equal-length numeric codes sort numerically, e.g.
        // 100001 before 100002.
        return this.code.compareTo(other.code);
    }

    @Override
    public int compareTo(Object o) {
        // Casts without a check; any argument that is not a StockRecord throws ClassCastException.
        return this.compareCode((StockRecord) o);
    }

}
