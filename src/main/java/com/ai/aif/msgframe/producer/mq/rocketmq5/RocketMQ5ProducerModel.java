/*
 * Describes one RocketMQ 5 destination for the producer side and hands out its producers: a normal
 * producer and a transactional producer, each created on its first request and returned again on
 * later ones, both given this model so they send through its broker and subject. The unique key
 * joins the subject with the hash of the broker URL.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq5;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.rocketmq5.api.RocketMQ5MsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq5.api.RocketMQ5MsgForTxProducer;

public class RocketMQ5ProducerModel extends AProducerProviderModel implements ProducerModel {

    private IMsgForNormalProducer producer;
    private IMsgForTxProducerInner txProducer;

    public RocketMQ5ProducerModel(BrokerModel broker, DestinationInfo destinationInfo) {
        super(broker, destinationInfo);
    }


    @Override
    public IMsgForNormalProducer getNormalProducer() {
        if (null == this.producer) {
            this.producer = new RocketMQ5MsgForNormalProducer(this);
        }
        return this.producer;
    }

    public IMsgForTxProducerInner getTxProducer() throws MsgFrameClientException {
        if (null == this.txProducer) {
            this.txProducer = new RocketMQ5MsgForTxProducer(this);
        }
        return this.txProducer;
    }

    @Override
    public String generationUniqueKey() {
        // For subject "orders" and a URL whose hashCode is 123 this gives "orders_123"; the hash
        // may be negative.
        return super.getSubject() + "_" + super.getUrl().hashCode();
    }
}
