/*
 * Keeps RocketMQ 5 producers and open transactions for message sending, as one shared instance
 * whose caches are mostly per thread. Each producer getter derives a key from the upper-cased
 * subject and cluster, builds and connects a producer on the first call from a thread, and returns
 * the cached one afterwards. A transactional send first gets its producer, then calls
 * beginTransaction, which files the transaction under the calling thread; getTransactionCache
 * later hands those back and forgets them, so commit or rollback must run on the same thread that
 * sent. clearConnResources closes and drops only the calling thread's producers.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq5.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.producer.mq.rocketmq5.RocketMQ5ProducerModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.apis.ClientConfiguration;
import org.apache.rocketmq.client.apis.ClientException;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.StaticSessionCredentialsProvider;
import org.apache.rocketmq.client.apis.producer.Producer;
import org.apache.rocketmq.client.apis.producer.Transaction;
import org.apache.rocketmq.client.apis.producer.TransactionChecker;
import org.apache.rocketmq.client.apis.producer.TransactionResolution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RocketMQ的生产者生成及缓存管理，对于发送消息使用
 */
public class RocketMQ5Resources {

    private static final Logger log = LoggerFactory.getLogger(RocketMQ5Resources.class);

    /**
     * 单实例创建
     *
     */
    private static class LazyHolder {
        private static final RocketMQ5Resources INSTANCE = new RocketMQ5Resources();

    }

    /**
     * Holder-class idiom: the instance is created when this is first called, once per class
     * loader, by Java's class initialization.
     */
    public static final RocketMQ5Resources getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * 按线程缓存的生产者，key由主题和集群名组成
     */
    private volatile ThreadLocal<ConcurrentHashMap<String, Producer>> PRODUCER_MAP = new ThreadLocal<>();

    /**
     * Broker URL per producer key, used only to name the broker when a close fails. Unlike the
     * producers it is shared by all threads, and keys carry no thread, so threads using the same
     * key write the same entry.
     */
    private ConcurrentMap<String, String> servers = new ConcurrentHashMap<String, String>();

    /**
     * Holds this thread's open transactions per producer key, like the per-thread producer maps.
     * The 5.x client allows one message per transaction, so each send begins its own.
     */
    private final ThreadLocal<Map<String, List<Transaction>>> transactions = ThreadLocal.withInitial(HashMap::new);

    /**
     * 获得系统中创建的生产者对象
     *
     * @return 获得唯一生产者producer对象
     * @throws MsgFrameClientException 消息框架客户端异常
     */
    public Producer getProducerByCache(RocketMQ5ProducerModel model) throws MsgFrameClientException {
        // For subject "orders" on cluster "c1" the key is "PRODUCER_ORDERS_C1_GROUP"; the
        // transactional getter adds "_TX" before "_GROUP".
        String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
        // Each thread gets its own map on first use, so producers are never shared between
        // threads.
        if (PRODUCER_MAP.get() == null) {
            PRODUCER_MAP.set(new ConcurrentHashMap<>());
        }
        if (!PRODUCER_MAP.get().containsKey(key)) {
            // All threads lock the one ThreadLocal object, so producer builds on different threads
            // run one at a time.
            synchronized (PRODUCER_MAP) {
                if (!PRODUCER_MAP.get().containsKey(key)) {

                    ClientServiceProvider provider = ClientServiceProvider.loadService();

                    String accessKey = model.getUser(); //RocketMQ5用户名，admin/admin视为不使用认证
                    String secretKey = model.getPassword(); //RocketMQ5密码

                    StaticSessionCredentialsProvider credentialsProvider = null;
                    // Credentials are set only when both values are non-blank and not admin/admin
                    // in any letter case: "Admin"/"ADMIN" builds without them, as does a blank
                    // password with any user.
                    if (!StringUtils.isBlank(accessKey)
                            && !StringUtils.isBlank(secretKey)
                            && !("admin".equalsIgnoreCase(accessKey) && "admin".equalsIgnoreCase(secretKey))
                    ) {
                        credentialsProvider = new StaticSessionCredentialsProvider(accessKey, secretKey);
                    }

                    ClientConfiguration clientConfiguration = null;
                    if (credentialsProvider != null) {
                        clientConfiguration = ClientConfiguration.newBuilder()
                                .setEndpoints(model.getBroker().getUrl())
                                .setCredentialProvider(credentialsProvider)
                                .build();
                    } else {
                        clientConfiguration = ClientConfiguration.newBuilder()
                                .setEndpoints(model.getBroker().getUrl())
                                .build();
                    }
                    String topic = model.getSubject();
                    try {
                        // build connects the client, so it can fail; the key then goes into
                        // neither map, and the next call tries again.
                        Producer producer = provider.newProducerBuilder()
                                .setClientConfiguration(clientConfiguration)
                                .setTopics(topic)
                                .build();

                        log.info("创建 RocketMQ Producer:" + key);
                        // Stored before the producer is cached; both maps use the same key.
                        servers.put(key, model.getBroker().getUrl());
                        PRODUCER_MAP.get().put(key, producer);
                    } catch (ClientException | IllegalStateException e) {
                        // 客户端启动失败(如broker不可达)时build抛出IllegalStateException
                        throw new MsgFrameClientException("创建producer对象失败" + model, e);
                    }
                }
            }
        }
        // The cached producer, built by this thread earlier or just now.
        return PRODUCER_MAP.get().get(key);
    }

    /**
     * 获得系统中创建的事务生产者对象，并开启事务
     *
     * @return 获得唯一生产者producer对象
     * @throws MsgFrameClientException 消息框架客户端异常
     */
    public Producer getProducerTxByCache(RocketMQ5ProducerModel model) throws MsgFrameClientException {
        // A key of its own in the same per-thread map, so this thread's normal producer for the
        // subject and cluster, built without a transaction checker, lives beside this one.
        String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_TX_GROUP";
        // Same lookup and build steps as getProducerByCache, differing only in the key and in the
        // transaction checker.
        if (PRODUCER_MAP.get() == null) {
            PRODUCER_MAP.set(new ConcurrentHashMap<>());
        }
        if (!PRODUCER_MAP.get().containsKey(key)) {
            synchronized (PRODUCER_MAP) {
                if (!PRODUCER_MAP.get().containsKey(key)) {

                    ClientServiceProvider provider = ClientServiceProvider.loadService();

                    String accessKey = model.getUser(); //RocketMQ5用户名，admin/admin视为不使用认证
                    String secretKey = model.getPassword(); //RocketMQ5密码

                    StaticSessionCredentialsProvider credentialsProvider = null;
                    if (!StringUtils.isBlank(accessKey)
                            && !StringUtils.isBlank(secretKey)
                            && !("admin".equalsIgnoreCase(accessKey) && "admin".equalsIgnoreCase(secretKey))
                    ) {
                        credentialsProvider = new StaticSessionCredentialsProvider(accessKey, secretKey);
                    }

                    ClientConfiguration clientConfiguration = null;
                    if (credentialsProvider != null) {
                        clientConfiguration = ClientConfiguration.newBuilder()
                                .setEndpoints(model.getBroker().getUrl())
                                .setCredentialProvider(credentialsProvider)
                                .build();
                    } else {
                        clientConfiguration = ClientConfiguration.newBuilder()
                                .setEndpoints(model.getBroker().getUrl())
                                .build();
                    }
                    String topic = model.getSubject();

                    // The broker calls this for transactions it holds unsettled; answering COMMIT
                    // delivers such a message even when this side meant to roll it back but the
                    // rollback never arrived.
                    final TransactionChecker checker = messageView -> {
                        //  事务回查时直接提交
                        log.info("Receive transactional message check, message={}", messageView);
                        return TransactionResolution.COMMIT;
                    };

                    try {
                        Producer producer = provider.newProducerBuilder()
                                .setClientConfiguration(clientConfiguration)
                                .setTopics(topic)
                                .setTransactionChecker(checker)
                                .build();

                        log.info("创建 RocketMQ Producer:" + key);
                        servers.put(key, model.getBroker().getUrl());
                        PRODUCER_MAP.get().put(key, producer);
                    } catch (ClientException | IllegalStateException e) {
                        // 客户端启动失败(如broker不可达)时build抛出IllegalStateException
                        throw new MsgFrameClientException("创建producer对象失败" + model, e);
                    }
                }
            }
        }
        return PRODUCER_MAP.get().get(key);
    }

    /**
     * 开启一个事务并登记到当前线程，由commit或rollback统一结束
     */
    public Transaction beginTransaction(RocketMQ5ProducerModel model, Producer producer) throws ClientException {
        // The key ends in "_GROUP", not "_TX_GROUP", matching getTransactionCache, so transactions
        // are found by subject and cluster alone.
        String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
        // If starting fails the exception propagates and nothing is recorded.
        Transaction transaction = producer.beginTransaction();
        // Recorded before the message is sent, so a transaction whose send fails still waits in
        // the list for commit or rollback.
        transactions.get().computeIfAbsent(key, k -> new ArrayList<>()).add(transaction);
        return transaction;
    }

    /**
     * Uses the same key as beginTransaction. Returns this thread's open transactions for that key and
     * forgets them, so the next send begins a new transaction.
     */
    public List<Transaction> getTransactionCache(RocketMQ5ProducerModel model) throws MsgFrameClientException {
        String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
        // Removing the list means a second commit or rollback on this thread, with no sends
        // between, gets an empty list and settles nothing.
        List<Transaction> open = transactions.get().remove(key);
        return open == null ? new ArrayList<>() : open;
    }

    /**
     * 关闭当前线程缓存的所有生产者
     *
     * @return 始终返回true
     */
    public boolean clearConnResources() throws MsgFrameClientException {
        // Only the calling thread's producers; other threads keep theirs.
        Map<String, Producer> producers = PRODUCER_MAP.get();
        if (producers != null) {
            for (Map.Entry<String, Producer> producerEntry : producers.entrySet()) {
                try {
                    producerEntry.getValue().close();
                } catch (Exception e) {
                    log.error("生产者" + servers.get(producerEntry.getKey()) + "停止失败", e);
                }
                // The URL entry is removed whether or not close succeeded.
                this.servers.remove(producerEntry.getKey());
            }
        }

        // Drops this thread's map, so its next getter call builds and connects a fresh producer.
        PRODUCER_MAP.remove();

        return true;
    }

}
