/*
 * Receives a message whose commit failed, together with its center, its subject and the cause.
 */
package com.ai.aif.msgframe.common.ex.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 事务提交失败消息的处理接口，实现类由配置producerExceptionClass指定
 */
public interface IExceptionPersitence
{
	void processException(MsgFMessage message, String center, String subject, Exception exception);
}
