/*
 * Single-session connection whose categories come from the first "master" entry's params, and
 * which also feeds every tick to a TimeWindowChecker. The checker is given this object as its
 * TimeoutListener, so its callbacks either open the session or make the same stop call that
 * close() uses. configure must run before onTick, because the checker is created there.
 */
package com.rennetra.lddsidc.timeout;

import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.metrics.PubInfo;
import com.rennetra.lddsidc.sequence.MessagePool;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

/**
 * 基于分组的连接。
 * 和ParamsConnection相似。
 * 需要定时驱动。
 */
public class CategoryConnection extends BaseConnection implements TimeoutListener{
	
	private CategorySet categories = null;
	private TimeWindowChecker driver = null;

	/**
	 * channel 参数不使用，父类以 null 通道创建会话。
	 */
	public CategoryConnection(Selector selector, MessagePool ioContext,
			ConversationListener listener, SocketChannel channel) {
		super(selector, ioContext, listener,null);
		monitor=new PubInfo();
	}
	
	/**
	 * 从配置文件中读取categories
	 */
	@Override
	public boolean configure(JSONObject conf){
		driver = new TimeWindowChecker(this);
		if(!driver.configure(conf))
			return false;
		if(conf.has("conversation")){

			// Unlike ParamsConnection, params come from master[0], and with neither a list nor a
			// category the default 0 gives the full set instead of null.
			JSONObject params = conf.getJSONArray("master").getJSONObject(0).getJSONObject("params");
			int categoryId = params.optInt("category", 0);
			if(params.has("categoryList")){
				String categoryList = params.getString("categoryList");
				categories = new CategorySet(categoryList, ",");
			}
			else{
				categories = new CategorySet(categoryId);
			}
			return super.configure(conf);
		}
		else{
			return false;
		}
	}
	
	public CategorySet getCategories(){
		return this.categories;
	}

	@Override
	public void onTick(long time) {
		// The checker sees each tick before the session does.
		driver.onTick(time);
		super.onTick(time);
	}

	@Override
	public void onAlive() {
		conversation.open();
	}

	@Override
	public void onTimedOut() {
		conversation.stop();
	}

}
