/*
 * Reads a JSON config file that may contain whole-line // comments and returns the parsed
 * JSONObject; any I/O or parse error escapes unchecked.
 */
package com.rennetra.lddsidc.boot;

import com.rennetra.lddsidc.utils.ByteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ConfigLoader {
	public static JSONObject loadConfig(String configFile){
		try {
			FileInputStream fis = new FileInputStream(new File(configFile));
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, ByteUtils.UTF8));
			StringBuilder sb = new StringBuilder();
			String line;
			
			while ((line=reader.readLine())!=null) {
				if (line.trim().startsWith("//"))
					continue; //skip comment line
				// Lines are trimmed and joined with no separator, so a string value broken across
				// lines loses the break, and a // after JSON on the same line is kept.
				sb.append(line.trim());
			}
			fis.close();

			return new JSONObject(sb.toString());
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast to T unchecked at run time, so a checked exception escapes
		// without a throws clause; the RuntimeException return type only lets callers write throw
		// rethrow(e).
		throw (T) thrown;
	}
}
