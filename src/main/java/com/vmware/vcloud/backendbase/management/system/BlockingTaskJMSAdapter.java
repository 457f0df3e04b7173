/*
 * Connects blocking task updates to a JMS topic in both directions. publishBlockingTaskUpdate
 * sends an update as a non-persistent object message, and a subscriber on the same topic unpacks
 * each incoming object message and passes it to the task service. init builds the connection,
 * session, publisher and subscriber and starts the connection, retrying up to ten times with a
 * full teardown and a one-second pause between attempts; destroy closes them. The setters must be
 * called before init, and publishing needs a successful init because it uses the publisher and
 * session that init creates.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.jms.JmsService;
import com.vmware.vcloud.jms.JmsUtils;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.val.taskmanagement.MessageBusAdapter;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.springframework.beans.factory.annotation.Required;

/**
 * JMS adapter that publishes and receives blocking task updates on a topic.
 *
 */
public class BlockingTaskJMSAdapter {

    private static final Logger log = LoggerHelper
            .getLogger(BlockingTaskJMSAdapter.class.getName());

    private TopicConnection topicConnection = null;
    private TopicSession topicSession = null;
    private TopicSubscriber topicSubscriber = null;
    private TopicPublisher topicPublisher = null;
    /**
     * Set once the whole sequence in initializeMessageBusAdapter succeeds; it ends the retry loop
     * and destroy does not clear it.
     */
    private boolean jmsInitializationComplete;

    private static final int INITIALIZATION_RETRY_INTERVAL_MSECS = 1000;
    private static final int MAX_INITIALIZATION_ATTEMPTS = 10;

    /**
     * Static, so every instance shares it. It is read from DbConfig during publisher setup and
     * used as the per-message time to live in publish.
     */
    private static long messageExpirationMs;

    private String topicName = null;

    private JmsService jmsService = null;
    private TaskServiceInt taskService = null;

    /**
     * This property is required.
     */
    @Required
    public void setJmsService(JmsService jmsService) {

        this.jmsService = jmsService;
    }

    /**
     * This property is required.
     */
    @Required
    public void setTopicName(String topicName) {
        this.topicName = topicName;
        log.info("Using Topic {0} to receive blocking task updates", topicName);
    }

    @Required
    public void setTaskService(TaskServiceInt taskService) {

        this.taskService = taskService;
    }

    public BlockingTaskJMSAdapter() {

        log.info("Instantiated service: BlockingTaskJMSAdapter");
    }

    /**
     * Builds the JMS resources and throws InternalServerErrorException if every attempt fails.
     */
    public void init() {

        log.info("Starting service: BlockingTaskJMSAdapter");
        initializeMessageBusAdapter();
        log.info("Service start complete: BlockingTaskJMSAdapter");
    }

    public void destroy() {

        log.info("Stopping service: BlockingTaskJMSAdapter");
        shutdownMessageBusAdapter();
        log.info("Service stop complete: BlockingTaskJMSAdapterr");
    }

    public void publishBlockingTaskUpdate(BlockingTaskUpdate blockingTaskUpdate) {

        try {
            Message blockingTaskUpdateMessage = createBlockingTaskUpdateMessage(blockingTaskUpdate);
            log.debug("Publishing BlockingTaskUpdate {0}", blockingTaskUpdate);
            // Sends with non-persistent delivery and default priority, so updates are not kept
            // across a provider restart and expire after messageExpirationMs.
            topicPublisher.publish(blockingTaskUpdateMessage, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY,
                    messageExpirationMs);
            log.debug("Published JMS message {0}", blockingTaskUpdateMessage.getJMSMessageID());
        } catch (JMSException e) {
            log.error(e, "Error encountered when publishing update for task {0}", blockingTaskUpdate.toString());
            // Wraps the JMS failure as an internal server error carrying the exception's cause, so
            // callers see a presentation-layer error.
            throw new InternalServerErrorException(e.getCause(), null, new Object[0]);
        }
    }

    private void initializeMessageBusAdapter() {

        int initializationAttempts = 0;
        // Each pass builds everything from scratch, and a JMSException at any step counts as one
        // attempt. For example, with failures on attempts one to nine, resetJmsResources tears
        // down and sleeps each time; a tenth failure makes it throw, so there are at most ten
        // tries.
        while (!jmsInitializationComplete && initializationAttempts < MAX_INITIALIZATION_ATTEMPTS) {
            try {
                Topic topic = createTopic();
                initializeTopicPublisher(topic);
                initializeTopicSubscriber(topic);
                // The connection is started only after the subscriber's listener is set, so no
                // message is delivered before a handler exists.
                startTopic();
                jmsInitializationComplete = true;
            } catch (JMSException e) {
                initializationAttempts++;
                resetJmsResources(initializationAttempts, e);
            }
        }
    }

    private Topic createTopic() throws JMSException {

        // Replaces any earlier connection and session; resetJmsResources shuts the previous ones
        // down before a retry.
        topicConnection = jmsService.createTopicConnection();
        // Non-transacted with automatic acknowledgement, so a message counts as acknowledged once
        // onMessage returns, even if handling failed and was only logged.
        topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        return this.topicSession.createTopic(this.topicName);
    }

    private void initializeTopicPublisher(Topic topic) throws JMSException {

        topicPublisher = topicSession.createPublisher(topic);
        // The time to live is set on the publisher here and passed again in each publish call.
        messageExpirationMs = DbConfig.VcProxy.getMessageTimeToLiveMs();
        topicPublisher.setTimeToLive(messageExpirationMs);
        log.info("Blocking task update messages ttl is set to {0}ms", messageExpirationMs);
    }

    private void initializeTopicSubscriber(Topic topic) throws JMSException {

        topicSubscriber = topicSession.createSubscriber(topic);
        topicSubscriber.setMessageListener(new MessageListener() {
            @Override
            public void onMessage(Message message) {

                try {
                    // The caller's context class loader is saved here and restored in the finally
                    // block, so the JMS delivery thread is left as it was.
                    ClassLoader ccl = Thread.currentThread().getContextClassLoader();
                    // Switch to the class loader of the task management classes while handling the message
                    try {
                        // Deserialization and task handling run with the loader of
                        // MessageBusAdapter as the context class loader.
                        Thread.currentThread().setContextClassLoader(MessageBusAdapter.class.getClassLoader());
                        BlockingTaskUpdate blockingTaskUpdate = extractBlockingTaskUpdate(message);
                        log.debug("Received BlockingTaskUpdate {0} (JMS message ID {1})", blockingTaskUpdate, message
                                .getJMSMessageID());
                        taskService.handleBlockingTaskUpdates(blockingTaskUpdate);
                    } finally {
                        Thread.currentThread().setContextClassLoader(ccl);
                    }
                } catch (Throwable t) {
                    log.error (t, "Exception when handling message {0}", message);
                }
            }
        });
    }

    /**
     * Checks that the message is an ObjectMessage and its payload a BlockingTaskUpdate, and throws
     * InternalServerErrorException otherwise; the subscriber's listener catches and logs these.
     */
    private static BlockingTaskUpdate extractBlockingTaskUpdate(Message message) {

        validateObjectMessageType(message);
        ObjectMessage objMsg = (ObjectMessage) message;
        try {
            final Object msg = objMsg.getObject();
            validateTaskUpdateMessageType(msg);
            return (BlockingTaskUpdate) msg;
        } catch (JMSException e) {
            log.error(e, "Encountered error when receiving task update {0}", message);
            throw new InternalServerErrorException(e.getCause(), null, new Object[0]);
        }
    }

    private static void validateObjectMessageType(Message message) {

        if (!(message instanceof ObjectMessage)) {
            log.error("Received a message with an invalid type on the blocking task update topic");
            throw new InternalServerErrorException(null,
                    new Object[] {"Received message on blocking task update topic with invalid type"});
        }
    }

    private static void validateTaskUpdateMessageType(final Object msg) {

        if (!(msg instanceof BlockingTaskUpdate)) {
            log.error("Received a message that is not a blocking task update");
            throw new InternalServerErrorException(null,
                    new Object[] {"Received a message on blocking task update topic that is not a task update"});
        }
    }

    private void startTopic() throws JMSException {

        topicConnection.start();
    }

    /**
     * Called with the running count after a failure. Below the maximum it tears everything down
     * and waits one second before the loop retries; at the maximum it throws instead.
     */
    private void resetJmsResources(int initializationAttempts, JMSException e) {

        if (initializationAttempts < MAX_INITIALIZATION_ATTEMPTS) {
            log.error(e, "Error encountered when initializing TaskManager JMS resources - resetting & retrying after 1 second");
            shutdownMessageBusAdapter();
            try {
                Thread.sleep(INITIALIZATION_RETRY_INTERVAL_MSECS);
            } catch (InterruptedException ie) {
                log.warn(ie, ie.getMessage());
            }
        } else {
            throw new InternalServerErrorException(null,
                    new Object[] {"Failed to initialize BlockingTaskJMSAdapter related JMS resources."});
        }
    }

    /**
     * Stops the connection first so delivery ends, then closes the publisher, subscriber, session
     * and connection; the fields keep pointing at the closed objects.
     */
    private void shutdownMessageBusAdapter() {

        JmsUtils.stopConnection(topicConnection);
        JmsUtils.closeProducer(topicPublisher);
        JmsUtils.closeConsumer(topicSubscriber);
        JmsUtils.closeSession(topicSession);
        JmsUtils.closeConnection(topicConnection);
    }

    /**
     * Uses the current session, so it needs a completed init; the update travels as a
     * Java-serialized object.
     */
    private Message createBlockingTaskUpdateMessage(BlockingTaskUpdate blockingTaskUpdate) throws JMSException {

        ObjectMessage objMsg = topicSession.createObjectMessage();
        objMsg.setObject(blockingTaskUpdate);
        return objMsg;
    }
}
