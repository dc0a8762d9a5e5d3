/*
 * Creates objects by reflection through the no-argument constructor, by class name or by Class. A
 * null name yields null, and any lookup or construction failure is logged through LogQ and also
 * yields null.
 */
package com.rennetra.lddsidc.utils;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;

public class Instances {
	
	public static Object newInstanceByName(String className){
		if(className==null) return null;
		Class<?> clzz=null;
		try {
			clzz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			LogQ.error(new LoggedException(className+" Class Not Found",e));
			return null;
		}
		
		return newInstance(clzz);
	}
	
	public static Object newInstance(Class<?> clzz){
		Object result = null;
		try {
			result = clzz.newInstance();
		} catch (Exception e) {
			LogQ.error(new LoggedException(clzz.getName()+" Can Not Instance",e));
			return null;
		}
		return result;
	}
	

}
