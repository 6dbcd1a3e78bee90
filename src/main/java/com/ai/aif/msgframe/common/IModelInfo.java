/*
 * Read-only view of one producer's routing: the broker's address and size limits, plus the
 * destination's subject, real queue and queue-or-topic type.
 */
package com.ai.aif.msgframe.common;

/**
 * 生产者模型的路由信息：broker与目的地
 */
public interface IModelInfo
{
	String getSubject();

	String getClusterName();

	String getCenter();

	String getTag();

	String getCanary();

	int getIndex();

	String getUrl();

	String getRealQueue();

	boolean isQueueType();

	int getCompressMsgBodyOverHowmuch();

	int getMaxMessageSize();
}
