/*
 * Mutable record of one send, handed to ISendMessageHook callbacks. In the ActiveMQ test, the
 * context passed to sendMessageAfter carries the broker URL, real queue name, destination type,
 * success flag and cost time, plus the exception when the send failed.
 */
package com.ai.aif.msgframe.common.hook;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 一次发送的上下文，发送前后传给ISendMessageHook
 */
public class SendMsgContext
{
	private String brokerAddr;

	private MsgFMessage msg;

	private IMsgForNormalProducer producer;

	private IMsgForTxProducerInner txProducer;

	private String clusterName;

	private String centerCode;

	private String queue;

	/**
	 * Elapsed time of the send; the test only requires it to be zero or more.
	 */
	private long costTime;

	/**
	 * Defaults to false, so a context whose send never completed reads as a failure.
	 */
	private boolean sendSucess;

	/**
	 * Null unless the send failed; the test expects it to be set after a send over a closed
	 * connection.
	 */
	private Exception exception;

	/**
	 * The ActiveMQ test expects "queue" or "topic", matching the destination's queue flag.
	 */
	private String destinationType;

	public String getBrokerAddr()
	{
		return brokerAddr;
	}

	public void setBrokerAddr(String brokerAddr)
	{
		this.brokerAddr = brokerAddr;
	}

	public MsgFMessage getMsg()
	{
		return msg;
	}

	public void setMsg(MsgFMessage msg)
	{
		this.msg = msg;
	}

	public IMsgForNormalProducer getProducer()
	{
		return producer;
	}

	public void setProducer(IMsgForNormalProducer producer)
	{
		this.producer = producer;
	}

	public IMsgForTxProducerInner getTxProducer()
	{
		return txProducer;
	}

	public void setTxProducer(IMsgForTxProducerInner txProducer)
	{
		this.txProducer = txProducer;
	}

	public String getClusterName()
	{
		return clusterName;
	}

	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}

	public String getCenterCode()
	{
		return centerCode;
	}

	public void setCenterCode(String centerCode)
	{
		this.centerCode = centerCode;
	}

	public String getQueue()
	{
		return queue;
	}

	public void setQueue(String queue)
	{
		this.queue = queue;
	}

	public long getCostTime()
	{
		return costTime;
	}

	public void setCostTime(long costTime)
	{
		this.costTime = costTime;
	}

	public boolean isSendSucess()
	{
		return sendSucess;
	}

	public void setSendSucess(boolean sendSucess)
	{
		this.sendSucess = sendSucess;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}

	public String getDestinationType()
	{
		return destinationType;
	}

	public void setDestinationType(String destinationType)
	{
		this.destinationType = destinationType;
	}

	@Override
	public String toString()
	{
		// Leaves out producers, timing and outcome; the message part comes from
		// MsgFMessage.toString.
		return "SendMsgContext[brokerAddr=" + brokerAddr + ",queue=" + queue + ",centerCode=" + centerCode + ",msg=" + msg + "]";
	}
}
