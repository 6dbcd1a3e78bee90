/*
 * Holds one RocketMQ destination's broker and route data and hands out the producers that send to
 * it. Each model lazily builds one normal producer and one transactional producer, both given this
 * model, and reuses them on later calls.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQMsgForTxProducer;

public class RocketMQProducerModel  extends AProducerProviderModel implements ProducerModel{
	private IMsgForNormalProducer producer;
	private IMsgForTxProducerInner txProducer;
	
	public RocketMQProducerModel(BrokerModel broker, DestinationInfo destinationInfo) {
		super(broker, destinationInfo);
	}
	
	public IMsgForNormalProducer getNormalProducer(){
		if (null == producer){
			producer = new RocketMQMsgForNormalProducer(this);
		}
		return producer;
	}
	
	public IMsgForTxProducerInner getTxProducer() throws MsgFrameClientException{
		if (null == txProducer){
			txProducer = new RocketMQMsgForTxProducer(this);
		}
		return txProducer;
	}
	
	public String generationUniqueKey(){
		// Joins the subject and the hash of the URL, so subject "orders" with a URL hashing to
		// 12345 gives "orders_12345"; equal subject and URL always give equal keys.
		return getSubject() + "_" + getUrl().hashCode() ;
	}

}
