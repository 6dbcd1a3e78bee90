/*
 * Answers every transaction check from the older RocketMQ client API by committing the message,
 * whatever it contains.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq5.api;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.common.message.MessageExt;

public class TransactionCheckListenerImpl implements TransactionCheckListener {

    public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
        return LocalTransactionState.COMMIT_MESSAGE;
    }
}
