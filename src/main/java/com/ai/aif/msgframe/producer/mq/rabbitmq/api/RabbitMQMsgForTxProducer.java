/*
 * Sends transactional messages to RabbitMQ over per-thread channels held in AMQP transaction mode
 * until commit or rollback. Each send finds or creates the calling thread's channel for the
 * message subject. When it creates one, it declares the same exchange, queue and binding as the
 * normal sender and switches the channel to tx mode before publishing. commit and rollback walk
 * every channel the thread opened, then close them and drop the thread's map. Because this state
 * is per thread, the sends and the matching commit or rollback must run on the same thread.
 */
package com.ai.aif.msgframe.producer.mq.rabbitmq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rabbitmq.RabbitMQProducerModel;
import com.ai.ipu.msgframe.util.MessageCovertUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务消息发送接口
 */
public class RabbitMQMsgForTxProducer
        extends BaseProducer<RabbitMQProducerModel, MsgFMessageTX>
        implements IMsgForTxProducerInner
{

    private static final Logger log = LoggerFactory.getLogger(RabbitMQMsgForNormalProducer.class);

    private static final RabbitMQResources RESOURCES = RabbitMQResources.getInstance();

    /**
     * Per-thread map from message subject to its open transactional channel. It is created on the
     * first send of a thread and removed by clearResources.
     */
    private static final ThreadLocal<ConcurrentHashMap<String, Channel>> threadLocalSession =
            new ThreadLocal<ConcurrentHashMap<String, Channel>>();

    public RabbitMQMsgForTxProducer(RabbitMQProducerModel modelInfo) {
        super(modelInfo);
    }

    private Channel getChannel(MsgFMessageTX txMessage) throws RemoteException {
        // Channels are keyed by the message's own subject, while the exchange, queue and routing
        // key come from the model's destination. Two subjects on one model therefore get separate
        // channels that declare the same names.
        String subject = txMessage.getSubject();
        /*
         * 每个线程通过ThreadLocal按subject绑定各自的事务Channel，
         * 提交或回滚后统一关闭并清除
         */
        if (null == threadLocalSession.get()) {
            // The first send on this thread creates its map.
            threadLocalSession.set(new ConcurrentHashMap<String, Channel>());
        }
        if (null == threadLocalSession.get().get(subject)) {
            try {
                // 获得连接
                Connection conn = RESOURCES.getConnection(this.getModelInfo());
                // 创建信道
                Channel channel = conn.createChannel();
                // 声明交换机
                String exchangeName = "ipuExchange" + this.getModelInfo().getDestinationInfo().getSubjectName();
                channel.exchangeDeclare(exchangeName, "direct", true);
                // 声明队列
                String queueName = getRealQueue();
                channel.queueDeclare(queueName, true, false, true, null);
                // 绑定队列到交换机
                String routingKey = "ipuRoutingKey" + this.getModelInfo().getDestinationInfo().getSubjectName();
                channel.queueBind(queueName, exchangeName, routingKey);
                // 发起事务模式
                channel.txSelect();
                threadLocalSession.get().put(subject, channel);
            }
            catch (Exception e) {
                // Nothing is stored for the subject on failure, so the next send for it starts
                // setup again.
                throw new RemoteException("RabbitMQ网络错误" + this.getModelInfo(), e);
            }
        }
        return threadLocalSession.get().get(subject);
    }

    /**
     * Commits every channel of this thread. One failing channel is printed and skipped so the rest
     * still commit. Returns false when any channel failed to commit, and the thread's channels are
     * released afterwards either way.
     */
    @Override
    public boolean commit() throws MsgFrameClientException, RemoteException {
        // Example: with three channels where the second txCommit throws, the first and third still
        // commit, one stack trace is printed, and the result is false.
        boolean committed = true;
        try {
            if (threadLocalSession.get() != null) {
                for (Map.Entry<String, Channel> channelEntry : threadLocalSession.get().entrySet()) {
                    try {
                        AMQP.Tx.CommitOk result = channelEntry.getValue().txCommit();
                        log.debug("RabbitMQ commit result: " + result.toString());
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                        committed = false;
                    }
                }
            }
            return committed;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Runs on every path, including the normal return, so the channels are closed and the
            // thread's map is removed even after a failed commit.
            clearResources();
        }

    }

    @Override
    public List<MsgFMessageTX> getMessage(String key) throws Exception {
        // This sender keeps no stored messages; callers receive null for any key.
        return null;
    }

    @Override
    public boolean isUsed() {
        // Always reports unused, because setUsed keeps no state.
        return false;
    }

    @Override
    public boolean rollback() throws MsgFrameClientException, RemoteException {
        // Tries txRollback on each channel of this thread and prints and skips failures. The
        // result is true on every path, whether or not each rollback succeeded.
        try {
            if (threadLocalSession.get() != null) {
                for (Map.Entry<String, Channel> channelEntry : threadLocalSession.get().entrySet()) {
                    try {
                        AMQP.Tx.RollbackOk result = channelEntry.getValue().txRollback();
                        log.debug("RabbitMQ rollback result: " + result.toString());
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
        finally {
            // As after commit, the channels are closed and the thread's map is dropped.
            clearResources();
        }
    }

    @Override
    public void setUsed(boolean used) {

    }

    /**
     * Closes each channel of this thread, printing and skipping any failure, then removes the
     * ThreadLocal entry so the next send on this thread starts with a fresh map and fresh
     * channels. Only channels are closed; the shared connections in RabbitMQResources stay open.
     */
    private void clearResources() {
        setUsed(false);
        try {
            if (threadLocalSession.get() != null) {
                for (Map.Entry<String, Channel> channelEntry : threadLocalSession.get().entrySet()) {
                    try {
                        channelEntry.getValue().close();
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            threadLocalSession.remove();
        }
    }

    @Override
    protected void send0(MsgFMessageTX txMessage, CompletionListener completionListener)
            throws MsgFrameClientException, RemoteException {
        try {
            // Same routing choice as the normal sender: the default exchange keyed by queue name
            // for queue destinations, otherwise the exchange named by getRealQueue.
            if (this.getModelInfo().getDestinationInfo().isQueueType()) {
                getChannel(txMessage).basicPublish("", getRealQueue(), null,
                        MessageCovertUtil.transRabbitMQMessage(txMessage));
            }
            else {
                getChannel(txMessage).basicPublish(getRealQueue(), "", null,
                        MessageCovertUtil.transRabbitMQMessage(txMessage));
            }
        }
        catch (IOException exception) {
            // Publish IOExceptions are wrapped here; setup failures already arrive as
            // RemoteException.
            throw new RemoteException("RabbitMQ网络错误" + this.getModelInfo(), exception);
        }
    }
}
