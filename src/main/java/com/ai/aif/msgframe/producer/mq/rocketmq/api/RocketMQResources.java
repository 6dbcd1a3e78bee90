/*
 * Keeps one started RocketMQ producer per key in a map that a lazily created singleton shares
 * across the process. The normal and transactional lookups each build a key from subject and
 * cluster. Only if the key is absent do they create, configure and start a producer under the
 * map's lock, and then they return the cached one. clearConnResources shuts all of them down and
 * empties the map, so the next lookup starts new ones.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducerModel;
import com.asiainfo.msgframe.Destinations;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.remoting.RPCHook;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQResources {
	
	private static final Logger log = LoggerFactory.getLogger(RocketMQResources.class);
	/**
	 * Holds both DefaultMQProducer and TransactionMQProducer values, the latter being a subclass.
	 * The map's own monitor is the lock for both creation and clearing.
	 */
	private volatile Map<String, DefaultMQProducer> PRODUCER_MAP = new ConcurrentHashMap<String, DefaultMQProducer>();

	public static final RocketMQResources getInstance(){
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * The holder class is loaded on the first getInstance call, so the instance is built then and
	 * class initialization ensures only one is built.
	 */
	private static class LazyHolder{
		private final static RocketMQResources INSTANCE = new RocketMQResources();
	}
	
	
	/**
	 * Checks the key without locking for the common case, then checks again under the lock so two
	 * racing threads start only one producer. The key includes the cluster but the producer group
	 * does not: subject "orders" on clusters A and B gives keys PRODUCER_ORDERS_A_GROUP and
	 * PRODUCER_ORDERS_B_GROUP, both in group PRODUCER_ORDERS_GROUP.
	 */
	DefaultMQProducer getProducerByCache(RocketMQProducerModel model) throws MsgFrameClientException {
		String key  = ("PRODUCER_" + model.getSubject() + "_" + model.getClusterName() + "_GROUP").toUpperCase();
		
		if (!PRODUCER_MAP.containsKey(key)) {
			synchronized (PRODUCER_MAP) {
				if (!PRODUCER_MAP.containsKey(key)) {
					
					DefaultMQProducer producer = null;
					
					// An ACL hook carrying user and password is attached only when both are
					// non-blank and neither equals "admin", ignoring case; otherwise the producer
					// is created without credentials.
					if(!StringUtil.isBlank(model.getUser())&&!StringUtil.isBlank(model.getPassword())&&!"admin".equalsIgnoreCase(model.getUser())&&!"admin".equalsIgnoreCase(model.getPassword())){
						producer = new DefaultMQProducer(("PRODUCER_" + model.getSubject() + "_GROUP").toUpperCase(),getAclRPCHook(model.getUser(), model.getPassword()));
					}else{
						producer = new DefaultMQProducer(("PRODUCER_" + model.getSubject() + "_GROUP").toUpperCase());
					}
					
					
					
					log.info("创建DefaultMQProducer:"+producer.getProducerGroup());
					producer.setNamesrvAddr(model.getBroker().getUrl());//设置集群节点地址
					// Appending the current time gives each created producer its own client
					// instance name.
					producer.setInstanceName(key + System.currentTimeMillis());
					
					producer.setMaxMessageSize(model.getMaxMessageSize());//设置消息的最大长度
					producer.setCompressMsgBodyOverHowmuch(model.getCompressMsgBodyOverHowmuch());//消息体大于此大小时启用压缩
					
					Destinations destinations = ContainerModel.getCfg().getDestinations();
					// A timeout of zero or less keeps RocketMQ's default send timeout.
					if(destinations.getTimeout()>0){ //配置了超时时间时使用配置值
						producer.setSendMsgTimeout(destinations.getTimeout());
					}
					
					try {
						// If start fails, nothing is put in the map, so the next call tries to
						// create the producer again.
						producer.start();//启动发送客户端
					} catch (MQClientException e) {
						throw new MsgFrameClientException("创建producer对象失败"+model,e);
					}
					PRODUCER_MAP.put(key, producer);
				}
			}
		}
		return PRODUCER_MAP.get(key);
	}
	
	/**
	 * 获取事务producer，按subject和集群缓存并共享
	 */
	TransactionMQProducer getProducerTxByCache(RocketMQProducerModel model) throws MsgFrameClientException {
		// A key and producer group of its own, so the normal producer of the same subject and
		// cluster lives beside it in the map.
		String key  = ("PRODUCER_" + model.getSubject() + "_" + model.getClusterName() + "_TX_GROUP").toUpperCase();
		
		if (!PRODUCER_MAP.containsKey(key)) {
			synchronized (PRODUCER_MAP) {
				if (!PRODUCER_MAP.containsKey(key)) {
					
					
					TransactionMQProducer producer = null ;
					if(!StringUtil.isBlank(model.getUser())&&!StringUtil.isBlank(model.getPassword())&&!"admin".equalsIgnoreCase(model.getUser())&&!"admin".equalsIgnoreCase(model.getPassword())){
						producer = new TransactionMQProducer(("PRODUCER_" + model.getSubject() + "_TX_GROUP").toUpperCase(),getAclRPCHook(model.getUser(), model.getPassword()));
					}else{
						producer = new TransactionMQProducer(("PRODUCER_" + model.getSubject() + "_TX_GROUP").toUpperCase());
					}
					
					
					
					log.info("创建DefaultMQProducer:"+producer.getProducerGroup());
					producer.setNamesrvAddr(model.getBroker().getUrl());//设置集群节点地址
					producer.setInstanceName(key + System.currentTimeMillis());
					
					
					
					// Answers the broker's checks on half messages sent by this producer.
					TransactionCheckListener transactionCheckListener = new TransactionCheckListenerImpl();
					producer.setTransactionCheckListener(transactionCheckListener);
					
					producer.setMaxMessageSize(model.getMaxMessageSize());//设置消息的最大长度
					producer.setCompressMsgBodyOverHowmuch(model.getCompressMsgBodyOverHowmuch());//消息体大于此大小时启用压缩
					Destinations destinations = ContainerModel.getCfg().getDestinations();
					if(destinations.getTimeout()>0){//配置了超时时间时使用配置值
						producer.setSendMsgTimeout(destinations.getTimeout());
					}
					
					try {
						producer.start();//启动发送客户端
					} catch (MQClientException e) {
						throw new MsgFrameClientException("创建producer对象失败"+model,e);
					}
					PRODUCER_MAP.put(key, producer);
				}
			}
		}
		// The cast relies on this key having been filled by this method with a
		// TransactionMQProducer.
		return (TransactionMQProducer)PRODUCER_MAP.get(key);
	}
	
	/**
	 * Shuts down every cached producer, logging each failure and continuing. It then empties the
	 * map so later calls create new producers, and always returns true. It holds the lock that
	 * creation holds, so no producer is put in the map between the shutdowns and the clear.
	 */
	public boolean clearConnResources() throws MsgFrameClientException{
		synchronized (PRODUCER_MAP) {
			Collection<DefaultMQProducer> allProducer = PRODUCER_MAP.values();
			for(DefaultMQProducer producer : allProducer){
				try{
					producer.shutdown();
				}catch(Exception e){
					log.error("生产者"+producer.getNamesrvAddr()+"停止失败", e);
				}
			}
			PRODUCER_MAP.clear();
		}
		return true;
	}
	
	/**
	 * Builds the ACL hook that signs each request with the given access and secret keys.
	 */
	private RPCHook getAclRPCHook(final String accessKey, final String secretKey) {
		return new AclClientRPCHook(new SessionCredentials(accessKey,secretKey));
	}
}
