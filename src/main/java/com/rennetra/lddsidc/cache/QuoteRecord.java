/*
 * Holds one quote snapshot as a mutable bean. It carries identity strings, BigDecimal prices and
 * volumes, a few Integer counters and descriptive text. Getters and setters store and return the
 * reference as given, with no validation or copying. Ordering uses only the key string, so sorting
 * records, or keeping them in a sorted set or map, arranges them by key and ignores every other
 * field.
 */
package com.rennetra.lddsidc.cache;

import java.math.BigDecimal;

/**
 * Implements the raw Comparable, so compareTo accepts any Object, and anything other than a
 * QuoteRecord fails with ClassCastException at the cast. equals and hashCode are not overridden,
 * so two records with the same key compare as 0 yet are still unequal objects. A TreeSet or
 * TreeMap built on this ordering keeps only one of them.
 */
public class QuoteRecord implements Comparable{
    /**
     * BigDecimal fields start null, and a getter on an unset field returns null, so callers doing
     * arithmetic must check first.
     */
    private BigDecimal open;
    /**
     * This is the sort key used by compareCode, and it must be non-null on both records being
     * compared.
     */
    private String key;
    private String name;
    private String code;
    private String symbol;
    private String exchange;
    private String currency;
    private String sector;
    private String isin;
    private BigDecimal high;
    private BigDecimal low;
    private BigDecimal close;
    private BigDecimal volume;
    private BigDecimal change;
    private BigDecimal changeRate;
    private BigDecimal bid;
    private BigDecimal ask;
    private BigDecimal last;

    /**
     * Unlike precision below, these Integer wrappers default to null rather than 0, so an unset
     * level, count or rank can be told apart from zero. Unboxing a null one throws
     * NullPointerException.
     */
    private Integer level;
    private Integer count;
    private Integer rank;
    private BigDecimal turnover;
    private BigDecimal totalVolume;
    private BigDecimal amount;

    private BigDecimal limitUp;
    private BigDecimal priceTick;
    private BigDecimal limitDown;
    private BigDecimal preClose;
    private BigDecimal vwap;
    /**
     * As a primitive int this reads 0 until set, so an unset precision cannot be told apart from
     * an explicit 0.
     */
    private int precision;

    private BigDecimal dayHigh;
    private BigDecimal dayLow;
    private BigDecimal settlePrice;
    private BigDecimal preSettle;

    private BigDecimal totalShares;
    private BigDecimal floatShares;

    private String tradeStatus;
    private String tradeTime;

    private String source;
    private String remark;
    private String comment;
    private String unit;
    /**
     * Lot and tick sizes are kept as text, not numbers, and any numeric parsing is left to the
     * caller.
     */
    private String lotSize;
    private String tickSize;

    private String industry;
    private String region;
    private String board;
    /**
     * Listing and delisting dates are plain strings, and no format is enforced here.
     */
    private String listingDate;
    private String delistDate;

    private String brand;
    private String alias;
    private String note;
    private String flagText;
    private String tag;
    private String suffix;

    public BigDecimal getOpen() {
        return open;
    }

    public void setOpen(BigDecimal v) {
        this.open = v;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String v) {
        this.key = v;
    }

    public String getName() {
        return name;
    }

    public void setName(String v) {
        this.name = v;
    }

    /**
     * This class declares no setter for code, so none of its own methods assign it. Ordering uses
     * key, not code.
     */
    public String getCode() {
        return code;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String v) {
        this.symbol = v;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String v) {
        this.exchange = v;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String v) {
        this.sector = v;
    }

    public String getIsin() {
        return isin;
    }

    public void setIsin(String v) {
        this.isin = v;
    }

    public BigDecimal getHigh() {
        return high;
    }

    public void setHigh(BigDecimal v) {
        this.high = v;
    }

    public BigDecimal getLow() {
        return low;
    }

    public void setLow(BigDecimal v) {
        this.low = v;
    }

    public BigDecimal getClose() {
        return close;
    }

    public void setClose(BigDecimal v) {
        this.close = v;
    }

    public BigDecimal getVolume() {
        return volume;
    }

    public void setVolume(BigDecimal v) {
        this.volume = v;
    }

    public BigDecimal getChange() {
        return change;
    }

    public void setChange(BigDecimal v) {
        this.change = v;
    }

    public BigDecimal getChangeRate() {
        return changeRate;
    }

    public void setChangeRate(BigDecimal v) {
        this.changeRate = v;
    }

    /**
     * bid, ask and last likewise have getters only, and no method here writes them.
     */
    public BigDecimal getBid() {
        return bid;
    }

    public BigDecimal getAsk() {
        return ask;
    }

    public BigDecimal getLast() {
        return last;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer v) {
        this.level = v;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer v) {
        this.count = v;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer v) {
        this.rank = v;
    }

    public BigDecimal getTurnover() {
        return turnover;
    }

    public void setTurnover(BigDecimal v) {
        this.turnover = v;
    }

    public BigDecimal getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(BigDecimal v) {
        this.totalVolume = v;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal v) {
        this.amount = v;
    }

    public BigDecimal getLimitUp() {
        return limitUp;
    }

    public void setLimitUp(BigDecimal v) {
        this.limitUp = v;
    }

    public BigDecimal getPriceTick() {
        return priceTick;
    }

    public void setPriceTick(BigDecimal v) {
        this.priceTick = v;
    }

    public BigDecimal getLimitDown() {
        return limitDown;
    }

    public void setLimitDown(BigDecimal v) {
        this.limitDown = v;
    }

    public BigDecimal getPreClose() {
        return preClose;
    }

    public void setPreClose(BigDecimal v) {
        this.preClose = v;
    }

    public BigDecimal getVwap() {
        return vwap;
    }

    public void setVwap(BigDecimal v) {
        this.vwap = v;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int v) {
        this.precision = v;
    }

    public BigDecimal getDayHigh() {
        return dayHigh;
    }

    public void setDayHigh(BigDecimal v) {
        this.dayHigh = v;
    }

    public BigDecimal getDayLow() {
        return dayLow;
    }

    public void setDayLow(BigDecimal v) {
        this.dayLow = v;
    }

    /**
     * The settlement prices are also getter-only in this class.
     */
    public BigDecimal getSettlePrice() {
        return settlePrice;
    }

    public BigDecimal getPreSettle() {
        return preSettle;
    }

    public BigDecimal getTotalShares() {
        return totalShares;
    }

    public void setTotalShares(BigDecimal v) {
        this.totalShares = v;
    }

    public BigDecimal getFloatShares() {
        return floatShares;
    }

    public void setFloatShares(BigDecimal v) {
        this.floatShares = v;
    }

    public String getTradeStatus() {
        return tradeStatus;
    }

    public void setTradeStatus(String v) {
        this.tradeStatus = v;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(String v) {
        this.tradeTime = v;
    }

    /**
     * source, comment, unit, industry, region, listingDate, delistDate, brand, note, flagText, tag
     * and suffix are likewise getter-only in this class.
     */
    public String getSource() {
        return source;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String v) {
        this.remark = v;
    }

    public String getComment() {
        return comment;
    }

    public String getUnit() {
        return unit;
    }

    public String getLotSize() {
        return lotSize;
    }

    public void setLotSize(String v) {
        this.lotSize = v;
    }

    public String getTickSize() {
        return tickSize;
    }

    public void setTickSize(String v) {
        this.tickSize = v;
    }

    public String getIndustry() {
        return industry;
    }

    public String getRegion() {
        return region;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String v) {
        this.board = v;
    }

    public String getListingDate() {
        return listingDate;
    }

    public String getDelistDate() {
        return delistDate;
    }

    public String getBrand() {
        return brand;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String v) {
        this.alias = v;
    }

    public String getNote() {
        return note;
    }

    public String getFlagText() {
        return flagText;
    }

    public String getTag() {
        return tag;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Orders by key using String.compareTo, which compares char values position by position, not
     * numerically. For example, "600000" and "600519" first differ at index 3, giving '0' - '5' =
     * -5, and "10" sorts before "9". Throws NullPointerException if o is null, if this key is
     * null, or if o's key is null.
     */
    public int compareCode(QuoteRecord o) {
        return key.compareTo(o.key);
    }

    @Override
    public int compareTo(Object other) {
        // Sorted collections rely only on the sign of this delegated result, not its magnitude.
        return compareCode((QuoteRecord) other);
    }
}
