/*
 * Unit tests for MessageCovertUtil that convert MsgFMessage to and from Kafka records, RabbitMQ
 * byte arrays, ActiveMQ JMS messages and RocketMQ 4 and 5 messages, checking that ids, headers and
 * broker-specific options survive each round trip. Object messages use the Order bean, which
 * fastjson may rebuild only because its package is added to the global accept list in the static
 * block. A further test reads the destination settings from the configuration file through
 * ContainerModel.
 */
package com.ai.ipu.msgframe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.rocketmq5.RocketMQ5ProducerModel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.junit.Test;

public class MessageCovertUtilTest
{
	static
	{
		// Without this entry fastjson will not build Order from a JSON class type, so the
		// text-message and RocketMQ 5 object round trips would come back without an Order body.
		ParserConfig.getGlobalInstance().addAccept("com.ai.ipu.msgframe.util.");
	}

	/**
	 * Serializable so the Java-serialized transports can carry it, and a bean with getters and
	 * setters so fastjson can rebuild it from JSON.
	 */
	public static class Order implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private String id;

		private int amount;

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public int getAmount()
		{
			return amount;
		}

		public void setAmount(int amount)
		{
			this.amount = amount;
		}
	}

	private static MsgFMessage message(String id)
	{
		MsgFMessage message = new MsgFMessage();
		message.setMsgId(id);
		// Each message carries a "biz" header of "v-" plus its id, so round trips can check that
		// headers survive.
		message.setHeaderAttribute("biz", "v-" + id);
		return message;
	}

	private static MsgFObjectMessage objectMessage(String id, int amount)
	{
		Order order = new Order();
		order.setId(id);
		order.setAmount(amount);
		MsgFObjectMessage message = new MsgFObjectMessage();
		message.setMsgId("obj-" + id);
		message.setMsg(order);
		return message;
	}

	@Test
	public void configValuesAndDestinationsComeFromTheConfigFile()
	{
		// These values come from the configuration file on the test classpath: no producer
		// section, and an ORDER destination belonging to "center".
		assertEquals("center", ContainerModel.getCfg().getName());
		assertEquals(3000, ContainerModel.getCfg().getDestinations().getTimeout());
		assertNull(ContainerModel.getCfg().getProducerCfg());
		DestinationInfo order = ContainerModel.getInstance().findDestination("ORDER").getDestination();
		assertEquals("center", order.getBelong());
		assertEquals("ORDER", order.getRealQueue());
		assertTrue(order.isQueueType());
		// An unknown destination name gives null rather than an exception.
		assertNull(ContainerModel.getInstance().findDestination("UNKNOWN"));
	}

	@Test
	public void kafkaRecordKeyedByMsgIdOrGivenKeyAndBack()
	{
		for (String id : new String[] {"k1", "k2"})
		{
			ProducerRecord<String, byte[]> record = MessageCovertUtil.transKafkaMessage("T", message(id));
			assertEquals("T", record.topic());
			// With no key given, the record key is the message id; the three-argument form on the
			// next check uses the given key instead.
			assertEquals(id, record.key());
			MsgFMessage back = MessageCovertUtil.transKafkaMessage(record.value());
			assertEquals(id, back.getMsgId());
			assertEquals("v-" + id, back.getHeaderAttribute("biz"));
		}
		assertEquals("group", MessageCovertUtil.transKafkaMessage("T", message("k3"), "group").key());
	}

	@Test
	public void rabbitBytesAndBackAndGarbageIsNotAMessage() throws Exception
	{
		for (String id : new String[] {"r1", "r2"})
		{
			assertEquals(id, MessageCovertUtil.transRabbitMQMessage(MessageCovertUtil.transRabbitMQMessage(message(id))).getMsgId());
		}
		// Bytes that are not a serialized message give null instead of an exception.
		assertNull(MessageCovertUtil.transRabbitMQMessage("not serialized".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void activeMQObjectMessageCarriesHeadersAndBack() throws Exception
	{
		MsgFMessage message = message("a1");
		message.setDelay("3");
		message.setPriority("8");
		message.setOrderMsgGroupCode("g1");
		ActiveMQObjectMessage jms = (ActiveMQObjectMessage) MessageCovertUtil.transActiveMQMessage(message);
		assertEquals("a1", jms.getStringProperty("msg_message_id"));
		assertEquals("a1", jms.getStringProperty("id"));
		assertEquals("v-a1", jms.getStringProperty("biz"));
		// A delay of "3" is taken as seconds and becomes 3000 milliseconds in the ActiveMQ
		// scheduled-delay property.
		assertEquals(3000L, jms.getLongProperty("AMQ_SCHEDULED_DELAY"));
		assertEquals(8, jms.getJMSPriority());
		// The order group code maps to JMSXGroupID; without one, as with a2, that property stays
		// unset.
		assertEquals("g1", jms.getStringProperty("JMSXGroupID"));
		assertEquals("a1", MessageCovertUtil.transActiveMQMessage((Message) jms).getMsgId());

		Message plain = MessageCovertUtil.transActiveMQMessage(message("a2"));
		assertEquals(null, plain.getStringProperty("JMSXGroupID"));
		assertEquals("a2", MessageCovertUtil.transActiveMQMessage(plain).getMsgId());
	}

	@Test
	public void activeMQTextMessageRebuildsTheBodyObject() throws Exception
	{
		MsgFObjectMessage sent = objectMessage("o1", 5);
		// classType names the class fastjson should build the body as when the JSON text is read
		// back.
		sent.setClassType(Order.class.getName());
		ActiveMQTextMessage text = new ActiveMQTextMessage();
		text.setText(JSON.toJSONString(sent));
		MsgFObjectMessage back = (MsgFObjectMessage) MessageCovertUtil.transActiveMQMessage(text);
		assertEquals("obj-o1", back.getMsgId());
		assertEquals(5, ((Order) back.getMsg()).getAmount());

		sent.setClassType("no.such.Order");
		text.setText(JSON.toJSONString(sent));
		back = (MsgFObjectMessage) MessageCovertUtil.transActiveMQMessage(text);
		assertEquals("obj-o1", back.getMsgId());
		// An unknown class name still yields the message with its id, just without an Order body.
		assertTrue(!(back.getMsg() instanceof Order));

		sent.setClassType(MsgFMessage.class.getName());
		text.setText(JSON.toJSONString(sent));
		back = (MsgFObjectMessage) MessageCovertUtil.transActiveMQMessage(text);
		// MsgFMessage is not on the accept list, so the body must not be built as that type.
		assertTrue("a class off the accept list must not be built", !(back.getMsg() instanceof MsgFMessage));

		text.setText("{not json");
		try
		{
			MessageCovertUtil.transActiveMQMessage(text);
			// Text that is not JSON surfaces as a JMSException.
			fail("a text message that is not json must be refused");
		}
		catch (JMSException expected)
		{
		}
	}

	@Test
	public void rocketMQ5MessageAndBack() throws Exception
	{
		// Nothing connects to this address; the model only supplies topic and cluster names and
		// the host recorded on converted messages.
		RocketMQ5ProducerModel model = new RocketMQ5ProducerModel(new BrokerModel("c1", "127.0.0.1:8081", null, null),
				new DestinationInfo("order", "order", true, "center"));
		MsgFMessage plain = message("p1");
		plain.setKeys("key1");
		plain.setFilterTag("tagA");
		org.apache.rocketmq.client.apis.message.Message rmsg = MessageCovertUtil.transRocketMQMessage(model, plain);
		assertEquals("order", rmsg.getTopic());
		assertEquals("tagA", rmsg.getTag().get());
		assertTrue(rmsg.getKeys().contains("key1"));
		MsgFMessage back = MessageCovertUtil.transRocketMQMessage(rmsg);
		assertEquals("v-p1", back.getHeaderAttribute("biz"));
		String queueId = rmsg.getProperties().get("queueId");
		assertEquals(Long.parseLong(queueId), back.getQueueId());
		// The id read back is not "p1" but built from the topic and cluster names in upper case
		// and the queueId property, and the host is the model's broker address.
		assertEquals("PRODUCER_ORDER_C1_GROUP" + queueId, back.getMsgId());
		assertEquals("127.0.0.1:8081", back.getMsgHost());

		// The three-argument form overrides the topic, and an object message is marked with the
		// "object" property and rebuilt with its Order body.
		rmsg = MessageCovertUtil.transRocketMQMessage(model, objectMessage("o2", 7), "order_reply");
		assertEquals("order_reply", rmsg.getTopic());
		assertEquals("object", rmsg.getProperties().get("object"));
		assertEquals(7, ((Order) ((MsgFObjectMessage) MessageCovertUtil.transRocketMQMessage(rmsg)).getMsg()).getAmount());

		org.apache.rocketmq.client.apis.message.Message garbage = ClientServiceProvider.loadService().newMessageBuilder()
				.setTopic("order").setBody(new byte[] {1, 2, 3}).build();
		try
		{
			// A body that cannot be deserialized throws MsgFrameClientException rather than
			// returning null as the RabbitMQ conversion does.
			MessageCovertUtil.transRocketMQMessage(garbage);
			fail("a body that does not deserialize must be refused");
		}
		catch (MsgFrameClientException expected)
		{
		}
	}

	@Test
	public void rocketMQ4MessageFromDestination() throws Exception
	{
		DestinationInfo destination = new DestinationInfo("order", "order", true, "center");
		MsgFMessage plain = message("p4");
		plain.setKeys("key4");
		plain.setFilterTag("tagB");
		// For RocketMQ 4 a delay of "2" is passed through as delay level 2, not as seconds.
		plain.setDelay("2");
		org.apache.rocketmq.common.message.Message rmsg = MessageCovertUtil.transRocketMQMessage(destination, plain);
		assertEquals("order", rmsg.getTopic());
		assertEquals("key4", rmsg.getKeys());
		assertEquals("tagB", rmsg.getTags());
		assertEquals(2, rmsg.getDelayTimeLevel());
		// Plain messages are Java-serialized into the body, while object messages below become
		// JSON carrying their class type.
		assertEquals("p4", new JdkSerialize().deSerialize(rmsg.getBody()).getMsgId());

		rmsg = MessageCovertUtil.transRocketMQMessage(destination, objectMessage("o4", 9));
		assertEquals("object", rmsg.getUserProperty("object"));
		MsgFObjectMessage json = JSON.parseObject(new String(rmsg.getBody(), StandardCharsets.UTF_8), MsgFObjectMessage.class);
		assertEquals(Order.class.getName(), json.getClassType());
		assertEquals("obj-o4", json.getMsgId());
	}
}
