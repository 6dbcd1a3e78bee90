/*
 * Sends RocketMQ transactional half messages for the framework. The message is converted for the
 * model's destination and sent through the transactional producer that RocketMQResources caches
 * per subject and cluster, and the caller's LocalTransactionExecuter decides whether the local
 * step commits or rolls back. When the broker later asks about an undecided message, the check
 * listener registered on that cached producer answers it.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.ipu.msgframe.util.MessageCovertUtil;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducerModel;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.client.producer.TransactionSendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transactional producer. Only sendMessageInTransaction and replySend send anything, and the other
 * interface methods return fixed values.
 */
public class RocketMQMsgForTxProducer extends BaseProducer<RocketMQProducerModel,MsgFMessageTX> implements IMsgForTxProducerInner{
	private static final Logger log = LoggerFactory.getLogger(RocketMQMsgForTxProducer.class);	
	private final static RocketMQResources RESOURCES = RocketMQResources.getInstance();
	
	public RocketMQMsgForTxProducer(RocketMQProducerModel modelInfo) throws MsgFrameClientException {
		 super(modelInfo);
	}
	
	/**
	 * Passes null as the executor's argument, so the executor works from the message alone. Any
	 * failure is printed and rethrown unchanged; the result carries the message id, transaction
	 * id, local state and send status.
	 */
	public TransactionSendResult sendMessageInTransaction(MsgFMessage message,
			LocalTransactionExecuter localTransactionExecuter)
			throws Exception{
		TransactionSendResult sendResult = null;
		try{
			Message msg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo().getDestinationInfo(), message);

			TransactionMQProducer transactionMQProducer = RESOURCES.getProducerTxByCache(this.getModelInfo());
			
			sendResult = transactionMQProducer.sendMessageInTransaction(msg, localTransactionExecuter, null);
			log.debug("Transaction send result: [msgId=" + sendResult.getMsgId() + "]\t"
					+ "[transactionId=" + sendResult.getTransactionId() + "]\t"
					+ "[localTransactionState=" + sendResult.getLocalTransactionState() + "]\t"
					+ "[sendStatus=" + sendResult.getSendStatus() + "]");
			final CountDownLatch latch = new CountDownLatch(1);
			latch.await(5, TimeUnit.SECONDS);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return sendResult;
	}

	/**
	 * Always throws, so the base send path cannot send transactional messages and callers must use
	 * sendMessageInTransaction.
	 */
	@Override
	protected void send0(MsgFMessageTX txMessage,
			CompletionListener completionListener)
			throws MsgFrameClientException, RemoteException {
		throw new MsgFrameClientException("RocketMQ事务消息请使用sendMessageInTransaction");
	}

	/**
	 * Returns true without contacting the broker; the local outcome is decided by the executor
	 * during sendMessageInTransaction.
	 */
	public boolean commit() throws MsgFrameClientException {
		return true;
	}

	public boolean rollback() throws MsgFrameClientException {
		return true;
	}

	public List<MsgFMessageTX> getMessage(String subject) throws Exception {
		return null;
	}

	public boolean isUsed() {
		return false;
	}

	/**
	 * Ignores the flag, so isUsed stays false whatever is set.
	 */
	public void setUsed(boolean used) {
		
	}

	/**
	 * Sends synchronously to the destination topic with "_reply" appended, like the normal
	 * producer, through the transactional producer. No hooks run, and any failure becomes a
	 * RemoteException.
	 */
	public void replySend(MsgFMessage message)
			throws MsgFrameClientException, RemoteException {
		Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo().getDestinationInfo(), message);
		
		try {
			rmsg.setTopic(rmsg.getTopic()+"_reply");
			
			RESOURCES.getProducerTxByCache(this.getModelInfo()).send(rmsg);
		}catch (Exception e){
			throw new RemoteException("发送消息异常，异常节点信息："+getModelInfo().toString(), e);
		}
	}
}
