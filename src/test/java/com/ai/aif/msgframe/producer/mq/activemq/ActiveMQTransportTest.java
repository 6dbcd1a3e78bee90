package com.ai.aif.msgframe.producer.mq.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import java.io.InterruptedIOException;
import java.util.function.BooleanSupplier;

import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import org.junit.Test;

public class ActiveMQTransportTest
{
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(true, condition.getAsBoolean());
	}

	@Test
	public void interruptionIsolatesBrokerAndInterruptedIoReconnects() throws Exception
	{
		EmbeddedActiveMQ first = new EmbeddedActiveMQ(0);
		int port = Integer.parseInt(first.tcpUrl.substring(first.tcpUrl.lastIndexOf(':') + 1));
		final BrokerModel broker = new BrokerModel("c1", "failover:(" + first.tcpUrl + ")?initialReconnectDelay=100&useExponentialBackOff=false", null, null);
		ActiveMQProducerModel model = new ActiveMQProducerModel(broker, new DestinationInfo("AMQ_FO", "AMQ_FO_Q", true, "centerA"));

		first.broker.stop();
		first.broker.waitUntilStopped();
		await(broker::isIsolated);
		EmbeddedActiveMQ second = new EmbeddedActiveMQ(port);
		await(() -> !broker.isIsolated());

		new MsgTransportListenerImpl(model).onException(new InterruptedIOException("interrupted"));
		assertNull(model.getConnection());
		MessageConsumer consumer = second.session.createConsumer(second.session.createQueue("AMQ_FO_Q"));
		MsgFMessage message = new MsgFMessage();
		message.setMsgId("fo1");
		model.getNormalProducer().send(message, null);
		assertEquals("fo1", ((MsgFMessage) ((ObjectMessage) consumer.receive(5000)).getObject()).getMsgId());
	}
}
