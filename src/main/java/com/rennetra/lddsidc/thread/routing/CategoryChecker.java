/*
 * Validates the categories of a sub, pub or listener config array and fills in the one entry that
 * takes every category. Non-full categories are merged into the category field. After the scan,
 * the single full entry is rewritten in place with the inverse of that merge. getErrorMessage
 * explains any false result.
 */
package com.rennetra.lddsidc.thread.routing;

import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.CategoryMasks;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryChecker {
	private String errorMessage;
	/**
	 * Starts null and grows with every non-full category checked by this instance.
	 */
	private CategorySet category = null;
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public boolean checkCategories(JSONArray array,String strType){
		int nNegOne=0;
		JSONObject objNeg=null;
		
		for(int i=0;i<array.length();i++){
			try{
				JSONObject obj=array.getJSONObject(i);
				CategorySet slave = null;
				
				CategorySet master = null;
				
				if("sub".equals(strType)||
						"pub".equals(strType)){
					if(obj.has("master"))
						master = categoryOf(obj, "master");
					
					Iterator keys = obj.keys();
					while(keys.hasNext()){
						String key = (String)keys.next();
						if(!key.startsWith("slave"))continue;
			
						 slave = categoryOf(obj, key);
						 if(master!=null){
							
							 // For sub and pub, each slave key must carry exactly the master's
							 // category; slaves are not compared when the entry has no master.
							 if(!master.equals(slave)){
								 errorMessage = "master and slave categories are not the same.";
								 return false;
							 }
						 }
						
					}
					
				}else if("listener".equals(strType)){
					master = parseCategory(obj);
				}
				
				if("listener".equals(strType)||"pub".equals(strType)){
					// Listener and pub entries with no conversation, or an LDDS one in any case,
					// are skipped. The others count as full, through CategorySet(-1), when they
					// have no category.
					if(!obj.has("conversation")||obj.getString("conversation").equalsIgnoreCase("LDDS")){
						continue;
					}
					
					if(null==master)
						master = new CategorySet(-1);
				}
				
				if(null==master||master.isEmpty())
					continue;
				
				// Example: pub entries with categories 1, 2 and -1 leave category as the union of
				// 1 and 2, and the -1 entry becomes objNeg. A second full entry fails at the check
				// below.
				if(master.isFull()){
					nNegOne++;
					objNeg = obj;
				}else{
					category = CategoryMasks.union(category, master);
				}
				
				if(nNegOne>1){
					errorMessage = strType +" category '-1' repeat 2 times.";
					return false;
				}
			}catch(Exception e){
				errorMessage = e.getMessage();
				return false;
			}
		
		}
		
		// A listener without params gets an empty one, but only when other categories exist, so
		// that writeCategoryList has a target.
		if(objNeg!=null){
			if("listener".equals(strType)){
				if(!objNeg.has("params")){
					if(null!=category&&!category.isEmpty()){
						objNeg.put("params", new JSONObject());
					}
						
				}
			}
			String str = CategoryMasks.invert(category).toString();
			applyCategoryList(objNeg, str);
		}
		
		LogQ.debug(strType+":"+array);

		return true;
	}

	// 将categorySet复制到 obj中的		
	// ["params"]["categoryList"] 中,如果有category将它删除
	private void applyCategoryList(JSONObject obj,String categoryListStrValue){
		Iterator keys = obj.keys();
		while(keys.hasNext()){
			String key = (String)keys.next();
			if("master".equals(key)||key.startsWith("slave")){
				// Only the first element of a master or slave array is written, and it must
				// already hold params, since getJSONObject throws otherwise. That throw is outside
				// checkCategories' catch.
				writeCategoryList(obj.getJSONArray(key).getJSONObject(0),categoryListStrValue);
			}else if("params".equals(key))
				writeCategoryList(obj,categoryListStrValue);
		}
	}
	
	private CategorySet categoryOf(JSONObject obj,String key){
		return parseCategory(obj.getJSONArray(key).getJSONObject(0));
	}

	//从JSONObject中解析出CategorySet，没有配置则返回null
	private CategorySet parseCategory(JSONObject obj) {
		
		CategorySet categorySet = null;
		// categoryList wins over category when both are present.
		if(obj.has("params")){
			JSONObject o =  obj.getJSONObject("params");
			if(o.has("categoryList"))
				categorySet = new CategorySet(o.getString("categoryList"),",");
			else if(o.has("category")) {
				int nCategory = o.getInt("category");
				categorySet = new CategorySet(nCategory);
			}
		}
	
		return categorySet;
	}

	//将值写入obj 的params中
	//如果有"category",删除换成"categoryList"
	private   String writeCategoryList(JSONObject obj
			,String categoryListStrValue){
		 
		JSONObject params = obj.getJSONObject("params");
		
		params.remove("category");
		params.put("categoryList", categoryListStrValue);
		
		return categoryListStrValue;
		
	}
	
	
}
