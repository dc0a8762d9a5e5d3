/*
 * Single conversation that always records with PubStats and carries a category mask read from its
 * params. It passes the mask to the recorder so that its statistics follow the configured
 * categories.
 */
package com.rennetra.lddsidc.conversation;

import com.rennetra.lddsidc.stats.PubStats;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.utils.BitMask;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class ParamConversation extends Conversation {

	/**
	 * Zero until configured or set; each change is mirrored into the recorder.
	 */
	private long categoryMask;

	public ParamConversation(Selector selector, MessagePool endpoint, ConversationListener listener,
			SocketChannel channel) {
		super(selector, endpoint, listener, channel);
		categoryMask = 0;
		recorder = new PubStats();
	}

	@Override
	public boolean configure(JSONObject conf) {
		if (conf.has("conversation")) {
			// A comma-separated categoryList takes precedence over a single category; with
			// neither, or with category 0, the mask keeps its current value. Params are read from
			// the top level here, not from the master array.
			if (conf.has("params")) {
				JSONObject paramConf = conf.getJSONObject("params");
				int category = paramConf.optInt("category", 0);
				if (paramConf.has("categoryList")) {
					categoryMask = BitMask.parseBitmask(paramConf.getString("categoryList"), ",");
				} else if (category != 0) {
					categoryMask = BitMask.bitOf(category);
				}
				((PubStats) recorder).setChangeCategory(categoryMask);
			}
			return super.configure(conf);
		}
		return false;
	}

	public long getCategoryMask() {
		return categoryMask;
	}

	public void setCategoryMask(long mask) {
		categoryMask = mask;
		((PubStats) recorder).setChangeCategory(mask);
	}

	public void setVersion(String protocolType) {
		((PubStats) recorder).setVersion(protocolType);
	}

}
