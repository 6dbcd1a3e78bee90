/*
 * Holds process-wide RabbitMQ connection factories and connections, shared by the normal and
 * transactional senders through a lazily created singleton. getConnection derives a key from the
 * model's subject, cluster and url and returns the cached connection. On first use for a key, it
 * builds that connection from a factory looked up by broker url and account. Callers open their
 * own channels on the returned connection.
 */
package com.ai.aif.msgframe.producer.mq.rabbitmq.api;

import com.ai.aif.msgframe.producer.mq.rabbitmq.RabbitMQProducerModel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ资源建立获取类
 */
public class RabbitMQResources {
    private static final Logger log = LoggerFactory.getLogger(RabbitMQResources.class);

    /**
     * Factories are keyed by broker url, user and password, and connections by subject, cluster and
     * url. Entries are never removed, so they last for the JVM.
     */
    private static volatile Map<String, ConnectionFactory> CONNECTION_FACTORY_MAP =
            new ConcurrentHashMap<String, ConnectionFactory>();

    /**
     * Connection cache. One connection serves every channel opened for the same key, and this
     * class never closes it.
     */
    private static volatile Map<String, Connection> CONN_MAP = new ConcurrentHashMap<String, Connection>();

    /**
     * 初始化连接构建工厂实例
     * @param url connection url
     * @return 返回连接工厂
     */
    private ConnectionFactory getConnectionFactory(String url, String user, String password) {
        // Creation repeats the check under the lock, so concurrent first callers build one factory
        // per url and account.
        String factoryKey = url + "_" + user + "_" + password;
        if (!CONNECTION_FACTORY_MAP.containsKey(factoryKey)) {
            synchronized (CONNECTION_FACTORY_MAP) {
                if (!CONNECTION_FACTORY_MAP.containsKey(factoryKey)) {
                    ConnectionFactory connectionFactory = new ConnectionFactory();
                    String strUrl;
                    if (url.contains("tcp://")) {
                        strUrl = url.substring(6);
                    }
                    else {
                        strUrl = url;
                    }
                    // The host is the text before the first colon and the port is the rest, parsed
                    // as an int, so mq1:5672 gives host mq1 and port 5672. A non-numeric port
                    // makes parseInt throw NumberFormatException. Without a colon only the host is
                    // set, and the factory keeps its default port.
                    if (strUrl.contains(":")) {
                        connectionFactory.setHost(strUrl.substring(0, strUrl.indexOf(":")));
                        connectionFactory.setPort(Integer.parseInt(strUrl.substring(strUrl.indexOf(":") + 1)));
                    }
                    else {
                        connectionFactory.setHost(strUrl);
                    }
                    connectionFactory.setUsername(user);
                    connectionFactory.setPassword(password);
                    CONNECTION_FACTORY_MAP.put(factoryKey, connectionFactory);
                    log.info("创建连接工厂成功，连接工厂信息：" + url);
                }
            }
        }
        return CONNECTION_FACTORY_MAP.get(factoryKey);
    }

    /**
     * 获得连接实例
     * @param model 生产者模型
     * @return 连接
     * @throws Exception 连接无法创建时抛出异常
     */
    public Connection getConnection(RabbitMQProducerModel model) throws Exception {
        String connKey = model.getSubject() + "_" + model.getClusterName() + "_" + model.getUrl();
        if (!CONN_MAP.containsKey(connKey)) {
            synchronized (CONN_MAP) {
                // The check is repeated under the lock, so concurrent first callers open only one
                // connection per key.
                if (!CONN_MAP.containsKey(connKey)) {
                    Connection conn = getConnectionFactory(model.getBroker().getUrl(), model.getUser(),
                            model.getPassword()).newConnection();
                    log.info("创建连接成功，连接信息：" + model);
                    CONN_MAP.put(connKey, conn);
                }
            }
        }
        return CONN_MAP.get(connKey);
    }

    /**
     * 采用holder将该资源按照lazy机制进行静态单例初始化
     */
    private static class LazyHolder {
        /**
         * Built when LazyHolder is first loaded, at the first getInstance call. JVM class
         * initialisation runs once, so every caller gets this same instance.
         */
        private static final RabbitMQResources INSTANCE = new RabbitMQResources();
    }

    /**
     * 返回当前RabbitMQResources实例
     */
    public static final RabbitMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }
}
