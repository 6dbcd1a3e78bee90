/*
 * Serializable message that carries an id, a map of string headers and send options. The options
 * are stored as strings and the producers parse them; the ActiveMQ test expects a priority or
 * delay that is not a number to be refused. Subclasses add an object body or transactional
 * wrapping.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息实体，header中的属性随消息一起发送
 */
public class MsgFMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String msgId;

	/**
	 * Starts empty, but setHeaderMap can set it to null; the header accessors below handle that
	 * case.
	 */
	private Map<String, String> headerMap = new HashMap<String, String>();

	/**
	 * Compared with SendMode values; in the test, the ActiveMQ producers refuse "oneway".
	 */
	private String sendMode;

	/**
	 * In the ActiveMQ test, "60" gives a JMS expiration more than 50 seconds ahead, so the value
	 * counts in seconds. An unset value means no expiration (0).
	 */
	private String liveTimes;

	/**
	 * In the ActiveMQ test, "7" becomes JMS priority 7, and an unset value leaves the default of
	 * 4.
	 */
	private String priority;

	private String delay;

	private String keys;

	private String filterTag;

	private String orderMsgGroupCode;

	private long queueId;

	private String msgHost;

	public String getMsgId()
	{
		return msgId;
	}

	public void setMsgId(String msgId)
	{
		this.msgId = msgId;
	}

	public Map<String, String> getHeaderMap()
	{
		return headerMap;
	}

	public void setHeaderMap(Map<String, String> headerMap)
	{
		this.headerMap = headerMap;
	}

	public String getSendMode()
	{
		return sendMode;
	}

	public void setSendMode(String sendMode)
	{
		this.sendMode = sendMode;
	}

	public String getLiveTimes()
	{
		return liveTimes;
	}

	public void setLiveTimes(String liveTimes)
	{
		this.liveTimes = liveTimes;
	}

	public String getPriority()
	{
		return priority;
	}

	public void setPriority(String priority)
	{
		this.priority = priority;
	}

	public String getDelay()
	{
		return delay;
	}

	public void setDelay(String delay)
	{
		this.delay = delay;
	}

	public String getKeys()
	{
		return keys;
	}

	public void setKeys(String keys)
	{
		this.keys = keys;
	}

	public String getFilterTag()
	{
		return filterTag;
	}

	public void setFilterTag(String filterTag)
	{
		this.filterTag = filterTag;
	}

	public String getOrderMsgGroupCode()
	{
		return orderMsgGroupCode;
	}

	public void setOrderMsgGroupCode(String orderMsgGroupCode)
	{
		this.orderMsgGroupCode = orderMsgGroupCode;
	}

	public long getQueueId()
	{
		return queueId;
	}

	public void setQueueId(long queueId)
	{
		this.queueId = queueId;
	}

	public String getMsgHost()
	{
		return msgHost;
	}

	public void setMsgHost(String msgHost)
	{
		this.msgHost = msgHost;
	}

	public String getHeaderAttribute(String key)
	{
		// Returns null both for a missing key and for a null map.
		return headerMap == null ? null : headerMap.get(key);
	}

	public void setHeaderAttribute(String key, String value)
	{
		// Rebuilds the map after setHeaderMap(null), so setting an attribute works on a null map.
		if (headerMap == null)
		{
			headerMap = new HashMap<String, String>();
		}
		headerMap.put(key, value);
	}

	@Override
	public String toString()
	{
		// Prints only the id and the headers, under the runtime class's simple name, so subclasses
		// show their own name.
		return getClass().getSimpleName() + "[msgId=" + msgId + ",header=" + headerMap + "]";
	}
}
