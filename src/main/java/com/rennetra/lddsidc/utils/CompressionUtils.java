/*
 * Compresses a byte range with zlib's Deflater and inflates zlib data with Inflater, each looping
 * over a 4096-byte buffer into a growing output stream. compress always returns an array;
 * decompress and process return null on malformed or incomplete input.
 */
package com.rennetra.lddsidc.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 包体压缩/解压(zlib, java.util.zip)
 * compress 不返回null; decompress/process 数据有误时返回null
 */
public class CompressionUtils {

	public static byte[] compress(byte[] data, int off, int len){
		Deflater deflater = new Deflater();
		try{
			deflater.setInput(data, off, len);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(len/2+64);
			byte[] buf = new byte[4096];
			while(!deflater.finished()){
				int n = deflater.deflate(buf);
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}finally{
			// Native zlib memory is freed here, even when deflate throws.
			deflater.end();
		}
	}

	public static byte[] decompress(byte[] data){
		Inflater inflater = new Inflater();
		try{
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length*4+64);
			byte[] buf = new byte[4096];
			while(!inflater.finished()){
				int n = inflater.inflate(buf);
				// An empty inflate that still wants input or a dictionary can never progress, so
				// this returns null instead of looping forever.
				if(n==0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())){
					return null;//数据不完整
				}
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}catch(DataFormatException e){
			return null;
		}finally{
			inflater.end();
		}
	}

	public static byte[] process(byte[] data){
		return decompress(data);
	}
}
