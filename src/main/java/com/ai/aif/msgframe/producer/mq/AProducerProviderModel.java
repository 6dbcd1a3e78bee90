/*
 * Abstract base for producer-side models that passes a broker and a destination to BaseModelInfo
 * and adds nothing of its own.
 */
package com.ai.aif.msgframe.producer.mq;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

public abstract class AProducerProviderModel extends BaseModelInfo implements ProducerModel
{

	public AProducerProviderModel(BrokerModel broker, DestinationInfo destinationInfo)
	{
		super(broker, destinationInfo);

	}

}
