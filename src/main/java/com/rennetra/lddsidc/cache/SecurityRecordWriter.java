/*
 * Writes QuoteRecord objects as fixed-width DBF records of 199 bytes after a 1025-byte header, on
 * top of DbfFile. writeRecord is the overridden per-record hook; it casts to QuoteRecord and calls
 * writeSecurity. setRecordCount and writeCode also patch 6-character fields at fixed offsets past
 * the header size. Some QuoteRecord fields are written as they are, while others are turned into
 * flag columns.
 */
package com.rennetra.lddsidc.cache;

import java.io.IOException;

/**
 * 证券基础信息DBF文件写入
 *
 */

public class SecurityRecordWriter extends DbfFile {
	@Override
	public void setRecordCount(int count) throws IOException {
		super.setRecordCount(count);
		// Beyond what the base class does, the count is also written into a 6-wide field at offset
		// 145 past getHeaderSize.
		file.seek(getHeaderSize() + 145);
		writeInteger(count, 6);
	}
	
	public void writeCode(int code) throws IOException {
		file.seek(getHeaderSize() + 139);
		String text = String.valueOf(code);
		// Only 5-digit codes are padded: 12345 becomes "012345", while 1234 stays "1234".
		if (text.length() == 5) {
			text = "0" + text;
		}
		writeText(text, 6);
	}

	@Override
	protected int getHeaderSize() {
		return 1025;
	}

	@Override
	protected int getRecordSize() {
		return 199;
	}

	protected void writeSecurity(QuoteRecord security) throws IOException {
		// 0x20 is the DBF mark for a record that is not deleted. It and the widths that follow
		// must add up to getRecordSize: 1 + 198 = 199.
		file.writeByte(0x20);
		writeText(security.getKey(), 6);
		writeText(security.getName(), 8);
		writeText(security.getSymbol(), 20);
		writeDecimal(security.getTotalVolume(), 4, 0);
		writeText(security.getSector(), 3);
		writeText(security.getIsin(), 2);
		writeDecimal(security.getHigh(), 7, 2);
		writeDecimal(security.getLow(), 12, 0);
		writeDecimal(security.getClose(), 12, 0);
		writeDecimal(security.getVolume(), 9, 4);
		writeDecimal(security.getChange(), 9, 4);
		writeDecimal(security.getBid(), 7, 6);
		writeDecimal(security.getAsk(), 7, 6);
		writeDecimal(security.getLast(), 7, 6);
		writeInteger(security.getLevel(), 8);
		writeInteger(security.getRank(), 8);
		writeDecimal(security.getLimitUp(), 9, 0);
		writeDecimal(security.getPriceTick(), 6, 0);
		writeDecimal(security.getAmount(), 6, 0);
		writeDecimal(security.getLimitDown(), 5, 3);
		writeDecimal(security.getPreClose(), 7, 3);
		writeDecimal(security.getVwap(), 7, 3);
		writeInteger(security.getPrecision(), 1);
		writeDecimal(security.getDayHigh(), 9, 3);
		writeDecimal(security.getDayLow(), 9, 3);
		writeDecimal(security.getTotalShares(), 5, 2);
		// Tick sizes A, D and W go to the last-but-one flag column, and this column gets "N"; any
		// other tick size goes here, and that later column gets "N".
		if ("A".equals(security.getTickSize()) || "D".equals(security.getTickSize()) || "W".equals(security.getTickSize())) {
			writeText("N", 1);
		} else {
			writeText(security.getTickSize(), 1);
		}
		writeText(security.getLotSize(), 1);
		// Only a board of "Y" is written as "T"; null or any other value gives "F".
		if ("Y".equals(security.getBoard())) {
			writeText("T", 1);
		} else {
			writeText("F", 1);
		}
		if ("A".equals(security.getTickSize()) || "D".equals(security.getTickSize()) || "W".equals(security.getTickSize())) {
			writeText(security.getTickSize(), 1);
		} else {
			writeText("N", 1);
		}
		writeText(security.getSource(), 1);
	}

	@Override
	protected void writeRecord(Object record) throws IOException {
		writeSecurity((QuoteRecord) record);
	}
}
