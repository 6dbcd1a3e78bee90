/*
 * Process-wide cache of broker connections, keyed by cluster name plus "_" plus URL. Producers
 * with the same cluster and address share one JMS Connection or one MQTT client. Connections are
 * created on first request and are returned already started or connected. resetTranPortFailedConn
 * drops a failed JMS connection so that the next getConnection builds a new one.
 */
package com.ai.aif.msgframe.common.resources;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ActiveMQ连接资源，按集群名和地址缓存JMS连接与MQTT连接
 */
public class ActiveMQResources
{
	private static final Logger LOG = LoggerFactory.getLogger(ActiveMQResources.class);

	private final Map<String, Connection> connections = new ConcurrentHashMap<String, Connection>();

	private final Map<String, MqttClient> mqttClients = new ConcurrentHashMap<String, MqttClient>();

	/**
	 * Holder idiom: class initialization builds the instance on the first getInstance call, and
	 * the JVM makes that step thread-safe.
	 */
	private static class LazyHolder
	{
		private static final ActiveMQResources INSTANCE = new ActiveMQResources();
	}

	public static final ActiveMQResources getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	/**
	 * 获取已启动的JMS连接
	 */
	public Connection getConnection(String clusterName, String url, BrokerModel broker) throws JMSException
	{
		String key = clusterName + "_" + url;
		// The lock makes check-then-create atomic, so concurrent callers with the same key get a
		// single connection.
		synchronized (connections)
		{
			Connection connection = connections.get(key);
			if (connection == null)
			{
				ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(broker.getUser(), broker.getPassword(), url);
				connection = factory.createConnection();
				// Started before it is cached, so every returned connection is already started.
				connection.start();
				LOG.info("创建activemq连接:" + url);
				connections.put(key, connection);
			}
			return connection;
		}
	}

	/**
	 * 关闭并移除传输异常的连接，下次获取时重新创建
	 */
	public void resetTranPortFailedConn(String clusterName, String url, BrokerModel broker) throws JMSException
	{
		// The entry is removed before close, so it is gone even if close throws.
		Connection connection = connections.remove(clusterName + "_" + url);
		if (connection != null)
		{
			connection.close();
		}
	}

	/**
	 * 获取已连接的MQTT客户端，地址中的mqtt://按Paho的要求换为tcp://
	 */
	public MqttClient getMQTTConnection(String clusterName, String url, BrokerModel broker) throws MqttException
	{
		String key = clusterName + "_" + url;
		synchronized (mqttClients)
		{
			MqttClient client = mqttClients.get(key);
			// A cached client that has lost its connection is replaced with a new one, not
			// reconnected.
			if (client == null || !client.isConnected())
			{
				// The client id is "msgframe-" plus the first 8 characters of a random UUID, so
				// each new client gets a fresh id. Messages in flight are kept in memory only.
				client = new MqttClient(url.replace("mqtt://", "tcp://"), "msgframe-" + UUID.randomUUID().toString().substring(0, 8),
						new MemoryPersistence());
				MqttConnectOptions options = new MqttConnectOptions();
				// Credentials are sent only when both user and password are set.
				if (broker.getUser() != null && broker.getPassword() != null)
				{
					options.setUserName(broker.getUser());
					options.setPassword(broker.getPassword().toCharArray());
				}
				client.connect(options);
				LOG.info("创建mqtt连接:" + url);
				mqttClients.put(key, client);
			}
			return client;
		}
	}
}
