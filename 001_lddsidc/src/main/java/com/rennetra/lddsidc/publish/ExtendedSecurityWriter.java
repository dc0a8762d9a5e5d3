/*
 * Writes the extended fixed-width security file through the FixedRecordFile base, with a 1729-byte
 * header and 302-byte records. The base calls writeRecord, which casts each record to
 * QuoteSnapshot and hands it to writeSecurity. The width arguments there, the leading byte
 * included, add up to exactly 302, so any added or resized field must also change getRecordLength.
 * Trade date and count are placed at fixed offsets counted from the header length.
 */
package com.rennetra.lddsidc.publish;

import java.io.IOException;

public class ExtendedSecurityWriter extends FixedRecordFile {

	@Override
	public void setCount(int count) throws IOException {
		super.setCount(count);
		// The count fills 6 characters at header length plus 175, directly after the trade date
		// that writeTradeDate writes at plus 169; the base setCount runs first.
		file.seek(getHeaderLength() + 175);
		writeInteger(count, 6);
	}

	public void writeTradeDate(int tradedate) throws IOException {
		file.seek(getHeaderLength() + 169);
		String s = String.valueOf(tradedate);
		// A 5-digit date such as 10203 is padded to "010203" to fill the 6-character slot; other
		// lengths are left unchanged.
		if (s.length() == 5) s = "0" + s;
		writeString(s, 6);
	}
	
	@Override
	protected int getHeaderLength() {
		return 1729;
	}

	@Override
	protected int getRecordLength() {
		return 302;
	}

	protected void writeSecurity(QuoteSnapshot sec) throws IOException {
		// Unlike the basic layout, trading status and index flag are written exactly as held, with
		// no remapping, and many more descriptive and flag fields are included.
		file.writeByte(' ');
		writeString(sec.getName(), 6);
		writeString(sec.getSymbol(), 8);
		writeString(sec.getEnglishName(), 4);
		writeString(sec.getUnderlyingSecurityId(), 20);
		writeString(sec.getIndustryClassification(), 6);
		writeString(sec.getCurrency(), 12);
		writeString(sec.getCrdBuyUnderlying(), 3);
		writeString(sec.getCrdSellUnderlying(), 2);
		writeDecimal(sec.getParValue(), 7, 2);
		writeDecimal(sec.getOutstandingShare(), 12, 0);
		writeDecimal(sec.getPublicFloatShareQuantity(), 12, 0);
		writeDecimal(sec.getPreviousYearProfitPerShare(), 9, 4);
		writeDecimal(sec.getCurrentYearProfitPerShare(), 9, 4);
		writeDecimal(sec.getNav(), 9, 4);
		writeDecimal(sec.getQtyUnit(), 7, 6);
		writeDecimal(sec.getBuyQtyUnit(), 7, 6);
		writeDecimal(sec.getSellQtyUnit(), 7, 6);
		writeInteger(sec.getListDate(), 8);
		writeInteger(sec.getInterestAccrualDate(), 8);
		writeInteger(sec.getMaturityDate(), 8);
		// BuyQtyUpperLimit comes after the dates here, not after the underlying id as in the basic
		// layout, so the two layouts cannot share field offsets.
		writeDecimal(sec.getBuyQtyUpperLimit(), 4, 0);
		writeDecimal(sec.getPriceTick(), 6, 0);
		writeDecimal(sec.getAuctionUpDown(), 6, 0);
		writeDecimal(sec.getAuctionUpDownRate(), 9, 0);
		writeDecimal(sec.getUpperLimit(), 5, 3);
		writeDecimal(sec.getLowerLimit(), 7, 3);
		writeDecimal(sec.getContractMultiplier(), 7, 3);
		writeInteger(sec.getAuctionLimitType(), 1);
		writeDecimal(sec.getGageRatio(), 9, 3);
		writeDecimal(sec.getOpenInterest(), 9, 3);
		writeDecimal(sec.getSettlementPrice(), 9, 3);
		writeDecimal(sec.getIndicativePrice(), 9, 3);
		writeDecimal(sec.getRatio(), 5, 2);
		writeDecimal(sec.getSpreadRatio(), 5, 2);
		writeString(sec.getMarketMakerFlag(), 1);
		writeString(sec.getSuspendFlag(), 1);
		writeString(sec.getMarketStatus(), 1);
		writeString(sec.getTradeFlag(), 1);
		writeString(sec.getSpecialTradeFlag(), 2);
		writeString(sec.getSectorCode(), 4);
		writeString(sec.getTradeSuspendFlag(), 1);
		writeString(sec.getTradingStatus(), 1);
		writeString(sec.getExtraFlag(), 1);
		writeString(sec.getExtraFlag2(), 1);
		writeString(sec.getIndexFlag(), 1);
		writeString(sec.getExtraFlag3(), 1);
		writeString(sec.getExtraFlag4(), 1);
		writeString(sec.getExtraFlag5(), 1);
		writeString(sec.getExtraFlag6(), 1);
		writeString(sec.getExtraCode8(), 8);
		writeString(sec.getExtraCode6(), 6);
		writeString(sec.getExtraCode12(), 12);
		writeString(sec.getExtraFlag7(), 1);
	}
	
	@Override
	protected void writeRecord(Object rec) throws IOException {
		writeSecurity((QuoteSnapshot)rec);
	}
}
