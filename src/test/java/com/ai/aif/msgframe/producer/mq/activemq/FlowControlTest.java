/*
 * Checks that the normal ActiveMQ producer refuses a send past the configured rate with code
 * FLOW_CONTROL, unless the message header asks to skip the limiter. The static block names
 * msgframe-flow.xml as the framework config before the test builds its producer model. A consumer
 * then verifies that only the accepted messages reached the queue, in send order.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import org.junit.Test;

public class FlowControlTest
{
	static
	{
		// Set in a static initializer so the property is in place before any producer in this
		// class is constructed.
		System.setProperty("msgframe.config", "msgframe-flow.xml");
	}

	private static MsgFMessage message(String id)
	{
		MsgFMessage message = new MsgFMessage();
		message.setMsgId(id);
		return message;
	}

	@Test
	public void sendPastTheRateIsRefusedUnlessItSkipsTheLimiter() throws Exception
	{
		EmbeddedActiveMQ mq = new EmbeddedActiveMQ(0);
		IMsgForNormalProducer producer = new ActiveMQProducerModel(new BrokerModel("c1", mq.tcpUrl, null, null),
				new DestinationInfo("FLOW", "FLOW_Q", true, "centerA")).getNormalProducer();
		MessageConsumer consumer = mq.session.createConsumer(mq.session.createQueue("FLOW_Q"));
		producer.send(message("p1"), null);
		try
		{
			producer.send(message("p2"), null);
			// Reached only if the limiter let a second message through immediately after the
			// first.
			fail("the second send within the rate must be refused");
		}
		catch (MsgFrameClientException e)
		{
			assertEquals("FLOW_CONTROL", e.getCode());
		}
		MsgFMessage skipping = message("p3");
		// The header value "true" under SKIP_RATELIMITER is what exempts p3, even though it is
		// sent just as quickly as the refused p2.
		skipping.setHeaderAttribute("SKIP_RATELIMITER", "true");
		producer.send(skipping, null);
		assertEquals("p1", ((MsgFMessage) ((ObjectMessage) consumer.receive(5000)).getObject()).getMsgId());
		assertEquals("p3", ((MsgFMessage) ((ObjectMessage) consumer.receive(5000)).getObject()).getMsgId());
		// The short empty receive confirms the refused p2 was never enqueued.
		assertNull(consumer.receive(500));
	}
}
