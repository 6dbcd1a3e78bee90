package com.ai.aif.msgframe.producer.mq.rocketmq5.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq5.RocketMQ5ProducerModel;
import com.ai.ipu.msgframe.util.MessageCovertUtil;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.rocketmq.client.apis.ClientException;
import org.apache.rocketmq.client.apis.message.Message;
import org.apache.rocketmq.client.apis.producer.Producer;
import org.apache.rocketmq.client.apis.producer.SendReceipt;
import org.apache.rocketmq.client.apis.producer.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transactional producer for RocketMQ 5. It sends through a producer built with a transaction
 * checker, and commits or rolls back the Transaction cached under the same subject and cluster
 * key.
 */
public class RocketMQ5MsgForTxProducer extends BaseProducer<RocketMQ5ProducerModel, MsgFMessageTX> implements IMsgForTxProducerInner {

    private static final Logger log = LoggerFactory.getLogger(RocketMQ5MsgForTxProducer.class);

    private static final RocketMQ5Resources RESOURCES = RocketMQ5Resources.getInstance();


    public RocketMQ5MsgForTxProducer(RocketMQ5ProducerModel modelInfo) throws MsgFrameClientException {
        super(modelInfo);
    }


    /**
     * Usage is not tracked: isUsed always reports false and setUsed ignores its argument.
     */
    @Override
    public boolean isUsed() {
        return false;
    }

    @Override
    public void setUsed(boolean isUsed) {

    }

    @Override
    public boolean commit() throws MsgFrameClientException {
        // Settles every transaction this thread opened for this key since the last commit or
        // rollback. A failure, including a transaction whose send failed, is printed and the rest
        // are still settled; the result is false when any of them failed.
        boolean settled = true;
        for (Transaction transaction : RESOURCES.getTransactionCache(this.getModelInfo())) {
            try {
                transaction.commit();
            } catch (ClientException | RuntimeException e) {
                e.printStackTrace();
                settled = false;
            }
        }
        return settled;
    }

    @Override
    public boolean rollback() throws MsgFrameClientException {
        // Settles every transaction this thread opened for this key since the last commit or
        // rollback. A failure, including a transaction whose send failed, is printed and the rest
        // are still settled; the result is false when any of them failed.
        boolean settled = true;
        for (Transaction transaction : RESOURCES.getTransactionCache(this.getModelInfo())) {
            try {
                transaction.rollback();
            } catch (ClientException | RuntimeException e) {
                e.printStackTrace();
                settled = false;
            }
        }
        return settled;
    }


    @Override
    protected void send0(MsgFMessageTX message, CompletionListener completionListener) throws MsgFrameClientException, RemoteException {
        SendMsgContext context = null;
        try {
            Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo(), message);
            // The message is sent in a new transaction, which commit and rollback settle.
            Producer producer = RESOURCES.getProducerTxByCache(this.getModelInfo());


            // Unlike the normal producer, this hook context carries no producer reference.
            if (this.hasSendMessageHook()) {
                context = new SendMsgContext();
                context.setBrokerAddr(this.getUrl());
                context.setMsg(message);
                context.setQueue(this.getRealQueue());
                this.executeSendMessageHookBefore(context);
            }

            SendReceipt sendResult = producer.send(rmsg, RESOURCES.beginTransaction(this.getModelInfo(), producer));

            if (log.isDebugEnabled()) {
                log.debug("开始发送消息，消息路由信息，消息信息" + message + "--->" + this.getModelInfo() + ",messageId=" + sendResult.getMessageId() + ",queueId=" + message.getQueueId() + ",msgHost=" + message.getMsgHost());
            }


            if (this.hasSendMessageHook()) {
                context.setSendSucess(true);
                this.executeSendMessageHookAfter(context);
            }
            return;
        } catch (MsgFrameClientException e) {
            if (this.hasSendMessageHook() && context != null) {
                context.setSendSucess(false);
                context.setException(e);
                this.executeSendMessageHookAfter(context);
            }
            throw new RemoteException("reocketmq网络交互异常,网络信息" + this.getModelInfo(), e);
        } catch (Exception e) {
            if (this.hasSendMessageHook() && context != null) {
                context.setSendSucess(false);
                context.setException(e);
                this.executeSendMessageHookAfter(context);
            }
            throw new RemoteException("reocketmq网络交互异常,网络信息" + this.getModelInfo(), e);
        }
    }

    @Override
    public List<MsgFMessageTX> getMessage(String subject) throws Exception {
        // Always returns null.
        return null;
    }


    @Override
    public void replySend(MsgFMessage message) throws MsgFrameClientException, RemoteException {
        // Like the normal producer's reply: to the subject name with "_reply" appended, outside
        // any transaction and without hooks, but through this thread's transactional producer.
        Message rmsg = MessageCovertUtil.transRocketMQMessage(this.getModelInfo(), message, this.getModelInfo().getDestinationInfo().getSubjectName() + "_reply");
        try {
            Producer producer = RESOURCES.getProducerTxByCache(this.getModelInfo());
            producer.send(rmsg);
        } catch (Exception e) {
            throw new RemoteException("发送消息异常，异常节点信息：" + this.getModelInfo().toString(), e);
        }
    }
}
