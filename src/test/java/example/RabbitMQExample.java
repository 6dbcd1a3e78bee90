/*
 * Sends one message with a customer header through RabbitMQProducerModel to a local broker on port
 * 5672 as guest, then pulls one delivery from ORDER_QUEUE with the plain RabbitMQ client and
 * converts its bytes back with MessageCovertUtil.
 */
package example;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.rabbitmq.RabbitMQProducerModel;
import com.ai.ipu.msgframe.util.MessageCovertUtil;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

/**
 * README的例子：通过RabbitMQProducerModel发送一条消息，再读出队列中收到的内容
 */
public class RabbitMQExample
{
	public static void main(String[] args) throws Exception
	{
		BrokerModel broker = new BrokerModel("cluster1", "tcp://127.0.0.1:5672", "guest", "guest");
		// The logical name ORDER is the one the framework uses; ORDER_QUEUE is the broker queue
		// that the read below must match.
		DestinationInfo destination = new DestinationInfo("ORDER", "ORDER_QUEUE", true, "center");
		MsgFMessage message = new MsgFMessage();
		message.setMsgId("order-1");
		message.setHeaderAttribute("customer", "alice");
		new RabbitMQProducerModel(broker, destination).getNormalProducer().send(message, null);

		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		try (com.rabbitmq.client.Connection connection = factory.newConnection(); Channel channel = connection.createChannel())
		{
			// Auto-acknowledge is on, so the message is removed from the queue as it is read and a
			// second run sees only new sends.
			GetResponse response = channel.basicGet("ORDER_QUEUE", true);
			MsgFMessage received = MessageCovertUtil.transRabbitMQMessage(response.getBody());
			System.out.println("ORDER_QUEUE received " + received.getMsgId() + " " + received.getHeaderMap());
		}
		System.exit(0);
	}
}
