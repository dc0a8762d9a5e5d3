/*
 * Describes a publisher for the stats report, naming its section "pub" through the base class. It
 * adds the user name, category words and a normalized version string to an item when each is set.
 */
package com.rennetra.lddsidc.metrics;

import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.DotFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubInfo extends BaseInfo {
    private CategorySet category = null;
    private String version = null;

    public PubInfo() {
        super("pub");
    }

    public void setCategory(CategorySet category) {
        this.category = category;
    }

    public void setVersion(String version) {
        // A null version is ignored, so any earlier value is kept.
        if (version != null) this.version = DotFormat.formatDotted(version);
    }

    @Override
    public void fillInfo(JSONObject item) {
        if (token != null) item.put("userName", token);
        if (category != null) item.put("category", category.getWords());
        if (version != null) item.put("version", version);
    }

    @Override
    public boolean fillExtra(JSONObject item) {
        // The base class's extra detail is included only when debug logging is on. Otherwise an
        // empty categoryList array is written instead.
        if (LogQ.isDebugEnabled()) {
            super.fillExtra(item);
        } else { // send an empty categoryList
            JSONArray array = new JSONArray();
            item.put("categoryList", array);
        }
        return true;
    }
}
