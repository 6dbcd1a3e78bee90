/*
 * Publishes non-transactional messages to RabbitMQ over one channel per producer instance, and
 * rejects reply and ordered sends outright. The first send takes a shared connection from
 * RabbitMQResources, opens a channel, and declares a durable direct exchange, a queue and their
 * binding. Later sends reuse that channel. Each message is converted by MessageCovertUtil and
 * published either to the queue through the default exchange or to an exchange named by
 * getRealQueue, depending on the destination type.
 */
package com.ai.aif.msgframe.producer.mq.rabbitmq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rabbitmq.RabbitMQProducerModel;
import com.ai.ipu.msgframe.util.MessageCovertUtil;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQMsgForNormalProducer
        extends BaseProducer<RabbitMQProducerModel, MsgFMessage>
        implements IMsgForNormalProducer
{

    private static final Logger log = LoggerFactory.getLogger(RabbitMQMsgForNormalProducer.class);

    private static final RabbitMQResources RESOURCES = RabbitMQResources.getInstance();

    /**
     * Opened lazily by getChannel and kept for all later sends of this producer.
     */
    private Channel channel;

    public RabbitMQMsgForNormalProducer(RabbitMQProducerModel modelInfo) {
        super(modelInfo);
    }

    @Override
    public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
        // Reply sends are unsupported here, and the call fails before anything reaches the broker.
        throw new MsgFrameClientException("不支持向RabbitMQ发送reply消息!");
    }

    @Override
    public void sendOrderMsg(MsgFMessage message, String orderMsgGroupCode)
            throws MsgFrameClientException, RemoteException {
        throw new MsgFrameClientException("不支持向RabbitMQ发送顺序消息!");
    }

    /**
     * Opens the channel once and declares the exchange, queue and binding before first use. Any
     * setup failure is rethrown as RemoteException carrying the model description, and the next
     * send sets the channel up again.
     */
    private Channel getChannel() throws RemoteException {
        if (channel == null) {
            try {
                // 获得连接
                Connection conn = RESOURCES.getConnection(this.getModelInfo());
                // 创建信道
                channel = conn.createChannel();
                // 声明交换机
                String exchangeName = "ipuExchange" + this.getModelInfo().getDestinationInfo().getSubjectName();
                // Durable direct exchange. With subject name "orders", the exchange is
                // ipuExchangeorders and the routing key below is ipuRoutingKeyorders.
                channel.exchangeDeclare(exchangeName, "direct", true);
                // 声明队列
                String queueName = getRealQueue();
                // The queue is declared durable, non-exclusive and auto-delete, with no extra
                // arguments.
                channel.queueDeclare(queueName, true, false, true, null);
                // 绑定队列到交换机
                String routingKey = "ipuRoutingKey" + this.getModelInfo().getDestinationInfo().getSubjectName();
                channel.queueBind(queueName, exchangeName, routingKey);
            }
            catch (Exception e) {
                channel = null;
                throw new RemoteException("RabbitMQ网络错误" + this.getModelInfo(), e);
            }
        }
        return channel;

    }

    /**
     * Synchronized: the lazy channel setup and the publishes on the one channel of this producer
     * do not run concurrently.
     */
    @Override
    protected synchronized void send0(MsgFMessage message, CompletionListener completionListener)
            throws MsgFrameClientException, RemoteException {
        try {
            if (this.getModelInfo().getDestinationInfo().isQueueType()) {
                // Queue destinations publish with an empty exchange name, which means the broker's
                // default exchange; it routes by the queue name given as routing key.
                getChannel().basicPublish("", getRealQueue(), null, MessageCovertUtil.transRabbitMQMessage(message));
            }
            else {
                // Other destinations publish to the exchange named by getRealQueue, with an empty
                // routing key.
                getChannel().basicPublish(getRealQueue(), "", null, MessageCovertUtil.transRabbitMQMessage(message));
            }
        }
        catch (IOException exception) {
            // Only IOException is wrapped here. The RemoteException from getChannel passes through
            // unchanged.
            throw new RemoteException("RabbitMQ网络错误" + this.getModelInfo(), exception);
        }
    }

}
