/*
 * Opens a classpath resource through this class's loader and throws FileNotFoundException instead
 * of returning null; the caller must close the stream.
 */
package com.ai.aif.msgframe.common.util;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * classpath资源读取工具
 */
public final class ResourceUtil
{
	private ResourceUtil()
	{
	}

	public static InputStream parseToInputstream(String path) throws FileNotFoundException
	{
		InputStream is = ResourceUtil.class.getClassLoader().getResourceAsStream(path);
		if (is == null)
		{
			throw new FileNotFoundException("classpath中找不到资源:" + path);
		}
		return is;
	}
}
