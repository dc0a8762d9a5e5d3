/*
 * Publisher-side statistics under the fixed name "pub": the detail JSON gains the user name,
 * change category and a dotted version, and the category list stays empty unless debug logging is
 * on.
 */
package com.rennetra.lddsidc.stats;

import com.rennetra.lddsidc.logger.LogQ;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubStats extends CategoryStats {
	private long changeCategory = 0;
	private String versionText = null;
	
	public PubStats() {
		super("pub");
	}
	
	public void setChangeCategory(final long category){
		this.changeCategory = category;
	}
	/**
	 * "3031" becomes "303.1"; a three-character string is kept as is, and a shorter one throws
	 * StringIndexOutOfBoundsException from substring.
	 */
	public void setVersion(final String version){
		if (version != null){
			if (version.length() == 3){
				this.versionText = version;
			}else{
				this.versionText = version.substring(0, 3) +"."+version.substring(3);
			}
		}
	}
	@Override
	public void fillDetail(final JSONObject json){
		if (this.category != null){
			json.put("userName", this.category);
		}
		// Zero stands for unset, so no category key is written then.
		if (this.changeCategory != 0){
			json.put("category", this.changeCategory);
		}
		if (this.versionText != null){
			json.put("version", this.versionText);
		}
	}

	@Override
	public boolean fillCategories(final JSONObject json){
		// Returns true whichever branch runs.
		if (LogQ.isDebugEnabled()){
			super.fillCategories(json);
		}else{
			json.put("categoryList", new JSONArray());
		}
		return true;
	}
}
