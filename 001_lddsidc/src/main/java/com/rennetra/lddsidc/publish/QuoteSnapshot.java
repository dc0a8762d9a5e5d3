/*
 * Holds one security's quote as a plain mutable bean: identity and descriptive strings, prices and
 * sizes as BigDecimal, and trade and order counts as Integer. Callers fill it through setters and
 * read it back through getters. Nothing here derives one field from another, so change, percent
 * and amplitude hold only what was last set. Instances order by name alone through compareTo,
 * which lets a list of snapshots be sorted by name.
 */
package com.rennetra.lddsidc.publish;

import java.math.BigDecimal;

/**
 * Implements the raw Comparable type, so compareTo accepts any Object and casts it; a collection
 * that mixes in other element types fails at runtime with ClassCastException rather than at
 * compile time.
 */
public class QuoteSnapshot implements Comparable {
	/**
	 * value has its own getter and setter but takes no part in ordering or any other method here;
	 * it starts as null.
	 */
	private BigDecimal value;
	private String name;
	/**
	 * Ordering ignores code, so two snapshots with equal names but different codes compare as 0.
	 */
	private String code;
    /**
     * market, like securityType, upperLimitPrice, region, exchange, shortName and suspendFlag
     * further down, has a getter but no setter in this class, so an instance filled only through
     * the setters shown returns null for it.
     */
    private String market;
    private String status;
    private String currency;
    private String securityType;
    private String tradingPhase;
    private String updateTime;
    /**
     * Prices are BigDecimal references that default to null, so readers must null-check before
     * arithmetic; an unset price is distinct from a zero price.
     */
    private BigDecimal preClosePrice;
    private BigDecimal openPrice;
    private BigDecimal highPrice;
    private BigDecimal lowPrice;
    private BigDecimal lastPrice;
    private BigDecimal closePrice;
    private BigDecimal upperLimitPrice;
    private BigDecimal lowerLimitPrice;
    private BigDecimal averagePrice;
    /**
     * Counts are boxed Integer, so null means not supplied while 0 is a real count; unboxing a
     * null into an int throws NullPointerException.
     */
    private Integer tradeCount;
    private Integer bidCount;
    private Integer askCount;
    private BigDecimal volume;
    private BigDecimal amount;
    private BigDecimal bidPrice;
    private BigDecimal bidVolume;
    private BigDecimal askPrice;
    private BigDecimal askVolume;
    /**
     * priceChange, changePercent and amplitude are stored exactly as given; no method here
     * computes them from lastPrice or preClosePrice.
     */
    private BigDecimal priceChange;
    /**
     * A primitive int, unlike the boxed fields, so it reads 0 until set rather than null; nothing
     * here rescales the BigDecimal prices to this number of places.
     */
    private int decimalPlaces;
    private BigDecimal changePercent;
    private BigDecimal amplitude;
    private BigDecimal totalValue;
    private BigDecimal circulatingValue;
    private BigDecimal netValue;
    private BigDecimal premiumRate;
    private String remark;
    private String industry;
    private String region;
    private String listingDate;
    private String exchange;
    private String board;
    private String issuer;
    private String isin;
    private String shortName;
    private String englishName;
    private String fullName;
    private String sector;
    private String tradeDate;
    private String openTime;
    private String closeTime;
    /**
     * Lot, tick and face values are held as strings rather than numbers, so any numeric use needs
     * parsing by the caller.
     */
    private String lotSize;
    private String tickSize;
    private String faceValue;
    private String suspendFlag;

    public BigDecimal getValue(){
		return value;
	}
	/**
	 * Setters store the reference passed in with no validation; BigDecimal and String are
	 * immutable, so a caller cannot change a stored value afterwards through its own reference.
	 */
	public void setValue(final BigDecimal value){
		this.value = value;
	}
	public String getName(){
		return name;
	}
	public void setName(final String s){
		this.name = s;
	}
	public String getCode(){
		return code;
	}
	public void setCode(final String s){
		this.code = s;
	}
    public String getMarket(){
    	return market;
    }
    public String getStatus(){
    	return status;
    }
    public void setStatus(final String s){
    	this.status = s;
    }
    public String getCurrency(){
    	return currency;
    }
    public void setCurrency(final String s){
    	this.currency = s;
    }
    public String getSecurityType(){
    	return securityType;
    }
    public String getTradingPhase() {
    	return tradingPhase;
    }
    public void setTradingPhase(final String s){
    	this.tradingPhase = s;
    }
    public String getUpdateTime() {
    	return updateTime;
    }
    public void setUpdateTime(final String s){
    	this.updateTime = s;
    }
    public BigDecimal getPreClosePrice() {
    	return preClosePrice;
    }
    public void setPreClosePrice(final BigDecimal value){
    	this.preClosePrice = value;
    }
    public BigDecimal getOpenPrice() {
    	return openPrice;
    }
    public void setOpenPrice(final BigDecimal value){
    	this.openPrice = value;
    }
    public BigDecimal getHighPrice() {
    	return highPrice;
    }
    public void setHighPrice(final BigDecimal value){
    	this.highPrice = value;
    }
    public BigDecimal getLowPrice() {
    	return lowPrice;
    }
    public void setLowPrice(final BigDecimal value){
    	this.lowPrice = value;
    }
    public BigDecimal getLastPrice() {
    	return lastPrice;
    }
    public void setLastPrice(final BigDecimal value){
    	this.lastPrice = value;
    }
    public BigDecimal getClosePrice() {
    	return closePrice;
    }
    public void setClosePrice(final BigDecimal value){
    	this.closePrice = value;
    }
    public BigDecimal getUpperLimitPrice() {
    	return upperLimitPrice;
    }
    public BigDecimal getLowerLimitPrice() {
    	return lowerLimitPrice;
    }
    public BigDecimal getAveragePrice() {
    	return averagePrice;
    }
    public Integer getTradeCount() {
    	return tradeCount;
    }
    /**
     * Passing null returns the count to the unset state described for the count fields.
     */
    public void setTradeCount(final Integer tradeCount){
    	this.tradeCount = tradeCount;
    }
    public Integer getBidCount() {
    	return bidCount;
    }
    public void setBidCount(final Integer bidCount){
    	this.bidCount = bidCount;
    }
    public Integer getAskCount() {
    	return askCount;
    }
    public void setAskCount(final Integer askCount){
    	this.askCount = askCount;
    }
    public BigDecimal getVolume() {
    	return volume;
    }
    public void setVolume(final BigDecimal value){
    	this.volume = value;
    }
    public BigDecimal getAmount() {
    	return amount;
    }
    public void setAmount(final BigDecimal value){
    	this.amount = value;
    }
    public BigDecimal getBidPrice() {
    	return bidPrice;
    }
    public void setBidPrice(final BigDecimal value){
    	this.bidPrice = value;
    }
    public BigDecimal getBidVolume() {
    	return bidVolume;
    }
    public void setBidVolume(final BigDecimal value){
    	this.bidVolume = value;
    }
    public BigDecimal getAskPrice() {
    	return askPrice;
    }
    public void setAskPrice(final BigDecimal value){
    	this.askPrice = value;
    }
    public BigDecimal getAskVolume() {
    	return askVolume;
    }
    public void setAskVolume(final BigDecimal value){
    	this.askVolume = value;
    }
    public BigDecimal getPriceChange() {
    	return priceChange;
    }
    public void setPriceChange(final BigDecimal value){
    	this.priceChange = value;
    }
    public int getDecimalPlaces() {
    	return decimalPlaces;
    }
    /**
     * Any int is accepted here, including negative values.
     */
    public void setDecimalPlaces(final int i){
    	this.decimalPlaces = i;
    }
    public BigDecimal getChangePercent() {
    	return changePercent;
    }
    public void setChangePercent(final BigDecimal value){
    	this.changePercent = value;
    }
    public BigDecimal getAmplitude() {
    	return amplitude;
    }
    public void setAmplitude(final BigDecimal value){
    	this.amplitude = value;
    }
    public BigDecimal getTotalValue() {
    	return totalValue;
    }

    public BigDecimal getCirculatingValue() {
    	return circulatingValue;
    }
    public BigDecimal getNetValue() {
    	return netValue;
    }
    public void setNetValue(final BigDecimal value){
    	this.netValue = value;
    }
    public BigDecimal getPremiumRate() {
    	return premiumRate;
    }
    public void setPremiumRate(final BigDecimal value){
    	this.premiumRate = value;
    }
    public String getRemark() {
    	return remark;
    }
    public void setRemark(final String value){
    	this.remark = value;
    }
    public String getIndustry() {
    	return industry;
    }
    public void setIndustry(final String value){
    	this.industry = value;
    }
    public String getRegion() {
    	return region;
    }
    public String getListingDate() {
    	return listingDate;
    }
    public void setListingDate(final String value){
    	this.listingDate = value;
    }
    public String getExchange() {
    	return exchange;
    }
    public String getBoard() {
    	return board;
    }
    public String getIssuer() {
    	return issuer;
    }
    public void setIssuer(final String value){
    	this.issuer = value;
    }
    public String getIsin() {
    	return isin;
    }
    public void setIsin(final String value){
    	this.isin = value;
    }
    public String getShortName() {
    	return shortName;
    }
    public String getEnglishName() {
    	return englishName;
    }
    public String getFullName() {
    	return fullName;
    }
    public void setFullName(final String value){
    	this.fullName = value;
    }
    public String getSector() {
    	return sector;
    }
    public String getTradeDate() {
    	return tradeDate;
    }
    public String getOpenTime() {
    	return openTime;
    }
    public String getCloseTime() {
    	return closeTime;
    }
    public void setCloseTime(final String value){
    	this.closeTime = value;
    }
    public String getLotSize() {
    	return lotSize;
    }
    public String getTickSize() {
    	return tickSize;
    }
    public String getFaceValue() {
    	return faceValue;
    }
    public String getSuspendFlag() {
    	return suspendFlag;
    }
    /**
     * Uses String.compareTo, which is lexicographic by UTF-16 code unit: "Zinc" sorts before
     * "alpha" because 'Z' (90) is below 'a' (97). A null name on either side throws
     * NullPointerException.
     */
    public int compareName(final QuoteSnapshot arg0) {
		return this.name.compareTo(arg0.name);
	}
	/**
	 * A null argument throws NullPointerException and a non-QuoteSnapshot throws
	 * ClassCastException. Since equals is not overridden, a TreeSet keeps only one of several
	 * same-named snapshots while a HashSet keeps them all.
	 */
	@Override
	public int compareTo(final Object arg0) {
		return this.compareName((QuoteSnapshot)arg0);
	}
}
