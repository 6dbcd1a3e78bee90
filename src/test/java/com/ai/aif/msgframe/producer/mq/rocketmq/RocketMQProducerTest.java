/*
 * Integration tests for the RocketMQ 4 producer path that start a local broker once, create every
 * topic the tests use, and drive RocketMQProducerModel end to end. Each test builds a model for
 * its own topic, sends through the normal or transactional producer, and then checks the message
 * ids collected back from that topic. Because topics are separate per test, the tests share only
 * the broker and the connection resources held by RocketMQResources.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQMsgForTxProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQResources;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.BeforeClass;
import org.junit.Test;

public class RocketMQProducerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		LocalRocketMQ.start();
		// Every topic the tests send to or read from is created up front; reply topics carry the
		// "_reply" suffix that replySend targets.
		LocalRocketMQ.createTopics("RQ_SEND", "RQ_ORDER", "RQ_TX_COMMIT", "RQ_TX_ROLLBACK", "RQ_TX_UNKNOWN", "RQ_CLEAR", "RQ_MIXED", "RQ_TX_REPLY_reply");
	}

	private static RocketMQProducerModel model(String subject)
	{
		// The broker has no user or password, and the destination uses the subject as both its
		// name and its real queue, so each test's topic is exactly its subject.
		return new RocketMQProducerModel(new BrokerModel("c1", LocalRocketMQ.namesrvAddr, null, null), new DestinationInfo(subject, subject, true, "center"));
	}

	private static MsgFMessage message(String id)
	{
		MsgFMessage message = new MsgFMessage();
		message.setMsgId(id);
		return message;
	}

	@Test
	public void sendsSyncOnewayAndAsyncWithListener() throws Exception
	{
		// Capacity one is enough, because only the third send passes a listener.
		final BlockingQueue<MsgFMessage> completed = new ArrayBlockingQueue<MsgFMessage>(1);
		IMsgForNormalProducer producer = model("RQ_SEND").getNormalProducer();
		producer.send(message("s1"), null);
		MsgFMessage oneway = message("s2");
		oneway.setSendMode(SendMode.ONEWAY.getValue());
		producer.send(oneway, null);
		producer.send(message("s3"), new CompletionListener()
		{
			public void onCompletion(MsgFMessage message)
			{
				completed.add(message);
			}

			public void onException(MsgFMessage message, Exception exception)
			{
			}
		});
		// Only the async send reports back, so waiting up to ten seconds on the queue proves the
		// listener ran before the delivery check.
		MsgFMessage done = completed.poll(10, TimeUnit.SECONDS);
		assertNotNull(done);
		// The producer records the broker's send result on the message handed to onCompletion
		// under the RocketMQ_SendResult header.
		assertTrue(done.getHeaderAttribute("RocketMQ_SendResult").contains("SEND_OK"));
		// A set comparison is used because sync, one-way and async sends may arrive in any order.
		assertEquals(Set.of("s1", "s2", "s3"), new HashSet<String>(LocalRocketMQ.ids("RQ_SEND", 3, 15000)));
	}

	@Test
	public void replyGoesToReplyTopicAndOrderedSendKeepsOneQueue() throws Exception
	{
		IMsgForNormalProducer producer = model("RQ_ORDER").getNormalProducer();
		// replySend ignores the model's topic as given and writes to RQ_ORDER_reply, the subject
		// plus "_reply".
		producer.replySend(message("r1"));
		assertEquals(List.of("r1"), LocalRocketMQ.ids("RQ_ORDER_reply", 1, 15000));

		for (String id : new String[] {"o1", "o2", "o3", "o4"})
		{
			// Ids below "o3" get group-a and the rest group-b, so o1 and o2 share a key, as do o3
			// and o4.
			producer.sendOrderMsg(message(id), "group-" + (id.compareTo("o3") < 0 ? "a" : "b"));
		}
		List<MessageExt> sent = LocalRocketMQ.consume("RQ_ORDER", 4, 15000);
		assertEquals(4, sent.size());
		int[] queueOf = new int[5];
		for (MessageExt ext : sent)
		{
			// The second character of each id is its digit, so "o3" maps to index 3; index 0 of
			// the five-slot array is never used.
			queueOf[new JdkSerialize().deSerialize(ext.getBody()).getMsgId().charAt(1) - '0'] = ext.getQueueId();
		}
		// Messages with the same ordering key must have been placed on the same queue.
		assertEquals(queueOf[1], queueOf[2]);
		assertEquals(queueOf[3], queueOf[4]);
	}

	@Test
	public void transactionsFollowTheExecuterAndTheCheckCommitsUnknown() throws Exception
	{
		((RocketMQMsgForTxProducer) model("RQ_TX_COMMIT").getTxProducer()).sendMessageInTransaction(message("c1"),
				(msg, arg) -> LocalTransactionState.COMMIT_MESSAGE);
		((RocketMQMsgForTxProducer) model("RQ_TX_ROLLBACK").getTxProducer()).sendMessageInTransaction(message("b1"),
				(msg, arg) -> LocalTransactionState.ROLLBACK_MESSAGE);
		((RocketMQMsgForTxProducer) model("RQ_TX_UNKNOWN").getTxProducer()).sendMessageInTransaction(message("u1"),
				(msg, arg) -> LocalTransactionState.UNKNOW);
		// The commit case is checked first with a short wait, since the local executor's answer
		// settles it right away.
		assertEquals(List.of("c1"), LocalRocketMQ.ids("RQ_TX_COMMIT", 1, 10000));
		// UNKNOW leaves the message half-sent, and the test expects the broker's later transaction
		// check to commit it, which is why this wait is forty seconds.
		assertEquals(List.of("u1"), LocalRocketMQ.ids("RQ_TX_UNKNOWN", 1, 40000));
		// A rolled-back message must never appear, so an empty list after three seconds passes.
		assertEquals(List.of(), LocalRocketMQ.ids("RQ_TX_ROLLBACK", 1, 3000));
		try
		{
			// The transactional producer accepts only sendMessageInTransaction; a plain send must
			// throw MsgFrameClientException.
			model("RQ_TX_COMMIT").getTxProducer().send(new MsgFMessageTX(), null);
			fail("send on the transactional producer must be refused");
		}
		catch (MsgFrameClientException expected)
		{
		}
	}

	@Test
	public void normalAndTransactionalSendsShareOneDestination() throws Exception
	{
		// One model serves both producers, so normal and transactional sends must reach the same
		// topic.
		RocketMQProducerModel model = model("RQ_MIXED");
		model.getNormalProducer().send(message("m1"), null);
		((RocketMQMsgForTxProducer) model.getTxProducer()).sendMessageInTransaction(message("m2"),
				(msg, arg) -> LocalTransactionState.COMMIT_MESSAGE);
		assertEquals(Set.of("m1", "m2"), new HashSet<String>(LocalRocketMQ.ids("RQ_MIXED", 2, 15000)));
	}

	@Test
	public void transactionalReplyGoesToReplyTopic() throws Exception
	{
		model("RQ_TX_REPLY").getTxProducer().replySend(message("r2"));
		assertEquals(List.of("r2"), LocalRocketMQ.ids("RQ_TX_REPLY_reply", 1, 15000));
	}

	@Test
	public void clearedProducersAreRebuiltOnTheNextSend() throws Exception
	{
		RocketMQProducerModel model = model("RQ_CLEAR");
		model.getNormalProducer().send(message("before"), null);
		// Dropping the cached connection resources between sends must not break the model; its
		// next send has to build a producer again and still deliver.
		RocketMQResources.getInstance().clearConnResources();
		model.getNormalProducer().send(message("after"), null);
		assertEquals(Set.of("before", "after"), new HashSet<String>(LocalRocketMQ.ids("RQ_CLEAR", 2, 15000)));
	}
}
