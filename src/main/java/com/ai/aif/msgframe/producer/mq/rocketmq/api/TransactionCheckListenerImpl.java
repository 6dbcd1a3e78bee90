/*
 * Registered by RocketMQResources on each transactional producer it creates, to answer the
 * broker's checks on undecided half messages; the message itself is not inspected.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.common.message.MessageExt;

public class TransactionCheckListenerImpl implements TransactionCheckListener {
    //回查时始终提交半消息
    public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
       return LocalTransactionState.COMMIT_MESSAGE; 
    }
}
