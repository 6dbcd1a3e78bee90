/*
 * Sends transactional messages through per-thread Kafka transactions and ends them together. The
 * first send for a subject on a thread takes the cached transactional producer, begins a
 * transaction and records it in a thread-local map. commit or rollback must then be called on the
 * same thread. They walk that map, commit or abort each transaction, and always clear the thread's
 * map.
 */
package com.ai.aif.msgframe.producer.mq.kafka.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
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

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.KafkaException;

/**
 * kafka生产者(事务消息生产)
 */
public class KafkaMsgForTxProducer extends BaseProducer<KafkaProducerModel, MsgFMessageTX> implements IMsgForTxProducerInner {

    /**
     * This is static, so all instances used on one thread share the same subject-to-producer map.
     * Each stored producer has an open transaction.
     */
    private static final ThreadLocal<ConcurrentHashMap<String, Producer>> threadLocalSession = new ThreadLocal<ConcurrentHashMap<String, Producer>>();

    public KafkaMsgForTxProducer(KafkaProducerModel modelInfo) {
        super(modelInfo);
    }

    @Override
    public void send0(MsgFMessageTX txMessage, CompletionListener completionListener) throws MsgFrameClientException, RemoteException {
        if (StringUtils.isNotBlank(txMessage.getSendMode()) && SendMode.ONEWAY.getValue().equals(txMessage.getSendMode()))
            throw new MsgFrameClientException("send exception:Oneway delivery mode for kafka does not support temporarily");
        try {
            // This may begin a transaction. Its failures arrive already wrapped as RemoteException
            // and bypass the listener notification below.
            Producer producer = this.getProducer(txMessage);
            //异步方式回调，在broker确认后通知
            producer.send(MessageCovertUtil.transKafkaMessage(getModelInfo().getSubject(), txMessage), callback(txMessage, completionListener));
        } catch (KafkaException e) {
            //异步方式回调
            if (null != completionListener)
                completionListener.onException(txMessage, e);
            throw new RemoteException("kafka网络异常", e);
        }
    }

    /**
     * The method returns false if any producer fails to commit, but keeps committing the rest.
     * When this thread started no transaction, it returns true.
     */
    public boolean commit() throws MsgFrameClientException {
        boolean committed = true;
        try {
            if (threadLocalSession.get() != null) {
                for (Map.Entry<String, Producer> proEntry : threadLocalSession.get().entrySet()) {
                    try {
                        proEntry.getValue().commitTransaction();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        committed = false;
                        // 提交失败的事务需中止，缓存的生产者才能开始下一个事务
                        proEntry.getValue().abortTransaction();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // This is reached only if the loop itself throws. The finally block still clears the
            // thread's state.
            return false;
        } finally {
            this.clearResources();
        }
        return committed;
    }

    /**
     * Each open transaction is aborted independently, and failures are only printed. The method
     * returns true in every path.
     */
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

    /**
     * This producer keeps no used flag, so it always reports false.
     */
    public boolean isUsed() {
        return false;
    }

    public void setUsed(boolean used) {

    }

    /**
     * This always returns a new empty list, whatever the subject.
     */
    public List<MsgFMessageTX> getMessage(String subject) throws Exception {
        return new ArrayList<>();
    }

    private Producer getProducer(MsgFMessageTX txMessage) throws RemoteException {
        String subject = txMessage.getSubject();
        // The map is created lazily, once per thread until clearResources removes it.
        if (null == threadLocalSession.get())
            threadLocalSession.set(new ConcurrentHashMap<>());
        // The map is keyed by the message's subject, while the producer itself comes from the
        // cache by the model's key.
        if (null == threadLocalSession.get().get(subject)) {
            try {
                Producer producer = KafkaResources.getInstance().getProducerTxByCache(this.getModelInfo());
                // The transaction begins before the producer is stored, so every stored entry has
                // an open transaction. If this fails, nothing is stored and the error is wrapped.
                producer.beginTransaction();
                threadLocalSession.get().put(subject, producer);
            } catch (Throwable e) {
                throw new RemoteException("kafka网络错误,创建生产者异常" + this.getModelInfo(), e);
            }
        }
        return threadLocalSession.get().get(subject);
    }

    /**
     * 发送结果回调：broker确认后通知成功，发送失败时通知异常
     */
    static Callback callback(MsgFMessage message, CompletionListener completionListener) {
        // A null listener makes this a no-op. A null exception means the broker acknowledged the
        // record, so onCompletion is called; otherwise onException is called.
        return (metadata, exception) -> {
            if (null == completionListener)
                return;
            if (null == exception)
                completionListener.onCompletion(message);
            else
                completionListener.onException(message, exception);
        };
    }

    /**
     * 清理资源：缓存的事务生产者留给下一个事务，只清除当前线程的事务
     */
    private void clearResources() {
        this.setUsed(false);
        // Only the thread's map is dropped. The producers stay cached in KafkaResources for later
        // transactions.
        threadLocalSession.remove();
    }
}
