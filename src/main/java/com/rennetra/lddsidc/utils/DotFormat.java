/*
 * Inserts dots into a code. A code that already holds a dot gets another after its third
 * character, so "1234.5" becomes "123.4.5". A dot-free code like "12345" also becomes "123.4.5".
 * Codes under three characters pass through unchanged.
 */
package com.rennetra.lddsidc.utils;

public class DotFormat {
	/**
	 * 对于中国国债，wind给的代码没有小数点，而数据库要求的格式为.xxx.xx
	 * @param symbol wind  code
	 * @return
	 */
	public static String formatDotted(String symbol){
		String f;
		if(symbol.indexOf(".")>-1) {
			if(symbol.length()>3) {
				f  = symbol.substring(0,3)+"."+symbol.substring(3);
			}else {
				f = symbol;
			}
		} else {
			String code = symbol.trim();
			int len = code.length();
			if(len >= 3) {
				f = code.substring(0,len-2)+"."+code.substring(len-2,len-1)+"."+code.substring(len-1,len);
			} else {
				f = symbol;
			}
		}
		return f;
	}
}
