package com.ai.aif.msgframe.producer.mq.rabbitmq;

import java.io.File;
import java.net.Socket;
import java.util.Map;

/**
 * 确保本机127.0.0.1:5672上有RabbitMQ服务(Debian的rabbitmq-server)，未运行时按README的方式启动
 */
public final class LocalRabbitMQ
{
	private LocalRabbitMQ()
	{
	}

	public static void ensureRunning() throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", 5672))
		{
			return;
		}
		catch (Exception notRunning)
		{
			String pidFile = new File(System.getProperty("java.io.tmpdir"), "msgframe-rabbitmq.pid").getPath();
			run(pidFile, "rabbitmq-server", "-detached");
			// rabbitmqctl wait reads the pid file that the server was told to write through
			// RABBITMQ_PID_FILE, so both commands must receive the same path.
			run(pidFile, "rabbitmqctl", "wait", pidFile);
		}
	}

	private static void run(String pidFile, String... command) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"), "msgframe-rabbitmq.log")));
		Map<String, String> env = builder.environment();
		// These variables bind the node, epmd and Erlang distribution to loopback only.
		env.put("RABBITMQ_NODE_IP_ADDRESS", "127.0.0.1");
		env.put("ERL_EPMD_ADDRESS", "127.0.0.1");
		env.put("RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS", "-kernel inet_dist_use_interface {127,0,0,1}");
		env.put("RABBITMQ_PID_FILE", pidFile);
		// Output from both commands is appended to a log in the temp directory, and any non-zero
		// exit aborts setup with the command line in the message.
		if (builder.start().waitFor() != 0)
		{
			throw new IllegalStateException("failed: " + String.join(" ", command));
		}
	}
}
