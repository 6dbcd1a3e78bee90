/*
 * Sends ordinary, reply and ordered messages through a cached KafkaProducer that is shared per
 * subject and URL. Each send first rejects the ONEWAY send mode. It then converts the message with
 * MessageCovertUtil and passes the record to the producer. Only send0 reports results to a
 * CompletionListener, using the callback from KafkaMsgForTxProducer. Kafka client errors are
 * rethrown as RemoteException, and framework errors are rewrapped as MsgFrameClientException.
 */
package com.ai.aif.msgframe.producer.mq.kafka.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.kafka.KafkaProducerModel;
import com.ai.ipu.msgframe.util.MessageCovertUtil;

import java.rmi.RemoteException;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.KafkaException;

/**
 * kafka消息生产者客户端(普通消息)
 */
public class KafkaMsgForNormalProducer extends BaseProducer<KafkaProducerModel, MsgFMessage> implements IMsgForNormalProducer {

    /**
     * This is the process-wide singleton whose producer map is shared by all wrappers.
     */
    private static final KafkaResources RESOURCES = KafkaResources.getInstance();

    public KafkaMsgForNormalProducer(KafkaProducerModel modelInfo) {
        super(modelInfo);
    }

    @Override
    protected void send0(MsgFMessage message, CompletionListener completionListener) throws MsgFrameClientException, RemoteException {
        // A blank send mode passes this check, and only the exact ONEWAY value is refused. The
        // check runs before any producer is created.
        if (StringUtils.isNotBlank(message.getSendMode()) && SendMode.ONEWAY.getValue().equals(message.getSendMode()))
            throw new MsgFrameClientException("send exception:Oneway delivery mode for kafka does not support temporarily");
        try {
            // The first call for this subject/URL key builds and caches the producer, and later
            // calls reuse it.
            Producer producer = RESOURCES.getProducerByCache(getModelInfo());
            //异步方式回调，在broker确认后通知
            producer.send(MessageCovertUtil.transKafkaMessage(getModelInfo().getSubject(), message), KafkaMsgForTxProducer.callback(message, completionListener));
        } catch (MsgFrameClientException mfEx) {
            //异步方式回调
            if (null != completionListener)
                completionListener.onException(message, mfEx);
            // The listener has already been told of the failure. The caller still gets an
            // exception, so both paths see it.
            throw new MsgFrameClientException(mfEx.getMessage(), mfEx);
        } catch (KafkaException e) {
            //异步方式回调
            if (null != completionListener)
                completionListener.onException(message, e);
            // KafkaException is unchecked, so it is converted here into the checked
            // RemoteException. The listener is notified first.
            throw new RemoteException("kafka网络异常", e);
        }
    }

    public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
        if (StringUtils.isNotBlank(message.getSendMode()) && SendMode.ONEWAY.getValue().equals(message.getSendMode()))
            throw new MsgFrameClientException("send exception:Oneway delivery mode for kafka does not support temporarily");
        try {
            Producer producer = RESOURCES.getProducerByCache(getModelInfo());
            // The reply goes to the subject plus "_reply", for example "orders" becomes
            // "orders_reply". It is sent without a callback, so the broker's outcome is not
            // reported back.
            producer.send(MessageCovertUtil.transKafkaMessage(getModelInfo().getSubject() + "_reply", message));
        } catch (MsgFrameClientException mfEx) {
            throw new MsgFrameClientException(mfEx.getMessage(), mfEx);
        } catch (KafkaException e) {
            throw new RemoteException("kafka网络异常", e);
        }
    }

    public void sendOrderMsg(MsgFMessage message, String orderMsgGroupCode) throws MsgFrameClientException, RemoteException {
        if (StringUtils.isNotBlank(message.getSendMode()) && SendMode.ONEWAY.getValue().equals(message.getSendMode()))
            throw new MsgFrameClientException("send exception:Oneway delivery mode for kafka does not support temporarily");
        try {
            // This is the same singleton as RESOURCES, reached through getInstance directly.
            Producer producer = KafkaResources.getInstance().getProducerByCache(getModelInfo());
            // The group code is passed into the record conversion. No callback is attached, so
            // only synchronous errors reach the caller.
            producer.send(MessageCovertUtil.transKafkaMessage(getModelInfo().getSubject(), message, orderMsgGroupCode));
        } catch (MsgFrameClientException mfEx) {
            throw new MsgFrameClientException(mfEx.getMessage(), mfEx);
        } catch (KafkaException e) {
            throw new RemoteException("kafka网络异常", e);
        }
    }
}
