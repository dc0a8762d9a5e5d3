/*
 * Holds the numeric category codes that MarketDataHandler uses to route frames, plus a byte
 * checksum helper.
 */
package com.rennetra.lddsidc.fastbinary;

import java.nio.ByteBuffer;

public class MessageCategory {
   static String MD001 = "MD001";
   static String MD002 = "MD002";
   static String MD003 = "MD003";
   static String MD004 = "MD004";
   static String MD301 = "MD301";
   static String MD101 = "MD101";
   static String MD102 = "MD102";
   public static int level1TypeOne = 11;//1消息类别
   public static int level1TypeTwo = 30; //1消息类别
   public static int level1TypeThree = 17; //1消息类别
   public static int level2TypeOne = 6; //2消息类别
   public static int level2TypeTwo = 7; //2消息类别
   public static int level2TypeThree = 56; //2消息类别
   public static int level2TypeFour = 57; //2消息类别
   public static int level2TypeFive = 58; //2消息类别
   
   
   /**
    * Sums the bytes at absolute indices body_l through body_l+body_j-1 as unsigned values without
    * moving b's position, then returns the sum mod 256; bytes 0xFF and 0x02 give 257, so the
    * result is 1.
    */
   public static int generateCheckSum(ByteBuffer b,int body_l,int body_j){
		int check_sum = 0;
		for(int i = body_l;i<body_l+body_j;i++){
			check_sum+=0xFF &b.get(i);
		}
		check_sum = check_sum % 256;
		return check_sum;
	}
}
