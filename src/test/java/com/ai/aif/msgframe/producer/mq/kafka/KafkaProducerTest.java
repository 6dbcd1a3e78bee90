/*
 * Integration tests that run a single-node KRaft Kafka server on loopback ports for the whole
 * class. They check KafkaProducerModel's normal, ordered, reply and transactional sends by reading
 * records back through a read_committed consumer. Each test uses its own topic, so tests share the
 * server but not data. Record values are decoded with MessageCovertUtil.transKafkaMessage to
 * compare message ids, while record keys show how each kind of send is keyed.
 */
package com.ai.aif.msgframe.producer.mq.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.ipu.msgframe.util.MessageCovertUtil;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KafkaProducerTest
{
	private static KafkaRaftServer server;

	private static String bootstrap;

	/**
	 * Binding port 0 makes the OS pick an unused port; the socket is closed right away so Kafka
	 * can bind that port.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startKafka() throws Exception
	{
		int port = freePort();
		int controllerPort = freePort();
		// One temporary directory serves as both the data log directory and the metadata log
		// directory.
		String logDir = Files.createTempDirectory("kafka").toString();
		bootstrap = "127.0.0.1:" + port;
		Properties props = new Properties();
		// The node is both broker and controller and the only quorum voter, so no external
		// controller is needed.
		props.put("process.roles", "broker,controller");
		props.put("node.id", "1");
		props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
		props.put("listeners", "PLAINTEXT://" + bootstrap + ",CONTROLLER://127.0.0.1:" + controllerPort);
		props.put("advertised.listeners", "PLAINTEXT://" + bootstrap);
		props.put("controller.listener.names", "CONTROLLER");
		props.put("inter.broker.listener.name", "PLAINTEXT");
		props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		props.put("log.dirs", logDir);
		// With a single broker, the internal offsets and transaction-state topics can only be
		// created with a replication factor and min ISR of 1.
		props.put("offsets.topic.replication.factor", "1");
		props.put("transaction.state.log.replication.factor", "1");
		props.put("transaction.state.log.min.isr", "1");
		// Zero delay lets each test's fresh consumer group get its assignment without the initial
		// rebalance wait.
		props.put("group.initial.rebalance.delay.ms", "0");
		// KRaft storage must be formatted with a cluster id and release version before the server
		// will start on that directory.
		new Formatter().setNodeId(1).setClusterId(Uuid.randomUuid().toString()).setDirectories(Collections.singletonList(logDir))
				.setMetadataLogDirectory(logDir).setControllerListenerName("CONTROLLER")
				.setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).run();
		server = new KafkaRaftServer(KafkaConfig.fromProps(props, false), Time.SYSTEM);
		server.startup();
	}

	@AfterClass
	public static void stopKafka()
	{
		server.shutdown();
	}

	private static KafkaProducerModel model(String subject)
	{
		// Subject and real queue share the name, so each model writes to the topic named by the
		// test.
		return new KafkaProducerModel(new BrokerModel("c1", bootstrap, null, null), new DestinationInfo(subject, subject, true, "center"));
	}

	private static MsgFMessage message(String id)
	{
		MsgFMessage message = new MsgFMessage();
		message.setMsgId(id);
		return message;
	}

	private static MsgFMessageTX txMessage(String id, String subject)
	{
		MsgFMessageTX message = new MsgFMessageTX();
		message.setMsgId(id);
		message.setSubject(subject);
		return message;
	}

	/**
	 * 以read_committed读取topic，直到读到count条或超时
	 */
	private static List<ConsumerRecord<String, byte[]>> consume(String topic, int count, long millis)
	{
		Properties props = new Properties();
		props.put("bootstrap.servers", bootstrap);
		// A unique group id per call, combined with earliest reset, reads the topic from the
		// beginning every time, independent of earlier calls.
		props.put("group.id", "test-" + topic + System.nanoTime());
		props.put("auto.offset.reset", "earliest");
		// read_committed hides records from aborted or still-open transactions; this is how the
		// rollback checks see nothing.
		props.put("isolation.level", "read_committed");
		List<ConsumerRecord<String, byte[]>> records = new ArrayList<ConsumerRecord<String, byte[]>>();
		try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<String, byte[]>(props, new StringDeserializer(), new ByteArrayDeserializer()))
		{
			consumer.subscribe(Collections.singletonList(topic));
			long end = System.currentTimeMillis() + millis;
			// Stops at count records or at the deadline. Asking for more than expected, such as 3
			// when only 2 should exist, makes the call wait out the timeout and proves no extra
			// record shows up.
			while (records.size() < count && System.currentTimeMillis() < end)
			{
				consumer.poll(Duration.ofMillis(200)).forEach(records::add);
			}
		}
		return records;
	}

	@Test
	public void normalSendKeysRecordsByMsgIdAndRefusesOneway() throws Exception
	{
		final List<String> completed = new ArrayList<String>();
		CompletionListener listener = new CompletionListener()
		{
			public void onCompletion(MsgFMessage message)
			{
				completed.add(message.getMsgId());
			}

			public void onException(MsgFMessage message, Exception exception)
			{
			}
		};
		KafkaProducerModel model = model("k_normal");
		model.getNormalProducer().send(message("n1"), listener);
		model.getNormalProducer().send(message("n2"), listener);
		MsgFMessage oneway = message("n3");
		oneway.setSendMode(SendMode.ONEWAY.getValue());
		try
		{
			model.getNormalProducer().send(oneway, listener);
			fail("oneway must be refused");
		}
		catch (MsgFrameClientException expected)
		{
		}
		// Asks for 3 records but expects 2: the full 20 s wait shows that the refused oneway
		// message was never written.
		List<ConsumerRecord<String, byte[]>> records = consume("k_normal", 3, 20000);
		assertEquals(2, records.size());
		// Normal sends use the message id as the record key.
		assertEquals("n1", records.get(0).key());
		assertEquals("n1", MessageCovertUtil.transKafkaMessage(records.get(0).value()).getMsgId());
		assertEquals("n2", MessageCovertUtil.transKafkaMessage(records.get(1).value()).getMsgId());
		// The listener must have been called once per accepted send, in send order, and never for
		// the refused oneway message.
		assertEquals(List.of("n1", "n2"), completed);
	}

	@Test
	public void orderedSendKeysByGroupCode() throws Exception
	{
		model("k_order").getNormalProducer().sendOrderMsg(message("o1"), "group-9");
		List<ConsumerRecord<String, byte[]>> records = consume("k_order", 1, 20000);
		// Ordered sends key the record by the group code instead of the message id, so every
		// message of one group shares a key.
		assertEquals("group-9", records.get(0).key());
		assertEquals("o1", MessageCovertUtil.transKafkaMessage(records.get(0).value()).getMsgId());
	}

	@Test
	public void transactionsCommitRollBackAndRepeatOnOneModel() throws Exception
	{
		KafkaProducerModel model = model("k_tx");
		IMsgForTxProducerInner tx = model.getTxProducer();
		tx.send(txMessage("t1", "k_tx"), null);
		tx.send(txMessage("t2", "k_tx"), null);
		tx.commit();
		// Fetching the tx producer again after a commit or rollback must give one that can open a
		// new transaction on the same model.
		tx = model.getTxProducer();
		tx.send(txMessage("t3", "k_tx"), null);
		tx.rollback();
		tx = model.getTxProducer();
		tx.send(txMessage("t4", "k_tx"), null);
		tx.commit();
		List<String> ids = new ArrayList<String>();
		for (ConsumerRecord<String, byte[]> record : consume("k_tx", 4, 15000))
		{
			ids.add(MessageCovertUtil.transKafkaMessage(record.value()).getMsgId());
		}
		// t3 was rolled back, so the read_committed consumer skips it; requesting 4 records makes
		// the wait prove nothing else appears.
		assertEquals(List.of("t1", "t2", "t4"), ids);
	}

	@Test
	public void normalAndTransactionalSendsShareOneDestination() throws Exception
	{
		KafkaProducerModel model = model("k_mixed");
		model.getNormalProducer().send(message("m1"), null);
		IMsgForTxProducerInner tx = model.getTxProducer();
		tx.send(txMessage("m2", "k_mixed"), null);
		tx.commit();
		model.getNormalProducer().send(message("m3"), null);
		// Compared as a set because no ordering between the non-transactional and transactional
		// writes is asserted.
		assertEquals(Set.of("m1", "m2", "m3"), consume("k_mixed", 3, 20000).stream()
				.map(record -> MessageCovertUtil.transKafkaMessage(record.value()).getMsgId()).collect(Collectors.toSet()));
	}

	@Test
	public void failedDeliveryReachesTheListenerAndFailsTheCommit() throws Exception
	{
		final BlockingQueue<String> outcomes = new ArrayBlockingQueue<String>(4);
		CompletionListener listener = new CompletionListener()
		{
			public void onCompletion(MsgFMessage message)
			{
				outcomes.add("ok:" + message.getMsgId());
			}

			public void onException(MsgFMessage message, Exception exception)
			{
				outcomes.add("error:" + message.getMsgId());
			}
		};
		KafkaProducerModel model = model("k_fail");
		MsgFMessage tooLarge = message("f1");
		// A 2 MiB header body is meant to exceed the size that delivery accepts, so the send fails
		// after it is handed to the producer.
		tooLarge.setHeaderAttribute("body", "x".repeat(2 * 1024 * 1024));
		model.getNormalProducer().send(tooLarge, listener);
		// poll with a timeout waits for the listener, since the delivery outcome is reported
		// asynchronously.
		assertEquals("error:f1", outcomes.poll(10, TimeUnit.SECONDS));

		IMsgForTxProducerInner tx = model.getTxProducer();
		MsgFMessageTX tooLargeTx = txMessage("f2", "k_fail");
		tooLargeTx.setHeaderAttribute("body", "x".repeat(2 * 1024 * 1024));
		tx.send(tooLargeTx, listener);
		assertEquals("error:f2", outcomes.poll(10, TimeUnit.SECONDS));
		// A transaction that contains a failed send must report false from commit.
		assertFalse("a failed commit must not report success", tx.commit());
		// The same tx producer is reused; a clean transaction must then commit and deliver, so the
		// earlier failure must not leave it unusable.
		tx.send(txMessage("f3", "k_fail"), listener);
		assertTrue(tx.commit());
		assertEquals("ok:f3", outcomes.poll(10, TimeUnit.SECONDS));
		assertEquals("f3", MessageCovertUtil.transKafkaMessage(consume("k_fail", 1, 15000).get(0).value()).getMsgId());
	}

	@Test
	public void replyGoesToReplyTopic() throws Exception
	{
		model("k_reply").getNormalProducer().replySend(message("r1"));
		// Replies are expected on the subject's topic with a _reply suffix.
		List<ConsumerRecord<String, byte[]>> records = consume("k_reply_reply", 1, 20000);
		assertEquals("r1", MessageCovertUtil.transKafkaMessage(records.get(0).value()).getMsgId());
	}

	@Test
	public void realQueueTurnsWildcardIntoAll()
	{
		KafkaProducerModel model = new KafkaProducerModel(new BrokerModel("c1", bootstrap, null, null),
				new DestinationInfo("orders", "orders.*", false, "center"));
		// For a non-queue destination, a trailing wildcard in the real queue becomes All; no
		// server round trip is needed for this check.
		assertEquals("orders.All", model.getRealQueue());
	}
}
