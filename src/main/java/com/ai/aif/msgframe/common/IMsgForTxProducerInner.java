/*
 * Transactional producer working on the calling thread's transaction. send stages messages,
 * getMessage lists the ones staged for a subject, and commit or rollback ends the transaction.
 * isUsed and setUsed carry a usage flag for callers.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.rmi.RemoteException;
import java.util.List;

/**
 * 事务消息生产者：发送后由commit或rollback结束当前线程的事务
 */
public interface IMsgForTxProducerInner
{
	void send(MsgFMessageTX message, CompletionListener completionListener) throws MsgFrameClientException, RemoteException;

	boolean commit() throws MsgFrameClientException, RemoteException;

	boolean rollback() throws MsgFrameClientException, RemoteException;

	boolean isUsed();

	void setUsed(boolean used);

	List<MsgFMessageTX> getMessage(String subject) throws Exception;

	/**
	 * 未实现reply的事务生产者拒绝发送
	 */
	default void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException
	{
		// Implementations that do not override this method reject every reply message with
		// MsgFrameClientException.
		throw new MsgFrameClientException("事务生产者不支持发送reply消息");
	}
}
