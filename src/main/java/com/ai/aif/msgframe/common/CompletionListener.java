/*
 * Callback pair for one send: onCompletion on success, onException with the failure cause.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 消息发送结果回调
 */
public interface CompletionListener
{
	void onCompletion(MsgFMessage message);

	void onException(MsgFMessage message, Exception exception);
}
