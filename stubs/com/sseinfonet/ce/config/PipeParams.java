/*
 * Stand-in for the vendor class com.sseinfonet.ce.config.PipeParams (the vendor's market-data
 * library, not available here). Only what RealTimeClientThread and the VSSMktdtHandler stand-in
 * use: a named set of string parameters.
 */
package com.sseinfonet.ce.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class PipeParams {
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public PipeParams() {
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}
}
