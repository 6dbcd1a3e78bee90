/*
 * Integration tests for the RocketMQ 5 producer path that reach the local broker over its gRPC
 * endpoint through RocketMQ5ProducerModel and check deliveries with the shared LocalRocketMQ
 * reader. Unlike the 4.x path, object messages travel as JSON, ordered sends are refused, and
 * transactions run as send-then-commit or rollback on one transactional producer. Failure cases
 * use a missing topic, a body too large for the broker, and a model pointed at an unreachable
 * address, and expect RemoteException, wrapping MsgFrameClientException when the producer cannot
 * be built.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.rocketmq.LocalRocketMQ;
import com.ai.aif.msgframe.producer.mq.rocketmq5.api.RocketMQ5Resources;
import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.rocketmq.common.message.MessageExt;
import org.junit.BeforeClass;
import org.junit.Test;

public class RocketMQ5ProducerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		LocalRocketMQ.start();
		// R5_NO_SUCH_TOPIC is left uncreated on purpose, so a send to it fails.
		LocalRocketMQ.createTopics("R5_SEND", "R5_REPLY", "R5_REPLY_reply", "R5_TX", "R5_CLEAR", "R5_MIXED", "R5_TX_REPLY", "R5_TX_REPLY_reply", "R5_TX_FAIL");
	}

	private static RocketMQ5ProducerModel model(String subject)
	{
		return new RocketMQ5ProducerModel(new BrokerModel("c1", LocalRocketMQ.grpcEndpoint, null, null), new DestinationInfo(subject, subject, true, "center"));
	}

	private static RocketMQ5ProducerModel unreachable(String subject)
	{
		// Nothing is expected to listen on port 1 of the loopback address, so building a producer
		// for this model fails.
		return new RocketMQ5ProducerModel(new BrokerModel("c-down", "127.0.0.1:1", null, null), new DestinationInfo(subject, subject, true, "center"));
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
		// The subject is always R5_TX, yet messages sent through the R5_MIXED and R5_TX_FAIL
		// models arrive on those topics, so the model's destination, not this field, decides where
		// a message goes.
		message.setSubject("R5_TX");
		return message;
	}

	@Test
	public void sendDeliversAndObjectMessagesTravelAsJson() throws Exception
	{
		RocketMQ5ProducerModel model = model("R5_SEND");
		MsgFObjectMessage object = new MsgFObjectMessage();
		object.setMsgId("j1");
		object.setMsg("order body");
		model.getNormalProducer().send(object, null);
		List<MessageExt> received = LocalRocketMQ.consume("R5_SEND", 1, 15000);
		// The "object" user property marks a body that is UTF-8 JSON of the whole
		// MsgFObjectMessage rather than a Java-serialized one.
		assertEquals("object", received.get(0).getUserProperty("object"));
		MsgFObjectMessage back = JSON.parseObject(new String(received.get(0).getBody(), StandardCharsets.UTF_8), MsgFObjectMessage.class);
		assertEquals("j1", back.getMsgId());
		assertEquals("order body", back.getMsg());
		try
		{
			// A broker-side send failure reaches the caller as RemoteException.
			model("R5_NO_SUCH_TOPIC").getNormalProducer().send(message("x"), null);
			fail("a send that fails must reach the caller");
		}
		catch (RemoteException expected)
		{
		}
		try
		{
			unreachable("R5_SEND").getNormalProducer().send(message("x"), null);
			fail("a producer that cannot be built must fail the send");
		}
		catch (RemoteException expected)
		{
			// A build failure is wrapped, so the cause, not the thrown type, tells it apart from a
			// broker-side send failure.
			assertTrue("a producer that cannot be built is a client exception", expected.getCause() instanceof MsgFrameClientException);
		}
	}

	@Test
	public void replyGoesToReplyTopicAndOrderedSendIsRefused() throws Exception
	{
		RocketMQ5ProducerModel model = model("R5_REPLY");
		model.getNormalProducer().replySend(message("r1"));
		assertEquals(List.of("r1"), LocalRocketMQ.ids("R5_REPLY_reply", 1, 15000));
		try
		{
			// RocketMQ 5 refuses ordered sends with MsgFrameClientException instead of sending
			// without order.
			model.getNormalProducer().sendOrderMsg(message("o1"), "g");
			fail("ordered send must be refused");
		}
		catch (MsgFrameClientException expected)
		{
		}
	}

	@Test
	public void transactionsCommitRollBackAndRepeatOnOneModel() throws Exception
	{
		// One transactional producer is reused across three transactions to show that a commit or
		// rollback leaves it ready for the next send.
		IMsgForTxProducerInner tx = model("R5_TX").getTxProducer();
		tx.send(txMessage("t1"), null);
		tx.send(txMessage("t2"), null);
		tx.commit();
		tx.send(txMessage("t3"), null);
		tx.rollback();
		tx.send(txMessage("t4"), null);
		tx.commit();
		// Four ids are requested although three are expected, so that a delivered t3 from the
		// rolled-back transaction would show up and fail the set comparison.
		assertEquals(Set.of("t1", "t2", "t4"), new HashSet<String>(LocalRocketMQ.ids("R5_TX", 4, 20000)));
	}

	@Test
	public void commitAfterAFailedSendCommitsTheRestAndReportsTheFailure() throws Exception
	{
		IMsgForTxProducerInner tx = model("R5_TX_FAIL").getTxProducer();
		tx.send(txMessage("k1"), null);
		MsgFMessageTX tooLarge = txMessage("k2");
		// A header value of 5 * 1024 * 1024 = 5,242,880 characters pushes the message over the
		// broker's size limit.
		tooLarge.setHeaderAttribute("body", "x".repeat(5 * 1024 * 1024));
		try
		{
			tx.send(tooLarge, null);
			fail("a body over the broker's limit must be refused");
		}
		catch (RemoteException expected)
		{
		}
		// commit returns false when any send in the transaction failed, but the messages that were
		// sent (k1) are still committed and delivered.
		assertFalse(tx.commit());
		assertEquals(List.of("k1"), LocalRocketMQ.ids("R5_TX_FAIL", 1, 15000));
		try
		{
			unreachable("R5_TX_FAIL").getTxProducer().send(txMessage("k3"), null);
			fail("a transactional producer that cannot be built must fail the send");
		}
		catch (RemoteException expected)
		{
			assertTrue(expected.getCause() instanceof MsgFrameClientException);
		}
	}

	@Test
	public void normalAndTransactionalSendsShareOneDestination() throws Exception
	{
		RocketMQ5ProducerModel model = model("R5_MIXED");
		model.getNormalProducer().send(message("m1"), null);
		model.getTxProducer().send(txMessage("m2"), null);
		// Only the transactional message needs commit; the normal send is delivered at once.
		model.getTxProducer().commit();
		assertEquals(Set.of("m1", "m2"), new HashSet<String>(LocalRocketMQ.ids("R5_MIXED", 2, 15000)));
	}

	@Test
	public void transactionalReplyGoesToReplyTopic() throws Exception
	{
		model("R5_TX_REPLY").getTxProducer().replySend(message("r2"));
		assertEquals(List.of("r2"), LocalRocketMQ.ids("R5_TX_REPLY_reply", 1, 15000));
	}

	@Test
	public void clearedProducersAreRebuiltOnTheNextSend() throws Exception
	{
		RocketMQ5ProducerModel model = model("R5_CLEAR");
		model.getNormalProducer().send(message("before"), null);
		// After the cached resources are cleared, the next send must build a new producer and
		// still deliver.
		RocketMQ5Resources.getInstance().clearConnResources();
		model.getNormalProducer().send(message("after"), null);
		assertEquals(Set.of("before", "after"), new HashSet<String>(LocalRocketMQ.ids("R5_CLEAR", 2, 15000)));
	}
}
