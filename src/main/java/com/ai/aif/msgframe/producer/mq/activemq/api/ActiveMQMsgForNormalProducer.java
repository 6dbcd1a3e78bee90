package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;
import com.ai.ipu.msgframe.util.MessageCovertUtil;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQMsgForNormalProducer
		extends BaseProducer<ActiveMQProducerModel, MsgFMessage> implements
		IMsgForNormalProducer {

	private static final Logger logger = LoggerFactory
			.getLogger(ActiveMQMsgForNormalProducer.class);

	/**
	 * Created by getProducer on first JMS send and reused afterwards; it targets a queue or a
	 * topic named by getRealQueue, depending on the destination type.
	 */
	private MessageProducer producer;

	/**
	 * Created by getReplyProducer; its destination is the model's real queue name with "_reply"
	 * appended, as a queue or topic to match the main destination.
	 */
	private MessageProducer replyProducer;

	/**
	 * Time to live in seconds, converted to milliseconds at send time; 0 means no expiry under
	 * JMS. A message that carries its own value uses it for that send only.
	 */
	private long defaultLiveTime = 0;

	/**
	 * JMS priority, 0 to 9. Like the time to live, a message's own value applies to that send only.
	 */
	private int defaultPriority = Message.DEFAULT_PRIORITY;

	public ActiveMQMsgForNormalProducer(ActiveMQProducerModel model) {
		super(model);
	}

	@Override
	protected void send0(MsgFMessage message, CompletionListener completionListener) throws MsgFrameClientException,
			RemoteException {
		SendMsgContext context = null;
		long startTime = 0;
		long liveTime = defaultLiveTime;
		int priority = defaultPriority;
		try {
			// The oneway check runs before the hook context is built, so a rejected message
			// reaches the first catch with context still null: no after-hook runs, but the
			// listener is still told of the failure.
			if (StringUtils.isNotBlank(message.getSendMode())
					&& SendMode.ONEWAY.getValue().equals(
							message.getSendMode())) {
				throw new MsgFrameClientException(
						"send exception:Oneway delivery mode for activemq does not support temporarily");
			}
			// A value that is not a number throws NumberFormatException, which the generic catch
			// turns into a RemoteException.
			if(StringUtils.isNotBlank(message.getLiveTimes())){
				liveTime =Long.parseLong(message.getLiveTimes());
			}	
			if(StringUtils.isNotBlank(message.getPriority())){
				priority=Integer.parseInt(message.getPriority());
			}	
			if (this.hasSendMessageHook()) {
				context = new SendMsgContext();
				context.setBrokerAddr(this.getUrl());
				context.setMsg(message);
				context.setProducer(this);
				context.setClusterName(this.getClusterName());
				context.setCenterCode(ContainerModel.getCfg().getName());
				context.setQueue(this.getRealQueue());
				this.executeSendMessageHookBefore(context);
				// The timer starts only after the before-hook returns, so the reported cost time
				// leaves out the hook's own work.
				startTime = System.currentTimeMillis();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("开始发送消息,subject="
						+ message.getHeaderAttribute("topic") + ",msg="
						+ message);
			}

			String brokerUrl = super.getModelInfo().getUrl();
			// The MQTT branch ignores the parsed priority and time to live and publishes with QoS
			// 1 and the retained flag set.
			if(brokerUrl.contains("mqtt://")){
				MqttClient mqtt = ActiveMQResources.getInstance().getMQTTConnection(super.getClusterName(), brokerUrl,super.getModelInfo().getBroker());
				byte[] data = new JdkSerialize().serialize(message);
				mqtt.publish(message.getHeaderAttribute("topic"), data, 1, true);
				
			}else{
				// Seconds become milliseconds here: a live time of "30" gives 30000 ms, and the
				// default 0 gives 0, which JMS treats as no expiry.
				getProducer().send(
						MessageCovertUtil.transActiveMQMessage(message),
						Message.DEFAULT_DELIVERY_MODE, priority, liveTime * 1000);
			}	
			
			if (logger.isDebugEnabled()) {
				logger.debug("消息发送成功,subject="
						+ message.getHeaderAttribute("topic") + ",msg="
						+ message);
			}
			if (hasSendMessageHook()) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(true);
				context.setDestinationType(this.getModelInfo()
						.getDestinationInfo().isQueueType() ? "queue" : "topic");
				this.executeSendMessageHookAfter(context);
			}
			if (null != completionListener) {
				completionListener.onCompletion(message);
			}
		} catch(MsgFrameClientException mfEx){
			// Context is null when the failure happened before hook setup, for example on the
			// oneway check or a bad live-time value.
			if (hasSendMessageHook() && context != null) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(mfEx);
				context.setDestinationType(this.getModelInfo()
						.getDestinationInfo().isQueueType() ? "queue" : "topic");
				this.executeSendMessageHookAfter(context);
			}
			if (null != completionListener) {
				completionListener.onException(message, mfEx);
			}
			// Callers receive a new MsgFrameClientException carrying the same text, with the
			// original as its cause.
			throw new MsgFrameClientException(mfEx.getMessage(), mfEx);
		}catch (Exception e) {
			if (hasSendMessageHook() && context != null) {
				context.setCostTime(System.currentTimeMillis() - startTime);
				context.setSendSucess(false);
				context.setException(e);
				context.setDestinationType(this.getModelInfo()
						.getDestinationInfo().isQueueType() ? "queue" : "topic");
				executeSendMessageHookAfter(context);
			}
			if (null != completionListener) {
				completionListener.onException(message, e);
			}

			// Parse errors, JMS errors and MQTT errors all end up here and are rethrown as
			// RemoteException after the hook and listener are told.
			throw new RemoteException("activemq网络错误", e);
		}
	}

	/**
	 * Uses the reply producer's own defaults for priority and expiry; a JMS failure becomes
	 * MsgFrameClientException, while a failure to create the producer is rethrown as
	 * RemoteException naming this producer.
	 */
	public void replySend(MsgFMessage message)
			throws MsgFrameClientException, RemoteException {
		try {
			this.getReplyProducer().send(
					MessageCovertUtil.transActiveMQMessage(message));
		} catch (RemoteException e) {
			throw new RemoteException("activemq网络错误" + this, e);
		} catch (JMSException e) {
			throw new MsgFrameClientException("消息发送异常", e);
		}
	}

	/**
	 * The session is non-transacted with auto acknowledge; if creation fails the field stays null,
	 * so the next call tries again.
	 */
	private MessageProducer getProducer() throws RemoteException {
		if (producer == null) {
			try {
				javax.jms.Session session = this.getModelInfo().getConnection()
						.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
				producer = session.createProducer(this.getModelInfo()
						.getDestinationInfo().isQueueType() ? session
						.createQueue(this.getRealQueue()) : session
						.createTopic(this.getRealQueue()));

			} catch (Exception e) {
				throw new RemoteException("activemq网络错误" + this.getModelInfo(), e);
			}
		}
		return producer;
	}

	/**
	 * Same lazy pattern as getProducer, including retry on the next call after a failed creation.
	 */
	private MessageProducer getReplyProducer() throws RemoteException {
		if (replyProducer == null) {
			try {
				javax.jms.Session session = this.getModelInfo().getConnection()
						.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
				replyProducer = session.createProducer(this.getModelInfo()
						.getDestinationInfo().isQueueType() ? session
						.createQueue(this.getModelInfo().getRealQueue() + "_reply")
						: session.createTopic(this.getModelInfo().getRealQueue()
								+ "_reply"));

			} catch (Exception e) {
				throw new RemoteException("activemq网络错误" + this.getModelInfo(), e);
			}
		}
		return replyProducer;
	}

	/**
	 * Unlike send0, this path always uses JMS, takes no completion listener, and rethrows every
	 * failure, the oneway rejection included, as RemoteException.
	 */
	public void sendOrderMsg(MsgFMessage message, String orderMsgGroupCode)
			throws RemoteException {
		SendMsgContext context = null;
		long startTime = 0;
		long liveTime = defaultLiveTime;
		int priority = defaultPriority;
		try {
			// The group code is set before any check, so the caller's message carries it even when
			// the send is rejected.
			message.setOrderMsgGroupCode(orderMsgGroupCode);

			if (StringUtils.isNotBlank(message.getSendMode())
					&& SendMode.ONEWAY.getValue().equals(
							message.getSendMode())) {
				throw new MsgFrameClientException(
						"send exception:Oneway delivery mode for activemq does not support temporarily");
			}

			// 判断是否设置了该消息的生存时间
			if (StringUtils.isNotBlank(message.getLiveTimes())) {
				liveTime = Long.parseLong(message.getLiveTimes());
			}
			if (StringUtils.isNotBlank(message.getPriority())) {
				priority = Integer.parseInt(message.getPriority());
			}
			if (this.hasSendMessageHook()) {
				context = new SendMsgContext();
				context.setBrokerAddr(this.getUrl());
				context.setMsg(message);
				context.setProducer(this);
				context.setClusterName(this.getClusterName());
				context.setCenterCode(ContainerModel.getCfg().getName());
				context.setQueue(this.getRealQueue());
				this.executeSendMessageHookBefore(context);
				startTime = System.currentTimeMillis();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("开始发送顺序消息,subject="
						+ message.getHeaderAttribute("topic") + ",msg="
						+ message);
			}

			getProducer().send(
					MessageCovertUtil.transActiveMQMessage(message),
					Message.DEFAULT_DELIVERY_MODE, priority, liveTime * 1000);
			if (logger.isDebugEnabled()) {
				logger.debug("顺序消息发送成功,subject="
						+ message.getHeaderAttribute("topic") + ",msg="
						+ message);
			}

			if (hasSendMessageHook()) {
				context.setCostTime(System.currentTimeMillis() - startTime);

				context.setSendSucess(true);
				context.setDestinationType(this.getModelInfo()
						.getDestinationInfo().isQueueType() ? "queue" : "topic");
				this.executeSendMessageHookAfter(context);
			}
		} catch (Exception e) {
			if (this.hasSendMessageHook() && context != null) {
				context.setCostTime(System.currentTimeMillis() - startTime);

				context.setSendSucess(false);
				context.setException(e);
				context.setDestinationType(this.getModelInfo()
						.getDestinationInfo().isQueueType() ? "queue" : "topic");
				this.executeSendMessageHookAfter(context);
			}
			// The message includes this producer's string form, so the log shows which producer
			// failed.
			throw new RemoteException("activemq网络错误" + this, e);
		}
	}

}
