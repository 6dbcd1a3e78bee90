/*
 * Builds and caches KafkaProducer instances in one process-wide singleton, keyed by subject and
 * URL. Normal and transactional producers are stored under different keys. Both getters check the
 * map without a lock, then re-check inside a synchronized block, so each key gets only one
 * producer. Transactional producers are initialised for transactions before they are cached.
 * Credentials enable SASL PLAIN unless they are blank or "admin".
 */
package com.ai.aif.msgframe.producer.mq.kafka.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.producer.mq.kafka.KafkaProducerModel;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kafka资源管理类
 */
public class KafkaResources {

    /**
     * The keys are generationUniqueKey() for normal producers, or that key plus "_TX" for
     * transactional ones. Entries are never removed here.
     */
    private Map<String, Producer<String, byte[]>> PRODUCER_MAP = new ConcurrentHashMap<String, Producer<String, byte[]>>();

    private final static Logger log = LoggerFactory.getLogger(KafkaResources.class);

    /**
     * Initialization onDemand holder pattern
     */
    private static class LazyHolder {
        /**
         * The JVM initialises this holder class on the first getInstance call, which makes the
         * singleton creation lazy and thread-safe.
         */
        private static final KafkaResources INSTANCE = new KafkaResources();
    }

    /**
     * 获得单例对象
     * @return KafkaResources
     */
    public static final KafkaResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * 缓存获取生产者，KafkaProducer是线程安全的， 高效
     *
     * @param model <code>KafkaProducerModel</code>
     * @return Producer 生产者实例
     */
    public Producer<String, byte[]> getProducerByCache(KafkaProducerModel model) throws MsgFrameClientException {
        final String key = model.generationUniqueKey();
        // The unlocked check is the fast path for cached keys. The re-check under the lock stops
        // two threads from each building a producer for the same key.
        if (!PRODUCER_MAP.containsKey(key)) {
            synchronized (PRODUCER_MAP) {
                if (!PRODUCER_MAP.containsKey(key)) {
                    Properties props = new Properties();
                    props.put("bootstrap.servers", model.getUrl());
                    // The same URL is given under both the current property name and the older
                    // "metadata.broker.list" name.
                    props.put("metadata.broker.list", model.getUrl());
                    props.put("client.id", model.generationUniqueKey() + "_Producer");
                    props.put("compression.type", "snappy");
                    // 33554432 bytes is 32 × 1024 × 1024, which is 32 MiB of send buffer.
                    props.put("buffer.memory", "33554432");
                    props.put("batch.size", "8192");
                    // The producer waits up to 100 ms for an 8192-byte batch to fill before
                    // sending it.
                    props.put("linger.ms", "100");
                    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
                    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
                    // 带验证的设置
                    if (!StringUtil.isBlank(model.getUser()) && !StringUtil.isBlank(model.getPassword()) && !"admin".equalsIgnoreCase(model.getUser()) && !"admin".equalsIgnoreCase(model.getPassword())) {
                        props.setProperty("sasl.mechanism", "PLAIN");
                        props.setProperty("security.protocol", "SASL_PLAINTEXT");
                        StringBuffer plainAcl = new StringBuffer();
                        plainAcl.append("org.apache.kafka.common.security.plain.PlainLoginModule required ");
                        // The username and password are inserted without quotes. The full value
                        // looks like "...PlainLoginModule required username=u password=p;".
                        plainAcl.append("username=").append(model.getUser()).append(" ");
                        plainAcl.append("password=").append(model.getPassword()).append(";");
                        props.setProperty("sasl.jaas.config", plainAcl.toString());
                    }
                    // If construction throws, nothing is cached, so the next call tries again.
                    Producer<String, byte[]> producer = new KafkaProducer<String, byte[]>(props);
                    log.info("创建producer :" + props.getProperty("client.id"));
                    PRODUCER_MAP.put(key, producer);
                }
            }
        }
        return PRODUCER_MAP.get(key);
    }

    /**
     * 缓存获取事务生产者，KafkaProducer是线程安全的， 高效
     *
     * @param model <code>KafkaProducerModel</code>
     * @return Producer 生产者实例
     */
    public Producer<String, byte[]> getProducerTxByCache(KafkaProducerModel model) throws MsgFrameClientException {
        // 事务生产者单独缓存，与普通生产者互不复用
        final String key = model.generationUniqueKey() + "_TX";
        if (!PRODUCER_MAP.containsKey(key)) {
            synchronized (PRODUCER_MAP) {
                if (!PRODUCER_MAP.containsKey(key)) {
                    Properties props = new Properties();
                    props.put("bootstrap.servers", model.getUrl());
                    props.put("metadata.broker.list", model.getUrl());
                    // With key "orders_12345_TX", the client.id becomes
                    // "orders_12345_TX_Producer".
                    props.put("client.id", key + "_Producer");
                    props.put("compression.type", "snappy");
                    props.put("buffer.memory", "33554432");
                    props.put("batch.size", "8192");
                    props.put("linger.ms", "100");
                    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
                    props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
                    // 带验证的设置
                    if (!StringUtil.isBlank(model.getUser()) && !StringUtil.isBlank(model.getPassword()) && !"admin".equalsIgnoreCase(model.getUser()) && !"admin".equalsIgnoreCase(model.getPassword())) {
                        props.setProperty("sasl.mechanism", "PLAIN");
                        props.setProperty("security.protocol", "SASL_PLAINTEXT");
                        StringBuffer plainAcl = new StringBuffer();
                        plainAcl.append("org.apache.kafka.common.security.plain.PlainLoginModule required ");
                        plainAcl.append("username=").append(model.getUser()).append(" ");
                        plainAcl.append("password=").append(model.getPassword()).append(";");
                        props.setProperty("sasl.jaas.config", plainAcl.toString());
                    }
                    // 开启幂等发送
                    props.put("enable.idempotence", "true");
                    // 保证相应消息成功的ack的配置
                    props.put("acks", "all");
                    // 事务生产者标识
                    props.put("transactional.id", key);
                    Producer<String, byte[]> producer = new KafkaProducer<>(props);
                    // initTransactions must run once before any beginTransaction. It runs here,
                    // before the producer is cached, so callers receive a producer ready for
                    // transactions.
                    producer.initTransactions();
                    log.info("创建producer :" + props.getProperty("client.id"));
                    PRODUCER_MAP.put(key, producer);
                }
            }
        }
        // A failure in the constructor or initTransactions leaves this key uncached, so a later
        // call rebuilds the producer.
        return PRODUCER_MAP.get(key);
    }
}
