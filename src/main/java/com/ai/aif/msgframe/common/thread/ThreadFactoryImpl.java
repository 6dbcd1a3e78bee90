/*
 * Names threads prefix1, prefix2 and so on from an atomic counter, and marks them as daemons so
 * they do not keep the JVM running.
 */
package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以前缀加序号命名的守护线程工厂
 */
public class ThreadFactoryImpl implements ThreadFactory
{
	private final AtomicInteger index = new AtomicInteger(0);

	private final String prefix;

	public ThreadFactoryImpl(String prefix)
	{
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r)
	{
		Thread thread = new Thread(r, prefix + index.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
