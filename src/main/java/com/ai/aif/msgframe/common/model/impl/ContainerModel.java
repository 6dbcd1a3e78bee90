/*
 * Singleton built eagerly: it parses the framework configuration once, at class initialization,
 * and indexes the destinations by subject. The resource name comes from the msgframe.config system
 * property, so that property must be set before this class is first used, as the test's static
 * block does.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.ResourceUtil;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.MsgframeCfg;
import com.asiainfo.msgframe.MsgframeDocument;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息框架配置：classpath中的msgframe.xml(或系统属性msgframe.config指定的资源)，只加载一次
 */
public final class ContainerModel
{
	private static final ContainerModel INSTANCE = new ContainerModel();

	private final MsgframeCfg cfg;

	private final Map<String, SubjectModel> subjects = new HashMap<String, SubjectModel>();

	private ContainerModel()
	{
		String path = System.getProperty("msgframe.config", "msgframe.xml");
		try (InputStream is = ResourceUtil.parseToInputstream(path))
		{
			cfg = MsgframeDocument.Factory.parse(is).getMsgframe();
		}
		catch (Exception e)
		{
			// A missing or unparsable file makes class initialization fail, and every later use of
			// ContainerModel then fails as well.
			throw new IllegalStateException("消息框架配置文件" + path + "加载失败", e);
		}
		for (Destination destination : cfg.getDestinations().getDestinationArray())
		{
			// A destination without a realQueue uses its subject; for example, subject X maps to
			// queue X. A repeated subject replaces the earlier entry.
			String realQueue = destination.getRealQueue() == null ? destination.getSubject() : destination.getRealQueue();
			subjects.put(destination.getSubject(), new SubjectModel(new DestinationInfo(destination.getSubject(), realQueue,
					destination.getQueueType(), destination.getBelong())));
		}
	}

	public static ContainerModel getInstance()
	{
		return INSTANCE;
	}

	public static MsgframeCfg getCfg()
	{
		return INSTANCE.cfg;
	}

	/**
	 * @return subject对应的目的地，配置中没有时为null
	 */
	public SubjectModel findDestination(String subject)
	{
		return subjects.get(subject);
	}
}
