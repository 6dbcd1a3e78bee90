/*
 * Send mode names as stored in MsgFMessage.sendMode; ONEWAY maps to "oneway".
 */
package com.ai.aif.msgframe.common.message;

/**
 * 消息发送方式
 */
public enum SendMode
{
	ONEWAY("oneway");

	private final String value;

	SendMode(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
