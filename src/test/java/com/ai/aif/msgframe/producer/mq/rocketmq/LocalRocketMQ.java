/*
 * Starts a RocketMQ name server and a Local-mode proxy with an embedded broker for tests, at most
 * once per JVM, and offers helpers to create topics and read them back. start writes config files
 * into a temporary home and loads the server jars through a separate class loader whose parent is
 * the platform loader. It then calls the server entry points by reflection, so server classes stay
 * apart from the client on the test class path. namesrvAddr and grpcEndpoint are published for
 * tests.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.io.transport.JdkSerialize;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;

/**
 * 测试用的RocketMQ 5.1.1服务：name server与Local模式的proxy(内含broker)，监听127.0.0.1，
 * 在独立的类加载器中运行(jar由src/test/rocketmq-server/pom.xml复制到target/rocketmq-server)
 */
public final class LocalRocketMQ
{
	public static String namesrvAddr;

	public static String grpcEndpoint;

	private LocalRocketMQ()
	{
	}

	/**
	 * 空闲端口，其-2与+1端口也空闲(broker另外使用这两个端口)
	 */
	private static int freePort() throws Exception
	{
		// Tries up to 50 OS-chosen ports and keeps one only when port minus 2 and port plus 1 can
		// also be bound; after 50 misses it gives up.
		for (int i = 0; i < 50; i++)
		{
			int port;
			try (ServerSocket socket = new ServerSocket(0))
			{
				port = socket.getLocalPort();
			}
			try (ServerSocket low = new ServerSocket(port - 2); ServerSocket high = new ServerSocket(port + 1))
			{
				// Both probe sockets close on return, which leaves all three ports unbound for the
				// server.
				return port;
			}
			catch (Exception taken)
			{
			}
		}
		throw new IllegalStateException("no free port");
	}

	public static synchronized void start() throws Exception
	{
		// namesrvAddr doubles as the started flag, and synchronized makes a concurrent or later
		// caller return without starting a second server.
		if (namesrvAddr != null)
		{
			return;
		}
		Path home = Files.createTempDirectory("rocketmq");
		Files.createDirectories(home.resolve("conf"));
		// Four separate lookups give the name server, broker, gRPC and remoting listeners distinct
		// ports.
		int namesrvPort = freePort();
		int brokerPort = freePort();
		int grpcPort = freePort();
		int remotingPort = freePort();
		namesrvAddr = "127.0.0.1:" + namesrvPort;
		grpcEndpoint = "127.0.0.1:" + grpcPort;
		Path namesrv = Files.writeString(home.resolve("namesrv.properties"),
				"rocketmqHome=" + home + "\nlistenPort=" + namesrvPort + "\nbindAddress=127.0.0.1\n");
		Path broker = Files.writeString(home.resolve("broker.conf"), String.join("\n",
				"brokerClusterName=DefaultCluster", "brokerName=broker-a", "brokerId=0", "rocketmqHome=" + home,
				"namesrvAddr=" + namesrvAddr, "listenPort=" + brokerPort, "bindAddress=127.0.0.1", "brokerIP1=127.0.0.1",
				"storePathRootDir=" + home.resolve("store"), "storePathCommitLog=" + home.resolve("store/commitlog"),
				"mappedFileSizeCommitLog=67108864", "mappedFileSizeConsumeQueue=600000", "mappedFileSizeTimerLog=16777216",
				"autoCreateTopicEnable=true", "autoCreateSubscriptionGroup=true", "transactionCheckInterval=5000", ""));
		// The proxy is pointed at broker.conf so that it runs the broker in-process; topic message
		// type checks are disabled.
		Path proxy = Files.writeString(home.resolve("proxy.json"), "{\"rocketMQClusterName\":\"DefaultCluster\",\"proxyMode\":\"Local\","
				+ "\"namesrvAddr\":\"" + namesrvAddr + "\",\"brokerConfigPath\":\"" + broker + "\",\"grpcServerPort\":" + grpcPort
				+ ",\"remotingListenPort\":" + remotingPort + ",\"localServeAddr\":\"127.0.0.1\",\"enableTopicMessageTypeCheck\":false}");

		List<URL> jars = new ArrayList<URL>();
		// The jar directory comes from the rocketmq.server.lib system property and defaults to
		// target/rocketmq-server.
		for (File jar : new File(System.getProperty("rocketmq.server.lib", "target/rocketmq-server")).listFiles())
		{
			jars.add(jar.toURI().toURL());
		}
		// Using the platform loader as parent keeps the test class path out of the server's class
		// resolution.
		ClassLoader server = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		System.setProperty("rocketmq.home.dir", home.toString());
		System.setProperty("RMQ_PROXY_HOME", home.toString());
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// The context loader is swapped so server code that loads classes through it finds the
		// server jars; the finally block restores the caller's loader even if startup throws.
		thread.setContextClassLoader(server);
		try
		{
			server.loadClass("org.apache.rocketmq.namesrv.NamesrvStartup").getMethod("main0", String[].class)
					.invoke(null, (Object) new String[] {"-c", namesrv.toString()});
			server.loadClass("org.apache.rocketmq.proxy.ProxyStartup").getMethod("main", String[].class)
					.invoke(null, (Object) new String[] {"-pc", proxy.toString()});
		}
		finally
		{
			thread.setContextClassLoader(previous);
		}
	}

	/**
	 * 通过remoting管理接口创建topic(gRPC生产者要求topic已存在)
	 */
	public static void createTopics(String... topics) throws Exception
	{
		DefaultMQProducer admin = new DefaultMQProducer("TEST_ADMIN_GROUP");
		admin.setNamesrvAddr(namesrvAddr);
		// Unique instance names keep several admin and consumer clients in one JVM from sharing a
		// client instance.
		admin.setInstanceName("admin" + System.nanoTime());
		admin.start();
		// Retries every 500 ms up to 60 times, about 30 s, while the broker is not yet ready;
		// break runs only after every topic in the list was created without an exception.
		for (int i = 0; i < 60; i++)
		{
			try
			{
				for (String topic : topics)
				{
					admin.createTopic("TBW102", topic, 4);
				}
				break;
			}
			catch (Exception notReady)
			{
				Thread.sleep(500);
			}
		}
		admin.shutdown();
		Thread.sleep(1000);
	}

	/**
	 * 从头读取topic，返回反序列化后的消息id
	 */
	public static List<String> ids(String topic, int count, long millis) throws Exception
	{
		List<String> ids = new ArrayList<String>();
		for (MessageExt ext : consume(topic, count, millis))
		{
			// Bodies are decoded with the framework's JdkSerialize, and only the message id is
			// kept.
			ids.add(new JdkSerialize().deSerialize(ext.getBody()).getMsgId());
		}
		return ids;
	}

	/**
	 * 从头读取topic的所有队列，直到读到count条或超时
	 */
	public static List<MessageExt> consume(String topic, int count, long millis) throws Exception
	{
		DefaultLitePullConsumer consumer = new DefaultLitePullConsumer("TEST_CONSUMER_" + System.nanoTime());
		consumer.setNamesrvAddr(namesrvAddr);
		consumer.setInstanceName("consumer" + System.nanoTime());
		// Auto-commit is off, so reading never stores offsets for this throwaway group.
		consumer.setAutoCommit(false);
		consumer.start();
		List<MessageExt> messages = new ArrayList<MessageExt>();
		try
		{
			// Assigning every queue explicitly and seeking each to offset 0 reads the whole topic
			// from the start without group rebalancing.
			List<MessageQueue> queues = new ArrayList<MessageQueue>(consumer.fetchMessageQueues(topic));
			consumer.assign(queues);
			for (MessageQueue queue : queues)
			{
				consumer.seek(queue, 0);
			}
			long end = System.currentTimeMillis() + millis;
			// Stops at count messages or at the deadline, whichever comes first; each poll waits
			// at most 200 ms.
			while (messages.size() < count && System.currentTimeMillis() < end)
			{
				messages.addAll(consumer.poll(200));
			}
		}
		finally
		{
			consumer.shutdown();
		}
		return messages;
	}
}
