/*
 * Builds and combines category bitmasks in which category id n maps to bit n-1. A mask is either a
 * single 64-bit long or a CategorySet of long words sized by the static wordCount. fromIds and
 * bitFor produce long masks, and includes and formatBits test and print them. union and invert
 * combine word arrays.
 */
package com.rennetra.lddsidc.utils;

import java.util.Collection;

import com.rennetra.lddsidc.bitset.CategorySet;

public class CategoryMasks {
	public static int wordCount = 4;
	
	
	public static CategorySet allSet(){
		long[] words = new long[wordCount];
		for(int i=0;i<words.length;i++){
			words[i]=-1;
		}
		return new CategorySet(words);
	}

	/**
	 * category为1 bit起，64
	 * @param categoryIds
	 * @return
	 */
	public static long fromIds(Collection<Integer> categoryIds){
		long mask = 0;
		for(int catid:categoryIds){
			// A negative id short-circuits to -1, with all 64 bits set; ids 0 and above 64 are
			// ignored, so {1, 3, 70} gives binary 101, or 5.
			if(catid<0){
				return -1;
			}else if(catid==0 || catid >64){
				// invalid cat id
			}else{
				mask |= 1L<<(catid-1);
			}
		}
		return mask;
	}
	/**
	 * category 从1 开始，bit从0 开始
	 * @param catid 1-64
	 * @return
	 */
	public static long bitFor(int catid){
		if(catid > 0 && catid<65){
			// Category 64 sets the sign bit, giving Long.MIN_VALUE; out-of-range ids get -1, the
			// all-ones mask.
			return 1L<<(catid-1);
		}else{
			return -1;
		}
	}

	
	/**
	 * fullMask是否包含l
	 * @param fullMask
	 * @param l 需要测试的单个值
	 * @return
	 */
	public static boolean includes(long fullMask,long l){
		return (fullMask&l)==l;
	}
	
	public static String formatBits(long fullMask,String sep){
		StringBuffer sb = new StringBuffer();
		long c=1;
		for(int i=0;i<64;i++,c<<=1){
			if((fullMask&c)==c){
				if(sb.length()!=0){
					sb.append(sep);
				}
				// Ids are printed 1-based, so mask 5 with separator "," gives "1,3".
				sb.append(i+1);
			}
		}
		return sb.toString();
	}
	
	public static CategorySet union(CategorySet catlist1,CategorySet catlist2){
		if(catlist1==null && catlist2==null){
			return null;
		}else if(catlist1==null){
			// When one side is null, the other set itself is returned, not a copy.
			return catlist2;
		}else if(catlist2==null){
			return catlist1;
		}
		long[] words1 = catlist1.getWords();
		long[] words2 = catlist2.getWords();
		int minlen = Math.min(words1.length, words2.length);
		int maxlen = Math.max(words1.length, words2.length);
		long[] result = new long[maxlen];
		for(int i=0;i<result.length;i++){
			if(i<minlen){
				result[i] = words1[i] | words2[i];
			}else if(words1.length>minlen){
				result[i] = words1[i];
			}else if(words2.length>minlen){
				result[i] = words2[i];
			}
		}
		return new CategorySet(result);
	}

	/**
	 * @param categorySet
	 * @return a set built from -1 for null or empty input
	 * @throws IllegalArgumentException when the set has more than wordCount words
	 */
	public static CategorySet invert(CategorySet categorySet){
		if(categorySet==null || categorySet.isEmpty()){
			return new CategorySet(-1);
		}
		long[] words = categorySet.getWords();
		if(words.length>wordCount){
			throw new IllegalArgumentException("categoryList Length error:"+words.length+",allow len:"+wordCount);
		}else{
			// Starts from all-ones words of length wordCount, so words beyond the input's length
			// stay fully set after the inverted words are written in.
			CategorySet negated = allSet();
			long[] result = negated.getWords();
			for(int i=0;i<words.length;i++){
				result[i] = ~words[i];
			}
			return negated;
		}
	}

}
