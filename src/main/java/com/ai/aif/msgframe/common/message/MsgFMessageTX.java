/*
 * Transactional envelope that is itself a message but wraps the message to deliver, together with
 * the subject and the real destination used for routing. In the ActiveMQ test, send options such
 * as priority are set on the wrapped message, and staged envelopes are listed by subject.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 事务消息：包装发往subject的消息，realQueue与queueType为其目的地
 */
public class MsgFMessageTX extends MsgFMessage
{
	private static final long serialVersionUID = 1L;

	private String subject;

	private MsgFMessage message;

	private boolean queueType;

	private String realQueue;

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public MsgFMessage getMessage()
	{
		return message;
	}

	public void setMessage(MsgFMessage message)
	{
		this.message = message;
	}

	public boolean isQueueType()
	{
		return queueType;
	}

	public void setQueueType(boolean queueType)
	{
		this.queueType = queueType;
	}

	public String getRealQueue()
	{
		return realQueue;
	}

	public void setRealQueue(String realQueue)
	{
		this.realQueue = realQueue;
	}

}
