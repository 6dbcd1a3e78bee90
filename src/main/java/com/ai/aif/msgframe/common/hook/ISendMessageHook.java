/*
 * Callbacks that run before and after a send; each is given a SendMsgContext.
 */
package com.ai.aif.msgframe.common.hook;

/**
 * 消息发送前后的hook，实现类由配置prodInjection指定
 */
public interface ISendMessageHook
{
	void sendMessageBefore(SendMsgContext context);

	void sendMessageAfter(SendMsgContext context);
}
