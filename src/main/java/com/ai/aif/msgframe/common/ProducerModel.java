/*
 * Hands out the normal and transactional producers bound to one broker and destination, plus a key
 * that identifies that pairing.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

/**
 * 按broker与目的地提供普通生产者和事务生产者
 */
public interface ProducerModel
{
	IMsgForNormalProducer getNormalProducer();

	IMsgForTxProducerInner getTxProducer() throws MsgFrameClientException;

	String generationUniqueKey();
}
