/*
 * Sends framework messages through a shared RocketMQ producer and reports each send to the
 * registered send hooks. Each path converts the message with MessageCovertUtil for the model's
 * destination and fetches the producer that RocketMQResources caches for this model's subject and
 * cluster. When hooks exist, it builds a SendMsgContext, runs the before-hooks, sends, then runs
 * the after-hooks with success or the caught exception. send0 covers one-way, synchronous and
 * asynchronous sends, sendOrderMsg pins the messages of one group to one queue, and replySend
 * targets the reply topic without hooks.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.ipu.msgframe.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducerModel;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQMsgForNormalProducer
		extends
		BaseProducer<RocketMQProducerModel, MsgFMessage>
		implements IMsgForNormalProducer{

	private static final Logger log = LoggerFactory.getLogger(RocketMQMsgForNormalProducer.class);
	/**
	 * Singleton cache shared with the transactional producer, so a producer is started once per
	 * key and reused by every instance of this class.
	 */
	private final static RocketMQResources RESOURCES = RocketMQResources.getInstance();
	
	public RocketMQMsgForNormalProducer(RocketMQProducerModel modelInfo){
		super(modelInfo);
	}
	
	/**
	 * Picks the mode from the listener and the send mode. With no listener, ONEWAY sends without
	 * waiting for a reply and any other mode blocks for the broker's result; with a listener, the
	 * send is asynchronous and the outcome goes to the listener. Broker and network failures are
	 * first reported to the after-hooks and then rethrown as RemoteException, with the model in
	 * the message.
	 */
	@Override
	protected void send0(final MsgFMessage message, final CompletionListener completionListener) throws MsgFrameClientException, RemoteException
	{
		SendMsgContext context = null;
		try{
			// Conversion and producer lookup run before any hook, so a failure here reaches no
			// hook.
			Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo().getDestinationInfo(), message);
			
			DefaultMQProducer defaultMQProducer = RESOURCES.getProducerByCache(this.getModelInfo());
			
			if(this.hasSendMessageHook()) {
			      context = new SendMsgContext();
			      context.setBrokerAddr(getUrl());
			      context.setMsg(message);
			      context.setProducer(this);
			      context.setQueue(this.getRealQueue());
			      executeSendMessageHookBefore(context);
			}
			
			if(null==completionListener){
				if(StringUtils.isNotBlank(message.getSendMode()) && SendMode.ONEWAY.getValue().equals(message.getSendMode())){
					defaultMQProducer.sendOneway(rmsg);
					// Returning here skips the after-hooks below, so a one-way send runs only the
					// before-hooks.
					return;
				}else{
					
					SendResult sendResult = defaultMQProducer.send(rmsg);
					
					
					if(log.isDebugEnabled()){
						log.debug("开始发送消息，消息路由信息，消息信息"+message+"--->"+this.getModelInfo()+",OffsetMsgId="+sendResult.getOffsetMsgId()+",queueI"+sendResult.getMessageQueue().getQueueId()+
								",Topic="+sendResult.getMessageQueue().getTopic()+",brokerName="+ sendResult.getMessageQueue().getBrokerName());
					}
					
				}
			}else{
				// The call returns once the send is handed off. The after-hook below then marks
				// success, although the broker's answer arrives later through this callback.
				defaultMQProducer.send(rmsg,new SendCallback() {
					
					@Override
					public void onSuccess(SendResult result) {
						// Stores the result's text in the message header under RocketMQ_SendResult
						// before the listener sees the message.
						message.setHeaderAttribute("RocketMQ_SendResult", result.toString());
						completionListener.onCompletion(message);
					}
					
					@Override
					public void onException(Throwable throwable) {
						if(throwable instanceof Exception){
							completionListener.onException(message, (Exception)throwable);
						}else{
							completionListener.onException(message, new Exception("unknown Exception"));
						}
					}
				});
			}
			
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(true);
			      executeSendMessageHookAfter(context);
			}
		}catch(MQClientException e){
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(false);
			      context.setException(e);
			      executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+getModelInfo(), e);
		}catch(RemotingException e){
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(false);
			      context.setException(e);
			      executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+getModelInfo(), e);
		}catch(MQBrokerException e){
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(false);
			      context.setException(e);
			      executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+getModelInfo(), e);
		}catch(InterruptedException e){
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(false);
			      context.setException(e);
			      executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+getModelInfo(), e);
		}
	}
	
	
	
	/**
	 * Sends synchronously to the destination topic plus "_reply", so topic "orders" becomes
	 * "orders_reply". No hooks run; conversion errors pass through unchanged, while any send
	 * failure becomes RemoteException.
	 */
	public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
		Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo().getDestinationInfo(), message);
		
		try {
			rmsg.setTopic(rmsg.getTopic()+"_reply");
			
			RESOURCES.getProducerByCache(this.getModelInfo()).send(rmsg);
		}catch (Exception e){
			throw new RemoteException("发送消息异常，异常节点信息："+getModelInfo().toString(), e);
		}
	}
	
	/**
	 * Sends synchronously with a selector that maps the group code to one queue. While the queue
	 * count stays the same, messages that share a group code land on the same queue in send order.
	 */
	public void sendOrderMsg(MsgFMessage message,final String orderMsgGroupCode) throws MsgFrameClientException, RemoteException{
		SendMsgContext context = null;
		try{
			
			if(this.hasSendMessageHook()) {
			      context = new SendMsgContext();
			      context.setBrokerAddr(getUrl());
			      context.setMsg(message);
			      context.setProducer(this);
			      context.setQueue(this.getRealQueue());
			      executeSendMessageHookBefore(context);
			}
			
			// The absolute hash is handed to the selector as its argument. A group code hashing to
			// 10 with 4 queues gives 10 % 4 = 2, the third queue.
			final int keyHashCode = Math.abs(orderMsgGroupCode.intern().hashCode());
			// Here conversion follows the before-hooks, whereas send0 converts first.
			Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo().getDestinationInfo(), message);
			SendResult sendResult = RESOURCES.getProducerByCache(this.getModelInfo()).send(rmsg, new MessageQueueSelector() {
			    @Override
			    public MessageQueue select(List<MessageQueue> mqs, Message rmsg, Object param) {
			        Integer id = (Integer) param;
			        int index = id % mqs.size();
			        return mqs.get(index);
			    }
			}, keyHashCode);
			
			
			if(log.isDebugEnabled()){
				log.debug("开始发送消息，消息路由信息，消息信息"+message+"--->"+this.getModelInfo()+",OffsetMsgId="+sendResult.getOffsetMsgId()+",queueI"+sendResult.getMessageQueue().getQueueId()+
						",Topic="+sendResult.getMessageQueue().getTopic()+",brokerName="+ sendResult.getMessageQueue().getBrokerName());
			}
			
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(true);
			      executeSendMessageHookAfter(context);
			}
		}catch(MQClientException e){
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(false);
			      context.setException(e);
			      executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+getModelInfo(), e);
		}catch(RemotingException e){
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(false);
			      context.setException(e);
			      executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+getModelInfo(), e);
		}catch(MQBrokerException e){
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(false);
			      context.setException(e);
			      executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+getModelInfo(), e);
		}catch(InterruptedException e){
			if(this.hasSendMessageHook()) {
			      context.setSendSucess(false);
			      context.setException(e);
			      executeSendMessageHookAfter(context);
			}
			throw new RemoteException("reocketmq网络交互异常,网络信息"+getModelInfo(), e);
		}
	}
}
