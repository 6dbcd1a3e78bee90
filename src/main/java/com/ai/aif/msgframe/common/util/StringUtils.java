/*
 * Null-safe emptiness checks: isEmpty counts only null or "" as empty, while isBlank also counts
 * whitespace-only text such as "  ".
 */
package com.ai.aif.msgframe.common.util;

/**
 * 字符串判断工具
 */
public final class StringUtils
{
	private StringUtils()
	{
	}

	public static boolean isEmpty(String str)
	{
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str)
	{
		return !isEmpty(str);
	}

	public static boolean isBlank(String str)
	{
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str)
	{
		return !isBlank(str);
	}
}
