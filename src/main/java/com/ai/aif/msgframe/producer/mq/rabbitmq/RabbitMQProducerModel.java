/*
 * Gives one broker and destination its two RabbitMQ senders: a normal sender and a transactional
 * sender. Each is created on first request and then reused by this model. Both senders receive
 * this model, from which they read the destination, queue and connection details.
 */
package com.ai.aif.msgframe.producer.mq.rabbitmq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.rabbitmq.api.RabbitMQMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.rabbitmq.api.RabbitMQMsgForTxProducer;

public class RabbitMQProducerModel extends
        AProducerProviderModel implements
        ProducerModel
{
    /**
     * Cached normal sender; null until getNormalProducer first runs, and the same instance is
     * returned afterwards.
     */
    private IMsgForNormalProducer producer;

    private IMsgForTxProducerInner txProducer;

    /**
     * The broker and destination go to the base model, which the senders and RabbitMQResources
     * later query for subject, cluster, url and credentials.
     */
    public RabbitMQProducerModel(BrokerModel broker, DestinationInfo destinationInfo) {
        super(broker, destinationInfo);
    }

    /**
     * 获取普通消息发送者，首次调用时创建。
     * @return 普通消息发送者
     */
    @Override
    public IMsgForNormalProducer getNormalProducer() {
        if (null == producer) {
            producer = new RabbitMQMsgForNormalProducer(this);
        }
        return producer;
    }

    /**
     * 获取事务消息发送者，首次调用时创建。
     * @return 事务消息发送者
     * @throws MsgFrameClientException
     */
    @Override
    public IMsgForTxProducerInner getTxProducer() throws MsgFrameClientException {
        if (null == txProducer) {
            txProducer = new RabbitMQMsgForTxProducer(this);
        }
        return txProducer;
    }
}
