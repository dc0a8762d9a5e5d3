/*
 * Creates objects from a class name or a Class through the no-argument constructor, logging any
 * failure through LogQ and returning null instead of throwing.
 */
package com.rennetra.lddsidc.utils;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;

public class ReflectUtils {
	@SuppressWarnings({ "rawtypes"})
	public static Object newInstanceByName(String name) {
		// A null name returns null without logging anything.
		if (name == null)
			return null;

		Class clazz = null;
		try {
			clazz = Class.forName(name);
		} catch (ClassNotFoundException e) {
			LogQ.e(new LoggedException(name + " Class Not Found", e));
			return null;
		}

		return create(clazz);
	}	

	@SuppressWarnings("rawtypes")
	public static Object create(Class clazz) {
		Object ret = null;
		try {
			ret = clazz.newInstance();
		} catch (Exception e) {
			LogQ.e(new LoggedException(clazz.getName() + " Can Not Instance", e));
			return null;
		}
		return ret;
	}

}
