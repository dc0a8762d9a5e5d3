/*
 * Writes QuoteRecord objects as fixed-width DBF records of 302 bytes after a 1729-byte header, on
 * top of DbfFile. writeRecord casts each record and calls writeSecurity. setRecordCount and
 * writeCode patch 6-character fields at offsets 175 and 169 past the header size. Unlike
 * SecurityRecordWriter, every field is copied from its QuoteRecord getter without remapping,
 * including tick size, board and the Boolean-style T/F fields the loader fills.
 */
package com.rennetra.lddsidc.cache;

import java.io.IOException;

/**
 * 证券基础信息DBF文件写入
 *
 */

public class ExtendedSecurityRecordWriter extends DbfFile {
	@Override
	public void setRecordCount(int count) throws IOException {
		super.setRecordCount(count);
		// The extra count field sits at offset 175 past the header here, not 145 as in
		// SecurityRecordWriter.
		file.seek(getHeaderSize() + 175);
		writeInteger(count, 6);
	}

	public void writeCode(int code) throws IOException {
		file.seek(getHeaderSize() + 169);
		String text = String.valueOf(code);
		// Pads only 5-digit codes to 6 with a leading zero, in the same way as
		// SecurityRecordWriter.
		if (text.length() == 5) {
			text = "0" + text;
		}
		writeText(text, 6);
	}

	@Override
	protected int getHeaderSize() {
		return 1729;
	}

	@Override
	protected int getRecordSize() {
		return 302;
	}

	protected void writeSecurity(QuoteRecord security) throws IOException {
		// The not-deleted flag byte plus the widths below total 1 + 301 = 302, which matches
		// getRecordSize; any field added or resized must keep that sum.
		file.writeByte(0x20);
		writeText(security.getKey(), 6);
		writeText(security.getName(), 8);
		writeText(security.getCode(), 4);
		writeText(security.getSymbol(), 20);
		writeText(security.getExchange(), 6);
		writeText(security.getCurrency(), 12);
		writeText(security.getSector(), 3);
		writeText(security.getIsin(), 2);
		writeDecimal(security.getHigh(), 7, 2);
		writeDecimal(security.getLow(), 12, 0);
		writeDecimal(security.getClose(), 12, 0);
		writeDecimal(security.getVolume(), 9, 4);
		writeDecimal(security.getChange(), 9, 4);
		writeDecimal(security.getChangeRate(), 9, 4);
		writeDecimal(security.getBid(), 7, 6);
		writeDecimal(security.getAsk(), 7, 6);
		writeDecimal(security.getLast(), 7, 6);
		writeInteger(security.getLevel(), 8);
		writeInteger(security.getCount(), 8);
		writeInteger(security.getRank(), 8);
		// Fields also written by SecurityRecordWriter have the same widths here, but the order
		// differs: total volume comes after rank, not after symbol.
		writeDecimal(security.getTotalVolume(), 4, 0);
		writeDecimal(security.getPriceTick(), 6, 0);
		writeDecimal(security.getAmount(), 6, 0);
		writeDecimal(security.getLimitUp(), 9, 0);
		writeDecimal(security.getLimitDown(), 5, 3);
		writeDecimal(security.getPreClose(), 7, 3);
		writeDecimal(security.getVwap(), 7, 3);
		writeInteger(security.getPrecision(), 1);
		writeDecimal(security.getDayHigh(), 9, 3);
		writeDecimal(security.getDayLow(), 9, 3);
		writeDecimal(security.getSettlePrice(), 9, 3);
		writeDecimal(security.getPreSettle(), 9, 3);
		writeDecimal(security.getTotalShares(), 5, 2);
		writeDecimal(security.getFloatShares(), 5, 2);
		writeText(security.getTradeStatus(), 1);
		writeText(security.getTradeTime(), 1);
		writeText(security.getSource(), 1);
		writeText(security.getRemark(), 1);
		writeText(security.getComment(), 2);
		writeText(security.getUnit(), 4);
		writeText(security.getLotSize(), 1);
		// Tick size and board are written raw, so the merged "A" from status codes 2 and 3, or a
		// board of "Y", appear here unchanged.
		writeText(security.getTickSize(), 1);
		writeText(security.getIndustry(), 1);
		writeText(security.getRegion(), 1);
		writeText(security.getBoard(), 1);
		writeText(security.getListingDate(), 1);
		writeText(security.getDelistDate(), 1);
		writeText(security.getBrand(), 1);
		writeText(security.getAlias(), 1);
		writeText(security.getNote(), 8);
		writeText(security.getFlagText(), 6);
		writeText(security.getTag(), 12);
		writeText(security.getSuffix(), 1);
	}

	@Override
	protected void writeRecord(Object record) throws IOException {
		writeSecurity((QuoteRecord) record);
	}
}
