/*
 * Converts between lists of 1-based bit numbers and a 64-bit long mask, and tests or combines
 * masks. Bit number n maps to the value 1 << (n - 1), so numbers 1 to 64 cover the whole long.
 * parseBitmask splits text and passes the numbers to toBitmask, and bitmaskToString turns a mask
 * back into joined numbers.
 */
package com.rennetra.lddsidc.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BitMask {
    /**
     * splitter is a regular expression for String.split, and a part that is not an integer throws
     * NumberFormatException from Integer.parseInt.
     */
    public static long parseBitmask(String bitMaskStr, String splitter) {
    	final String[] splittedNrs = bitMaskStr.split(splitter);
    	final List<Integer> nrs = new ArrayList<>(splittedNrs.length);
    	for(int nr = 0; nr < splittedNrs.length ; nr++) {
    		nrs.add(Integer.parseInt(splittedNrs[nr]));
    	}
    	return toBitmask(nrs);
    }
    
    /**
     * Zero and numbers above 64 are skipped, but any negative number stops the loop and returns
     * -1, which is every bit set. Example: [1, 3, 70] gives 1 | 4 = 5.
     */
    public static long toBitmask(Collection<Integer> bitNrs) {
    	long mask = 0L;
    	for(int nr : bitNrs) {
    		if (nr < 0) return -1;
    		
    		if (nr <= 0 || nr > 64) continue;
    		
        	mask |= ((long)1) << (nr - 1); 
    	}
    	return mask;
    }
    
    public static long bitOf(int pos) {
		// Returns -1 for positions outside 1 to 63.
		if (pos <= 0 || pos >= 64) return -1;
		
		return ((long)1) << (pos - 1);
    }
    
    public static boolean hasBit(long mask, int pos) {
		if (pos <= 0 || pos > 64) return false;

		long bitmask = ((long)1) << (pos - 1);
		// Comparing against the single shifted bit makes the result true only when that one bit is
		// set; for pos 64 that bit is the sign bit.
		return (mask & bitmask) == bitmask;
    }
    
    public static boolean intersects(long m1, long m2) {
    	return (m1 & m2) != 0;
    }
    
    public static boolean containsAll(long orig, long partial) {
    	// True when every bit set in partial is also set in orig, so a partial of zero always
    	// gives true.
    	return (orig & partial) == partial;
    }
    
    public static long union(long m1, long m2) {
    	return m1 | m2;
    }
    
    public static String bitmaskToString(long mask, String splitter) {
    	final StringBuffer sb = new StringBuffer();
    	long pos = 1;
    	// pos walks 1, 2, 4 and so on for 64 steps, ending on the sign bit. Example: mask 5 with
    	// splitter "," gives "1,3".
    	for(int nr = 0 ; nr < 64 ; nr++, pos <<= 1) {
    		if ((mask & pos) == pos) { // bit nr + 1 is set
        		if (sb.length() != 0) {
        			sb.append(splitter);
        		}
        		sb.append(nr + 1);
    		}
    	}
    	return sb.toString();
    }
}
