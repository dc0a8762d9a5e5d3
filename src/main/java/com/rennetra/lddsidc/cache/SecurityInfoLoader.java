/*
 * Builds one list of QuoteRecord objects for a trading day from four dated XML files in one
 * directory. load first checks that all four files exist, then parses the securities, index info
 * and stat files in that order, each adding one record per Security element. It then reads the
 * cash auction parameters file, which adds no records and only fills in records already in the
 * list, found by key. The list is a field that each load call clears and refills, and that same
 * list object is what load returns. XML values go into QuoteRecord setters by this code's own
 * fixed mapping, which the writers in this package read back.
 */
package com.rennetra.lddsidc.cache;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.FileUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 证券信息加载器
 *
 */

public class SecurityInfoLoader {
	/**
	 * Placeholder upper price used as the day high for "T" price limits that have an auction
	 * limit, unless a price limit in the same element replaces it.
	 */
	private static final BigDecimal maxPrice = new BigDecimal("99999.999");
	private String securitiesPath;
	private String indexInfoPath;
	private String statPath;
	private String cashAuctionParamsPath;
	/**
	 * Shared result list: filled by the parse methods, sorted by key and returned by load, so
	 * callers hold the same instance that the next load clears.
	 */
	private List securities = new ArrayList();
	
	/**
	 * The path is used as a plain prefix, so it needs its own trailing separator; each name keeps
	 * a date placeholder that is resolved only at load time.
	 */
	public SecurityInfoLoader(String path) {
		securitiesPath = path + "securities_<yyyyMMdd>.xml";
		indexInfoPath = path + "indexinfo_<yyyyMMdd>.xml";
		statPath = path + "stat_<yyyyMMdd>.xml";
		cashAuctionParamsPath = path + "cashauctionparams_<yyyyMMdd>.xml";
	}
	
	/**
	 * Returns null, with a warning, as soon as any of the four files is missing; the list is
	 * cleared only after all four exist, so a failed check leaves the previous contents untouched.
	 * Returns null after an error log if any file fails to parse, and in that case the list can be
	 * partly filled.
	 */
	public List load() {
		File inputFile = new File(FileUtils.formatDatePattern(securitiesPath, 0));
		if (!inputFile.exists()) {
			LogQ.warn("can not find " + inputFile.getPath());
			return null;
		}
		File indexInfoFile = new File(FileUtils.formatDatePattern(indexInfoPath, 0));
		if (!indexInfoFile.exists()) {
			LogQ.warn("can not find " + indexInfoFile.getPath());
			return null;
		}
		File statFile = new File(FileUtils.formatDatePattern(statPath, 0));
		if (!statFile.exists()) {
			LogQ.warn("can not find " + statFile.getPath());
			return null;
		}
		File cashAuctionParamsFile = new File(FileUtils.formatDatePattern(cashAuctionParamsPath, 0));
		if (!cashAuctionParamsFile.exists()) {
			LogQ.warn("can not find " + cashAuctionParamsFile.getPath());
			return null;
		}
		// Cleared here rather than at the start of the method so that a call with missing files
		// does not empty the list.
		securities.clear();
		SAXReader reader = new SAXReader();
		//禁止解析外部实体
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			LogQ.warn("can not disable external xml entities");
		}
		// The order matters: the cash auction step looks up records added by the three files
		// before it, so it must run last. Only DocumentException is caught; a
		// NumberFormatException from a bad numeric field passes out of load.
		try {
			Document securitiesXml = reader.read(inputFile);
			parseSecurities(securitiesXml.getRootElement());
			Document indexInfoXml = reader.read(indexInfoFile);
			parseIndexInfo(indexInfoXml.getRootElement());
			Document statXml = reader.read(statFile);
			parseStat(statXml.getRootElement());
			// Sorted by key for the binary searches here and in DbfPublisher.
			Collections.sort(securities);
			Document cashAuctionParamsXml = reader.read(cashAuctionParamsFile);
			parseCashAuctionParams(cashAuctionParamsXml.getRootElement());
		} catch (DocumentException e) {
			LogQ.error(new LoggedException("read xml error", e));
			return null;
		}
		return securities;
	}
	
	/**
	 * Adds one record per Security child of the root, even when SecurityID is absent. Child
	 * elements are matched by name, and unknown names are ignored. Empty text leaves numeric
	 * fields unset rather than failing on a BigDecimal or Integer parse.
	 */
	private void parseSecurities(Element root) {
		for (Iterator securityIt = root.elementIterator("Security"); securityIt.hasNext(); ) {
			Element securityElement = (Element) securityIt.next();
			QuoteRecord security = new QuoteRecord();
			for (Iterator it = securityElement.elementIterator(); it.hasNext(); ) {
				Element e = (Element) it.next();
				String name = e.getName();
				if ("SecurityID".equals(name)) {
					security.setKey(e.getTextTrim());
				} else if ("Symbol".equals(name)) {
					security.setName(e.getTextTrim());
				} else if ("EnglishName".equals(name)) {
					security.setSymbol(e.getTextTrim());
				} else if ("ISIN".equals(name)) {
					//忽略
				} else if ("UnderlyingSecurityID".equals(name)) {
					security.setExchange(e.getTextTrim());
				} else if ("ListDate".equals(name)) {
					// ListDate is parsed as an integer, so a compact date such as 20240105 becomes
					// the int 20240105.
					if (!e.getTextTrim().isEmpty()) {
						security.setLevel(Integer.valueOf(e.getTextTrim()));
					}
				} else if ("SecurityType".equals(name)) {
					//忽略
				} else if ("Currency".equals(name)) {
					// Any currency other than HKD, including an empty one, maps to "00".
					if ("HKD".equals(e.getTextTrim())) {
						security.setIsin("01");
					} else {
						security.setIsin("00");
					}
				} else if ("QtyUnit".equals(name)) {
					if (!e.getTextTrim().isEmpty()) {
						security.setTurnover(new BigDecimal(e.getTextTrim()));
					}
				} else if ("PrevClosePx".equals(name)) {
					if (!e.getTextTrim().isEmpty()) {
						security.setOpen(new BigDecimal(e.getTextTrim()));
					}
				} else if ("SecurityStatus".equals(name)) {
					// Each child of SecurityStatus holds one integer code, and several codes can
					// set the same field. Later codes overwrite earlier ones, except codes 2 and
					// 3, which combine.
					for (Iterator statusesIt = e.elementIterator(); statusesIt.hasNext(); ) {
						Element statusElement = (Element) statusesIt.next();
						// Codes with no case here, such as 7, 8 or 11, leave the record unchanged.
						int status = Integer.valueOf(statusElement.getTextTrim());
						switch (status) {
						case 1:
							security.setBoard("Y");
							break;
						case 2:
							// Codes 2 and 3 merge into "A" whatever their order: 2 then 3 gives
							// null→"E" then "E"→"A", and 3 then 2 gives "D" then "A". A later 6 or
							// 12 overwrites the merged value.
							if ("D".equals(security.getTickSize())) {
								security.setTickSize("A");
							} else {
								security.setTickSize("E");
							}
							break;
						case 3:
							if ("E".equals(security.getTickSize())) {
								security.setTickSize("A");
							} else {
								security.setTickSize("D");
							}
							break;
						case 4:
							security.setLotSize("S");
							break;
						case 5:
							security.setLotSize("*");
							break;
						case 6:
							security.setTickSize("Y");
							break;
						case 9:
							security.setAlias("T");
							break;
						case 10:
							security.setLotSize("Z");
							break;
						case 12:
							security.setTickSize("Z");
							break;
						}
					}
				} else if ("OutstandingShare".equals(name)) {
					if (!e.getTextTrim().isEmpty()) {
						security.setLow(new BigDecimal(e.getTextTrim()));
					}
				} else if ("PublicFloatShareQuantity".equals(name)) {
					if (!e.getTextTrim().isEmpty()) {
						security.setClose(new BigDecimal(e.getTextTrim()));
					}
				} else if ("ParValue".equals(name)) {
					if (!e.getTextTrim().isEmpty()) {
						security.setHigh(new BigDecimal(e.getTextTrim()));
					}
				} else if ("GageRatio".equals(name)) {
					if (!e.getTextTrim().isEmpty()) {
						security.setFloatShares(new BigDecimal(e.getTextTrim()));
					}
				} else if ("CrdBuyUnderlying".equals(name)) {
					if ("Y".equals(e.getTextTrim())) {
						security.setTradeStatus("T");
					} else {
						security.setTradeStatus("F");
					}
				} else if ("CrdSellUnderlying".equals(name)) {
					if ("Y".equals(e.getTextTrim())) {
						security.setTradeTime("T");
					} else {
						security.setTradeTime("F");
					}
				} else if ("ContractMultiplier".equals(name)) {
					if (!e.getTextTrim().isEmpty()) {
						security.setTotalShares(new BigDecimal(e.getTextTrim()));
					}
				} else if ("StockParams".equals(name)) {
					// elementTextTrim returns null when a child is missing, so the isEmpty checks
					// below assume both profit-per-share children are present in every
					// StockParams.
					security.setSector(e.elementTextTrim("IndustryClassification"));
					if (!e.elementTextTrim("PreviousYearProfitPerShare").isEmpty()) {
						security.setVolume(new BigDecimal(e.elementTextTrim("PreviousYearProfitPerShare")));
					}
					if (!e.elementTextTrim("CurrentYearProfitPerShare").isEmpty()) {
						security.setChange(new BigDecimal(e.elementTextTrim("CurrentYearProfitPerShare")));
					}
				} else if ("BondParams".equals(name)) {
					// Both bond dates are stored as integers in the same way as ListDate.
					if (!e.elementTextTrim("InterestAccrualDate").isEmpty()) {
						security.setCount(Integer.valueOf(e.elementTextTrim("InterestAccrualDate")));
					}
					if (!e.elementTextTrim("MaturityDate").isEmpty()) {
						security.setRank(Integer.valueOf(e.elementTextTrim("MaturityDate")));
					}
				} else if ("FundParams".equals(name)) {
					if (!e.elementTextTrim("NAV").isEmpty()) {
						security.setChangeRate(new BigDecimal(e.elementTextTrim("NAV")));
					}
				}
			}
			// The record is added even when no child matched, so the list size always equals the
			// number of Security elements.
			securities.add(security);
		}
	}
	
	/**
	 * Index entries use the same Currency mapping as securities, but take their previous close
	 * from PrevCloseIdx into the open field; all other fields stay unset.
	 */
	private void parseIndexInfo(Element root) {
		for (Iterator securityIt = root.elementIterator("Security"); securityIt.hasNext(); ) {
			Element securityElement = (Element) securityIt.next();
			QuoteRecord security = new QuoteRecord();
			for (Iterator it = securityElement.elementIterator(); it.hasNext(); ) {
				Element e = (Element) it.next();
				String name = e.getName();
				if ("SecurityID".equals(name)) {
					security.setKey(e.getTextTrim());
				} else if ("Symbol".equals(name)) {
					security.setName(e.getTextTrim());
				} else if ("EnglishName".equals(name)) {
					security.setSymbol(e.getTextTrim());
				} else if ("Currency".equals(name)) {
					if ("HKD".equals(e.getTextTrim())) {
						security.setIsin("01");
					} else {
						security.setIsin("00");
					}
				} else if ("PrevCloseIdx".equals(name)) {
					if (!e.getTextTrim().isEmpty()) {
						security.setOpen(new BigDecimal(e.getTextTrim()));
					}
				}
			}
			securities.add(security);
		}
	}
	
	/**
	 * Stat entries add only key, name and symbol; each one is a new record, even when its key
	 * already appears from an earlier file.
	 */
	private void parseStat(Element root) {
		for (Iterator securityIt = root.elementIterator("Security"); securityIt.hasNext(); ) {
			Element securityElement = (Element) securityIt.next();
			QuoteRecord security = new QuoteRecord();
			for (Iterator it = securityElement.elementIterator(); it.hasNext(); ) {
				Element e = (Element) it.next();
				String name = e.getName();
				if ("SecurityID".equals(name)) {
					security.setKey(e.getTextTrim());
				} else if ("Symbol".equals(name)) {
					security.setName(e.getTextTrim());
				} else if ("EnglishName".equals(name)) {
					security.setSymbol(e.getTextTrim());
				} 
			}
			securities.add(security);
		}
	}
	
	/**
	 * Never adds records: a Security whose SecurityID is missing, or whose key matches no record,
	 * is skipped.
	 */
	private void parseCashAuctionParams(Element root) {
		// One reusable search key; only its key is set before each lookup.
		QuoteRecord probe = new QuoteRecord();
		for (Iterator securityIt = root.elementIterator("Security"); securityIt.hasNext(); ) {
			Element securityElement = (Element) securityIt.next();
			Element idElement = securityElement.element("SecurityID");
			if (idElement != null) {
				probe.setKey(idElement.getTextTrim());
				// Collections.binarySearch expects the list to be in the order QuoteRecord
				// compares by; a negative result means no match, and that entry is skipped.
				int i = Collections.binarySearch(securities, probe);
				if (i < 0) {
					continue;
				}
				// The sort is stable, so among equal keys the earliest loaded record comes first.
				while (i > 0 && ((Comparable) securities.get(i - 1)).compareTo(probe) == 0) {
					i--;
				}
				// The found record is changed in place, so the change shows in the list that load
				// returns.
				QuoteRecord security = (QuoteRecord) securities.get(i);
				for (Iterator it = securityElement.elementIterator(); it.hasNext(); ) {
					Element e = (Element) it.next();
					String name = e.getName();
					if ("BuyQtyUpperLimit".equals(name)) {
						if (!e.getTextTrim().isEmpty()) {
							security.setLimitUp(new BigDecimal(e.getTextTrim()));
						}
					} else if ("BuyQtyUnit".equals(name)) {
						if (!e.getTextTrim().isEmpty()) {
							security.setTotalVolume(new BigDecimal(e.getTextTrim()));
						}
					} else if ("SellQtyUnit".equals(name)) {
						if (!e.getTextTrim().isEmpty()) {
							security.setAmount(new BigDecimal(e.getTextTrim()));
						}
					} else if ("PriceTick".equals(name)) {
						if (!e.getTextTrim().isEmpty()) {
							security.setPriceTick(new BigDecimal(e.getTextTrim()));
						}
					} else if ("MarketMakerFlag".equals(name)) {
						if ("Y".equals(e.getTextTrim())) {
							security.setRemark("T");
						} else {
							security.setRemark("F");
						}
					}
				}
				// Each price limit child is read by its Type. "O" stores the auction limit value
				// in preClose. "T" stores it in vwap and also sets the day high and low. precision
				// records the kind of limit: 1 for a rate, 0 for an absolute value.
				Element priceLimitSettingElement = securityElement.element("PriceLimitSetting");
				if (priceLimitSettingElement != null) {
					for (Iterator priceLimitIt = priceLimitSettingElement.elementIterator(); priceLimitIt.hasNext(); ) {
						Element priceLimitElement = (Element) priceLimitIt.next();
						Element typeElement = priceLimitElement.element("Type");
						// A price limit child without a Type element stops processing with a
						// NullPointerException, since getTextTrim is called on the result
						// directly.
						if ("O".equals(typeElement.getTextTrim())) {
							if ("Y".equals(priceLimitElement.element("HasAuctionLimit").getTextTrim())) {
								if ("1".equals(priceLimitElement.element("AuctionLimitType").getTextTrim())) {
									security.setPrecision(1);
									Element upDownRateElement = priceLimitElement.element("AuctionUpDownRate");
									if (!upDownRateElement.getTextTrim().isEmpty()) {
										security.setPreClose(new BigDecimal(upDownRateElement.getTextTrim()));
									}
								} else {
									security.setPrecision(0);
									Element upDownAbsoluteElement = priceLimitElement.element("AuctionUpDownAbsolute");
									if (!upDownAbsoluteElement.getTextTrim().isEmpty()) {
										security.setPreClose(new BigDecimal(upDownAbsoluteElement.getTextTrim()));
									}
								}
							}
						} else if ("T".equals(typeElement.getTextTrim())) {
							if ("Y".equals(priceLimitElement.element("HasAuctionLimit").getTextTrim())) {
								// Defaults used when there is an auction limit; a HasPriceLimit of
								// "Y" below overwrites both. For example, with an auction limit
								// and no price limit, the day high stays 99999.999.
								security.setDayHigh(maxPrice);
								security.setDayLow(security.getLimitDown());
								if ("1".equals(priceLimitElement.element("AuctionLimitType").getTextTrim())) {
									security.setPrecision(1);
									Element upDownRateElement = priceLimitElement.element("AuctionUpDownRate");
									if (!upDownRateElement.getTextTrim().isEmpty()) {
										security.setVwap(new BigDecimal(upDownRateElement.getTextTrim()));
									}
								} else {
									security.setPrecision(0);
									Element upDownAbsoluteElement = priceLimitElement.element("AuctionUpDownAbsolute");
									if (!upDownAbsoluteElement.getTextTrim().isEmpty()) {
										security.setVwap(new BigDecimal(upDownAbsoluteElement.getTextTrim()));
									}
								}
							}
							// Both branches start from the open field, which holds PrevClosePx
							// from the securities file, so this record must have had that value.
							if ("Y".equals(priceLimitElement.element("HasPriceLimit").getTextTrim())) {
								if ("1".equals(priceLimitElement.element("LimitType").getTextTrim())) {
									// Rate limits are rounded half up to 2 decimals: open 10.00
									// with LimitUpRate 0.1 gives 11.000→11.00, and LimitDownRate
									// 0.1 gives 9.00.
									security.setDayHigh(security.getOpen().multiply(BigDecimal.ONE.add(new BigDecimal(priceLimitElement.elementTextTrim("LimitUpRate")))).setScale(2, RoundingMode.HALF_UP));
									security.setDayLow(security.getOpen().multiply(BigDecimal.ONE.subtract(new BigDecimal(priceLimitElement.elementTextTrim("LimitDownRate")))).setScale(2, RoundingMode.HALF_UP));
								} else {
									// Absolute limits are added and subtracted without rescaling:
									// open 10.00 with LimitUpAbsolute 1.5 gives 11.50.
									security.setDayHigh(security.getOpen().add(new BigDecimal(priceLimitElement.elementTextTrim("LimitUpAbsolute"))));
									security.setDayLow(security.getOpen().subtract(new BigDecimal(priceLimitElement.elementTextTrim("LimitDownAbsolute"))));
								}
							}
						}
					}
				}
			}
		}
	}
}
