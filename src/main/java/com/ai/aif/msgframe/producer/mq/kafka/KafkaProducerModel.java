/*
 * Describes a Kafka destination for producers and hands out normal and transactional sender
 * wrappers for it. The real topic name and the cache key derived here are what KafkaResources uses
 * to look up shared producers.
 */
package com.ai.aif.msgframe.producer.mq.kafka;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.kafka.api.KafkaMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.kafka.api.KafkaMsgForTxProducer;

/**
 * kafka生产者信息包装类
 */
public class KafkaProducerModel extends AProducerProviderModel implements ProducerModel {

    public KafkaProducerModel(BrokerModel broker, DestinationInfo destinationInfo) {
        super(broker, destinationInfo);
    }

    /**
     * 获取真实的topic.(kafka不支持*这样的filter的topic，*转换为值为All的固定topic)
     */
    @Override
    public String getRealQueue() {
        // Kafka topics cannot be wildcards, so every "*" becomes the fixed text "All". For
        // example, "order.*" becomes "order.All".
        return super.getRealQueue().replace("*", "All");
    }

    public String generationUniqueKey() {
        // This is the cache key for KafkaResources: subject, "_", then the URL's hash code. For
        // example, subject "orders" with a URL hashing to 12345 gives "orders_12345". Models with
        // the same subject and URL therefore share one producer.
        return getSubject() + "_" + getUrl().hashCode();
    }

    public IMsgForNormalProducer getNormalProducer() {
        // Each call builds a new wrapper, but the underlying KafkaProducer comes from the shared
        // cache.
        return new KafkaMsgForNormalProducer(this);
    }

    public IMsgForTxProducerInner getTxProducer() {
        return new KafkaMsgForTxProducer(this);
    }

}
