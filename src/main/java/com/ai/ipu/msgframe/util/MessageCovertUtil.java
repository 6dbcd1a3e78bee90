/*
 * Converts framework MsgFMessage objects to and from the forms each broker client needs: Kafka
 * records, ActiveMQ JMS messages, RocketMQ messages for both the newer client API and the older
 * remoting API, and RabbitMQ byte arrays. MsgFObjectMessage instances travel as JSON, with the
 * body's class name stored in classType. On receipt the body is parsed a second time into that
 * class, but only if bodyClass finds fastjson's autoType check accepts it. Every other message
 * goes through the serializer from createMsgSerialize, so both sides must use that same
 * serializer. On the newer RocketMQ path, the send method writes url, group and queueId
 * properties, and the receive method reads them back to set the message id, queue id and host.
 */
package com.ai.ipu.msgframe.util;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.rocketmq5.RocketMQ5ProducerModel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.ParserConfig;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.util.JMSExceptionSupport;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.message.MessageBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageCovertUtil {
    private final static Logger LOGGER = LoggerFactory.getLogger(MessageCovertUtil.class);

    /**
     * 把单条消息序列化成byte[]后转换成ProducerRecord类型的数据
     *
     * @param topic   topic名称
     * @param message 消息对象
     * @return ProducerRecord对象
     */
    public static ProducerRecord<String, byte[]> transKafkaMessage(String topic, MsgFMessage message) {
        // Passing a null key makes the message ID the record key.
        return transKafkaMessage(topic, message, null);
    }

    /**
     * 把单条消息序列化成byte[]后转换成ProducerRecord类型的数据
     *
     * @param topic   topic名称
     * @param message 消息对象
     * @param key     消息键，为空时使用消息ID
     * @return ProducerRecord对象
     */
    public static ProducerRecord<String, byte[]> transKafkaMessage(String topic, MsgFMessage message, String key) {
        MsgSerialize serialize = createMsgSerialize();
        // Any key that StringUtils.isBlank rejects is replaced by the message ID, so a record
        // always gets a key when the message has an ID.
        if (StringUtils.isBlank(key)) {
            key = message.getMsgId();
        }
        return new ProducerRecord<String, byte[]>(topic, key, serialize.serialize(message));
    }

    /**
     * 读取Kafka一条消息，并把其对象转换成MsgFMessage对象
     *
     * @param message 消息的byte[]数据
     * @return MsgFMessage 消息实体
     */
    public static MsgFMessage transKafkaMessage(byte[] message) {
        // The bytes must come from the same serializer type that transKafkaMessage used when
        // sending.
        return createMsgSerialize().deSerialize(message);
    }

    /**
     * 读取ActiveMQ一条消息，并把其对象转换成MsgFMessage对象
     *
     * @param message ActiveMQ消息
     * @return MsgFMessage 消息实体
     */
    public static MsgFMessage transActiveMQMessage(Message message) throws JMSException {
        MsgFMessage msgFMessage = null;
        // Text messages carry the JSON form of a MsgFObjectMessage; any other message is cast to
        // ObjectMessage and its payload is taken as the MsgFMessage.
        if (message instanceof ActiveMQTextMessage) {
            MsgFObjectMessage object = null;
            try {
                object = JSON.parseObject(((ActiveMQTextMessage) message).getText(), MsgFObjectMessage.class);
                // The first parse leaves msg as fastjson's generic value. Its JSON text is then
                // parsed again into the class named by classType, once bodyClass has checked that
                // class.
                object.setMsg((Serializable) JSON.parseObject(object.getMsg().toString(),
                    bodyClass(object.getClassType())));
                object.setReConsumed(((ActiveMQTextMessage) message).getJMSRedelivered());
            } catch (Exception e) {
                // A rejected or missing body class is only logged, and the message is still
                // returned. Its body keeps the generic parse result and reConsumed is left unset;
                // any other failure becomes a JMSException.
                if (e instanceof ClassNotFoundException) {
                    LOGGER.error("无法初始化消息体的javaBean对象,请检查当前javaBean的路径是否正确且已加入fastjson的autoType白名单,classPath={}", object.getClassType());
                } else {
                    throw JMSExceptionSupport.create("消息转换异常", e);
                }
            }
            msgFMessage = object;
        } else {
            msgFMessage = (MsgFMessage) ((ObjectMessage) message).getObject();
        }
        return msgFMessage;
    }

    /**
     * 把MsgFMessage消息转换成ActiveMQ的消息
     *
     * @param message 消息对象
     * @return ActiveMQ消息
     */
    public static Message transActiveMQMessage(MsgFMessage message) throws JMSException, MsgFrameClientException {
        // The whole MsgFMessage becomes the object payload, and the message ID is set under two
        // property names, msg_message_id and id.
        ActiveMQObjectMessage msgMessage = new ActiveMQObjectMessage();
        msgMessage.setObject(message);
        msgMessage.setStringProperty("msg_message_id", message.getMsgId());
        msgMessage.setStringProperty("id", message.getMsgId());
        msgMessage.setProperties(message.getHeaderMap());
        if (StringUtils.isNotBlank(message.getDelay()))
            msgMessage.setLongProperty("AMQ_SCHEDULED_DELAY", Long.parseLong(message.getDelay()) * 1000);
        if (StringUtils.isNotBlank(message.getPriority()))
            msgMessage.setJMSPriority(Integer.parseInt(message.getPriority()));
        if (StringUtils.isNotBlank(message.getLiveTimes()))
            msgMessage.setJMSExpiration(Long.parseLong(message.getLiveTimes()));
        //顺序消息,需要指定参数，默认参数为JMSXGroupID
        if (StringUtils.isNotEmpty(message.getOrderMsgGroupCode()))
            msgMessage.setStringProperty("JMSXGroupID", message.getOrderMsgGroupCode());
        return msgMessage;
    }

    public static org.apache.rocketmq.client.apis.message.Message transRocketMQMessage(
        RocketMQ5ProducerModel producerModel, MsgFMessage message) throws MsgFrameClientException {
        // The topic defaults to the subject name of the producer's destination.
        return transRocketMQMessage(producerModel, message, producerModel.getDestinationInfo().getSubjectName());
    }

    /**
     *  发消息的实例
     * @param producerModel 生产者配置
     * @param message 消息对象
     * @param topic topic名称
     * @return RocketMQ消息
     * @throws MsgFrameClientException 序列化失败时抛出
     */
    public static org.apache.rocketmq.client.apis.message.Message transRocketMQMessage(RocketMQ5ProducerModel producerModel,
        MsgFMessage message, String topic) throws MsgFrameClientException {
        final ClientServiceProvider provider = ClientServiceProvider.loadService();
        //RocketMQ需要byte数组作为消息体
        byte[] bytes = null;
        MessageBuilder builder = provider.newMessageBuilder();
        // Object messages record the concrete body class, and the "object" property tells the
        // receiving transRocketMQMessage to take the JSON path.
        if (message instanceof MsgFObjectMessage) {
            ((MsgFObjectMessage) message).setClassType(((MsgFObjectMessage) message).getMsg().getClass().getName());
            builder.addProperty("object", "object");
            try {
                bytes = JSON.toJSONString(message).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {

            }
        } else {
            MsgSerialize serialize = createMsgSerialize();
            bytes = serialize.serialize(message);
        }

        // Null bytes, for example from a failed encoding, are turned into MsgFrameClientException
        // rather than being sent with an empty body.
        if (bytes == null) {
            throw new MsgFrameClientException("序列化对象异常,消息对象：" + message);
        }
        builder.setTopic(topic).setBody(bytes);
        if (null != message.getKeys()) {
            // The single key string is wrapped in a one-element array.
            builder.setKeys(new String[]{message.getKeys()});
        }

        // Empty tags are skipped, so only a non-empty filter tag is set.
        if (message.getFilterTag() != null && message.getFilterTag().length() > 0) {
            builder.setTag(message.getFilterTag());
        }
        if (StringUtils.isNotBlank(message.getDelay())) {
            // The delay is carried only as the string property delayTimeLevel, not as a delivery
            // time on the message.
            builder.addProperty("delayTimeLevel", message.getDelay());
        }
        // The url, group and queueId properties are read back on receipt to fill in the message
        // host, ID and queue id.
        builder.addProperty("url", producerModel.getBroker().getUrl());
        builder.addProperty("topic", topic);
        // Group name example: subject "order" on cluster "c1" gives "PRODUCER_ORDER_C1_GROUP".
        String key = "PRODUCER_" + producerModel.getSubject().toUpperCase() + "_"
                + producerModel.getClusterName().toUpperCase() + "_GROUP";
        builder.addProperty("group", key);
        // The queueId is the send time in milliseconds. The received message ID is therefore the
        // group name followed by that number, for example "PRODUCER_ORDER_C1_GROUP123".
        builder.addProperty("queueId", Long.toString(System.currentTimeMillis()));
        return builder.build();
    }

    /**
     * 转换成RocketMQ 4(remoting客户端)的消息，topic为目的地的subject
     * @param destinationInfo 目的地
     * @param message 消息对象
     * @return RocketMQ消息
     * @throws MsgFrameClientException 序列化失败时抛出
     */
    public static org.apache.rocketmq.common.message.Message transRocketMQMessage(DestinationInfo destinationInfo,
        MsgFMessage message) throws MsgFrameClientException {
        // The body rules match the newer-client method, but the topic always comes from the
        // destination's subject name and no url, group or queueId properties are added.
        org.apache.rocketmq.common.message.Message msg = new org.apache.rocketmq.common.message.Message();
        byte[] bytes = null;
        if (message instanceof MsgFObjectMessage) {
            ((MsgFObjectMessage) message).setClassType(((MsgFObjectMessage) message).getMsg().getClass().getName());
            msg.putUserProperty("object", "object");
            bytes = JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8);
        } else {
            bytes = createMsgSerialize().serialize(message);
        }
        if (bytes == null) {
            throw new MsgFrameClientException("序列化对象异常,消息对象：" + message);
        }
        msg.setTopic(destinationInfo.getSubjectName());
        msg.setBody(bytes);
        if (null != message.getKeys()) {
            msg.setKeys(message.getKeys());
        }
        if (message.getFilterTag() != null && message.getFilterTag().length() > 0) {
            msg.setTags(message.getFilterTag());
        }
        if (StringUtils.isNotBlank(message.getDelay())) {
            // Here the delay is parsed as a RocketMQ delay level, not as seconds; for example "3"
            // sets level 3.
            msg.setDelayTimeLevel(Integer.parseInt(message.getDelay()));
        }
        return msg;
    }

    /**
     * 接受消息
     * @param message RocketMQ消息
     * @return MsgFMessage 消息实体
     * @throws MsgFrameClientException 反序列化失败时抛出
     */
    public static MsgFMessage transRocketMQMessage(org.apache.rocketmq.client.apis.message.Message message)
    throws MsgFrameClientException {
        // The array is sized to the bytes remaining in the body buffer and then filled from it.
        byte[] msgArray = new byte[message.getBody().remaining()];
        message.getBody().get(msgArray);
        MsgFMessage msg = null;
        // Only a property value of exactly "object" selects JSON decoding; every other message is
        // deserialized with the serializer.
        if (message.getProperties().get("object") != null && message.getProperties().get("object").equals("object")) {
            MsgFObjectMessage msgObject = null;
            try {
                String msgJson = new String(msgArray, "UTF-8");
                msgObject = JSON.parseObject(msgJson, MsgFObjectMessage.class);
                // The same two-step parse as the ActiveMQ path: generic JSON first, then the body
                // re-parsed into the accepted classType.
                msgObject.setMsg((Serializable) JSON.parseObject(msgObject.getMsg().toString(),
                    bodyClass(msgObject.getClassType())));

            } catch (Exception e) {
                // A rejected body class is logged and the message is still returned with its
                // generic body; any other failure is wrapped in MsgFrameClientException.
                if (e instanceof ClassNotFoundException) {
                    LOGGER.error("无法初始化消息体的javaBean对象,请检查当前javaBean的路径是否正确且已加入fastjson的autoType白名单,classPath={}", msgObject.getClassType());
                } else {
                    throw new MsgFrameClientException("反序列化对象异常,消息对象：" + message, e);
                }
            }
            msg = msgObject;

        } else {
            MsgSerialize serialize = createMsgSerialize();
            msg = serialize.deSerialize(msgArray);
        }
        if (msg == null) {
            throw new MsgFrameClientException("反序列化对象异常,消息对象：" + message);
        }
        // The ID is group plus queueId, matching the properties written by the newer-client send
        // method.
        msg.setMsgId(message.getProperties().get("group") + message.getProperties().get("queueId"));
        msg.setQueueId(Long.valueOf(message.getProperties().get("queueId")));
        msg.setMsgHost(message.getProperties().get("url"));
        return msg;
    }

    public static byte[] transRabbitMQMessage(MsgFMessage message) throws MsgFrameClientException {
        MsgSerialize serialize = createMsgSerialize();
        // The serializer is the same one used by transRabbitMQMessage(byte[]), so the bytes
        // round-trip between the two.
        byte[] bytes = serialize.serialize(message);
        if (bytes == null) {
            throw new MsgFrameClientException("序列化对象异常,消息对象：" + message);
        }
        return bytes;
    }

    public static MsgFMessage transRabbitMQMessage(byte[] message) {
        return createMsgSerialize().deSerialize(message);
    }

    /**
     * 消息体的类型由消息指定，只加载fastjson的autoType白名单(ParserConfig.addAccept或
     * -Dfastjson.parser.autoTypeAccept)允许的类，其他类与找不到的类一样处理
     */
    private static Class<?> bodyClass(String classType) throws ClassNotFoundException {
        Class<?> clazz;
        try {
            // checkAutoType returns the class when the autoType configuration allows it and
            // signals a rejection with JSONException, which is turned into a null class here.
            clazz = ParserConfig.getGlobalInstance().checkAutoType(classType, null, JSON.DEFAULT_PARSER_FEATURE);
        } catch (JSONException notAccepted) {
            clazz = null;
        }
        if (clazz == null) {
            // Callers catch this exception to log and keep the generic body, so rejected classes
            // are treated the same as missing ones.
            throw new ClassNotFoundException(classType);
        }
        return clazz;
    }

    public static MsgSerialize createMsgSerialize() {
        // A new JdkSerialize is returned on every call, so no serializer state is shared between
        // conversions.
        return new JdkSerialize();
    }

}
