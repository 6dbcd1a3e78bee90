package com.ai.aif.msgframe.producer.mq.kafka.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.kafka.KafkaProducerModel;
import com.ai.ipu.msgframe.util.MessageCovertUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.KafkaException;

/**
 * kafka生产者(事务消息生产)
 */
public class KafkaMsgForTxProducer extends BaseProducer<KafkaProducerModel, MsgFMessageTX> implements IMsgForTxProducerInner {

    private static final ThreadLocal<ConcurrentHashMap<String, Producer>> threadLocalSession = new ThreadLocal<ConcurrentHashMap<String, Producer>>();

    public KafkaMsgForTxProducer(KafkaProducerModel modelInfo) {
        super(modelInfo);
    }

    @Override
    public void send0(MsgFMessageTX txMessage, CompletionListener completionListener) throws MsgFrameClientException, RemoteException {
        if (StringUtils.isNotBlank(txMessage.getSendMode()) && SendMode.ONEWAY.getValue().equals(txMessage.getSendMode()))
            throw new MsgFrameClientException("send exception:Oneway delivery mode for kafka does not support temporarily");
        try {
            Producer producer = this.getProducer(txMessage);
            producer.send(MessageCovertUtil.transKafkaMessage(getModelInfo().getSubject(), txMessage));
            //异步方式回调
            if (null != completionListener)
                completionListener.onCompletion(txMessage);
        } catch (KafkaException e) {
            //异步方式回调
            if (null != completionListener)
                completionListener.onException(txMessage, e);
            throw new RemoteException("kafka网络异常", e);
        }
    }

    public boolean commit() throws MsgFrameClientException {
        try {
            if (threadLocalSession.get() != null) {
                for (Map.Entry<String, Producer> proEntry : threadLocalSession.get().entrySet()) {
                    try {
                        proEntry.getValue().commitTransaction();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        } finally {
            this.clearResources();
        }
        return true;
    }

    public boolean rollback() throws MsgFrameClientException {
        try {
            if (threadLocalSession.get() != null) {
                for (Map.Entry<String, Producer> proEntry : threadLocalSession.get().entrySet()) {
                    try {
                        proEntry.getValue().abortTransaction();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        } finally {
            this.clearResources();
        }
        return true;
    }

    public boolean isUsed() {
        return false;
    }

    public void setUsed(boolean used) {

    }

    public List<MsgFMessageTX> getMessage(String subject) throws Exception {
        return new ArrayList<>();
    }

    private Producer getProducer(MsgFMessageTX txMessage) throws RemoteException {
        String subject = txMessage.getSubject();
        if (null == threadLocalSession.get())
            threadLocalSession.set(new ConcurrentHashMap<>());
        if (null == threadLocalSession.get().get(subject)) {
            try {
                Producer producer = KafkaResources.getInstance().getProducerTxByCache(this.getModelInfo());
                producer.beginTransaction();
                threadLocalSession.get().put(subject, producer);
            } catch (Throwable e) {
                throw new RemoteException("kafka网络错误,创建生产者异常" + this.getModelInfo(), e);
            }
        }
        return threadLocalSession.get().get(subject);
    }

    /**
     * 清理资源：缓存的事务生产者留给下一个事务，只清除当前线程的事务
     */
    private void clearResources() {
        this.setUsed(Boolean.FALSE);
        threadLocalSession.remove();
    }
}
