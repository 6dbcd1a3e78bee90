/*
 * One broker's fixed identity and credentials, size limits that can be changed, and an isolation
 * state set through handleRequest.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.IModelInfo;

/**
 * broker：集群名、地址、用户名密码。连接中断时被隔离(handleRequest(-1))，恢复后解除(handleRequest(0))
 */
public class BrokerModel
{
	public static final int ISOLATE = -1;

	private final String clusterName;

	private final String url;

	private final String user;

	private final String password;

	/**
	 * 消息最大长度，及消息体超过多少字节时压缩(RocketMQ客户端使用)
	 */
	private int maxMessageSize = 4 * 1024 * 1024;

	/**
	 * Defaults to 4 * 1024 = 4096 bytes; the maximum message size above defaults to 4 * 1024 *
	 * 1024 = 4194304 bytes.
	 */
	private int compressMsgBodyOverHowmuch = 4 * 1024;

	/**
	 * Volatile, so a state set on one thread is seen by isIsolated on others. The default 0 means
	 * not isolated.
	 */
	private volatile int state;

	public BrokerModel(String clusterName, String url, String user, String password)
	{
		this.clusterName = clusterName;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * @param state -1隔离该broker，0恢复
	 * @param model 发起请求的生产者模型
	 */
	public void handleRequest(int state, IModelInfo model)
	{
		// Stores any value, but only -1 (ISOLATE) makes isIsolated true; 0 or any other number
		// counts as restored.
		this.state = state;
	}

	public boolean isIsolated()
	{
		return state == ISOLATE;
	}

	public String getClusterName()
	{
		return clusterName;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public int getMaxMessageSize()
	{
		return maxMessageSize;
	}

	public void setMaxMessageSize(int maxMessageSize)
	{
		this.maxMessageSize = maxMessageSize;
	}

	public int getCompressMsgBodyOverHowmuch()
	{
		return compressMsgBodyOverHowmuch;
	}

	public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch)
	{
		this.compressMsgBodyOverHowmuch = compressMsgBodyOverHowmuch;
	}

	@Override
	public String toString()
	{
		// Credentials are left out of the string.
		return "BrokerModel[clusterName=" + clusterName + ",url=" + url + "]";
	}
}
