/*
 * Holds one ActiveMQ destination's producers and the JMS connection they share. The constructor
 * builds the connection and a normal producer; the transactional producer is built lazily. init
 * takes the connection from ActiveMQResources and registers a MsgTransportListenerImpl on it once
 * per connection. When that listener sees an interrupted IO error it calls clearProducerInfo,
 * which nulls the connection and both producers so that the next getter call rebuilds them.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.resources.ActiveMQResources;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForTxProducer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ActiveMQProducerModel extends AProducerProviderModel implements ProducerModel
{
	private static final Logger LOG = LoggerFactory.getLogger(ActiveMQProducerModel.class);

	private IMsgForNormalProducer producer;

	private IMsgForTxProducerInner txProducer;

	private Connection connection;

	/**
	 * Static and shared by every model, so a connection reused by several models gets a listener
	 * only from the first model that initialises it.
	 */
	private static final Map<ActiveMQConnection, TransportListener> transportListeners = new ConcurrentHashMap<ActiveMQConnection, TransportListener>();

	public IMsgForNormalProducer getNormalProducer()
	{
		if (null == producer)
		{
			// Re-checked under the instance lock so that concurrent callers after a
			// clearProducerInfo rebuild the connection and producer only once.
			synchronized (this)
			{
				if (null == connection)
				{
					try
					{
						init();
					}
					catch (Exception e)
					{
						LOG.error("添加activemq生产者与broker的连接监听失败", e);
					}
				}
				// Built under the lock, even when init failed and connection is still null.
				if (null == producer)
				{
					producer = new ActiveMQMsgForNormalProducer(this);
				}
			}
		}
		return producer;
	}

	public IMsgForTxProducerInner getTxProducer()
	{
		if (null == txProducer)
		{
			synchronized (this)
			{
				// Unlike the normal path, init runs again whenever the transactional producer is
				// still missing, even if a connection already exists.
				if (txProducer == null || null == connection)
				{
					try
					{
						init();
					}
					catch (Exception e)
					{
						LOG.error("添加activemq生产者与broker的连接监听失败", e);
					}
				}
				if (null == txProducer)
				{
					txProducer = new ActiveMQMsgForTxProducer(this);
				}
			}
		}
		return txProducer;
	}

	private void init() throws Exception
	{
		if (getUrl().contains("mqtt://"))
		{
			return;
		}
		connection = ActiveMQResources.getInstance().getConnection(getClusterName(), getUrl(), getBroker());
		if (!transportListeners.containsKey(connection) && connection instanceof ActiveMQConnection)
		{
			ActiveMQConnection activeMQConnection = (ActiveMQConnection) connection;
			TransportListener transportListener = new MsgTransportListenerImpl(this);
			activeMQConnection.addTransportListener(transportListener);
			transportListeners.put(activeMQConnection, transportListener);
		}
	}

	public ActiveMQProducerModel(BrokerModel broker, DestinationInfo destinationInfo) throws Exception
	{
		super(broker, destinationInfo);

		// The fields are still null here, so construction always runs init and builds the normal
		// producer. An exception from init propagates and the model is not created.
		if (null == producer)
		{
			if (null == connection)
			{
				init();
			}
			producer = new ActiveMQMsgForNormalProducer(this);

		}

	}

	protected void clearProducerInfo()
	{
		try
		{
			ActiveMQResources.getInstance().resetTranPortFailedConn(getClusterName(), getUrl(), getBroker());
		}
		catch (JMSException e)
		{
			LOG.error("清除异常的连接时出现异常", e);
		}
		connection = null;
		producer = null;
		txProducer = null;
		// Empties the listener map shared by all models, so the next init on any connection
		// registers a fresh listener.
		transportListeners.clear();
	}

	public Connection getConnection()
	{
		return connection;
	}

}
