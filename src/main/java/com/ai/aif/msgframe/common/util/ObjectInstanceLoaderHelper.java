/*
 * Caches one instance per class name, created by reflection through the public no-argument
 * constructor.
 */
package com.ai.aif.msgframe.common.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 按类名反射创建实例并缓存，每个类名只有一个实例
 */
public final class ObjectInstanceLoaderHelper
{
	private static final ConcurrentMap<String, Object> INSTANCES = new ConcurrentHashMap<String, Object>();

	private ObjectInstanceLoaderHelper()
	{
	}

	public static Object getCacheObjectByClassName(String className)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		Object instance = INSTANCES.get(className);
		if (instance == null)
		{
			// Two threads may each build an instance, but putIfAbsent keeps the first, and both
			// then read that same cached one.
			INSTANCES.putIfAbsent(className, Class.forName(className).newInstance());
			instance = INSTANCES.get(className);
		}
		return instance;
	}
}
