/*
 * Sends messages to ActiveMQ inside JMS transacted sessions so that one later commit or rollback
 * on the same thread settles everything that thread has sent. The calling thread must call send0
 * first and then commit or rollback. send0 gets a producer from getProducer, which lazily builds a
 * per-thread map of one session model per subject, with one producer per real queue, and stamps
 * each new model in a static map. After a successful send, the message is recorded in that model.
 * commit and rollback walk the thread's models, then clearResources closes the producers and
 * sessions, unregisters the models and drops the thread-local. A single static scheduled thread,
 * started when the first session is created, commits, rolls back or forgets models older than
 * sessionTimeOut seconds.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.interfaces.ITransactionCheckListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.ipu.msgframe.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;
import com.asiainfo.msgframe.Persistence;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQMsgForTxProducer
        extends BaseProducer<ActiveMQProducerModel, MsgFMessageTX>
        implements IMsgForTxProducerInner
{

    private static final Logger logger = LoggerFactory.getLogger(ActiveMQMsgForTxProducer.class);

    /**
     * 会话队列,每一个线程一个队列
     */
    private static final ThreadLocal<ConcurrentHashMap<String, ProducerModel>> threadLocalSession = new ThreadLocal<ConcurrentHashMap<String, ProducerModel>>();

    /**
     * Static and shared by every instance and thread. It maps each session model to its creation
     * time in milliseconds. Entries are added in checkSessionExecutor and removed by
     * clearResources or by the timeout scan. The scan reads the map from its own thread, which is
     * why it is a ConcurrentHashMap.
     */
    private static final ConcurrentHashMap<ProducerModel, Long> producerModelManager = new ConcurrentHashMap<ProducerModel, Long>();

    /**
     * Only clearResources changes this in the shown code, setting it back to false; callers mark
     * it through setUsed and read it through isUsed.
     */
    private boolean used;

    //超时会话时间
    private int sessionTimeOut = 300;

    //检测超时会话的线程池
    private static ScheduledExecutorService scheduleSessionExecutor = null;

    /**
     * Live time in seconds. It is multiplied by 1000 at send, so the default 0 gives a JMS
     * time-to-live of 0, which under JMS means the message never expires.
     */
    private long defaultLiveTime = 0;

    private int defaultPriority = Message.DEFAULT_PRIORITY;

    /**
     * Set only by initTransactionCheckListener, which runs once per class on the instance that
     * creates the scheduler. The scheduled task calls checkTimeOutSession on that same instance,
     * so the scan reads the listener from there.
     */
    private ITransactionCheckListener transactionCheckListener;

    public ActiveMQMsgForTxProducer(ActiveMQProducerModel model)
    {
        super(model);
    }

    /**
     * 发送事务消息
     * @param txMessage
     */
    @Override
    public void send0(MsgFMessageTX txMessage, CompletionListener completionListener)
            throws MsgFrameClientException, RemoteException
    {
        // context stays null when no send hook is registered, and both catch blocks test for that
        // before calling the after-hook.
        SendMsgContext context = null;
        long startTime = 0;
        // Starting from the defaults on each call keeps one message's live time or priority from
        // carrying over to the next send.
        long liveTime = defaultLiveTime;
        int priority = defaultPriority;
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("开始发送事务消息发送,subject=" + txMessage.getSubject() + ",msg="
                        + txMessage.getMessage());
            }

            MsgFMessage message = txMessage.getMessage();
            
            //判断消息如果是Oneway模式，是不支持的
            if(StringUtils.isNotBlank(message.getSendMode()) 
                    && SendMode.ONEWAY.getValue().equals(message.getSendMode())){
                // Thrown inside the try, so the first catch below rethrows it as a new
                // MsgFrameClientException with the same text. No session or thread-local state has
                // been created yet at this point.
                throw new MsgFrameClientException("send exception:Oneway delivery mode for activemq does not support temporarily");
            }
            
            // A value that is not a number makes parseLong or parseInt throw
            // NumberFormatException, which the generic catch turns into a RemoteException before
            // anything is sent.
            if (StringUtils.isNotBlank(message.getLiveTimes()))
            {
                // The live time is given in seconds and converted to milliseconds at send, so "30"
                // becomes 30000. It applies to this send only.
                liveTime = Long.parseLong(message.getLiveTimes());
            }

            if (StringUtils.isNotBlank(message.getPriority()))
            {
                // Like the live time, the priority applies to this send only; without it the JMS
                // default 4 is used.
                priority = Integer.parseInt(message.getPriority());
            }

            // startTime is taken after the before-hook runs, so the recorded cost covers the send
            // alone and not the hook.
            if (hasSendMessageHook())
            {
                context = new SendMsgContext();
                context.setBrokerAddr(this.getUrl());
                context.setMsg(message);
                context.setCenterCode(ContainerModel.getCfg().getName());
                context.setTxProducer(this);
                context.setQueue(this.getRealQueue());
                executeSendMessageHookBefore(context);
                startTime = System.currentTimeMillis();
            }

            // The session is transacted, so the message reaches consumers only when commit runs on
            // this thread. Delivery is always PERSISTENT.
            this.getProducer(txMessage).send(MessageCovertUtil.transActiveMQMessage(message),
                    DeliveryMode.PERSISTENT,
                    priority,
                    liveTime * 1000);

            if (logger.isDebugEnabled())
            {
                logger.debug("事务消息发送成功,subject=" + txMessage.getSubject() + ",msg="
                        + txMessage.getMessage());
            }

            // Recorded only after a successful send, so the commit failure handling, the rollback
            // log and the timeout scan see only messages that went out.
            this.setMessage(txMessage);

            if (hasSendMessageHook())
            {
                context.setCostTime(System.currentTimeMillis() - startTime);
                // Replaces the configured URL with the actual remote address of the session's
                // transport. The lookup by subject works because getProducer has just stored the
                // model under that subject.
                context.setBrokerAddr(threadLocalSession.get().get(txMessage.getSubject())
                        .getSession().getConnection().getTransport().getRemoteAddress());
				context.setSendSucess(true);
                context.setDestinationType(this.getModelInfo()
                        .getDestinationInfo().isQueueType() ? "queue" : "topic");
                executeSendMessageHookAfter(context);
            }

        }
        catch (MsgFrameClientException mfEx)
        {
            // context is null when the failure came before the hook setup (the ONEWAY check or a
            // bad number), so the after-hook is skipped in that case.
            if (hasSendMessageHook() && context != null)
            {
                context.setCostTime(System.currentTimeMillis() - startTime);
                context.setSendSucess(false);
                context.setException(mfEx);
                context.setDestinationType(this.getModelInfo()
                        .getDestinationInfo().isQueueType() ? "queue" : "topic");
                executeSendMessageHookAfter(context);
            }
            throw new MsgFrameClientException(mfEx.getMessage(), mfEx);
        }
        catch (Exception e)
        {
            if (hasSendMessageHook() && context != null)
            {
                context.setCostTime(System.currentTimeMillis() - startTime);
                context.setSendSucess(false);
                context.setException(e);
                context.setDestinationType(this.getModelInfo()
                        .getDestinationInfo().isQueueType() ? "queue" : "topic");
                executeSendMessageHookAfter(context);
            }
            // Every other failure, including the RemoteException from getProducer and JMS send
            // errors, becomes a RemoteException whose text includes this producer's toString.
            throw new RemoteException("activemq网络错误" + this, e);
        }

    }

    /**
     * 获取生产者
     * @param txMessage
     * @return
     * @throws RemoteException
     */
    private MessageProducer getProducer(MsgFMessageTX txMessage)
            throws RemoteException
    {
        // The lookup goes through three levels: the thread's map, then the session model for the
        // subject, then the producer for the real queue. Each level is created on first use.
        String subject = txMessage.getSubject();
        //当前线程第一次进入的时候
        if (null == threadLocalSession.get())
        {
            // The ThreadLocal is static, so all instances of this class used on the same thread
            // share one map and therefore one model per subject.
            threadLocalSession.set(new ConcurrentHashMap<String, ProducerModel>());
        }

        //线程内部是否有某个subject的第一次进入
        if (null == threadLocalSession.get().get(subject))
        {
            ProducerModel producerModel = new ProducerModel();
            //createSession(true, 1)需要传递同一个session
            try
            {
                // Passing true makes the session transacted; under JMS the acknowledge mode is
                // then ignored. The cast to ActiveMQSession gives later code access to
                // getConnection().getTransport() for the address logs.
                ActiveMQSession session = (ActiveMQSession) this.getModelInfo()
                        .getConnection()
                        .createSession(true, Session.AUTO_ACKNOWLEDGE);
                producerModel.setSession(session);
                MessageProducer producer = session.createProducer(txMessage.isQueueType()
                        ? session.createQueue(txMessage.getRealQueue())
                        : session.createTopic(txMessage.getRealQueue()));

                // Keyed by real queue name, because one subject's session can hold producers for
                // several queues that all join the same transaction.
                producerModel.getLocalMessageProducers().put(txMessage.getRealQueue(), producer);

                // Stamps the model and starts the timeout scheduler before the model becomes
                // visible in the thread map.
                checkSessionExecutor(producerModel);

                threadLocalSession.get().put(subject, producerModel);

                return producer;

            }
            catch (Throwable e)
            {
                // On any failure, nothing is stored under the subject, so the next call for that
                // subject tries to create the session again.
                throw new RemoteException("activemq网络错误,创建生产者异常" + this.getModelInfo(), e);
            }
        }

        //线程内部的会话中是不是该队列的生产者第一次被访问
        MessageProducer queueProducer = threadLocalSession.get()
                .get(subject)
                .getLocalMessageProducers()
                .get(txMessage.getRealQueue());
        if (queueProducer != null)
        {
            return queueProducer;
        }

        try
        {
            //创建新的生产者
            Session session = threadLocalSession.get().get(subject).getSession();
            // Reuses the subject's existing session, so sends to this additional queue fall into
            // the same transaction as the earlier ones.
            MessageProducer producer = session.createProducer(txMessage.isQueueType()
                    ? session.createQueue(txMessage.getRealQueue())
                    : session.createTopic(txMessage.getRealQueue()));

            // If a producer is already stored for the queue, putIfAbsent returns it and that
            // stored one is used instead of the new one.
            MessageProducer preProducer = threadLocalSession.get()
                    .get(subject)
                    .getLocalMessageProducers()
                    .putIfAbsent(txMessage.getRealQueue(), producer);
            return null == preProducer ? producer : preProducer;
        }
        catch (Throwable e)
        {
            throw new RemoteException("activemq网络错误,创建生产者异常" + this.getModelInfo(), e);
        }
    }

    /**
     * 提交当前线程的所有事务会话
     * @return
     */
    public boolean commit()
            throws MsgFrameClientException
    {
        // Starts true and becomes false if any one session fails. The loop still goes on to commit
        // the remaining subjects.
        boolean committed = true;
        try
        {
            // Null when this thread has sent nothing. The method then returns true, and
            // clearResources still runs.
            if (threadLocalSession.get() != null)
            {
                for (Map.Entry<String, ProducerModel> proEntry : threadLocalSession.get()
                        .entrySet())
                {
                    try
                    {
                        if (logger.isDebugEnabled())
                        {
                            String tcpAddress = proEntry.getValue()
                                    .getSession()
                                    .getConnection()
                                    .getTransport()
                                    .getRemoteAddress();
                            String clientID = proEntry.getValue()
                                    .getSession()
                                    .getConnection()
                                    .getClientID();
                            StringBuffer msg = new StringBuffer();
                            Iterator<MsgFMessageTX> messageIterator = proEntry.getValue()
                                    .getLocalMessages(proEntry.getKey())
                                    .iterator();
                            while (messageIterator.hasNext())
                            {
                                MsgFMessageTX tx = messageIterator.next();
                                msg.append("faileMessage=" + tx.getMessage().toString() + ";");
                            }
                            logger.debug("开始准备提交事务消息,连接地址=" + tcpAddress + "," + "clientID=" + clientID + ","
                                    + "msgBody=" + msg.toString());
                        }
                        proEntry.getValue().session.commit();
                    }
                    catch (Throwable e)
                    {
                        // Each message recorded for the failed subject is passed to
                        // handleFailedMessages. If e is an Error, the cast throws
                        // ClassCastException, which the outer catch turns into a false result.
                        committed = false;
                        String tcpAddress = proEntry.getValue()
                                .getSession()
                                .getConnection()
                                .getTransport()
                                .getRemoteAddress();
                        String clientID = proEntry.getValue()
                                .getSession()
                                .getConnection()
                                .getConnectionInfo().getClientId();
                        StringBuffer msg = new StringBuffer();
                        for (MsgFMessageTX tx : proEntry.getValue()
                                .getLocalMessages(proEntry.getKey()))
                        {
                            handleFailedMessages(tx.getSubject(), tx.getMessage(), (Exception) e);
                            msg.append("faileMessage=" + tx.getMessage().toString() + ";");
                        }
                        logger.error("事务提交异常,连接地址=" + tcpAddress + "," + "clientID=" + clientID + ","
                                + "msgBody=" + msg.toString());
                    }

                }
            }

        }
        catch (Throwable e)
        {
            // Reached when something outside the per-session catch throws, for example while
            // building the failure log. The method then reports false even though earlier sessions
            // may already be committed.
            logger.error("处理事务提交异常消息消息出现异常", e);
            return false;
        }
        finally
        {
            // Runs on every outcome. After commit, whatever its result, the thread's sessions are
            // closed, and the next send opens fresh ones.
            clearResources();
        }
        return committed;
    }

    /**
     * 回滚当前线程的所有事务会话
     * @return
     */
    public boolean rollback()
            throws MsgFrameClientException
    {
        // Unlike commit, a failing session rollback is only logged here. The method still returns
        // true, and only an error escaping the per-session catch gives false.
        try
        {
            if (threadLocalSession.get() != null)
            {
                for (Map.Entry<String, ProducerModel> proEntry : threadLocalSession.get()
                        .entrySet())
                {
                    try
                    {
                        // The rollback runs before the debug log, so the logged messages are the
                        // ones just discarded.
                        proEntry.getValue().session.rollback();

                        if (logger.isDebugEnabled())
                        {
                            StringBuffer msg = new StringBuffer();
                            for (MsgFMessageTX tx : proEntry.getValue()
                                    .getLocalMessages(proEntry.getKey()))
                            {
                                msg.append("回滚消息RollbackMessage=" + tx.getMessage().toString() + ";");
                            }
                            logger.debug(msg.toString());
                        }
                    }
                    catch (Throwable e)
                    {
                        String tcpAddress = proEntry.getValue()
                                .getSession()
                                .getConnection()
                                .getTransport()
                                .getRemoteAddress();
                        String clientID = proEntry.getValue()
                                .getSession()
                                .getConnection()
                                .getConnectionInfo().getClientId();
                        StringBuffer msg = new StringBuffer();
                        for (MsgFMessageTX tx : proEntry.getValue()
                                .getLocalMessages(proEntry.getKey()))
                        {
                            msg.append("faileMessage=" + tx.getMessage().toString() + ";");
                        }
                        logger.error("事务回滚异常,连接地址=" + tcpAddress + "," + "clientID=" + clientID + ","
                                + "msgBody=" + msg.toString());
                    }

                }
            }

        }
        catch (Throwable e)
        {
            logger.error("事务回滚出现异常", e);
            return false;
        }
        finally
        {
            // As in commit, the thread's sessions and producers are released whatever the outcome.
            clearResources();
        }
        return true;
    }

    /**
     * Runs two passes: it closes every producer first, then every session, so a producer is never
     * closed after its session.
     */
    private void clearResources()
    {
        //在此释放资源
        this.setUsed(false);
        //生产者关闭
        if (null != threadLocalSession.get())
        {
            for (Map.Entry<String, ProducerModel> producerModel : threadLocalSession.get()
                    .entrySet())
            {
                for (Map.Entry<String, MessageProducer> producer : producerModel.getValue().localMessageProducers.entrySet())
                {
                    try
                    {
                        if (null != producer.getValue())
                        {
                            producer.getValue().close();
                        }
                    }
                    catch (Throwable e)
                    {
                        logger.error("关闭队列" + producer.getKey() + "的生产者异常", e);
                    }

                }
            }
        }

        // The isClosed check skips sessions that the timeout scan has already closed.
        if (null != threadLocalSession.get())
        {
            //关闭所有session
            for (Map.Entry<String, ProducerModel> producerModel : threadLocalSession.get()
                    .entrySet())
            {
                try
                {
                    ActiveMQSession amqSession = producerModel.getValue().getSession();
                    if (!amqSession.isClosed())
                    {
                        amqSession.close();
                    }

                }
                catch (Throwable e)
                {
                    logger.error("关闭session异常", e);
                }
                finally
                {
                    // Done in finally, so the model leaves the timeout map even when closing its
                    // session fails, and the scan will not revisit it.
                    producerModelManager.remove(producerModel.getValue());
                }

            }
        }
        //移除本次事务的会话线程变量
        threadLocalSession.remove();
    }

    /**
     * Does nothing when no persistence or producer exception class is configured. Errors from the
     * persistence class are logged and not rethrown, so one failed message does not stop the commit
     * loop.
     */
    private void handleFailedMessages(String subject, MsgFMessage message, Exception e)
    {
        Persistence persistence = ContainerModel.getCfg().getPersistence();
        // className is null when no persistence or exception persistence is configured, and the
        // method then returns right away.
        String className = persistence == null || persistence.getExceptionPersistence() == null ? null
                : persistence.getExceptionPersistence().getProducerExceptionClass();
        try
        {
            if (StringUtils.isEmpty(className))
            {
                return;
            }

            logger.error("事务消息提交失败,开始调用错误处理接口，消息对象 " + message + " 接口名称" + className,
                    e);

            // 找到异常持久化接口
            IExceptionPersitence exceptionPersitence = (IExceptionPersitence) ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);

            // A subject with no configured destination makes the next line throw
            // NullPointerException, which the catch logs together with the class name.
            SubjectModel subjectModel = ContainerModel.getInstance()
                    .findDestination(subject);

            String centerName = subjectModel.getDestination().getBelong();

            // 处理
            exceptionPersitence.processException(message, centerName, subject, e);
        }
        catch (Exception ex)
        {
            logger.error("生产端异常处理类配置错误" + className, ex);
        }
    }

    public boolean isUsed()
    {
        return used;
    }

    public void setUsed(boolean used)
    {
        this.used = used;
    }

    private void setMessage(MsgFMessageTX msgFMessageTX)
            throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("开始保存事务消息到集合中...." + msgFMessageTX.getMessage().getMsgId());
        }

        // Messages are recorded under their subject inside the model stored for that same subject.
        // After getProducer that model always exists, so the guard only matters for direct
        // callers.
        if (null != threadLocalSession.get().get(msgFMessageTX.getSubject()))
        {
            threadLocalSession.get()
                    .get(msgFMessageTX.getSubject())
                    .addLocalMessage(msgFMessageTX.getSubject(), msgFMessageTX);
        }
    }

    /**
     * Returns the model's own stored list rather than a copy, and a new empty list when the thread
     * has no session or no recorded message for the subject.
     */
    public List<MsgFMessageTX> getMessage(String subject)
            throws Exception
    {
        // Reads only the calling thread's models, so another thread's messages for the same
        // subject are not visible here.
        if (threadLocalSession.get() != null && threadLocalSession.get().get(subject) != null)
        {
            return threadLocalSession.get().get(subject).getLocalMessages(subject);
        }
        else
        {
            return new ArrayList<MsgFMessageTX>();
        }
    }

    /**
     * A model has no equals or hashCode override, so producerModelManager keys each model by
     * instance identity.
     */
    class ProducerModel
    {
        /**
         * Keyed by real queue name. It is filled by getProducer and closed by clearResources or by
         * the timeout scan.
         */
        private ConcurrentMap<String, MessageProducer> localMessageProducers = new ConcurrentHashMap<String, MessageProducer>();

        public ConcurrentMap<String, MessageProducer> getLocalMessageProducers()
        {
            return localMessageProducers;
        }

        public void setLocalMessageProducers(
                ConcurrentMap<String, MessageProducer> localMessageProducers)
        {
            this.localMessageProducers = localMessageProducers;
        }

        public ActiveMQSession getSession()
        {
            return session;
        }

        public void setSession(ActiveMQSession session)
        {
            this.session = session;
        }

        private ActiveMQSession session;

        /**
         * Keyed by subject. Since setMessage uses the model's own subject, in the shown calls it
         * holds at most one key.
         */
        private ConcurrentHashMap<String, List<MsgFMessageTX>> localMessageMap = new ConcurrentHashMap<String, List<MsgFMessageTX>>();

        /**
         * The list is a CopyOnWriteArrayList, so the timeout thread can iterate it while the
         * owning thread keeps adding messages.
         */
        public void addLocalMessage(String subject, MsgFMessageTX txMessage)
        {
            if (localMessageMap.get(subject) != null)
            {
                localMessageMap.get(subject).add(txMessage);
            }
            else
            {
                List<MsgFMessageTX> messages = new CopyOnWriteArrayList<MsgFMessageTX>();
                messages.add(txMessage);
                localMessageMap.put(subject, messages);
            }
        }

        public List<MsgFMessageTX> getLocalMessages(String subject)
        {
            // The default list is new on each call and is not stored, so adding to it does not
            // change the model.
            return localMessageMap.getOrDefault(subject, new ArrayList<MsgFMessageTX>());
        }

        public ConcurrentHashMap<String, List<MsgFMessageTX>> getLocalAllMessages()
        {
            return localMessageMap;
        }
    }

    private void checkSessionExecutor(ProducerModel producerModel)
    {
        // The stamp is the session's creation time, not its last use. A model still busy after
        // sessionTimeOut seconds is treated as timed out as well.
        producerModelManager.put(producerModel, System.currentTimeMillis());

        // Double-checked under the class lock, so one scheduler is created for the whole class,
        // however many instances call this.
        if (scheduleSessionExecutor == null)
        {
            synchronized (ActiveMQMsgForTxProducer.class)
            {
                if (scheduleSessionExecutor == null)
                {
                    scheduleSessionExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("Check_SessionTimeOut_Tread_"));
                    // The first scan runs 5 seconds after creation and then every 15 seconds. A
                    // session stamped at time t is found on the first scan after t + 301 seconds,
                    // so at most about 15 seconds later.
                    scheduleSessionExecutor.scheduleAtFixedRate(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            checkTimeOutSession();
                        }
                    }, 5, 15, TimeUnit.SECONDS);
                    // Called under the lock right after the scheduler starts, so the listener is
                    // loaded at most once per class.
                    initTransactionCheckListener();
                }
            }
        }
    }

    private void initTransactionCheckListener()
    {
        // If the configuration is missing or loading fails, the field stays null. The scan then
        // only drops timed-out models from the map and does not touch their sessions.
        Persistence persistence = ContainerModel.getCfg().getPersistence();
        if (persistence != null)
        {
            if (persistence.getExceptionPersistence() != null
                    && persistence.getExceptionPersistence()
                    .getTransactionCheckListener() != null)
            {
                try
                {
                    transactionCheckListener = (ITransactionCheckListener) ObjectInstanceLoaderHelper
                            .getCacheObjectByClassName(persistence.getExceptionPersistence()
                                    .getTransactionCheckListener());
                }
                catch (ClassNotFoundException e)
                {
                    logger.error("超时事务回查实现类找不到,请检查配置是否正确", e);
                }
                catch (InstantiationException e)
                {
                    logger.error("反射实例化回调实现类出现异常,请检查配置是否正确", e);
                }
                catch (Throwable e)
                {
                    logger.error("初始化回调实现类出现异常,请检查配置是否正确", e);
                }
            }
        }
    }

    private void checkTimeOutSession()
    {
        // Iterating a ConcurrentHashMap tolerates entries that clearResources removes from the
        // owning threads during the scan.
        for (Map.Entry<ProducerModel, Long> producerModel : producerModelManager.entrySet())
        {
            // Uses whole seconds by integer division. For example, 301500 ms gives 301, which is
            // more than 300 and so counts as timed out, while 300999 ms gives 300 and does not.
            long existTimes = (System.currentTimeMillis() - producerModel.getValue()) / 1000;
            if (existTimes > sessionTimeOut)
            {
                //此处可能会被正常的事务提交或回滚操作移除
                logger.error("检测到有超时未处理的会话信息.....");

                StringBuffer msg = new StringBuffer();
                List<MsgFMessageTX> txMsgs = null;
                // After this loop, txMsgs holds the list of the last subject in the model, or null
                // when no message was recorded. That value is what the listener receives.
                for (Map.Entry<String, List<MsgFMessageTX>> tx : producerModel.getKey()
                        .getLocalAllMessages()
                        .entrySet())
                {
                    txMsgs = tx.getValue();
                    for (MsgFMessageTX msgFMessageTX : txMsgs)
                    {
                        msg.append("会话超时对应的消息Message=" + msgFMessageTX.getMessage() + ";");
                    }
                }
                if (transactionCheckListener != null)
                {
                    ActiveMQSession session = producerModel.getKey().getSession();
                    try
                    {
                        //正常的事务提交或回滚操作可能将其Close
                        if (!session.isClosed())
                        {
                            // Commits only when checkTransState returns true; every other answer,
                            // including an error from the listener, rolls the session back.
                            if (checkTransState(txMsgs))
                            {
                                session.commit();
                            }
                            else
                            {
                                session.rollback();
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        logger.error("超时会话回滚异常.....");
                    }

                    // The producers are closed whether the commit or rollback succeeded, and even
                    // when the session was already closed.
                    for (Map.Entry<String, MessageProducer> pr : producerModel.getKey()
                            .getLocalMessageProducers()
                            .entrySet())
                    {
                        try
                        {
                            pr.getValue().close();
                        }
                        catch (Throwable e)
                        {
                            logger.error("关闭队列" + pr.getKey() + "的生产者异常", e);
                        }

                    }

                    try
                    {
                        //正常的事务提交或回滚操作可能将其Close
                        if (!session.isClosed())
                        {
                            session.close();
                        }
                    }
                    catch (Throwable e)
                    {
                        logger.error("关闭session异常", e);
                    }
                    finally
                    {
                        // Removed in finally, so a failed close does not make the next scan pick
                        // up the same model again.
                        producerModelManager.remove(producerModel.getKey());
                    }
                }
                else
                {
                    // Without a listener, the model only leaves the timeout map. Its session stays
                    // open and remains in the owning thread's map, so that thread's later commit
                    // or rollback still acts on it.
                    producerModelManager.remove(producerModel.getKey());
                }
                // Logs the message bodies of the timed-out model whether or not a listener handled
                // it.
                logger.error(msg.toString());
            }
        }
    }

    private boolean checkTransState(List<MsgFMessageTX> txMsgs)
    {
        // Only ordinal 1 yields true. Ordinals 2 and 3, any other value, a null state and any
        // exception from the listener all leave false.
        boolean transState = false;
        if (transactionCheckListener != null)
        {
            try
            {
                TransactionCheckState state = transactionCheckListener.checkTransactionState(txMsgs);
                switch (state.ordinal())
                {
                    case 1:
                        transState = true;
                        break;
                    case 2:
                        transState = false;
                        break;
                    case 3:
                        transState = false;
                        break;
                    default:
                        break;
                }
            }
            catch (Throwable e)
            {
                logger.error("业务回查超时事务时出现异常", e);
            }
        }
        return transState;
    }

}
