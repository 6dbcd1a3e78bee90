/*
 * Checked client exception. code stays null unless the (code, message) constructor is used.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * 消息框架客户端异常，code为错误编码(如FLOW_CONTROL)
 */
public class MsgFrameClientException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String code;

	public MsgFrameClientException(String message)
	{
		super(message);
	}

	public MsgFrameClientException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * If the second argument is a literal null, the compiler cannot choose between this
	 * constructor and the (String, Throwable) one.
	 */
	public MsgFrameClientException(String code, String message)
	{
		super(message);
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
