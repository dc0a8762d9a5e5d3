/*
 * Builds one day's list of QuoteSnapshot entries from four XML files, each named by a date pattern
 * in the directory given. load first checks that all four files exist, then parses them in a fixed
 * order into the shared securities list. The security, index and stat files each append one new
 * entry per Security element. The cash auction file then updates entries already in the list, so
 * it has to be read last. load returns the field's own list instance, which the next load that
 * finds all four files clears and refills.
 */
package com.rennetra.lddsidc.publish;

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

public class SecurityFileLoader {

	/**
	 * Value put into both price limits when a type T setting has an auction limit; a price limit
	 * in the same setting then replaces it.
	 */
	private static final BigDecimal MAX_PRICE = new BigDecimal("99999.999");
	
	private String securitiesPath;
	private String indexInfoPath;
	private String statPath;
	private String cashAuctionPath;
	/**
	 * Raw list shared by all parse methods and returned by load; entries stay in the order their
	 * files and elements were read.
	 */
	private List securities = new ArrayList();
	
	/**
	 * dir is joined with no separator, so it must end with one; each path keeps a <yyyyMMdd> token
	 * for FileUtils.formatDatePattern to fill in.
	 */
	public SecurityFileLoader(String dir) {
		securitiesPath = dir + "securities_<yyyyMMdd>.xml";
		indexInfoPath = dir + "indexinfo_<yyyyMMdd>.xml";
		statPath = dir + "stat_<yyyyMMdd>.xml";
		cashAuctionPath = dir + "cashauctionparams_<yyyyMMdd>.xml";
	}
	
	public List load() {
		// All four files are checked before anything is cleared, so when one is missing load
		// returns null and the field still holds the previous load's entries.
		File f = new File(FileUtils.formatDatePattern(securitiesPath, 0));
		if (!f.exists()) {
			LogQ.warn("can not find " + f.getPath());
			return null;
		}
		File idxfile = new File(FileUtils.formatDatePattern(indexInfoPath, 0));
		if (!idxfile.exists()) {
			LogQ.warn("can not find " + idxfile.getPath());
			return null;
		}
		File statfile = new File(FileUtils.formatDatePattern(statPath, 0));
		if (!statfile.exists()) {
			LogQ.warn("can not find " + statfile.getPath());
			return null;
		}
		File autofile = new File(FileUtils.formatDatePattern(cashAuctionPath, 0));
		if (!autofile.exists()) {
			LogQ.warn("can not find " + autofile.getPath());
			return null;
		}
		// Cleared here so that repeated loads do not pile up entries from earlier days.
		securities.clear();
		SAXReader reader = new SAXReader();
		Document doc;
		try {
			// Order matters: the first three parsers append, and parseCashAuctionParams looks up
			// entries they added. If a later file fails to parse, the list keeps what the earlier
			// files appended, but null is returned.
			doc = reader.read(f);
			parseSecurities(doc.getRootElement());
			doc = reader.read(idxfile);
			parseIndexInfo(doc.getRootElement());
			doc = reader.read(statfile);
			parseStat(doc.getRootElement());
			doc = reader.read(autofile);
	        parseCashAuctionParams(doc.getRootElement());
		} catch (DocumentException e) {
			LogQ.e(new LoggedException("read xml error", e));
			return null;
		}
		
		return securities;
	}
	
	/**
	 * Appends one entry per Security child. Inside it, each child element is matched by name and
	 * unmatched names are ignored. For numeric fields, empty text leaves the setter uncalled,
	 * while non-empty text that is not a number throws NumberFormatException.
	 */
	private void parseSecurities(Element root) {
		QuoteSnapshot sec;
		Iterator itr = root.elementIterator("Security");
		while (itr.hasNext()) {
			Element secele = (Element)itr.next();
			sec = new QuoteSnapshot();
			Iterator propeles = secele.elementIterator();
			while (propeles.hasNext()) {
				Element propele = (Element)propeles.next();
				String propname = propele.getName();
				// SecurityID is stored through setName, the same field parseCashAuctionParams sets
				// on its probe to find this entry again.
				if ("SecurityID".equals(propname)) {
					sec.setName(propele.getTextTrim());
					continue;
				}
				if ("Symbol".equals(propname)) {
					sec.setSymbol(propele.getTextTrim());
					continue;
				}
				if ("EnglishName".equals(propname)) {
					sec.setEnglishName(propele.getTextTrim());
					continue;
				}
				if ("ISIN".equals(propname)) {
					continue;
				}
				if ("UnderlyingSecurityID".equals(propname)) {
					sec.setUnderlyingSecurityId(propele.getTextTrim());
					continue;
				}
	            if ("ListDate".equals(propname)) {
	            	if (!propele.getTextTrim().isEmpty())
	            		sec.setListDate(Integer.valueOf(propele.getTextTrim()));
	            	continue;
	            }
	            if ("SecurityType".equals(propname)) {
	            	continue;
	            }
	            if ("Currency".equals(propname)) {
	            	// Only HKD maps to 01; any other currency text, empty included, becomes 00.
	            	// With no Currency element the setter is never called.
	            	if ("HKD".equals(propele.getTextTrim()))
	            		sec.setCurrency("01");
	            	else
	            		sec.setCurrency("00");
	            	continue;
	            }
	            if ("QtyUnit".equals(propname)) {
	            	if (!propele.getTextTrim().isEmpty())
	            		sec.setQtyUnit(new BigDecimal(propele.getTextTrim()));
	            	continue;
	            }
	            // The previous close becomes the entry's value, the base from which
	            // parseCashAuctionParams computes price limits.
	            if ("PrevClosePx".equals(propname)) {
	            	if (!propele.getTextTrim().isEmpty())
	            		sec.setValue(new BigDecimal(propele.getTextTrim()));
	            	continue;
	            }
	            if ("SecurityStatus".equals(propname)) {
	            	// each numeric status code maps onto one of the status flags
	            	Iterator statfilters = propele.elementIterator();
	            	while (statfilters.hasNext()) {
	            		Element statfilter = (Element)statfilters.next();
	            		// Each child's text must parse as an integer. Codes not listed here are
	            		// ignored, and when several codes set the same flag the last one wins,
	            		// e.g. 4 then 10 leaves suspend flag Z.
	            		switch (Integer.valueOf(statfilter.getTextTrim())) {
	            		case 1:
	            			sec.setTradeFlag("Y");
	            			break;
	            		case 2:
	            			if ("D".equals(sec.getTradingStatus()))
	            				sec.setMarketStatus("A");
	            			else
	            				sec.setMarketStatus("E");
	            			break;
	            		case 3:
	            			if ("E".equals(sec.getTradingStatus()))
	            				sec.setMarketStatus("A");
	            			else
	            				sec.setMarketStatus("D");
	            			break;
	            		case 4:
	            			sec.setSuspendFlag("S");
	            			break;
	            		case 5:
	            			sec.setSuspendFlag("*");
	            			break;
	            		case 6:
	            			sec.setMarketStatus("Y");
	            			break;
	            		case 9:
	            			sec.setSpecialTradeFlag("T");
	            			break;
	            		case 10:
	            			sec.setSuspendFlag("Z");
	            			break;
	            		case 12:
	            			sec.setMarketStatus("Z");
	            			break;
	            		}
	            	}
	            	continue;
	            }
	            if ("OutstandingShare".equals(propname)) {
	            	if (!propele.getTextTrim().isEmpty())
	            		sec.setOutstandingShare(new BigDecimal(propele.getTextTrim()));
	            	continue;
	            }
	            if ("PublicFloatShareQuantity".equals(propname)) {
	            	if (!propele.getTextTrim().isEmpty())
	            		sec.setPublicFloatShareQuantity(new BigDecimal(propele.getTextTrim()));
	            	continue;
	            }
	            if ("ParValue".equals(propname)) {
	            	if (!propele.getTextTrim().isEmpty())
	            		sec.setParValue(new BigDecimal(propele.getTextTrim()));
	            	continue;
	            }
	            if ("GageRatio".equals(propname)) {
	            	if (!propele.getTextTrim().isEmpty())
	            		sec.setGageRatio(new BigDecimal(propele.getTextTrim()));
	            	continue;
	            }
	            if ("CrdBuyUnderlying".equals(propname)) {
	            	// Y becomes T and any other text becomes F, the same mapping CrdSellUnderlying
	            	// uses below.
	            	if ("Y".equals(propele.getTextTrim()))
	            		sec.setCrdBuyUnderlying("T");
	            	else
	            		sec.setCrdBuyUnderlying("F");
	            	continue;
	            }
	            if ("CrdSellUnderlying".equals(propname)) {
	            	if ("Y".equals(propele.getTextTrim()))
	            		sec.setCrdSellUnderlying("T");
	            	else
	            		sec.setCrdSellUnderlying("F");
	            	continue;
	            }
	            if ("ContractMultiplier".equals(propname)) {
	            	if (!propele.getTextTrim().isEmpty())
	            		sec.setContractMultiplier(new BigDecimal(propele.getTextTrim()));
	            	continue;
	            }
	            // StockParams, BondParams and FundParams are nested blocks read by child name
	            // rather than iterated, so only the children named here are taken.
	            if ("StockParams".equals(propname)) {
	            	sec.setIndustryClassification(propele.elementTextTrim("IndustryClassification"));
	            	if (!propele.elementTextTrim("PreviousYearProfitPerShare").isEmpty())
		            	sec.setPreviousYearProfitPerShare(new BigDecimal(propele.elementTextTrim("PreviousYearProfitPerShare")));
	            	if (!propele.elementTextTrim("CurrentYearProfitPerShare").isEmpty())
		            	sec.setCurrentYearProfitPerShare(new BigDecimal(propele.elementTextTrim("CurrentYearProfitPerShare")));
	            	continue;
	            }
	            if ("BondParams".equals(propname)) {
	            	if (!propele.elementTextTrim("InterestAccrualDate").isEmpty())
	            		sec.setInterestAccrualDate(Integer.valueOf(propele.elementTextTrim("InterestAccrualDate")));
	            	if (!propele.elementTextTrim("MaturityDate").isEmpty())
	            		sec.setMaturityDate(Integer.valueOf(propele.elementTextTrim("MaturityDate")));
	            	continue;
	            }
	            if ("FundParams".equals(propname)) {
	            	if (!propele.elementTextTrim("NAV").isEmpty())
	            		sec.setNav(new BigDecimal(propele.elementTextTrim("NAV")));
	            	continue;
	            }
			}
			securities.add(sec);
		}
	}

	/**
	 * Index entries are appended after the securities, so an id found in both files appears twice.
	 * Their value is the previous close index, and no status, share or limit fields are set.
	 */
	private void parseIndexInfo(Element root) {
		QuoteSnapshot sec;
		Iterator itr = root.elementIterator("Security");
		while (itr.hasNext()) {
			Element secele = (Element)itr.next();
			sec = new QuoteSnapshot();
			Iterator propeles = secele.elementIterator();
			while (propeles.hasNext()) {
				Element propele = (Element)propeles.next();
				String propname = propele.getName();
				if ("SecurityID".equals(propname)) {
					sec.setName(propele.getTextTrim());
					continue;
				}
				if ("Symbol".equals(propname)) {
					sec.setSymbol(propele.getTextTrim());
					continue;
				}
				if ("EnglishName".equals(propname)) {
					sec.setEnglishName(propele.getTextTrim());
					continue;
				}
	            if ("Currency".equals(propname)) {
	            	if ("HKD".equals(propele.getTextTrim()))
	            		sec.setCurrency("01");
	            	else
	            		sec.setCurrency("00");
	            	continue;
	            }
	            if ("PrevCloseIdx".equals(propname)) {
	            	if (!propele.getTextTrim().isEmpty())
	            		sec.setValue(new BigDecimal(propele.getTextTrim()));
	            	continue;
	            }
			}
			securities.add(sec);
		}
	}

	/**
	 * Stat entries carry only id, symbol and English name and are appended after the index
	 * entries.
	 */
	private void parseStat(Element root) {
		QuoteSnapshot sec;
		Iterator itr = root.elementIterator("Security");
		while (itr.hasNext()) {
			Element secele = (Element)itr.next();
			sec = new QuoteSnapshot();
			Iterator propeles = secele.elementIterator();
			while (propeles.hasNext()) {
				Element propele = (Element)propeles.next();
				String propname = propele.getName();
				if ("SecurityID".equals(propname)) {
					sec.setName(propele.getTextTrim());
					continue;
				}
				if ("Symbol".equals(propname)) {
					sec.setSymbol(propele.getTextTrim());
					continue;
				}
				if ("EnglishName".equals(propname)) {
					sec.setEnglishName(propele.getTextTrim());
					continue;
				}
			}
			securities.add(sec);
		}
	}
	
	private void parseCashAuctionParams(Element root) {
		// One probe is reused for every lookup; only its name is set, and it is never added to the
		// list.
		QuoteSnapshot probe = new QuoteSnapshot();
		Iterator itr = root.elementIterator("Security");
		while (itr.hasNext()) {
			Element secele = (Element)itr.next();
			
			Element e = secele.element("SecurityID");
			// Security elements with no SecurityID, or whose id matches no entry, are skipped
			// without any effect.
			if (e==null) continue;
			probe.setName(e.getTextTrim());
			// The list holds entries from three files appended in turn and is not sorted, so it is
			// walked in order using QuoteSnapshot's comparison and the first entry with the
			// SecurityID is taken, which is the one added from the earliest file.
			int idx = -1;
			// A linear scan runs for every Security element, so time grows with the number of
			// entries times the number of cash auction elements.
			for (int i = 0; i < securities.size(); i++) {
				if (((Comparable)securities.get(i)).compareTo(probe) == 0) {
					idx = i;
					break;
				}
			}
			if (idx<0) continue;
			// Because the first match is taken, an id present in the securities file resolves to
			// that entry, so the limits below use its PrevClosePx value.
			QuoteSnapshot sec = (QuoteSnapshot)securities.get(idx);					
			
			Iterator propeles = secele.elementIterator();
			while (propeles.hasNext()) {
				Element propele = (Element)propeles.next();
				String propname = propele.getName();
				// Each of these values overwrites the field on the found entry; empty text keeps
				// whatever the field already held.
				if ("BuyQtyUpperLimit".equals(propname)) {
					if (!propele.getTextTrim().isEmpty())
						sec.setBuyQtyUpperLimit(new BigDecimal(propele.getTextTrim()));
					continue;
				}
				if ("BuyQtyUnit".equals(propname)) {
					if (!propele.getTextTrim().isEmpty())
						sec.setBuyQtyUnit(new BigDecimal(propele.getTextTrim()));
					continue;
				}
				if ("SellQtyUnit".equals(propname)) {
					if (!propele.getTextTrim().isEmpty())
						sec.setSellQtyUnit(new BigDecimal(propele.getTextTrim()));
					continue;
				}
				if ("PriceTick".equals(propname)) {
					if (!propele.getTextTrim().isEmpty())
						sec.setPriceTick(new BigDecimal(propele.getTextTrim()));
					continue;
				}
				if ("MarketMakerFlag".equals(propname)) {
					if ("Y".equals(propele.getTextTrim()))
						sec.setMarketMakerFlag("T");
					else
						sec.setMarketMakerFlag("F");
					continue;
				}
			}
			
			// Each child of PriceLimitSetting is one setting. Its Type decides which fields it
			// fills, and types other than O and T are ignored.
			Element pricelimsettingele = secele.element("PriceLimitSetting");
			if (pricelimsettingele != null) {
		        Iterator settings = pricelimsettingele.elementIterator();
		        while (settings.hasNext()) {
		        	Element limsetting = (Element)settings.next();
		        	Element typeele = limsetting.element("Type");
		        	// For type O, AuctionLimitType 1 takes AuctionUpDownRate and any other value
		        	// takes AuctionUpDownAbsolute, and either result lands in AuctionUpDown.
		        	if ("O".equals(typeele.getTextTrim())) {
		        		if ("Y".equals(limsetting.element("HasAuctionLimit").getTextTrim())) {
		            		if ("1".equals(limsetting.element("AuctionLimitType").getTextTrim())) { 
		            			sec.setAuctionLimitType(1);
			            		Element auctionuprate = limsetting.element("AuctionUpDownRate");
			            		if (!auctionuprate.getTextTrim().isEmpty())
			            			sec.setAuctionUpDown(new BigDecimal(auctionuprate.getTextTrim()));
		            		} else {
		            			sec.setAuctionLimitType(0);
			            		Element auctionupdown = limsetting.element("AuctionUpDownAbsolute");
			            		if (!auctionupdown.getTextTrim().isEmpty())
			            			sec.setAuctionUpDown(new BigDecimal(auctionupdown.getTextTrim()));
		            		}
		            	}
		        		continue;
		        	}
		        	// Type T makes the same rate-or-absolute choice but stores the result in
		        	// AuctionUpDownRate instead.
		        	if ("T".equals(typeele.getTextTrim())) {
		        		if ("Y".equals(limsetting.element("HasAuctionLimit").getTextTrim())) {
		        			// Both limits start at MAX_PRICE. The price limit block below runs
		        			// after this and overwrites them when HasPriceLimit is Y.
		        			sec.setUpperLimit(MAX_PRICE);
		        			sec.setLowerLimit(sec.getUpperLimit());
		            		if ("1".equals(limsetting.element("AuctionLimitType").getTextTrim())) { 
		            			sec.setAuctionLimitType(1);
		            			Element auctionuprate = limsetting.element("AuctionUpDownRate");
			            		if (!auctionuprate.getTextTrim().isEmpty())
			            			sec.setAuctionUpDownRate(new BigDecimal(auctionuprate.getTextTrim()));
		            		} else {
		            			sec.setAuctionLimitType(0);
			            		Element auctionupdown = limsetting.element("AuctionUpDownAbsolute");
			            		if (!auctionupdown.getTextTrim().isEmpty())
			            			sec.setAuctionUpDownRate(new BigDecimal(auctionupdown.getTextTrim()));
		            		}
		            	}
		        		if ("Y".equals(limsetting.element("HasPriceLimit").getTextTrim())) {
		        			// LimitType 1 scales the entry's value by the rate and rounds half up
		        			// to 2 decimals: a value of 10.00 with an up rate of 0.1 gives 11.00,
		        			// and a down rate of 0.1 gives 9.00. Otherwise the absolute amounts
		        			// are added and subtracted without rounding, e.g. 10.00 plus 1.5 gives
		        			// 11.50.
		        			if ("1".equals(limsetting.element("LimitType").getTextTrim())) {
		        				sec.setUpperLimit(sec.getValue().multiply(BigDecimal.ONE.add(new BigDecimal(limsetting.elementTextTrim("LimitUpRate")))).setScale(2, RoundingMode.HALF_UP));
		        				sec.setLowerLimit(sec.getValue().multiply(BigDecimal.ONE.subtract(new BigDecimal(limsetting.elementTextTrim("LimitDownRate")))).setScale(2, RoundingMode.HALF_UP));
		        			} else {
		        				sec.setUpperLimit(sec.getValue().add(new BigDecimal(limsetting.elementTextTrim("LimitUpAbsolute"))));
		        				sec.setLowerLimit(sec.getValue().subtract(new BigDecimal(limsetting.elementTextTrim("LimitDownAbsolute"))));
		        			}
		        		}
		        	}
		        }
			}			
		}
	}
}
