/*
 * Sends plain messages to RocketMQ 5 through the calling thread's cached producer. send0 converts
 * the framework message, fetches or builds the producer from the shared resources singleton, runs
 * the before-hook when hooks are registered, sends synchronously and then runs the after-hook with
 * the outcome. Any failure inside send0's try is rethrown as a RemoteException holding the cause.
 * Replies go to a companion "_reply" subject without hooks, and ordered sends are refused.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq5.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq5.RocketMQ5ProducerModel;
import com.ai.ipu.msgframe.util.MessageCovertUtil;

import java.rmi.RemoteException;

import org.apache.rocketmq.client.apis.message.Message;
import org.apache.rocketmq.client.apis.producer.Producer;
import org.apache.rocketmq.client.apis.producer.SendReceipt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQ5MsgForNormalProducer extends BaseProducer<RocketMQ5ProducerModel, MsgFMessage>
        implements IMsgForNormalProducer {

    private static final Logger log = LoggerFactory.getLogger(RocketMQ5MsgForNormalProducer.class);
    private static final RocketMQ5Resources RESOURCES = RocketMQ5Resources.getInstance();

    public RocketMQ5MsgForNormalProducer(RocketMQ5ProducerModel modelInfo) {
        super(modelInfo);
    }

    @Override
    protected void send0(MsgFMessage message, CompletionListener completionListener)
            throws MsgFrameClientException, RemoteException {
        // This stays null unless a send hook is registered and the message reached the before-hook.
        // Every later use of it is guarded by those checks.
        SendMsgContext context = null;
        try {
            Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo(), message);
            // Producers are cached per thread and per upper-cased subject and cluster, so the
            // first send on a thread may build and connect one; a build failure surfaces here as
            // MsgFrameClientException.
            Producer producer = RESOURCES.getProducerByCache(this.getModelInfo());


            if (this.hasSendMessageHook()) {
                context = new SendMsgContext();
                context.setBrokerAddr(this.getUrl());
                context.setMsg(message);
                context.setProducer(this);
                context.setQueue(this.getRealQueue());
                this.executeSendMessageHookBefore(context);
            }

            // Blocks until the broker returns a receipt; client errors thrown here reach the
            // generic catch below.
            SendReceipt sendResult = producer.send(rmsg);

            if (log.isDebugEnabled()) {
                log.debug("开始发送消息，消息路由信息，消息信息" + message + "--->" + this.getModelInfo() + ",messageId=" + sendResult.getMessageId() + ",queueId=" + message.getQueueId() + ",msgHost=" + message.getMsgHost());
            }


            if (this.hasSendMessageHook()) {
                context.setSendSucess(true);
                this.executeSendMessageHookAfter(context);
            }
            return;
        } catch (MsgFrameClientException e) {
            if (this.hasSendMessageHook() && context != null) {
                context.setSendSucess(false);
                context.setException(e);
                this.executeSendMessageHookAfter(context);
            }
            // Conversion and producer-creation failures are wrapped here too, so they reach the
            // caller as RemoteException rather than MsgFrameClientException.
            throw new RemoteException("reocketmq网络交互异常,网络信息" + this.getModelInfo(), e);
        } catch (Exception e) {
            if (this.hasSendMessageHook() && context != null) {
                context.setSendSucess(false);
                context.setException(e);
                this.executeSendMessageHookAfter(context);
            }
            throw new RemoteException("reocketmq网络交互异常,网络信息" + this.getModelInfo(), e);
        }
    }

    @Override
    public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
        // The conversion runs outside the try, so its own failure propagates unwrapped; only
        // producer lookup and send errors become RemoteException. For subject name "orders" the
        // reply goes to "orders_reply".
        Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo(), message, this.getModelInfo().getDestinationInfo().getSubjectName() + "_reply");
        try {
            Producer producer = RESOURCES.getProducerByCache(this.getModelInfo());
            producer.send(rmsg);
        } catch (Exception e) {
            throw new RemoteException("发送消息异常，异常节点信息：" + this.getModelInfo().toString(), e);
        }

    }

    @Override
    public void sendOrderMsg(MsgFMessage message, String orderMsgGroupCode) throws MsgFrameClientException, RemoteException {
        // Always throws, so no message reaches the broker.
        throw new MsgFrameClientException("不支持向RocketMQ5发送顺序消息!");
    }
}
