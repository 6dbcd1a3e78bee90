/*
 * Checks that the RocketMQ 4 parser loads default parameters per client type (producer, consumer)
 * and that the RocketMQ 5 parser holds an equal map.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RqClientParamParserTest
{
	@Test
	public void bothParsersHoldEachClientTypesParameters()
	{
		assertEquals("3000", RqClientParamParser.allParamMap.get("producer").get("sendMsgTimeout"));
		assertEquals("32", RqClientParamParser.allParamMap.get("consumer").get("pullBatchSize"));
		assertEquals(RqClientParamParser.allParamMap,
				com.ai.aif.msgframe.producer.mq.rocketmq5.api.RqClientParamParser.allParamMap);
	}
}
