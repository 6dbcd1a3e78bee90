/*
 * Watches an ActiveMQ connection for one producer model. An InterruptedIOException resets the
 * model's connection and producers. Transport interruption and resumption are reported to the
 * model's broker through handleRequest. Other exceptions and all commands are ignored.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取broker实例，实现消息中心生产者异常连接的监听
 */
class MsgTransportListenerImpl implements TransportListener
{
	private static final Logger LOG = LoggerFactory.getLogger(MsgTransportListenerImpl.class);

	private ActiveMQProducerModel activeMQModel;

	public MsgTransportListenerImpl(ActiveMQProducerModel activeMQModel)
	{
		this.activeMQModel = activeMQModel;
	}

	@Override
	public void onCommand(Object command)
	{
		// 无需处理
	}

	@Override
	public void onException(IOException exception)
	{
		// Only InterruptedIOException causes a reset; any other IO error is ignored here.
		if (exception instanceof InterruptedIOException)
		{
			LOG.error("InterruptedIOException,生产者与服务器" + activeMQModel.getUrl() + "连接发生线程中断异常,开始重新初始化连接......");
			//遇到该异常，清除之前的资源，后期重新初始化
			activeMQModel.clearProducerInfo();

		}
	}

	@Override
	public void transportInterupted()
	{
		try
		{
			// The broker is passed -1 on interruption and 0 on resumption. A failure in either
			// call is only logged, and the state message is still written afterwards.
			this.activeMQModel.getBroker().handleRequest(-1, activeMQModel);
		}
		catch (Exception e)
		{
			LOG.error("activemq资源隔离失败，" + activeMQModel.getUrl(), e);
		}
		LOG.error("transportInterupted,生产者与服务器" + activeMQModel.getUrl() + "连接发生中断......");
	}

	@Override
	public void transportResumed()
	{
		try
		{
			this.activeMQModel.getBroker().handleRequest(0, activeMQModel);
		}
		catch (Exception e)
		{
			LOG.error("activemq资源隔离恢复失败，" + activeMQModel.getUrl(), e);
		}
		LOG.error("transportInterupted,生产者与服务器" + activeMQModel.getUrl() + "重新连接成功......");
	}

}
