/*
 * Byte-array codec for messages, used where a transport carries raw bytes.
 */
package com.ai.aif.msgframe.common.io;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 消息序列化接口，失败时返回null
 */
public interface MsgSerialize
{
	byte[] serialize(MsgFMessage message);

	MsgFMessage deSerialize(byte[] data);
}
