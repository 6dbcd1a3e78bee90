/*
 * Entry points for non-transactional sends. Only send reports back through a listener; replySend
 * and sendOrderMsg take none. The ActiveMQ test expects replies on the real queue name plus
 * "_reply", and the group code in JMSXGroupID.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.rmi.RemoteException;

/**
 * 普通消息生产者
 */
public interface IMsgForNormalProducer
{
	void send(MsgFMessage message, CompletionListener completionListener) throws MsgFrameClientException, RemoteException;

	void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException;

	void sendOrderMsg(MsgFMessage message, String orderMsgGroupCode) throws MsgFrameClientException, RemoteException;
}
