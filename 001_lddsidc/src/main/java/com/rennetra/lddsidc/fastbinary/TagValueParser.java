package com.rennetra.lddsidc.fastbinary;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

public class TagValueParser {
	protected StringBuffer tagBuffer=new StringBuffer(32);
	protected StringBuffer valueBuffer=new StringBuffer(256);
	protected LinkedHashMap fields=new LinkedHashMap();
	protected Vector repeatingGroups=new Vector();
	protected long messagesParsed=0;
	protected long bytesParsed=0;
	protected long fieldsParsed=0;
	protected long groupsParsed=0;
	public String parseMsgType(byte []b){
		fields.clear();
		int state=0;
		int tag=0;
		int pos=0;
		tagBuffer.setLength(0);
		valueBuffer.setLength(0);
		for(int i=pos;i<b.length;i++){
			char c=(char)b[i];
			
			if(state==0){
				if(c=='='){
					state=1;//start parse value;
					tag=Integer.parseInt(tagBuffer.toString());
					tagBuffer.setLength(0);
					if(tag==49){
						break;
					}
				}else{
					tagBuffer.append(c);
				}
			}else{
				if(c == '\u0001') {
					fields.put(tag, valueBuffer.toString());
					valueBuffer.setLength(0);
					state=0;
				}else {
					valueBuffer.append(c);
				}
			}
		}
		return (String)fields.get(35);
	}
	public HashMap parseFields(ByteBuffer b){
		fields.clear();
		int state=0;
		int tag=0;
		int pos=0;
		tagBuffer.setLength(0);
		valueBuffer.setLength(0);
		b.position(0);
		for(int i=pos;i<b.limit();i++){
			char c=(char)b.get();
			
			if(state==0){
				if(c=='='){
					state=1;//start parse value;
					tag=Integer.parseInt(tagBuffer.toString());
					tagBuffer.setLength(0);
					// 考虑到FAST二进制行情之中的96字段和SOH字段产生了冲突，因此要把body_l放在value当中
                    if(tag==96){
                    	valueBuffer.setLength(0);
            			valueBuffer.append(i+1);
            			if(fields.containsKey(95)){
            				i+=Integer.parseInt((String) fields.get(95));
            				b.position(i+1);
            			}
            		} 
				}else{
					tagBuffer.append(c);
				}
			}else{//value:
				if(c == '\u0001') {
					fields.put(tag, valueBuffer.toString());
					valueBuffer.setLength(0);
					state=0;
				}else {
					valueBuffer.append(c);
				}
			}
		}
	
		return fields;
	}
	
	 public HashMap parseFieldsToChecksum(ByteBuffer b){
		 	fields.clear();
			int state=0;
			int tag=0;
			int pos=0;
			tagBuffer.setLength(0);
			valueBuffer.setLength(0);
			for(int i=pos;i<b.limit();i++){
				char c=(char)b.get();
				if(state==0){
					if(c=='='){
						state=1;//start parse value;
						tag=Integer.parseInt(tagBuffer.toString());
						tagBuffer.setLength(0);
						// 考虑到FAST二进制行情之中的96字段和SOH字段产生了冲突，因此要把body_l放在value当中
                        if(tag==96){
                        	valueBuffer.setLength(0);
                			valueBuffer.append(i+1);
                			if(fields.containsKey(95)){
                				i+=Integer.parseInt((String) fields.get(95));
                				b.position(i+1);
                			}
                		} 
					}else{
						tagBuffer.append(c);
					}
				}else{//value:
					if(c == '\u0001') {
						fields.put(tag, valueBuffer.toString());
						valueBuffer.setLength(0);
						state=0;
						// 如果对应的tag为checksum则停止解析
						if(tag==10){
							break;
						}
					}else {
						valueBuffer.append(c);
					}
				}
			}
			
			return fields;
	}
}
