/*
 * Contract for objects that set themselves up from a JSON entry and report success.
 */
package com.rennetra.lddsidc.boot;

import org.json.JSONObject;

public interface JsonConfigurable {

	/**
	 * 读取配置。配置成功后返回true,否则返回false。
	 */
	public boolean configure(JSONObject conf);

}
