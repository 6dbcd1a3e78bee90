/*
 * Integration tests that drive ActiveMQProducerModel against embedded brokers from
 * EmbeddedActiveMQ. The first test stops a broker and waits for the BrokerModel to become
 * isolated. It then restarts a broker on the same port and feeds an InterruptedIOException to the
 * transport listener, expecting the next send to open a fresh connection. The second test wraps
 * the broker in a filter that refuses the first commit. It checks that a transactional producer
 * spanning two subjects reports failure yet still delivers one subject's message.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.TransactionId;
import org.junit.Test;

public class ActiveMQTransportTest
{
	/**
	 * Polls every 100 ms up to 200 times, about 20 seconds, then asserts once more, so a timeout
	 * fails the test instead of returning silently.
	 */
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
		// Recovers the ephemeral port the first broker bound, so the second broker can listen on
		// the very address the failover URL names.
		int port = Integer.parseInt(first.tcpUrl.substring(first.tcpUrl.lastIndexOf(':') + 1));
		// A fixed 100 ms reconnect delay without exponential back-off keeps the client retrying
		// quickly while the broker is down.
		final BrokerModel broker = new BrokerModel("c1", "failover:(" + first.tcpUrl + ")?initialReconnectDelay=100&useExponentialBackOff=false", null, null);
		ActiveMQProducerModel model = new ActiveMQProducerModel(broker, new DestinationInfo("AMQ_FO", "AMQ_FO_Q", true, "centerA"));

		first.broker.stop();
		first.broker.waitUntilStopped();
		// Waiting for isolation before restarting makes the test cover both transitions, down and
		// then up again.
		await(broker::isIsolated);
		EmbeddedActiveMQ second = new EmbeddedActiveMQ(port);
		await(() -> !broker.isIsolated());

		// The test expects an interrupted I/O error to drop the model's connection, so the
		// following send must reconnect rather than reuse it.
		new MsgTransportListenerImpl(model).onException(new InterruptedIOException("interrupted"));
		assertNull(model.getConnection());
		MessageConsumer consumer = second.session.createConsumer(second.session.createQueue("AMQ_FO_Q"));
		MsgFMessage message = new MsgFMessage();
		message.setMsgId("fo1");
		model.getNormalProducer().send(message, null);
		assertEquals("fo1", ((MsgFMessage) ((ObjectMessage) consumer.receive(5000)).getObject()).getMsgId());
	}

	@Test
	public void failedCommitWithoutPersistenceStillCommitsTheOtherSubjects() throws Exception
	{
		final AtomicInteger commits = new AtomicInteger();
		// The counter makes only the first commitTransaction throw; every later commit reaches the
		// real broker.
		EmbeddedActiveMQ mq = new EmbeddedActiveMQ(0, broker -> new BrokerFilter(broker)
		{
			@Override
			public void commitTransaction(ConnectionContext context, TransactionId xid, boolean onePhase) throws Exception
			{
				if (commits.incrementAndGet() == 1)
				{
					throw new JMSException("commit refused");
				}
				super.commitTransaction(context, xid, onePhase);
			}
		});
		IMsgForTxProducerInner tx = new ActiveMQProducerModel(new BrokerModel("c1", mq.tcpUrl, null, null),
				new DestinationInfo("AMQ_NP", "AMQ_NP_Q", true, "centerA")).getTxProducer();
		// A comma in the name makes this an ActiveMQ composite destination, so one consumer
		// listens on both subject queues.
		MessageConsumer consumer = mq.session.createConsumer(mq.session.createQueue("AMQ_NP_A,AMQ_NP_B"));
		for (String subject : new String[] {"AMQ_NP_A", "AMQ_NP_B"})
		{
			MsgFMessageTX message = new MsgFMessageTX();
			message.setSubject(subject);
			message.setRealQueue(subject);
			message.setQueueType(true);
			message.setMessage(new MsgFMessage());
			tx.send(message, null);
		}
		// The test expects two broker commits, one per subject: the first is refused, so commit
		// returns false. Exactly one message must still arrive, and the short final receive
		// confirms that no second one does.
		assertFalse(tx.commit());
		assertNotNull("the subject whose commit was not refused must be committed", consumer.receive(5000));
		assertNull(consumer.receive(500));
	}
}
