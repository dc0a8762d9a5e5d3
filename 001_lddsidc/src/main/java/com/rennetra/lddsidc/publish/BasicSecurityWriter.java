/*
 * Writes the basic fixed-width security file: the FixedRecordFile base takes its 1025-byte header
 * length, 199-byte record length and per-record layout from the overrides here. writeRecord casts
 * each record to QuoteSnapshot and passes it to writeSecurity. Its width arguments, the leading
 * byte included, add up to exactly 199, so adding or resizing a field also means changing
 * getRecordLength. Trade date and count go to fixed offsets counted from the header length.
 */
package com.rennetra.lddsidc.publish;

import java.io.IOException;

public class BasicSecurityWriter extends FixedRecordFile {

	@Override
	public void setCount(int count) throws IOException {
		super.setCount(count);
		// The count takes 6 characters at header length plus 145, right after the 6-character
		// trade date that writeTradeDate places at plus 139; the base setCount runs first.
		file.seek(getHeaderLength() + 145);
		writeInteger(count, 6);
	}
	
	public void writeTradeDate(int tradedate) throws IOException {
		file.seek(getHeaderLength() + 139);
		String s = String.valueOf(tradedate);
		// Only a 5-digit value gets a leading zero, e.g. 10203 becomes "010203"; values of other
		// lengths are written as they are.
		if (s.length() == 5) s = "0" + s;
		writeString(s, 6);
	}

	@Override
	protected int getHeaderLength() {
		return 1025;
	}

	@Override
	protected int getRecordLength() {
		return 199;
	}

	protected void writeSecurity(QuoteSnapshot sec) throws IOException {
		file.writeByte(' ');
		writeString(sec.getName(), 6);
		writeString(sec.getSymbol(), 8);
		writeString(sec.getUnderlyingSecurityId(), 20);
		writeDecimal(sec.getBuyQtyUpperLimit(), 4, 0);
		writeString(sec.getCrdBuyUnderlying(), 3);
		writeString(sec.getCrdSellUnderlying(), 2);
		writeDecimal(sec.getParValue(), 7, 2);
		writeDecimal(sec.getOutstandingShare(), 12, 0);
		writeDecimal(sec.getPublicFloatShareQuantity(), 12, 0);
		writeDecimal(sec.getPreviousYearProfitPerShare(), 9, 4);
		writeDecimal(sec.getCurrentYearProfitPerShare(), 9, 4);
		writeDecimal(sec.getQtyUnit(), 7, 6);
		writeDecimal(sec.getBuyQtyUnit(), 7, 6);
		writeDecimal(sec.getSellQtyUnit(), 7, 6);
		writeInteger(sec.getListDate(), 8);
		writeInteger(sec.getMaturityDate(), 8);
		writeDecimal(sec.getAuctionUpDownRate(), 9, 0);
		writeDecimal(sec.getPriceTick(), 6, 0);
		writeDecimal(sec.getAuctionUpDown(), 6, 0);
		writeDecimal(sec.getUpperLimit(), 5, 3);
		writeDecimal(sec.getLowerLimit(), 7, 3);
		writeDecimal(sec.getContractMultiplier(), 7, 3);
		writeInteger(sec.getAuctionLimitType(), 1);
		writeDecimal(sec.getGageRatio(), 9, 3);
		writeDecimal(sec.getOpenInterest(), 9, 3);
		writeDecimal(sec.getRatio(), 5, 2);
		// Statuses A, D and W are split off: this byte gets N and the byte written after the index
		// flag gets the status, so D gives N here and D there, while any other status, such as T,
		// gives T here and N there.
		if ("A".equals(sec.getTradingStatus()) || "D".equals(sec.getTradingStatus()) || "W".equals(sec.getTradingStatus()))
			writeString("N", 1);
		else
			writeString(sec.getTradingStatus(), 1);
		writeString(sec.getTradeSuspendFlag(), 1);
		// Only index flag Y becomes T; anything else, null included, writes F.
		if ("Y".equals(sec.getIndexFlag()))
			writeString("T", 1);
		else
			writeString("F", 1);
		if ("A".equals(sec.getTradingStatus()) || "D".equals(sec.getTradingStatus()) || "W".equals(sec.getTradingStatus()))
			writeString(sec.getTradingStatus(), 1);
		else
			writeString("N", 1);
		writeString(sec.getMarketStatus(), 1);
	}
	
	@Override
	protected void writeRecord(Object rec) throws IOException {
		writeSecurity((QuoteSnapshot)rec);
	}
}
