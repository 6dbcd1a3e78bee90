/*
 * Integration tests for the ActiveMQ producers, run against an embedded broker that is started
 * once for the whole class. Each test builds an ActiveMQProducerModel, sends through its normal or
 * transactional producer, and checks what a JMS consumer or MQTT subscriber receives. Nested hook
 * and persistence classes record into static lists, and a broker filter can refuse commits on
 * demand. The lists and the broker last for the whole class, so entries from one test remain
 * visible in later ones.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.ISendMessageHook;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForTxProducer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.TransactionId;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActiveMQProducerTest
{
	/**
	 * Must run before ContainerModel initializes, because ContainerModel reads msgframe.config
	 * only once, when its singleton is created.
	 */
	static
	{
		System.setProperty("msgframe.config", "msgframe-activemq.xml");
	}

	/**
	 * Static and thread-safe, because the hook and persistence instances are created from class
	 * names in configuration, not by the test, and the timeout test sends from another thread.
	 */
	static final List<String> hookCalls = new CopyOnWriteArrayList<String>();

	static final List<SendMsgContext> afterContexts = new CopyOnWriteArrayList<SendMsgContext>();

	static final List<Object[]> persisted = new CopyOnWriteArrayList<Object[]>();

	/**
	 * Volatile, because the test thread sets it and the broker reads it while handling a commit,
	 * which need not happen on the test thread.
	 */
	static volatile boolean refuseCommits;

	private static EmbeddedActiveMQ mq;

	/**
	 * Throws from both callbacks; the hook test still expects sends to succeed and RecordingHook
	 * to be called.
	 */
	public static class FailingHook implements ISendMessageHook
	{
		public void sendMessageBefore(SendMsgContext context)
		{
			throw new IllegalStateException("hook before");
		}

		public void sendMessageAfter(SendMsgContext context)
		{
			throw new IllegalStateException("hook after");
		}
	}

	/**
	 * Records "before:id" and "after:id" and keeps each after context, so tests can inspect the
	 * outcome fields.
	 */
	public static class RecordingHook implements ISendMessageHook
	{
		public void sendMessageBefore(SendMsgContext context)
		{
			hookCalls.add("before:" + context.getMsg().getMsgId());
		}

		public void sendMessageAfter(SendMsgContext context)
		{
			hookCalls.add("after:" + context.getMsg().getMsgId());
			afterContexts.add(context);
		}
	}

	/**
	 * Stores each call as {message, center, subject, exception}, the order that the failed-commit
	 * test indexes.
	 */
	public static class RecordingPersistence implements IExceptionPersitence
	{
		public void processException(MsgFMessage message, String center, String subject, Exception exception)
		{
			persisted.add(new Object[] {message, center, subject, exception});
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception
	{
		// The BrokerFilter wraps the broker: commitTransaction throws a JMSException while
		// refuseCommits is true and commits normally otherwise.
		mq = new EmbeddedActiveMQ(0, broker -> new BrokerFilter(broker)
		{
			@Override
			public void commitTransaction(ConnectionContext context, TransactionId xid, boolean onePhase) throws Exception
			{
				if (refuseCommits)
				{
					throw new JMSException("commit refused");
				}
				super.commitTransaction(context, xid, onePhase);
			}
		});
	}

	static MsgFMessage message(String id)
	{
		MsgFMessage message = new MsgFMessage();
		message.setMsgId(id);
		// A header value built from the id lets tests check that headers travel as JMS string
		// properties; for example, id q1 gives biz=v-q1.
		message.setHeaderAttribute("biz", "v-" + id);
		return message;
	}

	static MsgFMessageTX txMessage(String id, String subject, String realQueue)
	{
		MsgFMessageTX tx = new MsgFMessageTX();
		tx.setMsgId(id);
		tx.setSubject(subject);
		tx.setRealQueue(realQueue);
		tx.setQueueType(true);
		tx.setMessage(message(id));
		return tx;
	}

	private ActiveMQProducerModel model(String cluster, String url, String subject, boolean queue) throws Exception
	{
		// The real queue is the subject plus "_Q", so AMQ_SEND gives AMQ_SEND_Q. The center is
		// centerA, and the broker has no credentials.
		return new ActiveMQProducerModel(new BrokerModel(cluster, url, null, null), new DestinationInfo(subject, subject + "_Q", queue, "centerA"));
	}

	private IMsgForTxProducerInner txProducer(ActiveMQProducerModel model) throws Exception
	{
		IMsgForTxProducerInner tx = model.getTxProducer();
		// Sets the private sessionTimeOut field of ActiveMQMsgForTxProducer to 1. If that field is
		// renamed, getDeclaredField throws NoSuchFieldException and every test using this helper
		// fails.
		Field timeout = ActiveMQMsgForTxProducer.class.getDeclaredField("sessionTimeOut");
		timeout.setAccessible(true);
		timeout.set(tx, 1);
		return tx;
	}

	private MessageConsumer queueConsumer(String name) throws JMSException
	{
		return mq.session.createConsumer(mq.session.createQueue(name));
	}

	private MsgFMessage receive(MessageConsumer consumer) throws JMSException
	{
		// Waits up to 5 seconds, then unwraps the ObjectMessage body, which holds the MsgFMessage
		// itself.
		Message received = consumer.receive(5000);
		assertNotNull("no message arrived", received);
		return (MsgFMessage) ((ObjectMessage) received).getObject();
	}

	@Test
	public void sendsToQueueAndTopicWithHeadersPriorityAndTimeToLive() throws Exception
	{
		final BlockingQueue<String> completed = new ArrayBlockingQueue<String>(10);
		CompletionListener listener = new CompletionListener()
		{
			public void onCompletion(MsgFMessage message)
			{
				completed.add("ok:" + message.getMsgId());
			}

			public void onException(MsgFMessage message, Exception exception)
			{
				completed.add("error:" + message.getMsgId());
			}
		};
		MessageConsumer queueConsumer = queueConsumer("AMQ_SEND_Q");
		MsgFMessage msg = message("q1");
		msg.setPriority("7");
		msg.setLiveTimes("60");
		ActiveMQProducerModel sendModel = model("c1", mq.tcpUrl, "AMQ_SEND", true);
		sendModel.getNormalProducer().send(msg, listener);
		Message received = queueConsumer.receive(5000);
		assertEquals("q1", received.getStringProperty("msg_message_id"));
		assertEquals("v-q1", received.getStringProperty("biz"));
		assertEquals(7, received.getJMSPriority());
		// liveTimes 60 must give an expiration more than 50000 ms ahead, which leaves 10 seconds
		// of slack for the send.
		assertTrue(received.getJMSExpiration() > System.currentTimeMillis() + 50000);
		assertEquals("q1", ((MsgFMessage) ((ObjectMessage) received).getObject()).getMsgId());
		assertEquals("ok:q1", completed.poll(5, TimeUnit.SECONDS));
		// The same model's producer sends again without options, and priority 4 with expiration 0
		// shows that the earlier settings did not carry over.
		sendModel.getNormalProducer().send(message("q2"), null);
		received = queueConsumer.receive(5000);
		assertEquals("a later message keeps the default priority", 4, received.getJMSPriority());
		assertEquals("a later message does not expire", 0, received.getJMSExpiration());

		// The consumer subscribes before publishing, because a non-durable topic consumer only
		// receives messages sent while it exists.
		MessageConsumer topicConsumer = mq.session.createConsumer(mq.session.createTopic("AMQ_TOPIC_Q"));
		model("c1", mq.tcpUrl, "AMQ_TOPIC", false).getNormalProducer().send(message("t1"), listener);
		assertEquals("t1", receive(topicConsumer).getMsgId());
		assertEquals("ok:t1", completed.poll(5, TimeUnit.SECONDS));

		MsgFMessage oneway = message("o1");
		oneway.setSendMode(SendMode.ONEWAY.getValue());
		// A oneway send is refused with MsgFrameClientException, the listener still gets
		// onException, and the final receive confirms nothing reached the queue.
		try
		{
			model("c1", mq.tcpUrl, "AMQ_SEND", true).getNormalProducer().send(oneway, listener);
			fail("oneway must be refused");
		}
		catch (MsgFrameClientException expected)
		{
			assertEquals("error:o1", completed.poll(5, TimeUnit.SECONDS));
		}
		assertNull(queueConsumer.receive(500));
	}

	@Test
	public void replyGoesToReplyQueueAndOrderedSendCarriesGroup() throws Exception
	{
		ActiveMQProducerModel model = model("c1", mq.tcpUrl, "AMQ_REPLY", true);
		// Replies go to the real queue name plus "_reply", here AMQ_REPLY_Q_reply.
		MessageConsumer reply = queueConsumer("AMQ_REPLY_Q_reply");
		model.getNormalProducer().replySend(message("r1"));
		assertEquals("r1", receive(reply).getMsgId());

		MessageConsumer ordered = queueConsumer("AMQ_REPLY_Q");
		model.getNormalProducer().sendOrderMsg(message("g1"), "group-7");
		Message received = ordered.receive(5000);
		// The group code travels as JMSXGroupID, the standard JMS property for message groups.
		assertEquals("group-7", received.getStringProperty("JMSXGroupID"));
	}

	@Test
	public void mqttPublishesSerializedMessageToTopicHeader() throws Exception
	{
		final BlockingQueue<byte[]> payloads = new ArrayBlockingQueue<byte[]>(1);
		MqttClient subscriber = new MqttClient(mq.mqttUrl.replace("mqtt://", "tcp://"), "test-sub", new MemoryPersistence());
		subscriber.connect();
		// Subscribes with QoS 1 before publishing. The payload is the whole MsgFMessage serialized
		// by JdkSerialize, sent to the topic named in the message's "topic" header.
		subscriber.subscribe("amq/mqtt", 1, (topic, m) -> payloads.add(m.getPayload()));
		MsgFMessage msg = message("m1");
		msg.setHeaderAttribute("topic", "amq/mqtt");
		model("c1", mq.mqttUrl, "AMQ_MQTT", false).getNormalProducer().send(msg, null);
		byte[] payload = payloads.poll(5, TimeUnit.SECONDS);
		assertNotNull(payload);
		MsgFMessage back = new JdkSerialize().deSerialize(payload);
		assertEquals("m1", back.getMsgId());
		assertEquals("amq/mqtt", back.getHeaderAttribute("topic"));
		subscriber.disconnect();
	}

	@Test
	public void transactionCommitsRollsBackAndRunsAgain() throws Exception
	{
		ActiveMQProducerModel model = model("c1", mq.tcpUrl, "AMQ_TXN", true);
		MessageConsumer consumer = queueConsumer("AMQ_TXN_Q");
		IMsgForTxProducerInner tx = txProducer(model);
		MsgFMessageTX first = txMessage("x1", "AMQ_TXN", "AMQ_TXN_Q");
		first.getMessage().setPriority("9");
		first.getMessage().setLiveTimes("60");
		tx.send(first, null);
		tx.send(txMessage("x2", "AMQ_TXN", "AMQ_TXN_Q"), null);
		// Both staged messages are listed for the subject before commit, and neither is visible to
		// the consumer yet.
		assertEquals(2, tx.getMessage("AMQ_TXN").size());
		assertNull(consumer.receive(300));
		// After commit both arrive in send order; x2 had no options, so its priority is 4 and it
		// never expires.
		assertTrue(tx.commit());
		assertEquals("x1", receive(consumer).getMsgId());
		Message second = consumer.receive(5000);
		assertEquals("x2", ((MsgFMessage) ((ObjectMessage) second).getObject()).getMsgId());
		assertEquals(4, second.getJMSPriority());
		assertEquals(0, second.getJMSExpiration());

		tx.send(txMessage("x3", "AMQ_TXN", "AMQ_TXN_Q"), null);
		tx.rollback();
		assertNull(consumer.receive(500));

		// The send and the commit go through two separate getTxProducer calls on this thread, and
		// x4 still arrives, so both calls reach the same open transaction.
		model.getTxProducer().send(txMessage("x4", "AMQ_TXN", "AMQ_TXN_Q"), null);
		model.getTxProducer().commit();
		assertEquals("x4", receive(consumer).getMsgId());
	}

	@Test
	public void refusedTransactionalSendsReachTheCallerWithHooksConfigured() throws Exception
	{
		IMsgForTxProducerInner tx = model("c1", mq.tcpUrl, "AMQ_TX_REFUSED", true).getTxProducer();
		// Refusals reach the caller as exceptions even with hooks configured: oneway gives
		// MsgFrameClientException, and a priority that is not a number gives RemoteException.
		MsgFMessageTX oneway = txMessage("w1", "AMQ_TX_REFUSED", "AMQ_TX_REFUSED_Q");
		oneway.getMessage().setSendMode(SendMode.ONEWAY.getValue());
		try
		{
			tx.send(oneway, null);
			fail("oneway must be refused");
		}
		catch (MsgFrameClientException expected)
		{
		}
		MsgFMessageTX badPriority = txMessage("w2", "AMQ_TX_REFUSED", "AMQ_TX_REFUSED_Q");
		badPriority.getMessage().setPriority("high");
		try
		{
			tx.send(badPriority, null);
			fail("a priority that is not a number must be refused");
		}
		catch (java.rmi.RemoteException expected)
		{
		}
	}

	@Test
	public void threadWithoutOpenTransactionHasNoMessages() throws Exception
	{
		IMsgForTxProducerInner tx = model("c1", mq.tcpUrl, "AMQ_TX_LIST", true).getTxProducer();
		// With no open transaction on this thread, the staged list is empty rather than an error.
		assertTrue(tx.getMessage("AMQ_TX_LIST").isEmpty());
		MsgFMessageTX failed = txMessage("l0", "AMQ_TX_LIST", "AMQ_TX_LIST_Q");
		// A delay that is not a number is refused with RemoteException and leaves nothing staged;
		// a later rollback empties the list again.
		failed.getMessage().setDelay("soon");
		try
		{
			tx.send(failed, null);
			fail("a delay that is not a number must be refused");
		}
		catch (java.rmi.RemoteException expected)
		{
		}
		assertTrue("a session without a sent message has no messages", tx.getMessage("AMQ_TX_LIST").isEmpty());
		tx.send(txMessage("l1", "AMQ_TX_LIST", "AMQ_TX_LIST_Q"), null);
		assertEquals(1, tx.getMessage("AMQ_TX_LIST").size());
		tx.rollback();
		assertTrue(tx.getMessage("AMQ_TX_LIST").isEmpty());
	}

	@Test
	public void failedCommitHandsMessagesToExceptionPersistence() throws Exception
	{
		IMsgForTxProducerInner tx = txProducer(model("c-fail", mq.tcpUrl, "AMQ_TX", true));
		tx.send(txMessage("f1", "AMQ_TX", "AMQ_TX_Q"), null);
		tx.send(txMessage("f2", "AMQ_TX", "AMQ_TX_Q"), null);
		// Commits fail only while refuseCommits is true; the finally block resets it, so later
		// tests commit normally even if the assertion fails.
		refuseCommits = true;
		try
		{
			assertFalse("a refused commit must not report success", tx.commit());
		}
		finally
		{
			refuseCommits = false;
		}
		// Each staged message goes to persistence with the model's center and subject and a
		// non-null cause. The indexes assume persisted was empty before this test, since the list
		// is shared.
		assertEquals(2, persisted.size());
		assertEquals("f1", ((MsgFMessage) persisted.get(0)[0]).getMsgId());
		assertEquals("centerA", persisted.get(0)[1]);
		assertEquals("AMQ_TX", persisted.get(0)[2]);
		assertNotNull(persisted.get(1)[3]);

		ActiveMQProducerModel closed = model("c-closed-tx", mq.tcpUrl, "AMQ_TX", true);
		tx = closed.getTxProducer();
		tx.send(txMessage("f3", "AMQ_TX", "AMQ_TX_Q"), null);
		// Closing the model's connection after a send also makes commit fail, and f3 becomes the
		// third persisted entry.
		closed.getConnection().close();
		assertFalse("a commit over a closed connection must not report success", tx.commit());
		assertEquals("f3", ((MsgFMessage) persisted.get(2)[0]).getMsgId());
	}

	@Test
	public void timedOutSessionIsSettledByConfiguredListener() throws Exception
	{
		final IMsgForTxProducerInner tx = txProducer(model("c1", mq.tcpUrl, "AMQ_TIMEOUT", true));
		MessageConsumer consumer = queueConsumer("AMQ_TIMEOUT_Q");
		// The thread sends and then ends without commit or rollback, which leaves its transaction
		// open for the timeout handling.
		Thread abandoned = new Thread(() -> {
			try
			{
				tx.send(txMessage("late1", "AMQ_TIMEOUT", "AMQ_TIMEOUT_Q"), null);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		abandoned.start();
		abandoned.join();
		// Waits up to 25 seconds; late1 arrives only if the configured check listener settles the
		// session as a commit.
		Message received = consumer.receive(25000);
		assertNotNull("the commit listener did not settle the session", received);
		assertEquals("late1", ((MsgFMessage) ((ObjectMessage) received).getObject()).getMsgId());
	}

	@Test
	public void hooksSeeContextAndSurviveFailingHooks() throws Exception
	{
		// A successful send calls both RecordingHook callbacks, even though FailingHook throws.
		model("c1", mq.tcpUrl, "AMQ_HOOK", true).getNormalProducer().send(message("h1"), null);
		assertTrue(hookCalls.contains("before:h1"));
		assertTrue(hookCalls.contains("after:h1"));
		SendMsgContext ok = lastContext("h1");
		assertTrue(ok.isSendSucess());
		assertEquals(mq.tcpUrl, ok.getBrokerAddr());
		assertEquals("AMQ_HOOK_Q", ok.getQueue());
		// Expects "center", which differs from the centerA that model() sets.
		assertEquals("center", ok.getCenterCode());
		assertEquals("queue", ok.getDestinationType());
		assertTrue(ok.getCostTime() >= 0);

		ActiveMQProducerModel broken = model("c-closed", mq.tcpUrl, "AMQ_HOOK", false);
		// With the connection closed, the send fails with RemoteException, yet the after hook
		// still runs and records the failure, the exception and destination type topic.
		broken.getConnection().close();
		try
		{
			broken.getNormalProducer().send(message("h2"), null);
			fail("send over a closed connection must fail");
		}
		catch (java.rmi.RemoteException expected)
		{
		}
		SendMsgContext failed = lastContext("h2");
		assertFalse(failed.isSendSucess());
		assertNotNull(failed.getException());
		assertEquals("topic", failed.getDestinationType());
	}

	/**
	 * Returns the earliest recorded after context for the id, and fails the test if there is none.
	 */
	private SendMsgContext lastContext(String msgId)
	{
		for (SendMsgContext context : afterContexts)
		{
			if (msgId.equals(context.getMsg().getMsgId()))
			{
				return context;
			}
		}
		throw new AssertionError("no after hook for " + msgId);
	}
}
