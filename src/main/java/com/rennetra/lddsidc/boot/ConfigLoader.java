/*
 * Reads a JSON config file, drops whole-line "//" comments and parses the remaining text into a
 * JSONObject.
 */
package com.rennetra.lddsidc.boot;

import com.rennetra.lddsidc.utils.ByteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class ConfigLoader {

	public ConfigLoader() {
	}
	
	/**
	 * 读取JSON配置文件，忽略以"//"开头的行。
	 */
	@SneakyThrows
	public static JSONObject load(String path){
		FileInputStream in;
		in = new FileInputStream(new File(path));
		BufferedReader inr = new BufferedReader(new InputStreamReader(in, ByteUtils.UTF8));
		StringBuilder sb = new StringBuilder();
		String line;
		while((line = inr.readLine())!= null){
			// Lines are trimmed and joined with no separator, so a "//" after other text on the
			// same line is kept and reaches the parser.
			if(line.trim().startsWith("//") == false)
				sb.append(line.trim());
		}
		in.close();
		return new JSONObject(sb.toString());
	}
}
