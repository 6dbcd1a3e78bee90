/*
 * Java object serialization of a whole MsgFMessage, including its header map and any subclass
 * fields.
 */
package com.ai.aif.msgframe.common.io.transport;

import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDK序列化实现
 */
public class JdkSerialize implements MsgSerialize
{
	private static final Logger LOG = LoggerFactory.getLogger(JdkSerialize.class);

	@Override
	public byte[] serialize(MsgFMessage message)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(message);
		}
		catch (Exception e)
		{
			LOG.error("消息序列化失败,msg=" + message, e);
			return null;
		}
		// toByteArray runs after the try block, so closing the ObjectOutputStream has already
		// flushed its buffered data into bytes. Any failure, such as a field that cannot be
		// serialized, returns null instead.
		return bytes.toByteArray();
	}

	@Override
	public MsgFMessage deSerialize(byte[] data)
	{
		// A null array, or data that does not hold a MsgFMessage, also lands in the catch and
		// yields null.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)))
		{
			return (MsgFMessage) in.readObject();
		}
		catch (Exception e)
		{
			LOG.error("消息反序列化失败", e);
			return null;
		}
	}
}
