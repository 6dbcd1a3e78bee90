/*
 * The routing core is fixed at construction; tag, canary and index can be set afterwards and
 * default to null, null and 0.
 */
package com.ai.aif.msgframe.common.route.impl;

/**
 * 消息目的地：subject、真实队列名、队列或主题、所属中心
 */
public class DestinationInfo
{
	private final String subjectName;

	private final String realQueue;

	/**
	 * True for a point-to-point queue, false for a topic; in the ActiveMQ test, false sends to a
	 * JMS topic.
	 */
	private final boolean queueType;

	private final String belong;

	private String tag;

	private String canary;

	private int index;

	public DestinationInfo(String subjectName, String realQueue, boolean queueType, String belong)
	{
		this.subjectName = subjectName;
		this.realQueue = realQueue;
		this.queueType = queueType;
		this.belong = belong;
	}

	public String getSubjectName()
	{
		return subjectName;
	}

	public String getRealQueue()
	{
		return realQueue;
	}

	public boolean isQueueType()
	{
		return queueType;
	}

	public String getBelong()
	{
		return belong;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public String getCanary()
	{
		return canary;
	}

	public void setCanary(String canary)
	{
		this.canary = canary;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		// tag, canary and index are left out of the string.
		return "DestinationInfo[subject=" + subjectName + ",realQueue=" + realQueue + ",queueType=" + queueType + ",belong=" + belong + "]";
	}
}
