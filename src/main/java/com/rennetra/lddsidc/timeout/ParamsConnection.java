/*
 * Single-session connection configured from its own params block, with categories read once from
 * config or set later. Each change is also passed to the PubInfo monitor created in the
 * constructor.
 */
package com.rennetra.lddsidc.timeout;

import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.metrics.PubInfo;
import com.rennetra.lddsidc.sequence.MessagePool;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

/**
 * 基于参数的连接。
 * 不需要定时驱动。
 */
public class ParamsConnection extends BaseConnection{
	
	private CategorySet categories = null;

	public ParamsConnection(Selector selector, MessagePool ioContext,
			ConversationListener listener, SocketChannel channel) {
		super(selector, ioContext, listener,channel);
		monitor=new PubInfo();
	}
	
	/**
	 * 从配置文件中读取categories
	 */
	@Override
	public boolean configure(JSONObject conf){

		if(conf.has("conversation")){
			if(conf.has("params")){
				JSONObject params = conf.getJSONObject("params");
				// categoryList wins over category; with category 0 or absent and no list,
				// categories stays null, while a negative id gives the full set.
				int categoryId = params.optInt("category", 0);
				if(params.has("categoryList")){
					String categoryList = params.getString("categoryList");
					categories = new CategorySet(categoryList, ",");
				}
				else if (categoryId != 0) {
					categories = new CategorySet(categoryId);
				}
				((PubInfo)monitor).setCategory(categories);
			}
			// The session is built even when the entry has no params block.
			return super.configure(conf);
		}
		else{
			return false;
		}
	}
	
	public CategorySet getCategories(){
		return this.categories;
	}
	
	/**
	 * The monitor is updated together with the field so both hold the same set.
	 */
	public void setCategories(CategorySet categories){
		this.categories=categories;
		((PubInfo)monitor).setCategory(categories);
	}
	
	/**
	 * Only the monitor's version is set.
	 */
	public void setVersion(String version){
		((PubInfo)monitor).setVersion(version);
	}
}
