/*
 * Integration tests that exercise RabbitMQProducerModel against the local server from
 * LocalRabbitMQ, using one shared channel to inspect queues and exchanges. connect deletes the
 * fixed queues first, so leftovers from earlier runs cannot satisfy or spoil assertions. Messages
 * are read back with basicGet and decoded by MessageCovertUtil.transRabbitMQMessage. The tests
 * cover delivery to a queue and to a fanout exchange, retry after a failed channel setup,
 * per-account authentication, refused reply and ordered sends, and transactional commit and
 * rollback.
 */
package com.ai.aif.msgframe.producer.mq.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.ipu.msgframe.util.MessageCovertUtil;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RabbitMQProducerTest
{
	private static final String URL = "tcp://127.0.0.1:5672";

	private static Channel channel;

	@BeforeClass
	public static void connect() throws Exception
	{
		LocalRabbitMQ.ensureRunning();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		Connection connection = factory.newConnection();
		channel = connection.createChannel();
		for (String queue : new String[] {"RB_QUEUE_Q", "RB_TX_Q", "RB_SETUP_Q"})
		{
			channel.queueDelete(queue);
		}
	}

	private static RabbitMQProducerModel model(String subject, boolean queue)
	{
		// The real queue is the subject plus _Q, and the queue flag chooses between a queue
		// destination and a topic destination.
		return new RabbitMQProducerModel(new BrokerModel("c1", URL, "guest", "guest"), new DestinationInfo(subject, subject + "_Q", queue, "center"));
	}

	private static MsgFMessage message(String id)
	{
		MsgFMessage message = new MsgFMessage();
		message.setMsgId(id);
		return message;
	}

	private static MsgFMessageTX txMessage(String id)
	{
		MsgFMessageTX message = new MsgFMessageTX();
		message.setMsgId(id);
		// Every transactional message carries subject RB_TX, whichever model sends it.
		message.setSubject("RB_TX");
		return message;
	}

	private static void assertSendFails(IMsgForNormalProducer producer, String why) throws Exception
	{
		try
		{
			producer.send(message("refused"), null);
			fail(why);
		}
		catch (RemoteException expected)
		{
		}
	}

	/**
	 * 读取队列中的消息id，直到读到count条(count为0时至多等待一条)或超时
	 */
	private static List<String> drain(String queue, int count) throws Exception
	{
		List<String> ids = new ArrayList<String>();
		// count 0 means nothing is expected: the loop still looks for one message but only for 500
		// ms, so an empty result shows the queue stayed empty. Otherwise it waits up to 10 s.
		long end = System.currentTimeMillis() + (count == 0 ? 500 : 10000);
		while (ids.size() < Math.max(count, 1) && System.currentTimeMillis() < end)
		{
			// autoAck true removes each message as it is read, so later drains never see it again.
			GetResponse response = channel.basicGet(queue, true);
			if (response == null)
			{
				Thread.sleep(50);
			}
			else
			{
				ids.add(MessageCovertUtil.transRabbitMQMessage(response.getBody()).getMsgId());
			}
		}
		return ids;
	}

	@Test
	public void sendsToDurableQueueAndToTopicExchange() throws Exception
	{
		IMsgForNormalProducer producer = model("RB_QUEUE", true).getNormalProducer();
		producer.send(message("q1"), null);
		producer.send(message("q2"), null);
		assertEquals(List.of("q1", "q2"), drain("RB_QUEUE_Q", 2));
		// Passive declarations throw when the target is absent, so these lines assert that the
		// producer created the queue and an exchange named ipuExchange plus the subject.
		assertEquals(true, channel.queueDeclarePassive("RB_QUEUE_Q") != null);
		channel.exchangeDeclarePassive("ipuExchangeRB_QUEUE");

		// The test declares the fanout exchange itself, named after the topic's real queue, and
		// binds a server-named queue to capture what the topic producer publishes.
		channel.exchangeDeclare("RB_TOPIC_Q", "fanout");
		String subscriber = channel.queueDeclare().getQueue();
		channel.queueBind(subscriber, "RB_TOPIC_Q", "");
		model("RB_TOPIC", false).getNormalProducer().send(message("t1"), null);
		assertEquals(List.of("t1"), drain(subscriber, 1));
	}

	@Test
	public void failedChannelSetupIsRetriedAndEachAccountConnectsAsItself() throws Exception
	{
		// Declaring the queue beforehand as non-durable makes the producer's own declaration
		// conflict, so its first send must fail.
		channel.queueDeclare("RB_SETUP_Q", false, false, false, null);
		IMsgForNormalProducer producer = model("RB_SETUP", true).getNormalProducer();
		assertSendFails(producer, "a queue declared with other properties must fail the setup");
		channel.queueDelete("RB_SETUP_Q");
		// Once the conflicting queue is gone, the same producer must set up its channel again and
		// succeed.
		producer.send(message("s1"), null);
		assertEquals(List.of("s1"), drain("RB_SETUP_Q", 1));

		// A model with the same user but a wrong password must fail on its own, rather than reuse
		// a connection opened with the right credentials.
		assertSendFails(new RabbitMQProducerModel(new BrokerModel("c1", URL, "guest", "wrong"),
				new DestinationInfo("RB_AUTH", "RB_AUTH_Q", true, "center")).getNormalProducer(), "a wrong password must not connect");
	}

	@Test
	public void replyAndOrderedSendsAreRefused() throws Exception
	{
		IMsgForNormalProducer producer = model("RB_QUEUE", true).getNormalProducer();
		try
		{
			producer.replySend(message("r1"));
			fail("reply must be refused");
		}
		catch (MsgFrameClientException expected)
		{
		}
		try
		{
			producer.sendOrderMsg(message("o1"), "g");
			fail("ordered send must be refused");
		}
		catch (MsgFrameClientException expected)
		{
		}
	}

	@Test
	public void transactionsCommitRollBackAndRepeat() throws Exception
	{
		IMsgForTxProducerInner tx = model("RB_TX", true).getTxProducer();
		tx.send(txMessage("x1"), null);
		tx.send(txMessage("x2"), null);
		// Publishes not yet committed must not be visible on the queue.
		assertEquals(List.of(), drain("RB_TX_Q", 0));
		tx.commit();
		assertEquals(List.of("x1", "x2"), drain("RB_TX_Q", 2));
		tx.send(txMessage("x3"), null);
		tx.rollback();
		assertEquals(List.of(), drain("RB_TX_Q", 0));
		tx.send(txMessage("x4"), null);
		assertEquals(true, tx.commit());
		assertEquals(List.of("x4"), drain("RB_TX_Q", 1));

		// A topic model whose exchange nobody declared: the publish inside the transaction fails,
		// so commit must return false.
		tx = model("RB_TX_LOST", false).getTxProducer();
		tx.send(txMessage("x5"), null);
		assertEquals("a publish to a missing exchange must fail the commit", false, tx.commit());
	}
}
