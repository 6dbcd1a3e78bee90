/*
 * Adapts a BrokerModel and a DestinationInfo to IModelInfo. Broker values (cluster, URL, size
 * limits, credentials) and destination values (subject, center, tag, canary, index, real queue,
 * type) are read through on every call. Later changes to the destination's tag, canary or index
 * therefore show up here.
 */
package com.ai.aif.msgframe.common.model;

import com.ai.aif.msgframe.common.IModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

/**
 * 生产者模型的基础信息，由broker与目的地组成
 */
public class BaseModelInfo implements IModelInfo
{
	private final BrokerModel broker;

	private final DestinationInfo destinationInfo;

	public BaseModelInfo(BrokerModel broker, DestinationInfo destinationInfo)
	{
		this.broker = broker;
		this.destinationInfo = destinationInfo;
	}

	public BrokerModel getBroker()
	{
		return broker;
	}

	public DestinationInfo getDestinationInfo()
	{
		return destinationInfo;
	}

	/**
	 * Credentials are exposed here but are not part of IModelInfo.
	 */
	public String getUser()
	{
		return broker.getUser();
	}

	public String getPassword()
	{
		return broker.getPassword();
	}

	@Override
	public String getSubject()
	{
		return destinationInfo.getSubjectName();
	}

	@Override
	public String getClusterName()
	{
		return broker.getClusterName();
	}

	@Override
	public String getCenter()
	{
		return destinationInfo.getBelong();
	}

	@Override
	public String getTag()
	{
		return destinationInfo.getTag();
	}

	@Override
	public String getCanary()
	{
		return destinationInfo.getCanary();
	}

	@Override
	public int getIndex()
	{
		return destinationInfo.getIndex();
	}

	@Override
	public String getUrl()
	{
		return broker.getUrl();
	}

	@Override
	public String getRealQueue()
	{
		return destinationInfo.getRealQueue();
	}

	@Override
	public boolean isQueueType()
	{
		return destinationInfo.isQueueType();
	}

	@Override
	public int getCompressMsgBodyOverHowmuch()
	{
		return broker.getCompressMsgBodyOverHowmuch();
	}

	@Override
	public int getMaxMessageSize()
	{
		return broker.getMaxMessageSize();
	}

	/**
	 * Joins the subject and the String hash of the URL. For example, subject AMQ_SEND gives
	 * "AMQ_SEND_" followed by that hash. A null URL throws NullPointerException.
	 */
	public String generationUniqueKey()
	{
		return getSubject() + "_" + getUrl().hashCode();
	}

	@Override
	public String toString()
	{
		// BrokerModel.toString leaves out user and password.
		return getClass().getSimpleName() + "[" + broker + "," + destinationInfo + "]";
	}
}
