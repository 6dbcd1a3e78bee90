package com.ai.aif.msgframe.producer.mq.activemq;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;

import javax.jms.Connection;
import javax.jms.Session;

/**
 * 测试用的内嵌ActiveMQ broker，只监听127.0.0.1
 */
final class EmbeddedActiveMQ
{
	final BrokerService broker = new BrokerService();

	final String tcpUrl;

	final String mqttUrl;

	final Session session;

	EmbeddedActiveMQ(int tcpPort, BrokerPlugin... plugins) throws Exception
	{
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setPlugins(plugins);
		// Port 0 lets the OS choose; passing a fixed port lets a restarted broker reuse an earlier
		// broker's address.
		broker.addConnector("tcp://127.0.0.1:" + tcpPort);
		broker.addConnector("mqtt://127.0.0.1:0");
		broker.start();
		broker.waitUntilStarted();
		// Connector indices follow the addConnector order, so index 0 is TCP and index 1 is MQTT.
		tcpUrl = "tcp://127.0.0.1:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
		mqttUrl = "mqtt://127.0.0.1:" + broker.getTransportConnectors().get(1).getConnectUri().getPort();
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(tcpUrl);
		// Trusting all packages lets consumers deserialize ObjectMessage bodies holding
		// MsgFMessage.
		factory.setTrustAllPackages(true);
		Connection connection = factory.createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}
}
