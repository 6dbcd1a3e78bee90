/*
 * Wraps the DestinationInfo built for one configured subject; ContainerModel.findDestination
 * returns it.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

/**
 * 配置中的一个subject及其目的地
 */
public class SubjectModel
{
	private final DestinationInfo destination;

	public SubjectModel(DestinationInfo destination)
	{
		this.destination = destination;
	}

	public DestinationInfo getDestination()
	{
		return destination;
	}
}
