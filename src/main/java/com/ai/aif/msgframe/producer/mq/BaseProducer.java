/*
 * Base for concrete producers that wraps a model object and forwards every IModelInfo getter to
 * it. Each send first passes a process-wide rate limiter and then goes to the subclass's send0.
 * The hook list, rate limiter and wait time are static. They are filled once, when the class
 * loads, from ContainerModel's configuration, and every producer instance shares them. The hook
 * execution methods run each configured hook in list order and swallow its exceptions, so one
 * failing hook neither stops the rest nor reaches the caller.
 */
package com.ai.aif.msgframe.producer.mq;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IModelInfo;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.ISendMessageHook;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.asiainfo.msgframe.ProducerCfg;
import com.google.common.util.concurrent.RateLimiter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseProducer<K extends IModelInfo, V extends MsgFMessage> implements IModelInfo
{
	private static final Logger logger = LoggerFactory.getLogger(BaseProducer.class);
	/**
	 * 配置注入的消息发送hook实现
	 */
	private static final List<ISendMessageHook> SendMessageHookList = new ArrayList<ISendMessageHook>();

	public boolean hasSendMessageHook()
	{
		return !SendMessageHookList.isEmpty();
	}

	public void executeSendMessageHookBefore(SendMsgContext context)
	{
		if (!SendMessageHookList.isEmpty())
		{
			for (ISendMessageHook hook : SendMessageHookList)
			{
				try
				{
					hook.sendMessageBefore(context);
				}
				catch (Exception e)
				{
					logger.error("执行hook的sendMessageBefore异常,context={}", context, e);
				}
			}
		}
	}

	public void executeSendMessageHookAfter(SendMsgContext context)
	{
		if (!SendMessageHookList.isEmpty())
		{
			for (ISendMessageHook hook : SendMessageHookList)
			{
				try
				{
					hook.sendMessageAfter(context);
				}
				catch (Exception e)
				{
					logger.error("执行hook的sendMessageAfter异常,context={}", context, e);
				}
			}
		}
	}

	/**
	 * Runs once at class load. Each configured class name is loaded and built through its no-arg
	 * constructor. A name that fails to load, instantiate or cast is logged and skipped, so the
	 * list holds only the hooks that were built.
	 */
	static
	{
		// 初始化hook对象
		if (null != ContainerModel.getCfg().getGlobalCfg())
		{
			String[] prodInjectArray = ContainerModel.getCfg().getGlobalCfg().getProdInjectionArray();
			if (null != prodInjectArray && prodInjectArray.length > 0)
			{
				for (String hookClassName : prodInjectArray)
				{
					try
					{
						SendMessageHookList.add((ISendMessageHook) Class.forName(hookClassName).newInstance());
					}
					catch (Throwable e)
					{
						logger.error("生产端注入实现类" + hookClassName + "配置不正确，请检查配置", e);
					}
				}
			}
		}

		//初始化流控	
		ProducerCfg producerCfg = ContainerModel.getCfg().getProducerCfg();
		if (null != producerCfg)
		{
			logger.info("初始化消息发送流控。ThresholdNum=" + producerCfg.getRateLimitThresholdNum() + ",WaitTime=" + producerCfg.getRateLimitWaitTime());
			// Guava's RateLimiter.create takes permits per second, so a threshold of 100 allows
			// about 100 sends per second across all producers. Without a ProducerCfg, rateLimiter
			// stays null and send skips flow control entirely.
			rateLimiter = RateLimiter.create(producerCfg.getRateLimitThresholdNum());
			rateLimitWaitTime = producerCfg.getRateLimitWaitTime();
	}
	}

	/**
	 * Model that the getters below delegate to for routing and size settings; it is set once in
	 * the constructor.
	 */
	private K modelInfo;
	
	private static RateLimiter rateLimiter;

	/**
	 * Longest time, in milliseconds, that send may wait for a permit. It is assigned only together
	 * with rateLimiter.
	 */
	private static long rateLimitWaitTime;

	public BaseProducer(K modelInfo)
	{
		this.modelInfo = modelInfo;
	}

	@Override
	public String getSubject()
	{
		return modelInfo.getSubject();
	}

	@Override
	public String getClusterName()
	{
		return modelInfo.getClusterName();
	}

	@Override
	public String getCenter()
	{
		return modelInfo.getCenter();
	}

	@Override
	public String getTag()
	{
		return modelInfo.getTag();
	}

	@Override
	public String getCanary()
	{
		return modelInfo.getCanary();
	}

	@Override
	public int getIndex()
	{
		return modelInfo.getIndex();
	}

	@Override
	public String getUrl()
	{
		return modelInfo.getUrl();
	}

	@Override
	public String getRealQueue()
	{
		return modelInfo.getRealQueue();
	}

	@Override
	public boolean isQueueType()
	{
		return modelInfo.isQueueType();
	}

	@Override
	public int getCompressMsgBodyOverHowmuch()
	{
		return modelInfo.getCompressMsgBodyOverHowmuch();
	}

	@Override
	public int getMaxMessageSize()
	{
		return modelInfo.getMaxMessageSize();
	}

	public K getModelInfo()
	{
		return modelInfo;
	}

	/**
	 * Transport-specific send done by subclasses, reached only after the flow-control check in
	 * send passes.
	 */
	protected abstract void send0(V message, CompletionListener completionListener) throws MsgFrameClientException, RemoteException;

	/**
	 * 发送一条消息，发送前先进行流控检查（消息头含SKIP_RATELIMITER时跳过流控）
	 * 
	 * @param message 待发送的消息
	 * @param completionListener 异步调用时的返回接口
	 * @throws RemoteException
	 * @throws MsgFrameClientException 达到流量控制阀值时抛出
	 */
	public void send(V message, CompletionListener completionListener) throws MsgFrameClientException,
		RemoteException
	{
		if (rateLimiter != null)
		{
			//判断是否需要跳过流控
			if (message.getHeaderMap() == null || !message.getHeaderMap().containsKey("SKIP_RATELIMITER"))
			{
				// tryAcquire returns false when no permit can be had within the wait time. For
				// example, with a 50 ms wait and the limiter booked further ahead than that, the
				// send fails at once with FLOW_CONTROL instead of blocking.
				boolean acqSuc = rateLimiter.tryAcquire(rateLimitWaitTime, TimeUnit.MILLISECONDS);
				if (!acqSuc)
				{
					throw new MsgFrameClientException("FLOW_CONTROL", "达到流量控制阀值!");
				}
			}
		}
		send0(message, completionListener);

	}

}
