/*
 * Builds FAST messages from EzEI binary market data using templates loaded from an XML file.
 * parseMessage reads a snapshot header and its entries into template-4001 Messages, filtering
 * entries whose trade volume fell. writeMessages then encodes them into one in-memory stream.
 * Callers read the result with toBytes and getMessageCount and then call reset, which clears the
 * stream, the count and the FAST context; without reset, the next batch would be appended and
 * encoded against the old context state. Last trade volumes and the last backflow flag live in the
 * shared ConnectionContext, so they persist across batches and across builders using the same
 * store. parseHeader handles M101 status headers and only fills a field map.
 */
package com.rennetra.lddsidc.ezei.message;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.timeout.ConnectionContext;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openfast.Context;
import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.MessageOutputStream;
import org.openfast.SequenceValue;
import org.openfast.template.MessageTemplate;
import org.openfast.template.Sequence;
import org.openfast.template.TemplateRegistry;
import org.openfast.template.loader.XMLMessageTemplateLoader;

/** FAST message builder */
public class FastMessageBuilder {

	/**
	 * Template ids are taken from auxiliary ids, and the numeric lookup in parseMessage uses those
	 * ids.
	 */
	private XMLMessageTemplateLoader templateLoader = new XMLMessageTemplateLoader(false);
	// the context
	private Context context = new Context();
	private TemplateRegistry templateRegistry = templateLoader.getTemplateRegistry();
	private ByteArrayOutputStream encodedBytes = new ByteArrayOutputStream();
	private MessageOutputStream messageOutput = new MessageOutputStream(encodedBytes, context);
	/**
	 * Grows by each list's size before that list is encoded, and returns to zero only in reset.
	 */
	private int messageCount = 0;
	private ConnectionContext configStore;

	public void writeMessages(List securityList) {
		messageCount += securityList.size();
		for (Iterator iter = securityList.iterator(); iter.hasNext();) {
			Message message = (Message) iter.next();
			messageOutput.writeMessage(message);
		}
	}

	public byte[] toBytes() {
		return encodedBytes.toByteArray();
	}

	public int getMessageCount() {
		return messageCount;
	}

	public FastMessageBuilder(String templatePath, ConnectionContext configStore) {
		this.configStore = configStore;
		loadTemplates(templatePath);
	}

	private void loadTemplates(String templatePath) {
		String path = templatePath;
		templateLoader.setLoadTemplateIdFromAuxId(true);
		try {
			// A null or empty path loads no templates, leaving the registry empty.
			if (path != null && !path.isEmpty()) {
				FileInputStream in = new FileInputStream(path);
				try {
					templateLoader.load(in);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// closing failure does not affect the loaded templates
					}
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file fails construction with an unchecked exception.
			throw new RuntimeException(e.getMessage(), e);
		}

		context.setTemplateRegistry(templateRegistry);
	}

	private boolean checkBackflow(boolean backflowFlag, Message message, Map securityLastTradeVolumeMap) {
		String securityID = message.getString("SecurityID");
		long tradeVolume = message.getLong("TradeVolume");
		Long lastTradeVolume = (Long) securityLastTradeVolumeMap.get(securityID);
		// A security's first volume is recorded and the message is kept.
		if (lastTradeVolume == null) {
			securityLastTradeVolumeMap.put(securityID, tradeVolume);
			return false;
		}
		// A volume lower than the last one is a backflow. It is always logged, but dropped only
		// when backflowFlag is set; otherwise the lower volume becomes the new baseline. With last
		// 500 and new 400, the entry is dropped and 500 kept when the flag is set, and kept with
		// 400 stored when it is not.
		boolean backflow = tradeVolume < lastTradeVolume.longValue();
		if (backflow) {
			LogQ.warn("TradeVolume backflow, securtyID: " + securityID + ", tradeVolume: " + tradeVolume
					+ ", last tradeVolume: " + lastTradeVolume);
		}
		if (backflowFlag && backflow) {
			return true;
		} else {
			securityLastTradeVolumeMap.put(securityID, tradeVolume);
			return false;
		}
	}

	public List parseMessage(ByteBuffer input, Map fieldValues) {
		List messages = new ArrayList();
		MessageTemplate mt = templateRegistry.get(4001);
		fieldValues.put("msgType", "W");
		// Body layout: security type byte, trading session mode byte, 8 skipped bytes, 4-byte
		// trade date, 3-byte MDUpdateType and a 2-byte entry count.
		byte value = input.get();
		byte tradSesMode = input.get();
		MarketDataConstants.skip(input, 8);
		int tradeDate = input.getInt();
		byte[] mode = new byte[3];
		input.get(mode);
		String mdUpdateType = new String(mode);
		short len = input.getShort();
		boolean backflowFlag = checkBackflowFlag(fieldValues);
		String toCategory = (String) fieldValues.get("toCategory");
		// Last volumes are nested by toCategory and then SecurityID inside the shared configStore,
		// and created on first use.
		Map categorySecurityTradevolumeMap = (Map) configStore.getAttribute("categorySecurityTradevolumeMap");
		if (categorySecurityTradevolumeMap == null) {
			categorySecurityTradevolumeMap = new HashMap();
			configStore.setAttribute("categorySecurityTradevolumeMap", categorySecurityTradevolumeMap);
		}
		Map securityLastTradeVolumeMap = (Map) categorySecurityTradevolumeMap.get(toCategory);
		if (securityLastTradeVolumeMap == null) {
			securityLastTradeVolumeMap = new HashMap();
			categorySecurityTradevolumeMap.put(toCategory, securityLastTradeVolumeMap);
		}
		// Entries must be read in order because each parseEntry advances the buffer; dropped
		// entries are still fully consumed.
		for (int i = 0; i < len; i++) {
			Message message = parseEntry(input, value, mt);
			if (message != null) {
				boolean dropMessage = checkBackflow(backflowFlag, message, securityLastTradeVolumeMap);
				if (!dropMessage) {
					messages.add(message);
				}
			}
		}
		// Header values are stored only after all entries are read; the security type byte is
		// stored as decimal text.
		fieldValues.put("SecurityType", value + "");
		fieldValues.put("TradSesMode", tradSesMode + "");
		fieldValues.put("TradeDate", tradeDate + "");
		fieldValues.put("MDUpdateType", mdUpdateType.trim());
		return messages;
	}

	private boolean checkBackflowFlag(Map fieldValues) {
		// The flag is compared with the one stored in configStore: the first value seen is stored,
		// and any change is logged and replaces it.
		String flag = (String) fieldValues.get("ezeiBackflowFlag");
		String lastFlag = (String) configStore.getAttribute("ezeiBackflowFlag");
		if (lastFlag == null) {
			lastFlag = flag;
			configStore.setAttribute("ezeiBackflowFlag", flag);
		}
		if (!flag.equals(lastFlag)) {
			LogQ.warn("EzEI backflow flag changed, current flag: " + flag + ", last flag: " + lastFlag);
			configStore.setAttribute("ezeiBackflowFlag", flag);
		}
		// Backflow filtering is on only when the flag is "0".
		return "0".equals(flag);
	}

	public Message parseEntry(ByteBuffer input, int securityType, MessageTemplate template) {
		Message message = new Message(template);
		// Entry layout: 2 skipped bytes, a 5-byte stream ID, 8-byte SecurityID and 8-byte Symbol.
		// Then come an 8-byte previous close, volume, trade count and amount, an 8-byte phase
		// code, a 4-byte time and a 2-byte group count.
		MarketDataConstants.skip(input, 2);
		byte[] bytes = new byte[5];
		input.get(bytes);
		String mdStreamId = new String(bytes);
		// MD301 is renamed to M0301; every other stream ID is copied as read.
		if (mdStreamId.equals(MarketDataConstants.streamIdMd301)) {
			message.setString("MDStreamID", "M0301");
		} else {
			message.setString("MDStreamID", mdStreamId);
		}
		bytes = new byte[8];
		input.get(bytes);
		message.setString("SecurityID", new String(bytes).trim());
		bytes = new byte[8];
		input.get(bytes);
		// Symbol is kept as raw, untrimmed bytes.
		message.setByteVector("Symbol", bytes);
		long preClosePx = input.getLong();
		// Prices are integers scaled by 100000 and amounts by 100, so 1234500 gives 12.345 and
		// 12345 gives 123.45; zero values leave the field unset.
		if (preClosePx != 0) {
			message.setDecimal("PrevClosePx", preClosePx / 100000.0);
		}
		message.setLong("TradeVolume", input.getLong());
		message.setLong("NumTrades", input.getLong());
		long totalTransactionAmount = input.getLong();
		if (totalTransactionAmount != 0) {
			message.setDecimal("TotalValueTraded", totalTransactionAmount / 100.0);
		}
		bytes = new byte[8];
		input.get(bytes);
		message.setString("TradingPhaseCode", new String(bytes).trim());
		int time = input.getInt();
		short size = input.getShort();
		Sequence securities = template.getSequence("MDFullGrp");
		SequenceValue securityList = new SequenceValue(securities);
		// Only MD001 entries use the full-refresh group layout; every other stream ID is read as
		// incremental.
		if (mdStreamId.equalsIgnoreCase(MarketDataConstants.fullRefreshStreamId)) {
			parseFullRefreshGroups(input, message, time, mdStreamId, size, securities, securityList);
		} else {
			parseIncrementalGroups(input, message, time, mdStreamId, size, securities, securityList);
		}
		message.setFieldValue("MDFullGrp", securityList);
		return message;
	}

	private void parseFullRefreshGroups(ByteBuffer input, Message message, int time, String mdStreamId, short size,
			Sequence securities, SequenceValue securityList) {
		// Each full-refresh group is 10 bytes: a 2-byte entry type and an 8-byte price.
		for (int i = 0; i < size; i++) {
			GroupValue security = new GroupValue(securities.getGroup());
			byte[] bytes = new byte[2];
			input.get(bytes);
			security.setString("MDEntryType", new String(bytes).trim());
			long value = input.getLong();

			if (value != 0) {
				security.setDecimal("MDEntryPx", value / 100000.0);
			}
			security.setString("MDEntryTime", formatTime(time));
			securityList.add(security);
		}
	}

	// 将 time/10 左补零为8位,用于MDEntryTime字段
	public String formatTime(int time) {
		// For example, 93015123 gives 9301512, padded to 09301512, and 0 gives 00000000.
		String t = String.valueOf(time / 10);
		if (t.length() != 8) {
			String s = "0";
			for (int i = 1; i < (8 - t.length()); i++) {
				s += "0";
			}
			t = s + t;
		}
		return t;
	}

	private void parseIncrementalGroups(ByteBuffer input, Message message, int time, String mdStreamId, short size,
			Sequence securities, SequenceValue securityList) {
		// Each incremental group is 19 bytes: a 2-byte type, 8-byte price, 8-byte size and a
		// 1-byte position.
		for (int i = 0; i < size; i++) {
			GroupValue security = new GroupValue(securities.getGroup());
			byte[] bytes = new byte[2];
			input.get(bytes);
			String mdEntryType = new String(bytes).trim();
			double mdEntryPx = input.getLong() / 100000.0;
			long mdEntrySize = input.getLong();
			byte mdEntryPositionNo = input.get();
			// A z1 with a non-zero price and any z2 become message-level fields instead of groups;
			// a z1 with zero price falls through and is added as an ordinary group.
			if (mdEntryType.equalsIgnoreCase("z1") && mdEntryPx != 0) {
				message.setDecimal("PrevSetPx", mdEntryPx);
			} else if (mdEntryType.equalsIgnoreCase("z2")) {
				message.setLong("TotalLongPosition", mdEntrySize);
			} else {
				security.setString("MDEntryType", mdEntryType.trim());
				if (mdEntryPx != 0) {
					security.setDecimal("MDEntryPx", mdEntryPx);
				}
				security.setLong("MDEntrySize", mdEntrySize);
				// The position byte is masked so values 128 to 255 stay positive.
				security.setInteger("MDEntryPositionNo", mdEntryPositionNo & 0xFF);
				security.setString("MDEntryTime", formatTime(time));
				securityList.add(security);
			}
		}
	}

	public void parseHeader(ByteBuffer input, Map fieldValuesM101) {
		// M101 layout: security type byte, trading session mode byte, 8-byte session ID and a
		// 4-byte total symbol count.
		fieldValuesM101.put("msgType", "h");
		byte value = input.get();
		byte tradSesMode = input.get();
		byte[] bytes = new byte[8];
		input.get(bytes);
		int totNoRelatedSym = input.getInt();

		fieldValuesM101.put("SecurityType", value + "");
		fieldValuesM101.put("TradSesMode", tradSesMode + "");
		fieldValuesM101.put("TradingSessionID", new String(bytes).trim());
		fieldValuesM101.put("TotNoRelatedSym", String.valueOf(totNoRelatedSym));
	}

	public void reset() {
		context.reset();
		encodedBytes.reset();
		messageCount = 0;
	}

}
